// Stand-in for the installer host's bean event (com.installshield.wizard.WizardBeanEvent): tells a bean which UI runs it.
package com.installshield.wizard;

public class WizardBeanEvent {

    private final WizardUI userInterface;

    public WizardBeanEvent(WizardUI userInterface) {
        this.userInterface = userInterface;
    }

    public WizardUI getUserInterface() {
        return userInterface;
    }
}
