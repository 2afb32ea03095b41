// Stand-in for the installer host's console UI: shows each panel through its <panel class>ConsoleImpl view on a TTYDisplay.
package com.installshield.wizard.console;

import com.installshield.util.TTYDisplay;
import com.installshield.wizard.WizardBeanEvent;
import com.installshield.wizard.WizardPanel;
import com.installshield.wizard.WizardUI;

public class ConsoleWizardUI extends WizardUI {

    private final TTYDisplay display;

    public ConsoleWizardUI(TTYDisplay display) {
        super("console");
        this.display = display;
    }

    @Override
    public void displayUserMessage(String title, String message, int type) {
        display.print(title + ": " + message);
        display.printLine();
    }

    /** Shows the panel until it may be left, then leaves it. */
    public void display(WizardPanel panel) throws ReflectiveOperationException {
        DefaultConsoleWizardPanelImpl view = (DefaultConsoleWizardPanelImpl) createView(panel, "ConsoleImpl");
        view.setPanel(panel);
        WizardBeanEvent event = new WizardBeanEvent(this);
        view.initialize(event);
        do {
            view.consoleInteraction(display);
        } while (!panel.queryExit(event));
        panel.exited(event);
    }
}
