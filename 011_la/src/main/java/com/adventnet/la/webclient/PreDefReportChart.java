/*
 * Renders predefined-report charts as 500x300 RGB images with JFreeChart. getChart and
 * genrateGraphList read the chart type, field, top count and search criteria from the
 * ImpGraphProperties row for the report's RBB name, or from a DataObject placed in the report map
 * for exports. getChart then fetches the top field values through a log-search facet,
 * genrateGraphList takes rows from the caller, and genrateGraph always draws a pie. Rows of label
 * and number become a category or pie dataset, getjFreeChart picks the factory call by type name,
 * and createCategoryBasedChart or createPieBasedChart styles the result; failures are printed and
 * yield a null image.
 */
package com.adventnet.la.webclient;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.la.LaUtil;
import com.adventnet.la.PieLabelGenerator;
import com.adventnet.la.PieLegendLabelGenerator;
import com.adventnet.la.Reports.ReportStatusUpdater;
import com.adventnet.la.TimePack;
import com.adventnet.la.util.ProductBundle;
import com.adventnet.logsearch.facet.MEFacetResult;
import com.adventnet.logsearch.search.LogSearchAPI;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.awt.Color;
import java.awt.Font;
import java.awt.image.BufferedImage;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.TimeZone;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartRenderingInfo;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.CategoryAxis;
import org.jfree.chart.axis.CategoryLabelPositions;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.block.BlockBorder;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.PiePlot;
import org.jfree.chart.plot.PiePlot3D;
import org.jfree.chart.plot.Plot;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.renderer.category.AbstractCategoryItemRenderer;
import org.jfree.chart.renderer.category.AreaRenderer;
import org.jfree.chart.renderer.category.BarRenderer;
import org.jfree.chart.renderer.category.BarRenderer3D;
import org.jfree.chart.renderer.category.LineAndShapeRenderer;
import org.jfree.chart.renderer.category.WaterfallBarRenderer;
import org.jfree.chart.title.LegendTitle;
import org.jfree.data.category.CategoryDataset;
import org.jfree.data.category.DefaultCategoryDataset;
import org.jfree.data.general.Dataset;
import org.jfree.data.general.DefaultPieDataset;
import org.jfree.data.general.PieDataset;
import org.json.JSONObject;

public class PreDefReportChart
{

    private static final java.util.logging.Logger LOGGER = java.util.logging.Logger.getLogger(PreDefReportChart.class.getName());

    /**
     * Type names drawn through the category path with axes and a single series; getChart and
     * genrateGraphList test membership here before choosing a dataset builder, so a new category
     * type has to be added both here and in getjFreeChart.
     */
    private static List categoryDataList = new ArrayList();
    /**
     * Type names drawn as pies; a type found in neither list produces no image.
     */
    private static List pieDataList =new ArrayList();

    static
    {
        categoryDataList.add("stackedBarVertical") ;
        categoryDataList.add("stackedBarHorizontal");
        categoryDataList.add("stackedBar3DVertical") ;
        categoryDataList.add("stackedBar3DHorizontal");
        categoryDataList.add("BarVertical");
        categoryDataList.add("BarHorizontal");
        categoryDataList.add("Bar3DHorizontal");
        categoryDataList.add("Bar3DVertical");
        categoryDataList.add("Area");
        categoryDataList.add("stackedArea");
        categoryDataList.add("Line");
        categoryDataList.add("Line3D");
        categoryDataList.add("WaterfallChart");

        pieDataList.add("Pie");
        pieDataList.add("Pie3D");
        pieDataList.add("Ring");
    }

    /**
     * Turns each row into one value of a single series keyed by fieldName: element 0 is the
     * category and must be Comparable, element 1 is the count and must be a Number, otherwise a
     * ClassCastException reaches the caller. For example rows ["error",5] and ["info",3] give
     * categories error=5 and info=3; a repeated category replaces its earlier value, and an empty
     * list gives an empty dataset that the plot shows as No Data.
     */
    public static Dataset generatecategoryDataSet(List valueList , String fieldName) throws Exception
    {
        int listSize = valueList.size();
        DefaultCategoryDataset graphcategoryDataset=new DefaultCategoryDataset();

        for(int i=0;i<listSize;i++)
        {
            List subList = (List)valueList.get(i);
            Comparable xColumn = (Comparable)subList.get(0);
            Number yColumn = (Number)subList.get(1);
            graphcategoryDataset.setValue(yColumn,fieldName,xColumn);
        }
        return graphcategoryDataset;
    }

