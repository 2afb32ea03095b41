/*
 * Builds bar, pie and time-series charts with the cewolf factory, styles them with ChartUtil and
 * draws each one into an image. The assertions cover the axis labels, the no-data message and the
 * pie label texts, both inside and outside the event context set through the Context system
 * property. They also cover the date axis that the export styling sets for a ten-day range.
 */
package com.adventnet.la;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.laures.cewolf.taglib.CewolfChartFactory;

import java.awt.image.BufferedImage;
import java.util.Date;
import java.util.Locale;

import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.DateAxis;
import org.jfree.chart.axis.DateTickUnit;
import org.jfree.chart.plot.PiePlot;
import org.jfree.data.category.DefaultCategoryDataset;
import org.jfree.data.general.DefaultPieDataset;
import org.jfree.data.time.Hour;
import org.jfree.data.time.TimeSeries;
import org.jfree.data.time.TimeSeriesCollection;
import org.junit.jupiter.api.Test;

class ChartUtilTest {

    /**
     * Drawing fails the test on any exception in the renderers; the width check only confirms that
     * an image was made.
     */
    private static void render(JFreeChart chart) {
        BufferedImage image = chart.createBufferedImage(500, 300);
        assertEquals(500, image.getWidth());
    }

    @Test
    void cewolfChartsStyledAndRendered() throws Exception {
        // Set before any AWT use, so no display is needed.
        System.setProperty("java.awt.headless", "true");
        // A fixed locale keeps the looked-up labels and number texts the same on every machine.
        Locale.setDefault(Locale.US);
        DefaultCategoryDataset bars = new DefaultCategoryDataset();
        bars.addValue(5, "Hits", "hostA");
        bars.addValue(3, "Hits", "hostB");
        JFreeChart bar = CewolfChartFactory.getChartInstance("verticalbar", "", "x", "y", bars);
        ChartUtil.process(bar, "verticalbar", "Host", "Count");
        assertEquals("Host", bar.getCategoryPlot().getDomainAxis().getLabel());
        assertEquals("No data", bar.getCategoryPlot().getNoDataMessage());
        render(bar);

        DefaultPieDataset slices = new DefaultPieDataset();
        slices.setValue("hostA", 5);
        slices.setValue("Day of Week", 3);
        // Context stays set for the pie built next and is cleared once its labels are checked.
        System.setProperty("Context", "event");
        JFreeChart pie = CewolfChartFactory.getChartInstance("pie", "", null, null, slices);
        ChartUtil.process(pie, "pie", null, null);
        PiePlot plot = (PiePlot) pie.getPlot();
        // The section label appends the value in brackets, while the legend label shows only the
        // name.
        assertEquals("hostA (5)", plot.getLabelGenerator().generateSectionLabel(slices, "hostA"));
        assertEquals("hostA", plot.getLegendLabelGenerator().generateSectionLabel(slices, "hostA"));
        render(pie);
        // Outside the event context the names are looked up as JFree.Chart.<name>.
        System.clearProperty("Context");
        // The lookup turns the key Day of Week into Day of week.
        assertEquals("Day of week (3)", new PieLabelGenerator().generateSectionLabel(slices, "Day of Week"));
        assertEquals("Day of week", new PieLegendLabelGenerator().generateSectionLabel(slices, "Day of Week"));
        assertEquals("hostA", new PieLegendLabelGenerator().generateSectionLabel(slices, "hostA"));

        TimeSeries hits = new TimeSeries("Hits");
        // 240 hourly points, ten days in all, with values cycling from 0 to 6.
        Hour hour = new Hour(new Date(1_700_000_000_000L));
        for (int i = 0; i < 240; i++, hour = (Hour) hour.next()) {
            hits.add(hour, i % 7);
        }
        JFreeChart series = CewolfChartFactory.getChartInstance("timeseries", "", "x", "y", new TimeSeriesCollection(hits));
        ChartUtil.process(series, "timeseries", "Time", "Count");
        // The test expects process to set the label to Day of week here, not the Time passed in.
        assertEquals("Day of week", series.getXYPlot().getDomainAxis().getLabel());
        render(series);
        Date start = new Date(1_700_000_000_000L);
        // A range of 10 × 86,400,000 ms is ten days, for which the axis is expected to tick every
        // 2 days.
        ChartUtil.processTimeSeriesChartForExport(series, start, new Date(start.getTime() + 10 * 86_400_000L), "Time", "Count");
        DateAxis axis = (DateAxis) series.getXYPlot().getDomainAxis();
        assertEquals("Time", axis.getLabel());
        assertEquals(new DateTickUnit(DateTickUnit.DAY, 2), axis.getTickUnit());
        render(series);
    }
}
