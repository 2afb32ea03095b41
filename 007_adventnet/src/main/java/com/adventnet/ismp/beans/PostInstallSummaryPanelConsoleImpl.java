/*
 * Prints the summary panel's text on the console. When the status is 0, it offers the
 * console-visible follow-up actions as a multi-select list, stores the selection on the panel for
 * exited to act on, and prints the thanks message. When the status is anything else, nothing
 * follows the summary.
 */
package com.adventnet.ismp.beans;

import com.installshield.util.MnemonicString;
import com.installshield.util.TTYDisplay;
import com.installshield.wizard.console.ConsoleChoice;
import com.installshield.wizard.console.DefaultConsoleWizardPanelImpl;

public class PostInstallSummaryPanelConsoleImpl extends DefaultConsoleWizardPanelImpl {

	protected void consoleInteraction(TTYDisplay display) {

		super.consoleInteraction(display);

		PostInstallSummaryPanel panel = (PostInstallSummaryPanel)getPanel();
		
		display.print(resolveString(panel.getSummary()));

		int status = panel.getStatus();
		logEvent(this,"dbg","status = " + status);
		if ( status == 0 ) {	
			String [] oriCaptions;
			String [] localCaptions;
			// choiceList must be set before getActiveCaptions, since the captions are filtered by
			// it.
			panel.setChoiceList(panel.getShowConsoleChoices());
			oriCaptions = panel.getActiveCaptions();
			
			if(oriCaptions != null && oriCaptions.length != 0){
				localCaptions = new String[oriCaptions.length];
				for(int i=0; i<oriCaptions.length;i++){
					localCaptions[i] = new String(MnemonicString.stripMn(resolveString(oriCaptions[i])));
				}

				ConsoleChoice c = new ConsoleChoice(localCaptions);
				c.setMultiSelect(true);
				c.consoleInteraction(display);
				display.printLine();
				// exited reads this array by position, running active item i when entry i is 1.
				panel.setSelectedValue(c.getSelected());
			}
			display.print(resolveString(panel.getResolvedThanksMessage()));
		}
	}
}
