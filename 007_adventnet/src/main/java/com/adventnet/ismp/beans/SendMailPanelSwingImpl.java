/*
 * Swing view that relabels the wizard's own cancel button as either Skip or Cancel each time the
 * panel is entered, based on the model's skip-needed flag. entering clears both flags, sets up the
 * button and attaches this listener to it and to Back. A click on the relabelled button sets the
 * matching flag and advances with doNext. exiting and a Back click detach the listeners through
 * leavePanel. swingui is only assigned in entering, so backButton, cancelButton and leavePanel
 * need entering to have run first.
 */
package com.adventnet.ismp.beans;

import com.installshield.wizard.WizardBeanEvent;
import com.installshield.wizard.swing.SwingWizardUI;
import com.installshield.wizardx.panels.UserInputPanelSwingImpl;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;

public class SendMailPanelSwingImpl extends UserInputPanelSwingImpl implements ActionListener
{
    private SendMailPanel SMP;
    private JButton skipbutton;
    private JButton customcancelbutton;
    private SwingWizardUI swingui;

    private SendMailPanel getSendMailPanel()
    {
        return (SendMailPanel)getPanel();
    }

    public void initialize(WizardBeanEvent event)
    {
        SMP=getSendMailPanel();
        super.initialize(event);
    }

    public JButton backButton()
    {
        // The navigation controller's component is cast to JButton, so the back and cancel
        // controls must be JButtons.
        return (JButton)(swingui.getNavigationController().back());
    }

    public JButton cancelButton()
    {
        return (JButton)(swingui.getNavigationController().cancel());
    }

    /**
     * Removes this listener from the cancel and back buttons; Swing ignores removing a listener
     * that is not registered, so a second call does nothing.
     */
    public void leavePanel()
    {
        cancelButton().removeActionListener(this);
        backButton().removeActionListener(this);
    }

    public void actionPerformed(ActionEvent ae)
    {
        // Back only detaches the cancel and back listeners and sets neither flag.
        if(ae.getSource()==backButton())
        {
            leavePanel();
        }
        else if(ae.getSource()==customcancelbutton)
        {
            SMP.setCancel(true);
            // doNext moves forward instead of cancelling the wizard; later steps read isCancel to
            // tell what the user chose.
            swingui.doNext();
        }
        else if(ae.getSource()==skipbutton)
        {
            SMP.setSkip(true);
            swingui.doNext();
        }
    }

    public void entering(WizardBeanEvent event)
    {
        super.entering(event);
        SMP.setCancel(false);
        SMP.setSkip(false);
        swingui=(SwingWizardUI)event.getUserInterface();
        if(SMP.isSkipNeeded())
        {
            // The same cancel button object becomes either skipbutton or customcancelbutton. The
            // custom cancel field is cleared here so that it cannot match the Skip button.
            customcancelbutton=null;
            skipbutton=cancelButton();
            skipbutton.setText("Skip");
            skipbutton.setMnemonic('S');
            skipbutton.addActionListener(this);
        }
        else
        {
            customcancelbutton=cancelButton();
            customcancelbutton.setText("Cancel");
            customcancelbutton.setMnemonic('C');
            customcancelbutton.addActionListener(this);
        }
        // Back gets this listener on every entry; leavePanel on exit or Back removes it, so there
        // is one registration per visit.
        backButton().addActionListener(this);
    }

    public void exiting(WizardBeanEvent event)
    {
        leavePanel();
        super.exiting(event);
    }
}