    /**
     * Uses the same row layout as the category builder, but each label becomes a pie section; a
     * repeated label overwrites its earlier value rather than adding to it.
     */
    public static Dataset generatepieDataSet(List valueList) throws Exception
    {
        int listSize = valueList.size();
        DefaultPieDataset pieDataset = new DefaultPieDataset();
        for(int i=0;i<listSize;i++)
        {
            List subList = (List)valueList.get(i);
            Comparable xColumn = (Comparable)subList.get(0);
            Number yColumn = (Number)subList.get(1);
            pieDataset.setValue(xColumn,yColumn);
        }
        return pieDataset;
    }

     /**
      * Maps a type name to the matching ChartFactory call with an empty title. Returns null for an
      * unknown name and also when a cast or factory call throws, because the exception is only
      * printed, so callers must check for null before styling.
      */
     private static JFreeChart getjFreeChart(String gtype,String xLabel, String yLabel, Dataset graphDataset) throws Exception
     {
        JFreeChart gChart = null;
        try
        {
            // Orientation comes only from the substring Vertical, so BarHorizontal, Area and
            // Line3D all get HORIZONTAL; the pie types ignore it.
            PlotOrientation plotOrient = (gtype.indexOf("Vertical") > -1) ? PlotOrientation.VERTICAL : PlotOrientation.HORIZONTAL;

                if("stackedBarVertical".equals(gtype)||"stackedBarHorizontal".equals(gtype))
                {
                    // The three trailing false flags switch off legend, tooltips and URLs for
                    // every category chart, so createCategoryBasedChart never finds a legend on
                    // these.
                    gChart = ChartFactory.createStackedBarChart ( "", xLabel, yLabel, (CategoryDataset)graphDataset, plotOrient, false, false, false );
                }
                else if("stackedBar3DVertical".equals(gtype)||"stackedBar3DHorizontal".equals(gtype))
                {
                    gChart = ChartFactory.createStackedBarChart3D ( "", xLabel, yLabel, (CategoryDataset)graphDataset, plotOrient, false, false, false );
                }
                else if("BarVertical".equals(gtype)||"BarHorizontal".equals(gtype))
                {
                    gChart = ChartFactory.createBarChart ( "", xLabel, yLabel, (CategoryDataset)graphDataset, plotOrient, false, false, false );
                }
                else if("Bar3DHorizontal".equals(gtype)||"Bar3DVertical".equals(gtype))
                {
                    gChart = ChartFactory.createBarChart3D ( "", xLabel, yLabel, (CategoryDataset)graphDataset, plotOrient, false, false, false );
                }
                else if("Area".equals(gtype)||"stackedArea".equals(gtype))
                {
                    gChart = ChartFactory.createAreaChart ( "", xLabel, yLabel, (CategoryDataset)graphDataset, plotOrient, false, false, false );
                }
                else if("Line".equals(gtype))
                {
                    // Plain Line ignores plotOrient and is always vertical; turning shapes on
                    // marks each data point along the line.
                    gChart = ChartFactory.createLineChart("", xLabel, yLabel, (CategoryDataset)graphDataset, PlotOrientation.VERTICAL, false, false, false);
                    CategoryPlot plot = (CategoryPlot)gChart.getCategoryPlot();
                    LineAndShapeRenderer renderer = (LineAndShapeRenderer)plot.getRenderer();
                    renderer.setShapesVisible(true);
                    plot.setRenderer(renderer);
                }
                else if("Line3D".equals(gtype))
                {
                    gChart = ChartFactory.createLineChart3D("", xLabel, yLabel, (CategoryDataset)graphDataset, plotOrient, false, false, false);
                }
                else if("WaterfallChart".equals(gtype))
                {
                    gChart = ChartFactory.createWaterfallChart("", xLabel, yLabel, (CategoryDataset)graphDataset, plotOrient, false, false, false);
                }
                else if("Pie".equals(gtype))
                {
                    // Only the plain Pie is built with a legend, so the legend styling in
                    // createPieBasedChart applies to it alone; Pie3D and Ring pass false.
                    gChart = ChartFactory.createPieChart("",(PieDataset)graphDataset,true,false,false);
                }
                else if("Pie3D".equals(gtype))
                {
                    gChart = ChartFactory.createPieChart3D("",(PieDataset)graphDataset,false,false,false);
                }
                else if("Ring".equals(gtype))
                {
                    gChart = ChartFactory.createRingChart("",(PieDataset)graphDataset, false,false, false);
                }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }

        return gChart;
     }

