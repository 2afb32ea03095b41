/*
 * Produces pie legend labels holding only the section name, without its value: unless the Context
 * property is "event", the key is stripped of # and : and looked up as JFree.Chart.<key> in the
 * product bundle.
 */
package com.adventnet.la;

import com.adventnet.la.util.ProductBundle;

import java.text.AttributedString;
import java.util.ResourceBundle;

import org.jfree.chart.labels.PieSectionLabelGenerator;
import org.jfree.data.general.PieDataset;

public class PieLegendLabelGenerator implements PieSectionLabelGenerator {
    
    
    ResourceBundle bundle = ProductBundle.getInstance().getBundle();
    private boolean productName = !"event".equals(System.getProperty("Context","fw")); //No I18N
    
    public String generateSectionLabel(PieDataset pd, Comparable comparable) {
        String result = null;
        if (pd != null) {
            Number n = pd.getValue(comparable);
            String keyValue = comparable.toString();
            try{
                if (productName) {
                    // For key "Port: #80" the lookup key becomes "JFree.Chart.Port 80".
                    String tmp = keyValue.replaceAll("#", "").replaceAll(":", "").trim(); //strip # and : characters to build the resource key
                    keyValue="JFree.Chart."+tmp; // No I18N
                }
                result = bundle.getString(keyValue) ;
            }catch(Exception ex){
                // Any lookup failure, such as a missing bundle key, leaves the original section
                // key as the label.
                result = comparable.toString() ;
            }
        }
        return result;
    }

    public AttributedString generateAttributedSectionLabel(PieDataset pd, Comparable comparable) {
        throw new UnsupportedOperationException("Not supported yet."); 
    }
}
