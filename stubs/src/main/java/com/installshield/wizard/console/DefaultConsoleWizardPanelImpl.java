// Stand-in for the installer host's console panel view (com.installshield.wizard.console.DefaultConsoleWizardPanelImpl): shows the panel's description.
package com.installshield.wizard.console;

import com.installshield.util.TTYDisplay;
import com.installshield.wizard.WizardBeanEvent;
import com.installshield.wizard.WizardPanel;

public class DefaultConsoleWizardPanelImpl {

    private WizardPanel panel;

    void setPanel(WizardPanel panel) {
        this.panel = panel;
    }

    public WizardPanel getPanel() {
        return panel;
    }

    /** Prepares the view before it is shown; a view with nothing to prepare keeps this. */
    public void initialize(WizardBeanEvent event) {
    }

    protected void consoleInteraction(TTYDisplay display) {
        String description = resolveString(panel.getDescription());
        if (!description.isEmpty()) {
            display.print(description);
            display.printLine();
        }
    }

    public String resolveString(String text) {
        return panel.resolveString(text);
    }

    public void logEvent(Object source, String type, Object message) {
        panel.logEvent(source, type, message);
    }
}
