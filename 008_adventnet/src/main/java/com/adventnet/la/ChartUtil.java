/*
 * Applies display styling to JFreeChart charts that were built elsewhere: fonts, paints, axis
 * margins, tick units, label rotation and renderer choices. Which styling is applied depends on a
 * chart-type string and, for some methods, a report name. The public process overloads all lead to
 * the six-argument version, which picks the pie, category, time-series or XY styler by type; the
 * three-argument version instead picks a narrower bar or area styler by report name. Every styler
 * first reads the localized "no data" text from the product resource bundle, so an empty dataset
 * shows a message instead of a blank plot. processOverlaidChart returns a new chart rather than
 * changing the one passed in.
 */
package com.adventnet.la;

import com.adventnet.la.util.ProductBundle;

import java.awt.Color;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Rectangle2D;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.AxisSpace;
import org.jfree.chart.axis.CategoryAxis;
import org.jfree.chart.axis.CategoryLabelPositions;
import org.jfree.chart.axis.DateAxis;
import org.jfree.chart.axis.DateTick;
import org.jfree.chart.axis.DateTickUnit;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.axis.NumberTickUnit;
import org.jfree.chart.axis.Tick;
import org.jfree.chart.block.BlockBorder;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.DatasetRenderingOrder;
import org.jfree.chart.plot.PiePlot;
import org.jfree.chart.plot.PiePlot3D;
import org.jfree.chart.plot.Plot;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.category.AbstractCategoryItemRenderer;
import org.jfree.chart.renderer.category.AreaRenderer;
import org.jfree.chart.renderer.category.BarRenderer;
import org.jfree.chart.renderer.category.CategoryItemRenderer;
import org.jfree.chart.renderer.category.LineAndShapeRenderer;
import org.jfree.chart.renderer.xy.AbstractXYItemRenderer;
import org.jfree.chart.renderer.xy.StandardXYItemRenderer;
import org.jfree.chart.renderer.xy.XYAreaRenderer;
import org.jfree.chart.renderer.xy.XYItemRenderer;
import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;
import org.jfree.chart.title.LegendTitle;
import org.jfree.data.category.CategoryDataset;
import org.jfree.data.time.Day;
import org.jfree.data.time.Hour;
import org.jfree.data.time.Minute;
import org.jfree.data.time.Month;
import org.jfree.data.time.TimeSeries;
import org.jfree.data.time.TimeSeriesCollection;
import org.jfree.data.time.Week;
import org.jfree.ui.RectangleAnchor;
import org.jfree.ui.RectangleEdge;

/**
 * Holds only static methods and keeps no state between calls. Each method casts the chart's plot,
 * axes or renderer to the JFreeChart type it expects, so passing a chart of another kind ends in a
 * ClassCastException.
 */
public class ChartUtil {
  /**
   * Routes by report name rather than by type alone, and handles only "verticalBar" and "area".
   * Any other type, or a verticalBar whose report name is not listed, leaves the chart unchanged.
   * Unlike the six-argument overload this one has no null guard: chart, type and rbbName must all
   * be non-null, because methods are called on each of them.
   */
  public static void process(JFreeChart chart, String type, String rbbName) {
    if (type.equalsIgnoreCase("verticalBar")) {
      if (rbbName.equals("AllHourlyTrendOverview") || rbbName.equals("SecurityEventsOverview") || rbbName.equals("FIMEventsOverview")) {
        // These three overview reports get bars with zero category margin, so neighbouring
        // categories touch.
        processContinuesBarCharts(chart, type, null, null);
      }
      else if (rbbName.equals("EventsCategoryOverview")) {
        // The category overview gets the same layout with a very small gap between categories.
        processSpace2DBarCharts(chart, type, null, null);
      }
      else if (rbbName.equals("Config Changes Report")) {
        // The config-changes report gets thin outlined bars and no fixed space below the axis.
        processSpaceBarCharts(chart, type, null, null);
      }
    } else if (type.equalsIgnoreCase("area")) {
      // The area styler also receives rbbName, because the report name picks the colour of the
      // overlay line.
      createAreaChart(chart, type, null, null, rbbName);
    }
  }

  public static void process(JFreeChart chart, String type) {
    // Uses the defaults sqltype 100 and workVal null. For XY types this always leads
    // processXYCharts to its fixed 0–23 hour axis.
    process(chart, type, null, null, 100, null);
  }

  public static void process(JFreeChart chart, String type, int sqltype, String workVal) {
    // Same as the six-argument form with no axis labels, so processBarCharts keeps whatever labels
    // the chart already has.
    process(chart, type, null, null,sqltype,workVal);
  }

  public static void process(JFreeChart chart, String type, String xLabel, String yLabel) {
    // Passes the same defaults as the two-argument form, so XY charts again get the fixed 0–23
    // axis.
    process(chart, type, xLabel, yLabel, 100, null);
  }

