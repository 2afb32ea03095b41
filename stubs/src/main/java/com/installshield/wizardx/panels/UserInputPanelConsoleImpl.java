// Stand-in for the installer host's console view of a user-input panel (com.installshield.wizardx.panels.UserInputPanelConsoleImpl): asks for each field.
package com.installshield.wizardx.panels;

import com.installshield.util.TTYDisplay;
import com.installshield.wizard.console.DefaultConsoleWizardPanelImpl;

public class UserInputPanelConsoleImpl extends DefaultConsoleWizardPanelImpl {

    /** An empty answer keeps the field's value. */
    @Override
    protected void consoleInteraction(TTYDisplay display) {
        super.consoleInteraction(display);
        for (UserInputField field : ((UserInputPanel) getPanel()).getFields()) {
            String answer = display.prompt(resolveString(field.getCaption()) + " [" + field.getValue() + "]: ");
            if (!answer.isEmpty()) {
                field.setValue(answer);
            }
        }
    }
}
