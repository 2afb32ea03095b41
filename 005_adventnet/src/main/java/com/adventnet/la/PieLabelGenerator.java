/*
 * Builds pie section labels of the form name (value): unless the Context property is "event", the
 * section key is stripped of # and : and looked up as JFree.Chart.<key> in the product bundle, and
 * the raw key is used when that lookup fails.
 */
package com.adventnet.la;

import com.adventnet.la.util.ProductBundle;

import java.text.AttributedString;
import java.text.MessageFormat;
import java.util.ResourceBundle;

import org.jfree.chart.labels.PieSectionLabelGenerator;
import org.jfree.data.general.PieDataset;

public class PieLabelGenerator implements PieSectionLabelGenerator {
    String format = "{0} ({1})";
    
    ResourceBundle bundle = ProductBundle.getInstance().getBundle();
    /**
     * True when the Context property is unset or anything other than "event"; only then is the key
     * rewritten before the lookup.
     */
    private boolean productName = !"event".equals(System.getProperty("Context","fw")); //No I18N
    
    public String generateSectionLabel(PieDataset pd, Comparable comparable) {
        String result = null;
        if (pd != null) {
            Number n = pd.getValue(comparable);
            String keyValue = comparable.toString();
            try{
                if (productName) {
                    String tmp = keyValue.replaceAll("#", "").replaceAll(":", "").trim(); //strip # and : characters to build the resource key
                    keyValue = "JFree.Chart."+tmp; // No I18N
                }
                // For key "Allowed" with value 12 and no bundle entry, the catch below yields
                // "Allowed (12)".
                result = MessageFormat.format(format, bundle.getString(keyValue) , n);
            }catch(Exception ex){
                result = MessageFormat.format(format, comparable.toString() , n);
            }
        }
        return result;
    }

    public AttributedString generateAttributedSectionLabel(PieDataset pd, Comparable comparable) {
        throw new UnsupportedOperationException("Not supported yet."); 
    }
}
