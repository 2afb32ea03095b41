/*
 * Produces the hover text for pie, bar and XY chart points through the cewolf tooltip interfaces.
 * The constructor reads the axis labels from the RBBGraphOptions rows of a report options data
 * object. The bar and XY methods then print the Y label in front of the value, formatted with the
 * default locale's number format. Without a data object the labels stay null and appear as the
 * text "null".
 */
package com.adventnet.la;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;

import de.laures.cewolf.tooltips.PieToolTipGenerator;
import de.laures.cewolf.tooltips.ToolTipGenerator;

import java.text.NumberFormat;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jfree.data.category.CategoryDataset;
import org.jfree.data.general.PieDataset;
import org.jfree.data.xy.XYDataset;

/**
 * This class creates the tooltip text for the points of the graphs.
 */
public class DefaultToolTipGenerator implements ToolTipGenerator {

    private static final Logger LOGGER = Logger.getLogger(DefaultToolTipGenerator.class.getName());

    private NumberFormat numberFormat = null;
    /**
     * Shared by the pie and XY methods, so a pie call whose value is null returns whatever the
     * previous call left here, or null on the first call.
     */
    private String result = null;
    private DataObject doo;
    private String xLabel;
    private String yLabel;

    /**
     * Creates a tooltip generator whose axis labels are read from the given
     * report options data object.
     *
     * @param doo the reportoptions data object.
     */
    public DefaultToolTipGenerator(DataObject doo) {
        this.doo = doo;
        numberFormat = NumberFormat.getInstance();
        if (doo != null) {
            updateLabels();
        }
    }

    public DefaultToolTipGenerator() {
        this(null);
    }

    private void updateLabels() {
        try {
            xLabel = (String) doo.getFirstValue("RBBGraphOptions", "XLABEL");
            yLabel = (String) doo.getFirstValue("RBBGraphOptions", "YLABEL");
        } catch (DataAccessException dExp) {
        }
    }

    /**
     * Used to generate the tooltip for pie graphs
     */
    public String generateToolTip(PieDataset data, Comparable key, int pieIndex) {
        Number value = data.getValue(key);
        if (value != null) {
            String sectionLabel = key.toString();
            result = sectionLabel + " = " + numberFormat.format(value);
        }
        return result;
    }

    /**
     * Used to generate the tooltip for bar graphs
     */
    public String generateToolTip(CategoryDataset data, int series, int category) {
        Number value = data.getValue(series, category);
        String toReturn = "";
        if (value != null) {
            Object seriesName = data.getRowKey(series);
            Object categoryKey = data.getColumnKey(category);
            String categoryName = categoryKey.toString();
            String valueString = null;
            if (numberFormat != null) {
                valueString = numberFormat.format(value);
            }
            // The series name is left out when it equals the category name or is null, giving just
            // "label = value".
            if (!categoryName.equals(seriesName)) {
                toReturn = (seriesName != null) ? seriesName + " : " + yLabel + " = " + valueString : yLabel + " = " + valueString;
            } else {
                toReturn = yLabel + " = " + valueString;
            }

        }
        return toReturn;
    }

    /**
     * Used to generate the tooltip for line graphs and scatter graphs
     */
    public String generateToolTip(XYDataset data, int series, int item) {
        result = data.getSeriesKey(series) + ": ";
        Double xId = Double.valueOf(data.getXValue(series, item));
        //Generate tooltip for line graphs and xy area charts
        Number y = data.getYValue(series, item);
        // A missing Y value prints "Unavailable" instead of a number.
        if (y != null) {
            result = result + yLabel + " = " + numberFormat.format(y);
        } else {
            result = result + yLabel + " = Unavailable";
        }
        return result;
    }

    /**
     * Builds a generator directly and one wrapped in a pie tooltip interface, and logs both at
     * FINER.
     */
    public static void main(String[] args) {

        DefaultToolTipGenerator dd = new DefaultToolTipGenerator();
        LOGGER.log(Level.FINER, "DEBUG  {0}", dd);
        PieToolTipGenerator dToolTip = new PieToolTipGenerator() {
            private DefaultToolTipGenerator dToolTip = new DefaultToolTipGenerator();

            public String generateToolTip(PieDataset dataSet, Comparable key, int pieIndex) {
                return dToolTip.generateToolTip(dataSet, key, pieIndex);
            }
        };

        LOGGER.log(Level.FINER, "DEBUG  {0}", dToolTip);
    }
}