  /**
   * Central dispatcher. A null chart returns at once, and a type matching no branch leaves the
   * chart untouched. Most type comparisons ignore case, but "timeseries", "stackedHorizontalBar3D"
   * and "stackedVerticalBar3D" must match exactly; "TimeSeries", for example, changes nothing.
   */
  public static void process(JFreeChart chart, String type, String xLabel, String yLabel, int sqltype, String workVal) {
    if(chart==null)
    {
        return ;
    }
    // The literal comes first here, so a null type is safe in this test. It must still be
    // non-null, because the next branch calls equalsIgnoreCase on type itself.
    if( "pie".equalsIgnoreCase(type) || "pie3d".equalsIgnoreCase(type)) {
      processPieCharts(chart);
    }
    else if (
      type.equalsIgnoreCase("stackedHorizontalBar")
        || type.equalsIgnoreCase("stackedVerticalBar")
        || type.equalsIgnoreCase("verticalBar")
        || type.equalsIgnoreCase("verticalBar3D")
        || type.equalsIgnoreCase("verticalXYBar")
        || type.equalsIgnoreCase("horizontalBar")
        || type.equalsIgnoreCase("horizontalBar3D")
        || type.equalsIgnoreCase("area")
        || type.equalsIgnoreCase("line")
         ||type.equalsIgnoreCase("stackedArea")
         || type.equals("stackedHorizontalBar3D")
         || type.equals("stackedVerticalBar3D")
      ) {
      // Area and line charts go through the bar styler too, because all these types share a
      // CategoryPlot with a domain CategoryAxis and a NumberAxis range.
      processBarCharts(chart, type, xLabel, yLabel);

    } else if (type.equals("timeseries")) {
      // The xLabel and yLabel values are passed on, but processTimeSeriesChart takes its axis
      // label from the resource bundle.
      processTimeSeriesChart(chart, xLabel, yLabel);
    }
    else if (type.equalsIgnoreCase("XYSeries") || type.equalsIgnoreCase("xy") || type.equalsIgnoreCase("areaxy")) {
      // sqltype and workVal reach only this branch, where they choose between automatic and fixed
      // hour ticks.
      processXYCharts(chart, xLabel, yLabel,sqltype,workVal);
    }
  }

  private static void processPieCharts(JFreeChart chart) {
    // Access the localised region bundle
    ResourceBundle bundle = ProductBundle.getInstance().getBundle();
    String noData = bundle.getString("JFree.Chart.NoData");
    // The cast accepts both flat and 3D pies, because PiePlot3D extends PiePlot.
    PiePlot plot = (PiePlot) chart.getPlot();
    plot.setNoDataMessage(noData);
    // The 3D test must come first: a PiePlot3D is also an instanceof PiePlot, so checking PiePlot
    // first would style every pie as flat.
    if (plot instanceof PiePlot3D) {
      chart.setBackgroundPaint(new Color(247, 247, 247));
      plot.setBackgroundPaint(new Color(247, 247, 247));
      plot.setForegroundAlpha(0.7f);
      // Rotates the pie so the first section starts at 270 degrees rather than the library
      // default.
      plot.setStartAngle(270.0);
      plot.setCircular(true);
      // An interior gap of zero lets the pie fill the whole plot area, and zero shadow offsets
      // below remove the drop shadow.
      plot.setInteriorGap(0.00);
      plot.setOutlinePaint(null);
      plot.setOutlineStroke(null);
      plot.setShadowXOffset(0.00);
      plot.setShadowYOffset(0.00);
      plot.setLabelGap(0.01);
      plot.setLabelLinkMargin(0.0);
      plot.setLabelFont(new Font("SansSerif", Font.PLAIN, 9));
      ((PiePlot3D) plot).setDepthFactor(0.5);
    } else if (plot instanceof PiePlot) {
      chart.setBackgroundPaint(new Color(255, 255, 255));
      plot.setBackgroundPaint(new Color(255, 255, 255));
      plot.setOutlinePaint(null);
      plot.setLabelBackgroundPaint(new Color(255, 255, 255));
      plot.setLabelShadowPaint(new Color(255, 255, 255));
      plot.setLabelFont(new Font("SansSerif", Font.PLAIN, 11));
      // Sections whose value is exactly zero get no slice and no label, so empty categories do not
      // crowd the labels.
      plot.setIgnoreZeroValues(true);
      plot.setLegendItemShape(Plot.DEFAULT_LEGEND_ITEM_BOX);
    }
    // This applies to both pie kinds, so no section is drawn with an outline.
    plot.setSectionOutlinePaint(null);
    plot.setSectionOutlineStroke(null);
    plot.setLabelGenerator(new PieLabelGenerator());
    // A chart built without a legend returns null here. The legend label generator is therefore
    // installed only when a legend exists.
    LegendTitle legendTitle = chart.getLegend();
    if (legendTitle != null) {
      legendTitle.setBorder(BlockBorder.NONE);
      legendTitle.setItemFont(new Font("SansSerif", Font.PLAIN, 12));
      plot.setLegendLabelGenerator(new PieLegendLabelGenerator());
    }
  }

  public static void processBarCharts(JFreeChart chart, String type, String xLabel, String yLabel) {
    //bar charts are processed here
    // Access the localised region bundle
    ResourceBundle bundle = ProductBundle.getInstance().getBundle();
    String noData = bundle.getString("JFree.Chart.NoData");
    chart.setBackgroundPaint(new Color(247, 247, 247));
    CategoryPlot plot = (CategoryPlot) chart.getPlot();
    plot.setBackgroundPaint(new Color(247, 247, 247));
    plot.setNoDataMessage(noData);
    CategoryAxis axis = plot.getDomainAxis();
    // Tilts category labels upward by PI/8, which is 22.5 degrees, so long names overlap less than
    // when drawn flat.
    axis.setCategoryLabelPositions(CategoryLabelPositions.createUpRotationLabelPositions(Math.PI / 8));
    axis.setLabelAngle(0.00);
    // Each outer margin is 2% of the axis length, and 10% is shared among the gaps between
    // categories.
    axis.setLowerMargin(0.02);
    axis.setUpperMargin(0.02);
    axis.setCategoryMargin(0.1);
    axis.setCategoryLabelPositionOffset(1);
    axis.setLabelFont(new Font("SansSerif", Font.PLAIN, 9));
    // Only stacked types keep category tick labels, set at 9 point. All other types hide them.
    if (type.startsWith("stack")) {
      axis.setTickLabelFont(new Font("SansSerif", Font.PLAIN, 9));
    } else {
      axis.setTickLabelsVisible(false);
    }
    if (xLabel != null)
      axis.setLabel(xLabel);
    plot.setDomainGridlinePaint(Color.black);
    plot.setOutlinePaint(null);
    plot.setOutlineStroke(null);
    plot.setDomainGridlinePaint(Color.black);
    plot.setRangeGridlinePaint(Color.black);
    NumberAxis rangeAxis = (NumberAxis) plot.getRangeAxis();
    // The integer number format and the integer tick units work together so count axes never show
    // fractional ticks. With a maximum of 3, the ticks read 0, 1, 2, 3 rather than 0.5 steps.
    rangeAxis.setNumberFormatOverride(NumberFormat.getIntegerInstance());
    rangeAxis.setStandardTickUnits(NumberAxis.createIntegerTickUnits());
    rangeAxis.setLabelFont(new Font("SansSerif", Font.PLAIN, 9));
    rangeAxis.setTickLabelFont(new Font("SansSerif", Font.PLAIN, 9));
    if (yLabel != null)
      rangeAxis.setLabel(yLabel);
    Font legendFont = new Font("SansSerif", Font.PLAIN, 9);
    LegendTitle legendTitle = chart.getLegend();
    if (legendTitle != null) {
      legendTitle.setItemFont(legendFont);
    }
    // The cast accepts area and line renderers as well. Only a BarRenderer gets the bar width
    // limit below.
    AbstractCategoryItemRenderer renderer = (AbstractCategoryItemRenderer) plot.getRenderer();
    if (renderer instanceof BarRenderer) {
      ((BarRenderer) renderer).setMaximumBarWidth(0.08);
      ((BarRenderer) renderer).setDrawBarOutline(false);
    }
  }

