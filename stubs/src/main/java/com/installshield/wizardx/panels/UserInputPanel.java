// Stand-in for the installer host's user-input panel (com.installshield.wizardx.panels.UserInputPanel): fields checked by their validators; on leaving, their values become $P(<beanId>.<field>).
package com.installshield.wizardx.panels;

import com.installshield.wizard.WizardBeanEvent;
import com.installshield.wizard.WizardBuilderSupport;
import com.installshield.wizard.WizardPanel;

public class UserInputPanel extends WizardPanel {

    private UserInputField[] fields = new UserInputField[0];

    public void setFields(UserInputField... fields) {
        this.fields = fields;
        for (UserInputField field : fields) {
            if (field.getValidator() != null) {
                field.getValidator().panel = this;
            }
        }
    }

    public UserInputField[] getFields() {
        return fields;
    }

    @Override
    public void build(WizardBuilderSupport support) {
        super.build(support);
        for (UserInputField field : fields) {
            if (field.getValidator() != null) {
                field.getValidator().build(support);
            }
        }
    }

    @Override
    public boolean queryExit(WizardBeanEvent event) {
        for (UserInputField field : fields) {
            if (field.getValidator() != null && !field.getValidator().validate()) {
                return false;
            }
        }
        for (UserInputField field : fields) {
            getWizard().getProperties().setProperty(getBeanId() + "." + field.getName(), field.getValue());
        }
        return true;
    }
}