    /**
     * Charts caller-supplied rows using the stored graph settings for Rbb_Name. Returns null when
     * the type is empty, unknown or absent, or when building the chart failed.
     */
    public static BufferedImage genrateGraphList(List tableData, HashMap map,String repType )
    {
        JFreeChart chart = null;
       
        try
        {
            String rbbName = (String)map.get("Rbb_Name");
            // In export mode the settings come from the graphdataObj entry of map, which
            // getChartProperties removes, so that entry is used up by this call and a second call
            // with the same map finds no settings.
            boolean preExport = "true".equals((String)map.get("predef_export"));
            HashMap chartProp = getChartProperties(rbbName,preExport,map);
            String gtype = (String)chartProp.get("gtype");
            String fieldname = (String)chartProp.get("fieldname");
            LOGGER.log(java.util.logging.Level.FINER, "Graph type is "+gtype + " and field name is "+fieldname  );
            String units = (String)chartProp.get("units");
            String criteria = (String)chartProp.get("criteria");
            
            String dis_field="";
            // An empty type means no graph is configured; a missing row leaves gtype null, which
            // then matches neither list below and also ends in null.
            if("".equals(gtype))
            {
                return null;
            }
            // The field name doubles as a resource-bundle key for the axis label; if the key is
            // missing the raw field name is shown instead.
            try
            {
                ResourceBundle rb = ProductBundle.getInstance().getBundle();
                dis_field = rb.getString(fieldname);
            }
            catch(Exception e)
            {
                e.printStackTrace();
               dis_field = fieldname;
            }
            
            if(categoryDataList.contains(gtype))
            {
                Dataset graphcategoryDataset = generatecategoryDataSet(tableData,fieldname);
                // The y axis label is fixed to Count for every chart type.
                chart = getjFreeChart(gtype, dis_field, "Count", graphcategoryDataset);
                createCategoryBasedChart(chart,gtype,dis_field,"Count");
            }
            else if(pieDataList.contains(gtype))
            {
                Dataset pieDataset = generatepieDataSet(tableData);
                chart = getjFreeChart(gtype,dis_field,"Count", pieDataset);
                createPieBasedChart(chart);
            }
            else return null;
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        // Also reached after a caught exception, so any failure above ends in null rather than a
        // partial image.
        if(chart == null)
        {
            return null;
        }
        return chart.createBufferedImage(500, 300, BufferedImage.TYPE_INT_RGB, new ChartRenderingInfo());
    }
    
     /**
      * Same flow as genrateGraphList, but fetches its own rows: the stored criteria, field and
      * units drive topGraph, so the chart shows the top values of that field over the report's
      * time range.
      */
     public static BufferedImage getChart( HashMap map)
     {

        LOGGER.log(java.util.logging.Level.INFO, "PreDefReportChart getChart called.....");
        Long reportId = (Long)map.get("reportId");
        String rbbName = (String)map.get("Rbb_Name");
        LOGGER.log(java.util.logging.Level.INFO, "PreDefReportChart getChart RBB is....."+rbbName);
        boolean preExport = "true".equals((String)map.get("predef_export"));
        JFreeChart chart = null;

        try
        {
            HashMap chartProp = getChartProperties(rbbName,preExport,map);
            List valueArray = null;

            String gtype = (String)chartProp.get("gtype");
            String fieldname = (String)chartProp.get("fieldname");
            String units = (String)chartProp.get("units");
            String criteria = (String)chartProp.get("criteria");
            String dis_field="";
            if("".equals(gtype))
            {
                return null;
            }
            try
            {
                ResourceBundle rb = ProductBundle.getInstance().getBundle();
                dis_field = rb.getString(fieldname);
            }
            catch(Exception e)
            {
                e.printStackTrace();
               dis_field = fieldname;
            }

            // Pie types are checked first here, the reverse of genrateGraphList; the two lists
            // share no name, so the order does not change which chart is built.
            if(pieDataList.contains(gtype))
            {
                valueArray = topGraph(criteria, fieldname , units,map);
                Dataset pieDataset = generatepieDataSet(valueArray);
                chart = getjFreeChart(gtype,dis_field,"Count", pieDataset);
                createPieBasedChart(chart);
            }
            else if(categoryDataList.contains(gtype))
             {
                valueArray = topGraph(criteria, fieldname , units,map);
                Dataset graphcategoryDataset = generatecategoryDataSet(valueArray,fieldname);
                chart = getjFreeChart(gtype, dis_field,"Count", graphcategoryDataset);
                createCategoryBasedChart(chart,gtype,dis_field,"Count");
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }

        if(chart == null)
        {
            return null;
        }
        return chart.createBufferedImage(500, 300, BufferedImage.TYPE_INT_RGB, new ChartRenderingInfo());

     }

    /**
     * Reads the graph settings for rbbname into a map with keys gtype, fieldname, units and
     * criteria. Normally the row is queried from ImpGraphProperties; in export mode the caller's
     * DataObject is taken out of reportCtxt instead and the query is built but not run. If no row
     * exists the map stays empty, and any exception, such as a missing export DataObject, is
     * printed and also leaves it empty.
     */
    private static HashMap getChartProperties(String rbbname, boolean ispreExport,Map reportCtxt)
    {

        HashMap prop = new HashMap<String, String>();

        try
        {
            SelectQuery query = new SelectQueryImpl(new Table("ImpGraphProperties"));
            query.addSelectColumn(new Column("ImpGraphProperties","*"));
            Criteria crit1 = new Criteria(new Column("ImpGraphProperties","RBBNAME"),rbbname,0);
            query.setCriteria(crit1);
            DataObject doo = (ispreExport)? (DataObject)reportCtxt.remove("graphdataObj"):DataAccess.get(query);
            Row r = doo.getRow("ImpGraphProperties");
            if(r!=null){
            prop.put("gtype", (String)r.get("GRAPHTYPE"));
            prop.put("fieldname", (String)r.get("FIELDNAME"));
            prop.put("units", (String)r.get("UNITS"));
            prop.put("criteria", (String)r.get("GRAPH_CRITERIA"));
            }

        }
        catch(Exception e){
        e.printStackTrace();
        }

        return prop;
    }

    /**
     * Styles a category chart in place: light grey background, 9-point SansSerif fonts,
     * integer-only range ticks and a renderer picked by class. The plot and range axis are cast
     * without checks, so a non-category plot throws.
     */
    public static void createCategoryBasedChart(JFreeChart chart,String type, String xLabel, String yLabel) throws Exception
    {
        chart.setBackgroundPaint(new Color(247, 247, 247));
        CategoryPlot plot = (CategoryPlot) chart.getPlot();
        plot.setBackgroundPaint(new Color(247, 247, 247));
        plot.setNoDataMessage("No Data");
        CategoryAxis axis = plot.getDomainAxis();
        // Category labels are rotated upward by PI/8 radians, which is 22.5 degrees.
        final CategoryLabelPositions positions = CategoryLabelPositions.createUpRotationLabelPositions(Math.PI / 8.0);

        axis.setCategoryLabelPositions(positions);
        axis.setLabelAngle(0.0D);
        axis.setLowerMargin(0.02);
        axis.setUpperMargin(0.02);
        // Area types keep the factory's category margin; the others reserve 10% of the axis length
        // for gaps between categories.
        if (type.indexOf("Area") == -1)
        {
            axis.setCategoryMargin(0.1);
        }
        axis.setCategoryLabelPositionOffset(1);
        axis.setLabelFont(new Font("SansSerif", 0, 9));
        axis.setTickLabelFont(new Font("SansSerif", 0, 9));

        if (xLabel != null)
        {
            axis.setLabel(xLabel);
        }
        plot.setDomainGridlinePaint(Color.black);
        plot.setOutlinePaint(null);
        plot.setOutlineStroke(null);
        plot.setDomainGridlinePaint(Color.black);
        plot.setRangeGridlinePaint(Color.black);
        NumberAxis rangeAxis = (NumberAxis) plot.getRangeAxis();
        // Counts are whole numbers, so the integer format and tick units stop fractional ticks
        // such as 0.5 from appearing when all values are small.
        rangeAxis.setNumberFormatOverride(NumberFormat.getIntegerInstance());
        rangeAxis.setStandardTickUnits(NumberAxis.createIntegerTickUnits());
        rangeAxis.setLabelFont(new Font("SansSerif", 0, 9));
        rangeAxis.setTickLabelFont(new Font("SansSerif", 0, 9));
        if (yLabel != null)
        {
            rangeAxis.setLabel(yLabel);
        }
        Font legendFont = new Font("SansSerif", 0, 9);

        // Category charts are created without a legend, so this is normally null and the check
        // avoids a NullPointerException.
        LegendTitle legendTitle = chart.getLegend();
        if (legendTitle != null)
        {
            legendTitle.setItemFont(legendFont);
        }

        AbstractCategoryItemRenderer renderer = (AbstractCategoryItemRenderer) plot.getRenderer();
        // BarRenderer3D is a BarRenderer subclass, so it is tested inside this branch before the
        // plain case; the waterfall renderer is also a BarRenderer and is excluded so it keeps its
        // factory renderer.
        if (renderer instanceof BarRenderer && !(renderer instanceof WaterfallBarRenderer))
        {
            if (renderer instanceof BarRenderer3D)
            {
                CustomBarRenderer3D customRenderer3D = new CustomBarRenderer3D();
                // Setting a new renderer drops anything set on the factory one; 0.08 caps each bar
                // at 8% of the axis length, keeping bars narrow when there are few categories.
                customRenderer3D.setMaximumBarWidth(.08D);
                plot.setRenderer(customRenderer3D);
            }
            else
            {
                CustomBarRenderer customRenderer = new CustomBarRenderer();
                customRenderer.setMaximumBarWidth(.08D);
                plot.setRenderer(customRenderer);
            }
        }
        else if (renderer instanceof AreaRenderer)
        {
            ((AreaRenderer) renderer).setSeriesPaint(0, Color.green);
        }
        else if (renderer instanceof LineAndShapeRenderer)
        {
            ((LineAndShapeRenderer) renderer).setSeriesPaint(0, Color.green);
        }
    }

    /**
     * Styles a pie chart in place; PiePlot3D extends PiePlot, so it must be tested first, and the
     * second branch handles both Pie and Ring plots. A non-pie plot throws ClassCastException and
     * a null chart throws NullPointerException.
     */
    private static void createPieBasedChart(JFreeChart chart) throws Exception
    {
        PiePlot plot = (PiePlot) chart.getPlot();
       plot.setNoDataMessage("noData");
        if(plot instanceof PiePlot3D)
        {
            chart.setBackgroundPaint(new Color(247, 247, 247));
            plot.setBackgroundPaint(new Color(247, 247, 247));
            plot.setForegroundAlpha(0.7f);
            // Sections start at 270 degrees, and the depth factor set below fixes the 3D
            // thickness.
            plot.setStartAngle(270.0);
            plot.setCircular(true);
            plot.setInteriorGap(.0);
            plot.setOutlinePaint(null);
            plot.setOutlineStroke(null);
            plot.setShadowXOffset(.0);
            plot.setShadowYOffset(.0);
            plot.setLabelGap(0.01);
            plot.setLabelLinkMargin(.0);
            plot.setLabelFont(new Font("SansSerif", 0, 9));
            ((PiePlot3D) plot).setDepthFactor(.5);
        }
        else if (plot instanceof PiePlot)
        {
            chart.setBackgroundPaint(new Color(255, 255, 255));
            plot.setBackgroundPaint(new Color(255, 255, 255));
            plot.setOutlinePaint(null);
            plot.setLabelBackgroundPaint(new Color(255, 255, 255));
            plot.setLabelShadowPaint(new Color(255, 255, 255));
            plot.setLabelFont(new Font("SansSerif", 0, 11));
            // Zero values get no section, so categories with a count of 0 vanish from the pie.
            plot.setIgnoreZeroValues(true);
            plot.setLegendItemShape(Plot.DEFAULT_LEGEND_ITEM_BOX);
        }
        plot.setSectionOutlinePaint(null);
        plot.setSectionOutlineStroke(null);
        plot.setLabelGenerator( new PieLabelGenerator() );

        LegendTitle legendTitle = chart.getLegend();
        // Only the Pie type is created with a legend, so Pie3D and Ring skip this block.
        if (legendTitle != null)
        {
            legendTitle.setBorder( BlockBorder.NONE );
            legendTitle.setItemFont(new Font("SansSerif", 0, 12));
            plot.setLegendLabelGenerator( new PieLegendLabelGenerator() );
        }
    }
 
     /**
      * Fetches the top values of fieldName matching criteria over the report's time range, as rows
      * for the dataset builders ordered by FacetResultOrder.TOP. units must be a decimal integer;
      * if it is not, or anything else fails, the error is printed and the immutable empty list is
      * returned, which yields an empty chart.
      */
     private static  List topGraph(String criteria, String fieldName , String units,Map reportCtxt)
    {
         List rows = null;
         try
         {
             TimePack pack = null;
             ReportStatusUpdater reportStatusUpdater = (ReportStatusUpdater) reportCtxt.get("STATUSUPDATER");
             String zoneID = (String)reportCtxt.get("clientTimeZoneID");
             // Without a client zone ID the server's default zone is used for both the range and
             // the facet query.
             TimeZone timeZone = zoneID == null ? TimeZone.getDefault() : TimeZone.getTimeZone(zoneID);
             // DateRange "false" selects a named timeFrame; any other value, including absent,
             // uses startDate and endDate when both are set, else the TimePack default range.
             if("false".equals(reportCtxt.get("DateRange")))
            {
                pack = new TimePack((String)reportCtxt.get("timeFrame"), timeZone);
            }
            else
            {
                String start = (String)reportCtxt.get("startDate");
                String end = (String)reportCtxt.get("endDate");
                if(start !=null && end != null )
                {
                    pack = new TimePack(start, end, timeZone);
                }
                else
                {
                    pack = new TimePack(timeZone);
                }
            }
            int topC = Integer.parseInt(units);
            // USER_ID from the context wins; the status updater's user map ID is only a fallback.
            Long userID =  (Long)reportCtxt.get("USER_ID");
            if(userID == null && reportStatusUpdater != null)
            {
                userID = reportStatusUpdater.getReportUserMapID();
            }
            // View ID precedence is VIEW_ID, then JSREPORTUSERVIEWID, then the status updater,
            // then "0"; an unparseable string also ends as 0 after a warning.
            String viewIdStr = (String)reportCtxt.get("VIEW_ID");
            if(viewIdStr==null && reportCtxt.containsKey("JSREPORTUSERVIEWID"))
            {
                viewIdStr = reportCtxt.get("JSREPORTUSERVIEWID").toString();
            }
             if(viewIdStr==null && reportStatusUpdater != null && Long.valueOf(reportStatusUpdater.getReportUserViewID())!= null)
            {
                viewIdStr = reportStatusUpdater.getReportUserViewID()+"";
            }
            if(viewIdStr==null)
            {
                viewIdStr = "0";
            }
             Long viewId = (long) 0;
              try{
                   viewId =  Long.valueOf(viewIdStr);
                  }catch(NumberFormatException e){LOGGER.warning(e.getMessage());}
            Map<String, Collection<?>> accessMap = null;
            // An access map already stored on the status updater as JSON is reused; otherwise it
            // is computed from the user and view IDs.
            if(reportStatusUpdater != null && reportStatusUpdater.getReportAccessMap() != null)
            {
                accessMap = LaUtil.jsonToAccessMap(new JSONObject(reportStatusUpdater.getReportAccessMap()));
            }
            else
            {
                accessMap = LaUtil.getAccessMap(userID, viewId);
            }
            // fieldName is trimmed so stray spaces in the stored settings do not change the facet
            // field; topC limits both the facet query and the exported rows.
            MEFacetResult facetResult = LogSearchAPI.getUniqueValueFacetResult(criteria,pack.getStartTimeInLong(),pack.getEndTimeInLong(),timeZone,accessMap, fieldName.trim(), null,topC);
            rows = facetResult.getResultsListForExport(MEFacetResult.FacetResultOrder.TOP, topC, false, true);
         }
         catch(Exception e)
         {
            e.printStackTrace();
            rows = Collections.EMPTY_LIST;
         }
          return rows;

    }

     
 /**
  * Always draws a plain Pie labelled Report from caller rows. If getjFreeChart returns null,
  * createPieBasedChart throws and this also returns null.
  */
 public static BufferedImage genrateGraph(List tableData ,HashMap map )
 {
     
        JFreeChart chart = null;
        try
        {
            Dataset pieDataset = generatepieDataSet(tableData);
            chart = getjFreeChart("Pie","Report","Count", pieDataset);
            createPieBasedChart(chart);
        }
        catch(Exception e)
        {
            e.printStackTrace();
            return null;
        }
        return chart.createBufferedImage(500, 300, BufferedImage.TYPE_INT_RGB, new ChartRenderingInfo());
 }
 
}