  public static void processSpaceBarCharts(JFreeChart chart, String type, String xLabel, String yLabel) {
    //Vertical Bar Charts are processed here
    // Access the localised region bundle
    ResourceBundle bundle = ProductBundle.getInstance().getBundle();
    String noData = bundle.getString("JFree.Chart.NoData");
    chart.setBorderVisible(false);
    chart.setBorderPaint(Color.white);
    CategoryPlot plot = (CategoryPlot) chart.getPlot();
    // Background, range gridlines and outline are all painted white, so on this white plot the
    // gridlines and border become invisible without being switched off.
    plot.setBackgroundPaint(Color.white);
    plot.setRangeGridlinePaint(Color.white);
    plot.setNoDataMessage(noData);
    plot.setOutlinePaint(Color.white);
    plot.clearRangeMarkers();
    BarRenderer renderer = (BarRenderer) plot.getRenderer();
    // White bar outlines combined with zero item margin leave a thin white seam between bars in
    // the same category.
    renderer.setDrawBarOutline(true);
    // Bars are capped at 1.4% of the axis length, narrower than in the other bar stylers.
    renderer.setMaximumBarWidth(0.014);
    renderer.setBaseOutlinePaint(Color.white);
    renderer.setItemMargin(0);
    CategoryAxis axis = plot.getDomainAxis();
    axis.setCategoryLabelPositions(CategoryLabelPositions.UP_45);
    // Rotated labels may use up to 70% of the space given to a category before they are cut short.
    axis.setMaximumCategoryLabelWidthRatio(0.70f);
  }

  public static void processSpace2DBarCharts(JFreeChart chart, String type, String xLabel, String yLabel) {
    //Space2D Bar Charts processed here
    // Access the localised region bundle
    ResourceBundle bundle = ProductBundle.getInstance().getBundle();
    String noData = bundle.getString("JFree.Chart.NoData");
    chart.setBorderVisible(false);
    chart.setBorderPaint(Color.white);
    CategoryPlot plot = (CategoryPlot) chart.getPlot();
    plot.setBackgroundPaint(Color.white);
    plot.setRangeGridlinePaint(Color.white);
    plot.setNoDataMessage(noData);
    plot.setOutlinePaint(Color.white);
    plot.clearRangeMarkers();
    // Reserves a fixed 100 units below the plot for the 45-degree labels, so the plot height stays
    // the same however long the category names are.
    AxisSpace axisspace = new AxisSpace();
    axisspace.setBottom(100.0D);
    plot.setFixedDomainAxisSpace(axisspace);
    BarRenderer renderer = (BarRenderer) plot.getRenderer();
    renderer.setDrawBarOutline(false);
    // Bars are capped at 2.5% of the axis length and drawn without outlines.
    renderer.setMaximumBarWidth(0.025);
    renderer.setBaseOutlinePaint(Color.white);
    renderer.setItemMargin(0);
    CategoryAxis xaxis = plot.getDomainAxis();
    xaxis.setAxisLinePaint(new Color(230, 230, 230));
    xaxis.setLowerMargin(0.00);
    // Only 0.2% of the axis is shared among the gaps between categories, so the bars almost touch.
    xaxis.setCategoryMargin(0.002);
    xaxis.setUpperMargin(0.00);
    xaxis.setCategoryLabelPositions(CategoryLabelPositions.UP_45);
    // A ratio above 1 lets a label run wider than its own category slot.
    xaxis.setMaximumCategoryLabelWidthRatio(1.1f);
    xaxis.setCategoryLabelPositionOffset(1);
    xaxis.setLabelFont(new Font("Lucida Sans Unicode", Font.PLAIN, 9));
    xaxis.setTickLabelFont(new Font("Lucida Sans Unicode", Font.PLAIN, 9));
    NumberAxis yaxis = (NumberAxis) plot.getRangeAxis();
    yaxis.setStandardTickUnits(NumberAxis.createIntegerTickUnits());
    yaxis.setAxisLinePaint(new Color(230, 230, 230));
    yaxis.setLabelFont(new Font("Lucida Sans Unicode", Font.PLAIN, 9));
    yaxis.setTickLabelFont(new Font("Lucida Sans Unicode", Font.PLAIN, 9));
  }

