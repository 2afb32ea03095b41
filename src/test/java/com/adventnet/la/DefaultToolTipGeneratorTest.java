/*
 * Checks the tooltip text that DefaultToolTipGenerator builds from a graph options row. For a bar
 * it joins the series, the Y label and the value with grouping separators. For a pie slice it
 * shows the key and the value.
 */
package com.adventnet.la;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;

import java.util.Locale;

import org.jfree.data.category.DefaultCategoryDataset;
import org.jfree.data.general.DefaultPieDataset;
import org.junit.jupiter.api.Test;

class DefaultToolTipGeneratorTest {

    @Test
    void tooltipsOfBarsAndPieSections() {
        // The grouping separator in "1,234" depends on the default locale.
        Locale.setDefault(Locale.US);
        DataObject options = new WritableDataObject();
        Row row = new Row("RBBGraphOptions");
        row.set("XLABEL", "Host");
        row.set("YLABEL", "Count");
        options.addRow(row);
        DefaultToolTipGenerator tooltips = new DefaultToolTipGenerator(options);

        DefaultCategoryDataset bars = new DefaultCategoryDataset();
        bars.addValue(1234, "Hits", "hostA");
        // This series is named like its category, and the tooltip for that cell then drops the
        // series prefix.
        bars.addValue(1234, "hostB", "hostB");
        // Setting null for hostB in Hits leaves a cell without a value, and that cell gives an
        // empty tooltip.
        bars.addValue(null, "Hits", "hostB");
        assertEquals("Hits : Count = 1,234", tooltips.generateToolTip(bars, 0, 0));
        assertEquals("Count = 1,234", tooltips.generateToolTip(bars, 1, 1));
        assertEquals("", tooltips.generateToolTip(bars, 0, 1));

        DefaultPieDataset slices = new DefaultPieDataset();
        slices.setValue("hostA", 5);
        assertEquals("hostA = 5", tooltips.generateToolTip(slices, "hostA", 0));
    }
}
