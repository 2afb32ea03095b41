/*
 * Console view that runs the inherited user-input prompts, then offers Back, Skip-or-Cancel and
 * Next, recording a pick of the middle option on the shared SendMailPanel. initialize clears both
 * flags before the base class initializes, so no pick from an earlier run carries over.
 */
package com.adventnet.ismp.beans;

import com.installshield.util.TTYDisplay;
import com.installshield.wizard.WizardBeanEvent;
import com.installshield.wizard.console.ConsoleChoice;
import com.installshield.wizardx.panels.UserInputPanelConsoleImpl;

public class SendMailPanelConsoleImpl extends UserInputPanelConsoleImpl
{
    private SendMailPanel SMP;

    private SendMailPanel getSendMailPanel()
    {
        return (SendMailPanel)getPanel();
    }

    public void initialize(WizardBeanEvent event)
    {
        SMP=getSendMailPanel();
        SMP.setCancel(false);
        SMP.setSkip(false);
        super.initialize(event);
    }

    protected void consoleInteraction(TTYDisplay display)
    {
        super.consoleInteraction(display);
        ConsoleChoice choice=new ConsoleChoice();
        String[] options = null;
        if(SMP.isSkipNeeded()) {options=new String[]{"Back","Skip","Next"}; } else { options=new String[]{"Back","Cancel","Next"}; }
        choice.setOptions(options);
        choice.setMultiSelect(false);
        // Index 2 is Next, so pressing Enter without a choice moves on.
        choice.setSelected(2);
        display.printLine();
        choice.consoleInteraction(display);
        display.printLine();

        // Only the middle option sets a flag; Back and Next leave both skip and cancel false.
        if(choice.getSelectedIndex()==1)
        {
            if(SMP.isSkipNeeded()) { SMP.setSkip(true); } else { SMP.setCancel(true);}
        }
    }
}