  /**
   * Same layout as processSpace2DBarCharts, except that the category margin is zero and bars may
   * reach 4% of the axis, so the result reads as a continuous strip.
   */
  public static void processContinuesBarCharts(JFreeChart chart, String type, String xLabel, String yLabel) {
    //Continous Bar Charts are processed here
    // Access the localised region bundle
    ResourceBundle bundle = ProductBundle.getInstance().getBundle();
    String noData = bundle.getString("JFree.Chart.NoData");
    chart.setBorderVisible(false);
    chart.setBorderPaint(Color.white);
    // getCategoryPlot performs the same cast as the other methods, so a non-category chart fails
    // here.
    CategoryPlot plot = chart.getCategoryPlot();
    plot.setBackgroundPaint(Color.white);
    plot.setOutlinePaint(Color.white);
    plot.setRangeGridlinePaint(Color.white);
    plot.setNoDataMessage(noData);
    plot.clearRangeMarkers();
    AxisSpace axisspace = new AxisSpace();
    axisspace.setBottom(100.0D);
    plot.setFixedDomainAxisSpace(axisspace);
    CategoryAxis xaxis = plot.getDomainAxis();
    xaxis.setAxisLinePaint(new Color(230, 230, 230));
    xaxis.setLowerMargin(0.00);
    xaxis.setCategoryMargin(0.00);
    xaxis.setUpperMargin(0.00);
    xaxis.setCategoryLabelPositions(CategoryLabelPositions.UP_45);
    xaxis.setMaximumCategoryLabelWidthRatio(1.1f);
    xaxis.setCategoryLabelPositionOffset(1);
    xaxis.setLabelFont(new Font("Lucida Sans Unicode", Font.PLAIN, 9));
    xaxis.setTickLabelFont(new Font("Lucida Sans Unicode", Font.PLAIN, 9));
    NumberAxis yaxis = (NumberAxis) plot.getRangeAxis();
    yaxis.setStandardTickUnits(NumberAxis.createIntegerTickUnits());
    yaxis.setAxisLinePaint(new Color(230, 230, 230));
    yaxis.setLabelFont(new Font("Lucida Sans Unicode", Font.PLAIN, 9));
    yaxis.setTickLabelFont(new Font("Lucida Sans Unicode", Font.PLAIN, 9));
    BarRenderer renderer = (BarRenderer) plot.getRenderer();
    renderer.setDrawBarOutline(false);
    renderer.setBaseOutlinePaint(Color.white);
    renderer.setItemMargin(0);
    renderer.setMaximumBarWidth(0.04);
  }

  public static void createAreaChart(JFreeChart chart, String type, String xLabel, String yLabel, String rbbName) {
    // Access the localised region bundle
    ResourceBundle bundle = ProductBundle.getInstance().getBundle();
    String noData = bundle.getString("JFree.Chart.NoData");

    chart.setBorderVisible(false);
    chart.setBorderPaint(Color.white);
    chart.setBackgroundPaint(Color.white);
    CategoryPlot plot = (CategoryPlot) chart.getCategoryPlot();
    // A foreground alpha of 0.45 makes the filled area translucent, so gridlines and the overlay
    // line show through it.
    plot.setForegroundAlpha(0.45f);
    plot.setRangeGridlinePaint(new Color(211, 211, 211));
    plot.setDomainGridlinesVisible(true);
    plot.setDomainGridlinePaint(new Color(211, 211, 211));
    plot.setBackgroundPaint(new Color(255, 255, 255));
    plot.setNoDataMessage(noData);
    plot.setOutlinePaint(Color.white);
    AxisSpace axisspace = new AxisSpace();
    axisspace.setBottom(100.0D);
    plot.setFixedDomainAxisSpace(axisspace);

    plot.setOrientation(PlotOrientation.VERTICAL);
    plot.clearRangeMarkers();
    CategoryAxis xaxis = plot.getDomainAxis();
    xaxis.setAxisLinePaint(new Color(230, 230, 230));
    xaxis.setCategoryLabelPositions(CategoryLabelPositions.UP_45);
    xaxis.setLowerMargin(0.0D);
    xaxis.setUpperMargin(0.0D);
    xaxis.setCategoryMargin(0.0D);
    // Category labels are kept to one line; longer ones are cut short rather than wrapped.
    xaxis.setMaximumCategoryLabelLines(1);
    xaxis.setMaximumCategoryLabelWidthRatio(1.1f);
    xaxis.setCategoryLabelPositionOffset(1);
    xaxis.setLabelFont(new Font("Lucida Sans Unicode", Font.PLAIN, 9));
    xaxis.setTickLabelFont(new Font("Lucida Sans Unicode", Font.PLAIN, 9));
    NumberAxis yaxis = (NumberAxis) plot.getRangeAxis();
    yaxis.setAxisLinePaint(new Color(230, 230, 230));
    yaxis.setStandardTickUnits(NumberAxis.createIntegerTickUnits());
    yaxis.setLabelFont(new Font("Lucida Sans Unicode", Font.PLAIN, 9));
    yaxis.setTickLabelFont(new Font("Lucida Sans Unicode", Font.PLAIN, 9));
    // Area fill for the primary dataset, plus a line-and-shape overlay on the same data
    CategoryItemRenderer cRenderer = new AreaRenderer();
    plot.setRenderer((AreaRenderer) cRenderer);
    // The dataset is read before the second renderer is added, so the same dataset object goes
    // into both slots and any change to its data shows in both layers.
    CategoryDataset orgDataset = plot.getDataset();
    LineAndShapeRenderer lRenderer = new LineAndShapeRenderer(true, true);
    lRenderer.setBaseLinesVisible(true);
    lRenderer.setLinesVisible(true);
    lRenderer.setDrawOutlines(true);
    lRenderer.setUseFillPaint(true);
    lRenderer.setUseOutlinePaint(true);
    lRenderer.setFillPaint(Color.white);
    // Corner (-4, -4) with width and height 8 gives an 8-unit circle centred on each data point.
    lRenderer.setShape(new Ellipse2D.Double(-4, -4, 8, 8));
    // The report name picks the marker and line colour, each a base colour darkened twice. An
    // unknown name falls back to the same colour as AllEventsOverview. rbbName must be non-null.
    if (rbbName.equals("AllEventsOverview")) {
	  lRenderer.setOutlinePaint(new Color(1, 168, 240).darker().darker());
      lRenderer.setPaint(new Color(1, 168, 240).darker().darker());
    } else if (rbbName.equals("ImportantEventsOverview_All")) {
      lRenderer.setOutlinePaint(new Color(101, 178, 1).darker().darker());
      lRenderer.setPaint(new Color(101, 178, 1).darker().darker());
    } else if (rbbName.equals("AlertCountOverview")) {
      lRenderer.setOutlinePaint(new Color(255, 0, 0).darker().darker());
      lRenderer.setPaint(new Color(255, 0, 0).darker().darker());
    } else {
      lRenderer.setOutlinePaint(new Color(1, 168, 240).darker().darker());
      lRenderer.setPaint(new Color(1, 168, 240).darker().darker());
    }
    plot.setDataset(1, orgDataset);
    plot.setRenderer(1, lRenderer);
    // FORWARD draws dataset 0 first and then dataset 1, so the markers sit on top of the
    // translucent area.
    plot.setDatasetRenderingOrder(DatasetRenderingOrder.FORWARD);
  }

