// Stand-in for the installer host's Swing panel view (com.installshield.wizard.swing.DefaultSwingWizardPanelImpl): the content pane the wizard frame shows.
package com.installshield.wizard.swing;

import com.installshield.wizard.WizardBeanEvent;
import com.installshield.wizard.WizardPanel;

import java.awt.Container;

import javax.swing.JPanel;

public class DefaultSwingWizardPanelImpl {

    private WizardPanel panel;
    private final JPanel contentPane = new JPanel();

    void setPanel(WizardPanel panel) {
        this.panel = panel;
    }

    public WizardPanel getPanel() {
        return panel;
    }

    public Container getContentPane() {
        return contentPane;
    }

    /** Fills the content pane once; a view with nothing to add keeps this. */
    public void initialize(WizardBeanEvent event) {
    }

    /** Called each time the view is shown; a view with nothing to do then keeps this. */
    public void entering(WizardBeanEvent event) {
    }

    /** Called each time the view is left; a view with nothing to do then keeps this. */
    public void exiting(WizardBeanEvent event) {
    }

    public String resolveString(String text) {
        return panel.resolveString(text);
    }

    public void logEvent(Object source, String type, Object message) {
        panel.logEvent(source, type, message);
    }
}
