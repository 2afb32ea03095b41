// Stand-in for the installer host's field validator base (com.installshield.wizardx.panels.UserInputFieldValidator): tied to one field of a user-input panel.
package com.installshield.wizardx.panels;

import com.installshield.wizard.WizardBuilderSupport;
import com.installshield.wizard.WizardUI;

public abstract class UserInputFieldValidator {

    UserInputField field;
    UserInputPanel panel;

    public UserInputField getField() {
        return field;
    }

    public UserInputPanel getPanel() {
        return panel;
    }

    public WizardUI getUserInterface() {
        return panel.getWizard().getUI();
    }

    public String resolveString(String text) {
        return panel.resolveString(text);
    }

    /** Puts the input focus on the field, where the view has one. */
    public void selectField() {
        if (field.component != null) {
            field.component.requestFocusInWindow();
        }
    }

    /** Checks the validator's settings when the installer is built; a validator with none keeps this. */
    public void build(WizardBuilderSupport support) {
    }

    public abstract boolean validate();
}