  private static void processTimeSeriesChart(JFreeChart chart, String xLabel, String yLabel) {
    ResourceBundle bundle = ProductBundle.getInstance().getBundle();
    String noData = bundle.getString("JFree.Chart.NoData");
    chart.setBackgroundPaint(new Color(247, 247, 247));
    XYPlot plot = (XYPlot) chart.getPlot();
    plot.setBackgroundPaint(new Color(247, 247, 247));
    plot.setNoDataMessage(noData);
    // The new domain axis replaces the chart's own and takes its title from the bundle, not from
    // xLabel.
    String days = bundle.getString("JFree.Chart.Day of Week");
    DateAxis domainAxis = new DateAxis(days);
    domainAxis.setVerticalTickLabels(true);
    // Puts one tick on each day and labels it with the short weekday name in the JVM default
    // locale, for example "Mon".
    domainAxis.setTickUnit(new DateTickUnit(DateTickUnit.DAY, 1));
    domainAxis.setDateFormatOverride(new SimpleDateFormat("EEE"));
    domainAxis.setLowerMargin(0.01);
    domainAxis.setUpperMargin(0.01);
    plot.setDomainAxis(domainAxis);
  }

  private static void processXYCharts(JFreeChart chart, String xLabel, String yLabel, int sqltype, String workVal) {
    ResourceBundle bundle = ProductBundle.getInstance().getBundle();
    String noData = bundle.getString("JFree.Chart.NoData");	
    chart.setBackgroundPaint(new Color(247, 247, 247));
    XYPlot plot = (XYPlot) chart.getPlot();
    plot.setBackgroundPaint(new Color(247, 247, 247));
    plot.setNoDataMessage(noData);

    // The domain axis must already be a NumberAxis. Its values are shown as whole numbers.
    NumberAxis numAxis = (NumberAxis) plot.getDomainAxis();
    numAxis.setNumberFormatOverride(NumberFormat.getIntegerInstance());
    // With sqltype 101 and workVal "Work" or "NonWork" (case ignored), JFreeChart chooses integer
    // tick units on its own. Every other combination, including the defaults 100 and null, gets a
    // fixed range of 0 to 23 with a tick every 2: 0, 2, 4 … 22.
    if (workVal != null && sqltype == 101 && (workVal.equalsIgnoreCase("Work") || workVal.equalsIgnoreCase("NonWork"))) {
		numAxis.setStandardTickUnits(NumberAxis.createIntegerTickUnits());
	} else {
      numAxis.setTickUnit(new NumberTickUnit(2.000));
      numAxis.setRange(0, 23);
    }
    numAxis.setTickLabelFont(new Font("SansSerif", Font.PLAIN, 9));
  }
  /**
   * Builds and returns a new chart from a TimeSeriesCollection. The chart argument is replaced, so
   * callers must use the return value. The dataset argument must be a TimeSeriesCollection, and
   * rbbName must be non-null because setDateAxisRange searches it.
   */
  public static JFreeChart processOverlaidChart(JFreeChart chart, Object dataset, String xLabel, String yLabel, String rbbName) {
      
     // Access the localized region bundle
    ResourceBundle bundle = ProductBundle.getInstance().getBundle();
    String noData = bundle.getString("JFree.Chart.NoData");	
        TimeSeriesCollection data = (TimeSeriesCollection)dataset;
        TimeSeriesCollection inDataset= new TimeSeriesCollection();	
        TimeSeriesCollection outDataset = new TimeSeriesCollection();
        TimeSeries inSeries = null;
        TimeSeries outSeries = null;
        XYItemRenderer inRenderer = new StandardXYItemRenderer();
        XYAreaRenderer outRenderer = new XYAreaRenderer(XYAreaRenderer.AREA);
    // A series keyed "Outbound" goes to the area dataset. Any other key causes the series named
    // "Inbound" to be looked up and added to the line dataset.
    for(int i=0;i<data.getSeriesCount();i++) {
         // This cast sits outside the try, so a non-String series key ends the method with a
         // ClassCastException.
         String seriesName = (String)(data.getSeriesKey(i));
	try
	{    
         if("Outbound".equals(seriesName))
         {  
        outSeries=data.getSeries("Outbound");
        outDataset.addSeries(outSeries);
        // Index 0 refers to the first series of the dataset this renderer draws, not to the index
        // in the source collection.
        outRenderer.setSeriesPaint(0,Color.decode("#00CC00"));
         }
         else
         {
          inSeries= data.getSeries("Inbound"); 
          inDataset.addSeries(inSeries);
          inRenderer.setSeriesPaint(0,Color.decode("#0000FF"));
         }
	}catch(Exception e)
	{
	    e.printStackTrace();
	}
    }
        // The axes are built fresh. setDateAxisRange then sets their tick unit, label format and
        // range from the report name and the current time.
        DateAxis axis =  new DateAxis(xLabel);
        axis.setLowerMargin(0.0);
        axis.setUpperMargin(0.0);
        axis.setVerticalTickLabels(true);
        axis.setLabelFont(new Font("SansSerif", Font.PLAIN, 9));
        axis.setTickLabelFont(new Font("SansSerif", Font.PLAIN, 9));
        
        NumberAxis rangeAxis = new NumberAxis(yLabel);
        rangeAxis.setLabelFont(new Font("SansSerif", Font.PLAIN,9));
        rangeAxis.setTickLabelFont(new Font("SansSerif", Font.PLAIN, 9));  
        setDateAxisRange(axis,rbbName);        
        XYPlot plot = new XYPlot();
        if(outDataset!= null){
        // Outbound data sits at index 0 as an area and inbound data at index 1 as a line. With
        // FORWARD order, set below, the line is drawn over the area.
        plot.setDataset(outDataset);
        plot.setRenderer(outRenderer);
        plot.setDataset(1,inDataset);
        plot.setRenderer(1,inRenderer);
        }else{
            plot.setDataset(inDataset);
            plot.setRenderer(inRenderer);
        }
        plot.setDomainAxis(axis);
        plot.setRangeAxis(rangeAxis);
        plot.setNoDataMessage(noData);
        plot.setBackgroundPaint(new Color(248,249,255));
        plot.setDatasetRenderingOrder(DatasetRenderingOrder.FORWARD);
        
        Font chartFont = new Font("SansSerif", Font.PLAIN, 9);
        // The chart has an empty title and a legend. Because the legend flag is true, getLegend
        // below is non-null.
        chart = new JFreeChart("", chartFont, plot, true);
        chart.setBackgroundPaint(new Color(255, 255, 255));
        LegendTitle legend = chart.getLegend();
        // Anchors each legend swatch at the bottom of its item.
        legend.setLegendItemGraphicAnchor(RectangleAnchor.BOTTOM);
        legend.setItemFont(chartFont);
        
       return chart;
    }

