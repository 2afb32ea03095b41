// Stand-in for the installer host's Swing UI (com.installshield.wizard.swing.SwingWizardUI): a frame showing each panel through its <panel class>SwingImpl view, with Back, Next and Cancel.
package com.installshield.wizard.swing;

import com.installshield.wizard.WizardBeanEvent;
import com.installshield.wizard.WizardPanel;
import com.installshield.wizard.WizardUI;

import java.awt.BorderLayout;
import java.util.concurrent.CompletableFuture;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public class SwingWizardUI extends WizardUI {

    private final NavigationController navigation = new NavigationController();
    private volatile CompletableFuture<String> pressed = new CompletableFuture<>();
    private JFrame frame;

    public SwingWizardUI() {
        super("swing");
        // The first button a panel reacts to wins: a view's own listener, added later, runs first.
        navigation.back.addActionListener(e -> pressed.complete("back"));
        navigation.next.addActionListener(e -> doNext());
        navigation.cancel.addActionListener(e -> pressed.complete("cancel"));
    }

    public NavigationController getNavigationController() {
        return navigation;
    }

    public void doNext() {
        pressed.complete("next");
    }

    @Override
    public void displayUserMessage(String title, String message, int type) {
        JOptionPane.showMessageDialog(frame, message, title, JOptionPane.WARNING_MESSAGE);
    }

    /** Shows the panel until Back or Cancel is pressed, or Next when the panel may be left; returns which. */
    public String display(WizardPanel panel) throws Exception {
        DefaultSwingWizardPanelImpl view = (DefaultSwingWizardPanelImpl) createView(panel, "SwingImpl");
        view.setPanel(panel);
        WizardBeanEvent event = new WizardBeanEvent(this);
        SwingUtilities.invokeAndWait(() -> {
            frame = new JFrame(panel.getWizard().getTitle());
            JPanel buttons = new JPanel();
            buttons.add(navigation.back);
            buttons.add(navigation.next);
            buttons.add(navigation.cancel);
            frame.add(buttons, BorderLayout.SOUTH);
            view.initialize(event);
            frame.add(view.getContentPane(), BorderLayout.CENTER);
            frame.setSize(520, 340);
        });
        String button;
        do {
            pressed = new CompletableFuture<>();
            SwingUtilities.invokeAndWait(() -> {
                view.entering(event);
                frame.setVisible(true);
            });
            button = pressed.get();
            SwingUtilities.invokeAndWait(() -> view.exiting(event));
        } while (button.equals("next") && !panel.queryExit(event));
        SwingUtilities.invokeAndWait(frame::dispose);
        if (button.equals("next")) {
            panel.exited(event);
        }
        return button;
    }

    /** The wizard's navigation buttons. */
    public static class NavigationController {

        final JButton back = new JButton("Back");
        final JButton next = new JButton("Next");
        final JButton cancel = new JButton("Cancel");

        public JButton back() {
            return back;
        }

        public JButton cancel() {
            return cancel;
        }
    }
}
