// Stand-in for the installer host's user interface (com.installshield.wizard.WizardUI): mode name, wizard, user messages and the panel-to-view wiring.
package com.installshield.wizard;

public abstract class WizardUI {

    private final String name;
    Wizard wizard;

    protected WizardUI(String name) {
        this.name = name;
    }

    /** "console" or "swing". */
    public String getName() {
        return name;
    }

    public Wizard getWizard() {
        return wizard;
    }

    public abstract void displayUserMessage(String title, String message, int type);

    /** Makes the panel current and creates its view for this UI, the class named <panel class><suffix>. */
    protected Object createView(WizardPanel panel, String suffix) throws ReflectiveOperationException {
        panel.getWizard().currentBean = panel;
        return Class.forName(panel.getClass().getName() + suffix).getDeclaredConstructor().newInstance();
    }
}