    /**
     * Replaces the domain axis and the renderer of an existing XY chart. The new
     * StandardXYItemRenderer drops any settings of the old one; only series 0 gets a paint, and
     * other series use the default series paints.
     */
    public static void processSquidTimeSeriesChart(JFreeChart chart, String xLabel, String yLabel, String rbbName){
         ResourceBundle bundle = ProductBundle.getInstance().getBundle();
        String noData = bundle.getString("JFree.Chart.NoData");	
        XYPlot plot = (XYPlot)chart.getPlot();
        DateAxis domainAxis = new DateAxis(xLabel);
        domainAxis.setLowerMargin(0.01);
        domainAxis.setUpperMargin(0.01);
        domainAxis.setVerticalTickLabels(true);   
        // Applies the report-name-based time window ending now.
        setDateAxisRange(domainAxis,rbbName); 
        
        XYItemRenderer renderer = new StandardXYItemRenderer();        
        renderer.setSeriesPaint(0, Color.decode("#0000FF"));
        
        plot.setBackgroundPaint(new Color(247, 247, 247));
        plot.setNoDataMessage(noData);
        plot.setDomainAxis(domainAxis);
        plot.setRenderer(renderer);
	chart.setBackgroundPaint(new Color(247, 247, 247));
    }
    
    /**
     * The range ends at the moment of the call. The start goes back by a window picked from
     * substrings of rbbName, checked in order: "LastWeek", then "LastMonth", then "LastYear",
     * otherwise one day. A name containing both "LastWeek" and "LastMonth" gets the week window.
     */
    private static void setDateAxisRange(DateAxis axis,String rbbName) {
        GregorianCalendar cal = new GregorianCalendar();
        Date endDate = cal.getTime();
        Date startDate = null;                
        if(rbbName.indexOf("LastWeek")>=0) {            
            axis.setTickUnit(new DateTickUnit(DateTickUnit.DAY, 1));
            axis.setDateFormatOverride(new SimpleDateFormat("EEE"));                
            // Going back 7 days with daily ticks labelled by weekday gives one label per day of
            // the past week.
            cal.add(Calendar.DATE,-7);
            startDate = cal.getTime();
        } else if (rbbName.indexOf("LastMonth")>=0) {            
            axis.setTickUnit(new DateTickUnit(DateTickUnit.DAY, 2));
            axis.setDateFormatOverride(new SimpleDateFormat("dd"));                       
            // Goes back 31 days with a tick every 2 days labelled by day of month, for example 01,
            // 03, 05, about 16 labels.
            cal.add(Calendar.DATE,-31);
            startDate = cal.getTime();            
        } else if (rbbName.indexOf("LastYear")>=0) {            
            axis.setTickUnit(new DateTickUnit(DateTickUnit.MONTH, 1));   
            axis.setDateFormatOverride(new SimpleDateFormat("MMM"));        
            // Goes back 365 days with monthly ticks labelled by short month name.
            cal.add(Calendar.DAY_OF_YEAR,-365);
            startDate = cal.getTime(); 
        } else {
            // The fallback goes back one day with hourly ticks labelled 00 to 23, about 24 labels.
            axis.setTickUnit(new DateTickUnit(DateTickUnit.HOUR, 1));
            axis.setDateFormatOverride(new SimpleDateFormat("HH"));                        
            cal.add(Calendar.DATE,-1);
            startDate = cal.getTime();                        
        }              
        axis.setRange(startDate,endDate);        
    }
  /**
   * Styles an existing time-series chart for a given span. The tick unit and label format are
   * chosen from the span's length, and the axis range is set to exactly that span. The plot must
   * use a DateAxis domain and a NumberAxis range. Both dates must be non-null, and startDate
   * should come before endDate.
   */
  public static void processTimeSeriesChartForExport(JFreeChart chart, Date startDate, Date endDate, String xLabel, String yLabel)
  {
     // Access the localized region bundle
      ResourceBundle bundle = ProductBundle.getInstance().getBundle();
      String noData = bundle.getString("JFree.Chart.NoData");
      chart.setBackgroundPaint(new Color(248, 249, 255));
      XYPlot plot = (XYPlot)chart.getPlot();
      plot.setNoDataMessage(noData);
      plot.setBackgroundPaint(new Color(248, 249, 255));
      
    XYItemRenderer renderer = (XYItemRenderer)plot.getRenderer();
    renderer.setSeriesPaint(0, Color.decode("#0000FF"));
    
    DateAxis axis = (DateAxis)plot.getDomainAxis();
    axis.setLabel(xLabel);
    axis.setLowerMargin(0.00);
    axis.setUpperMargin(0.00);
    axis.setLabelFont(new java.awt.Font("arial", Font.PLAIN, 9));
    axis.setTickLabelFont(new java.awt.Font("arial", Font.PLAIN, 9));
    
    NumberAxis rangeAxis = (NumberAxis)plot.getRangeAxis();
    rangeAxis.setStandardTickUnits(NumberAxis.createIntegerTickUnits());    
    rangeAxis.setLabelFont(new java.awt.Font("arial", Font.PLAIN, 9));
    rangeAxis.setTickLabelFont(new java.awt.Font("arial", Font.PLAIN, 9));
    rangeAxis.setLabel(yLabel);
    
    // Span in whole minutes; integer division drops the remainder, so a 90-second span counts as 1
    // minute.
    long interval = (endDate.getTime()-startDate.getTime())/(60*1000);
    // Each threshold is one minute past a round span, so a span of exactly that length still gets
    // the finer unit. Exactly 24 hours is 1440 minutes, not above 1441, so it gets hourly HH
    // labels. A 3-day span is 4320 minutes and gets daily weekday labels. A 100-day span gets
    // monthly labels.
    if(interval > (90*24*60+1))
    {
	axis.setTickUnit(new DateTickUnit(DateTickUnit.MONTH, 1));   
	axis.setDateFormatOverride(new SimpleDateFormat("MMM"));
    }
    else if(interval > (7*24*60+1))
    {
	axis.setTickUnit(new DateTickUnit(DateTickUnit.DAY, 2));
	axis.setDateFormatOverride(new SimpleDateFormat("dd"));
    }
    else if(interval > (24*60+1))
    {
	axis.setTickUnit(new DateTickUnit(DateTickUnit.DAY, 1));
	axis.setDateFormatOverride(new SimpleDateFormat("EEE"));
    }
    else if(interval > 61)
    {
	axis.setTickUnit(new DateTickUnit(DateTickUnit.HOUR, 1));
	axis.setDateFormatOverride(new SimpleDateFormat("HH"));
    }
     else
     {
	// Spans of 61 minutes or less get a tick every 5 minutes, labelled with the minute only.
	axis.setTickUnit(new DateTickUnit(DateTickUnit.MINUTE, 5));
	axis.setDateFormatOverride(new SimpleDateFormat("mm"));
     }
    axis.setRange(startDate,endDate);
  }	
    /**
     * Styles a raw-log search chart. The map must hold "timeField", which picks the tick label
     * format through getFormats. areaxy and xy charts get a rotated date axis and a new renderer,
     * and verticalbar charts get bar styling. Any other type is left as it was.
     */
    public static void processRawLogSearchGraph(JFreeChart chart, String type,Map map)
      {
          
          ResourceBundle bundle = ProductBundle.getInstance().getBundle();
          String noData = bundle.getString("JFree.Chart.NoData");	
          String timePattern = (String)map.get("timePattern");
          String timeField =(String) map.get("timeField");
          // Index 1 of the returned array becomes the tick label format. For a timeField that is
          // not one of the six known codes, every entry is null, so the axis keeps JFreeChart's
          // automatic labels and tick units.
          Object formats[] = (Object[]) getFormats(timeField);
          SimpleDateFormat toConvert = (SimpleDateFormat) formats[1];
          SimpleDateFormat typeOf = (SimpleDateFormat) formats[0];
        if("areaxy".equalsIgnoreCase(type) || "xy".equalsIgnoreCase(type))
        {
            AbstractXYItemRenderer renderer = null;
            chart.setBackgroundPaint(Color.white);
            XYPlot plot = chart.getXYPlot();
            plot.setForegroundAlpha(0.3f);
            plot.setNoDataMessage(noData);
          // Date axis whose tick labels are drawn rotated by 45 degrees
          DateAxis domainAxis = new DateAxis("Time") {
          // Rebuilds each DateTick with an angle of -PI/4, keeping its date, text and anchors, so
          // the date labels are drawn at 45 degrees. Ticks of any other kind pass through
          // unchanged.
          protected List refreshTicksHorizontal(Graphics2D g2, Rectangle2D dataArea, RectangleEdge edge) {
                List ticks = super.refreshTicksHorizontal(g2, dataArea, edge);
          List ret = new ArrayList();
           Iterator it = ticks.iterator();
           while (it.hasNext())
           {
                Tick tick = (Tick) it.next();
                if (tick instanceof DateTick)
                {
                DateTick dateTick = (DateTick) tick;
                Tick t = new DateTick(dateTick.getDate(), dateTick.getText(), dateTick.getTextAnchor(), dateTick.getRotationAnchor(), -Math.PI / 4);
             ret.add(t);
           }
              else
            {
                ret.add(tick);
            }
        }
         return ret;
        }
        protected double findMaximumTickLabelHeight(List ticks, Graphics2D g2, Rectangle2D drawArea, boolean vertical)
        {
         double height = super.findMaximumTickLabelHeight(ticks, g2, drawArea, vertical);
         // The parent class measures vertical labels by their full text length. A label at 45
         // degrees needs only sin(45°), about 0.707 of that height, so a 100-pixel label reserves
         // about 71 pixels.
         height *= Math.sin(Math.PI / 4);
         return height;
        }
      };
      // Vertical tick labels must stay on, because the height override above scales the parent's
      // vertical measurement.
      domainAxis.setVerticalTickLabels(true);
         plot.setDomainAxis(domainAxis);
         plot.getDomainAxis();
         DateAxis axis = (DateAxis) plot.getDomainAxis();
         if(toConvert != null) 
         {
         axis.setDateFormatOverride(toConvert);    
         // Each time-field code gets a tick step that fits its display format: 7 days, 5 minutes,
         // 1 hour, 1 day (for both D_TIME and E_TIME) or 1 month.
         if(("WM_TIME".equals(timeField))) axis.setTickUnit(new DateTickUnit(DateTickUnit.DAY, 7));    
         else if(("MI_TIME".equals(timeField))) axis.setTickUnit(new DateTickUnit(DateTickUnit.MINUTE, 5));     
         else if(("H_TIME".equals(timeField))) axis.setTickUnit(new DateTickUnit(DateTickUnit.HOUR, 1));   
         else if("D_TIME".equals(timeField)||("E_TIME".equals(timeField))) axis.setTickUnit(new DateTickUnit(DateTickUnit.DAY, 1));    
         else if(("MON_TIME".equals(timeField))) axis.setTickUnit(new DateTickUnit(DateTickUnit.MONTH, 1));    
         }
         axis.setAxisLinePaint(new Color(244,244,244));
         chart.getXYPlot().getRangeAxis().setAxisLinePaint(new Color(244,244,244));
         // Either branch replaces the chart's renderer, so the paint, shape and outline set below
         // apply to the new renderer.
         if("areaxy".equalsIgnoreCase(type))
         {
             // AREA_AND_SHAPES fills the area under the series and also marks each data point.
             XYAreaRenderer rend = new XYAreaRenderer(XYAreaRenderer.AREA_AND_SHAPES,null,null);
             rend.setFillPaint(Color.yellow);
             rend.setOutline(true);
             plot.setRenderer(rend);
         }
         else if("xy".equalsIgnoreCase(type))
         {
             XYLineAndShapeRenderer rend = new XYLineAndShapeRenderer(true,true);
             rend.setDrawOutlines(true);
             plot.setRenderer(rend);
         }
         plot.getRenderer().setSeriesPaint(0, new Color(1, 168, 240));
         plot.setOutlinePaint(null);
         // Both renderers created above extend AbstractXYItemRenderer, so this cast holds in this
         // branch.
         renderer =  (AbstractXYItemRenderer) plot.getRenderer();
         // The same centred 8-unit circle and twice-darkened outline as in createAreaChart.
         renderer.setShape(new java.awt.geom.Ellipse2D.Double(-4, -4, 8, 8));
         renderer.setOutlinePaint(new Color(1, 168, 240).darker().darker());
        }
          else if("verticalbar".equalsIgnoreCase(type))
          {
         chart.setBackgroundPaint(Color.white); 
         CategoryPlot plot = chart.getCategoryPlot();
         plot.setNoDataMessage(noData);
         plot.setOutlinePaint(null);
       plot.setDomainGridlinePaint(new Color(244,244,244));
       plot.setRangeGridlinePaint(new Color(244,244,244));
       BarRenderer renderer = (BarRenderer)plot.getRenderer();
       renderer.setDrawBarOutline(false);
       // Series 0 is painted with a GradientPaint between two close colours instead of a flat
       // colour.
       GradientPaint gp0 = new GradientPaint(0.0f, 0.0f, new Color(165,200,48), 0.0f, 0.0f, new Color(155,189,43));
       renderer.setSeriesPaint(0, gp0);
    }
     }
    /**
     * Returns an array of three: [0] a SimpleDateFormat matching the time field's key layout, [1]
     * the format used for axis labels, and [2] the JFreeChart period class for that time field.
     * For "H_TIME", the key layout is yyyyMMddHH and the label shows only HH, so an hour of 14
     * appears as "14". An unknown or null code leaves all three entries null. The codes are all
     * different, so at most one of the separate checks matches.
     */
    private static Object getFormats(String type)
    {
        Object toReturn[] = new Object[3];
        if("MI_TIME".equals(type)){
            SimpleDateFormat typeOf = new SimpleDateFormat("yyyyMMddHHmm");
            SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
            toReturn[0] = typeOf;
            toReturn[1] = sdf;
            toReturn[2] = Minute.class;
        }
        if("H_TIME".equals(type)){
            SimpleDateFormat typeOf = new SimpleDateFormat("yyyyMMddHH");
            SimpleDateFormat sdf = new SimpleDateFormat("HH");
           toReturn[0] = typeOf;
            toReturn[1] = sdf;
            toReturn[2] = Hour.class;
        }
        if("D_TIME".equals(type)){
            SimpleDateFormat typeOf = new SimpleDateFormat("yyyyMMdd");
            SimpleDateFormat sdf = new SimpleDateFormat("MMM d");
            toReturn[0] = typeOf;
            toReturn[1] = sdf;
            toReturn[2] = Day.class;
        }
        if("E_TIME".equals(type)){
            SimpleDateFormat typeOf = new SimpleDateFormat("yyyyMMddE");
            SimpleDateFormat sdf = new SimpleDateFormat("EEE");
                        toReturn[0] = typeOf;
            toReturn[1] = sdf;
            toReturn[2] = Day.class;
        }
        if("WM_TIME".equals(type)){
            // The key layout ends in W, the week within the month, and Week is the period class.
            SimpleDateFormat typeOf = new SimpleDateFormat("yyyyMMW");
            SimpleDateFormat sdf = new SimpleDateFormat("MMM d");
                        toReturn[0] = typeOf;
            toReturn[1] = sdf;
            toReturn[2] = Week.class;
        }
        if("MON_TIME".equals(type)){
            SimpleDateFormat typeOf = new SimpleDateFormat("yyyyMM");
            SimpleDateFormat sdf = new SimpleDateFormat("MMM yy");
                        toReturn[0] = typeOf;
            toReturn[1] = sdf;
            toReturn[2] = Month.class;
        }
        return toReturn;
    }      
}
