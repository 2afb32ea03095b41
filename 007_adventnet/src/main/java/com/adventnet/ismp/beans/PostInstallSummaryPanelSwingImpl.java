/*
 * Builds the Swing view of a post-install summary wizard panel: a summary label, and, when the
 * model's status is 0, one pre-ticked check box per active caption followed by a thanks label,
 * stacked in a GridBagLayout. initialize reads all texts from the PostInstallSummaryPanel model
 * and hands it an int array of 1/0 selections. itemStateChanged rebuilds that array whenever a box
 * is toggled. It relies on the boxes and arrays that initialize created, since it is only
 * registered on those boxes.
 */
package com.adventnet.ismp.beans;

import com.installshield.util.MnemonicString;
import com.installshield.wizard.WizardBeanEvent;
import com.installshield.wizard.swing.DefaultSwingWizardPanelImpl;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class PostInstallSummaryPanelSwingImpl extends DefaultSwingWizardPanelImpl implements ItemListener
{
    // member variables
    private PostInstallSummaryPanel pispanel = null;
    private JLabel summarypanel = null;
    private JLabel thankspanel = null;
    private JCheckBox[] cbox = null;
    /**
     * One entry per check box: 1 when ticked, 0 when not. The same array object is passed to the
     * model after each change.
     */
    private int[] selectedValue = null;
    private String[] activeCaptions = null;
    //constructor
    public PostInstallSummaryPanelSwingImpl()
    {
    }

    private PostInstallSummaryPanel getPISP()
    {
        return (PostInstallSummaryPanel)getPanel();
    }
    public void initialize(WizardBeanEvent event)
    {
        int row = 0;
        super.initialize(event);
        pispanel = getPISP();
        JPanel panel = new JPanel( new GridBagLayout());
        
        // set the summary message
        summarypanel = new JLabel();

        System.out.println(resolveString(pispanel.getSummary()) );
        // The "<html>" prefix makes the JLabel render the resolved summary as HTML instead of
        // plain text.
        summarypanel.setText("<html>"+resolveString(pispanel.getSummary()));
        // Column 0 and the next free row (0 here), in a 1x1 cell with weights 100/20. Anchor 10 is
        // GridBagConstraints.CENTER and fill 1 is BOTH; row++ places the later components in rows
        // 1 and 2.
        panel.add(summarypanel,constrain(0,row++,1,1,100,20,10,1));
        
        // set choice details
        int status = pispanel.getStatus();
        logEvent(this,"dbg","status = "+status);
        // Only status 0 shows the choices and the thanks text; any other status leaves just the
        // summary label.
        if(status == 0)
        {
            // get the options for the choice
            String[] showGUIChoices = pispanel.getShowGUIChoices();
            pispanel.setChoiceList(showGUIChoices);
            
            // get the active captions
            activeCaptions = pispanel.getActiveCaptions();
            // With null or empty captions no boxes are built and no selection is sent to the
            // model, but the thanks label is still added.
            if( (activeCaptions != null) && (activeCaptions.length != 0)){            
            JPanel subpanel = new JPanel(new GridLayout(activeCaptions.length,1));
            cbox = new JCheckBox[activeCaptions.length];
            selectedValue = new int[activeCaptions.length];

           // process each caption to generate JCheckBox 
            for( int c=0;c<activeCaptions.length;c++ ){
                // MnemonicString splits the resolved caption into the display text (toString) and
                // a mnemonic character used on the next lines.
                MnemonicString ms = new MnemonicString(resolveString(activeCaptions[c])); 
                cbox[c] = new JCheckBox(ms.toString(),true);
                // The action command keeps the full resolved caption, not the stripped display
                // text.
                cbox[c].setActionCommand(resolveString(activeCaptions[c]));
                cbox[c].setMnemonic(ms.getMnemonicChar());
                cbox[c].addItemListener(this);
                selectedValue[c] = 1;  // will check the option by default
                subpanel.add(cbox[c]);
                }
            // Anchor 17 is WEST and fill 0 is NONE, so the column of boxes keeps its natural size
            // at the left.
            panel.add(subpanel,constrain(0,row++,1,1,0,20,17,0)); 
            // The model gets all 1s up front, matching the boxes created ticked, so a user who
            // changes nothing still leaves a full selection.
            pispanel.setSelectedValue(selectedValue);
            }   
            thankspanel = new JLabel();
            thankspanel.setText("<html>"+resolveString(pispanel.getResolvedThanksMessage()));
            
            panel.add(thankspanel,constrain(0,row++,1,1,0,60,17,1));
            
        }

        // add the panel to the user interface
        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(panel,BorderLayout.CENTER);
        
    }

    public void itemStateChanged(ItemEvent e)
    {
        // Every box is re-read rather than only the one in the event. For example, with three
        // boxes and the second unticked, the array becomes {1,0,1}.
        for (int c=0; c< activeCaptions.length; c++)
            {
            selectedValue[c] = cbox[c].isSelected() ? 1 : 0;
            }
            // this will update the user selected value.
            pispanel.setSelectedValue(selectedValue);
    }

    /**
     * Packs the positional arguments into a new GridBagConstraints; the int weights are widened to
     * double.
     */
    private GridBagConstraints constrain(int x, int y, int w, int h, int wx, int wy, int anchor, int fill)
{
    GridBagConstraints gridconstraints = new GridBagConstraints();

    gridconstraints.gridx = x;
    gridconstraints.gridy = y;
    gridconstraints.gridwidth = w;
    gridconstraints.gridheight = h;
    gridconstraints.weightx = wx;
    gridconstraints.weighty = wy;
    gridconstraints.anchor = anchor;
    gridconstraints.fill = fill;
    return gridconstraints;
}
}
