// Stand-in for the installer host's Swing view of a user-input panel (com.installshield.wizardx.panels.UserInputPanelSwingImpl): a text box for each field.
package com.installshield.wizardx.panels;

import com.installshield.wizard.WizardBeanEvent;
import com.installshield.wizard.swing.DefaultSwingWizardPanelImpl;

import java.awt.BorderLayout;
import java.awt.GridLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class UserInputPanelSwingImpl extends DefaultSwingWizardPanelImpl {

    @Override
    public void initialize(WizardBeanEvent event) {
        super.initialize(event);
        JPanel form = new JPanel(new GridLayout(0, 2, 8, 8));
        for (UserInputField field : ((UserInputPanel) getPanel()).getFields()) {
            field.component = new JTextField(field.getValue());
            form.add(new JLabel(resolveString(field.getCaption())));
            form.add(field.component);
        }
        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(form, BorderLayout.NORTH);
    }

    @Override
    public void exiting(WizardBeanEvent event) {
        for (UserInputField field : ((UserInputPanel) getPanel()).getFields()) {
            field.setValue(((JTextField) field.component).getText());
        }
        super.exiting(event);
    }
}
