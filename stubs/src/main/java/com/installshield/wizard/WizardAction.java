// Stand-in for the installer host's action bean (com.installshield.wizard.WizardAction).
package com.installshield.wizard;

public class WizardAction extends WizardBean {

    /** Runs the action; an action with nothing of its own to do keeps this. */
    public void execute(WizardBeanEvent event) {
    }
}
