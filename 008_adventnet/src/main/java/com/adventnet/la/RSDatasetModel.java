package com.adventnet.la;

import com.adventnet.persistence.DataObject;

import de.laures.cewolf.ChartPostProcessor;
import de.laures.cewolf.links.LinkGenerator;
import de.laures.cewolf.links.XYItemLinkGenerator;

import java.net.URLEncoder;
import java.sql.ResultSet;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jfree.chart.JFreeChart;
import org.jfree.data.category.DefaultCategoryDataset;
import org.jfree.data.general.DefaultPieDataset;
import org.jfree.data.time.Day;
import org.jfree.data.time.FixedMillisecond;
import org.jfree.data.time.Hour;
import org.jfree.data.time.Minute;
import org.jfree.data.time.Month;
import org.jfree.data.time.RegularTimePeriod;
import org.jfree.data.time.TimeSeries;
import org.jfree.data.time.TimeSeriesCollection;
import org.jfree.data.time.Week;
import org.jfree.data.xy.XYDataset;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;

/**
 * A report table model that also draws: the graph options of its block (title, graph type, x, y
 * and series columns) and the chart dataset, post-processor, tooltips and links made from its rows.
 */
public class RSDatasetModel extends TableDatasetModel {

    private static final Logger LOGGER = Logger.getLogger(RSDatasetModel.class.getName());

    protected String title = null;
    protected String type = null;
    protected String xColumn = null;
    protected String yColumn = null;
    protected String multipleColumn = null;
    protected Integer sqlType = null;
    protected Map workValue = null;
    private DataObject graphOptions = null;

    /** An empty model: no rows, no columns; subclasses fill it. */
    public RSDatasetModel() {
        super(null, null, null, null);
    }

    public RSDatasetModel(String rbbname, ResultSet rs, DataObject dobj, Map reportCtxt) {
        super(rbbname, rs, dobj, reportCtxt);
    }

    public RSDatasetModel(String rbbname, ResultSet rs, DataObject dobj, Map reportCtxt, boolean computeTotal) {
        super(rbbname, rs, dobj, reportCtxt, computeTotal);
    }

    /** Without a result set (the empty model) there is nothing to read. */
    protected void updateModel(ResultSet rs, DataObject dobj, boolean computeTotal) {
        if (rs != null) {
            super.updateModel(rs, dobj, computeTotal);
        }
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /** The graph type, as CewolfChartFactory names it (pie, bar, xy, areaxy, timeseries, ...). */
    public void setType(String type) {
        this.type = type;
    }

    public void setXYColumn(String xColumn, String yColumn) {
        this.xColumn = xColumn;
        this.yColumn = yColumn;
    }

    /** The column whose values split the rows into series (null: one series). */
    public void setMultipleColumn(String multipleColumn) {
        this.multipleColumn = multipleColumn;
    }

    /** The block's SQL type (ReportBuildingBlock.SQLTYPE); the block's data object also labels the tooltips. */
    public void setSQLType(DataObject dobj) {
        graphOptions = dobj;
        try {
            Object value = dobj.getFirstValue("ReportBuildingBlock", "SQLTYPE");
            sqlType = value == null ? null : Integer.valueOf(value.toString());
        } catch (Exception e) {
            LOGGER.log(Level.FINE, "No SQL type for " + rbbname, e);
        }
    }

    public void setWorkValue(Map workValue) {
        this.workValue = workValue;
    }

    /**
     * The chart dataset of the rows. With timePattern and timeField in params (a raw log search
     * graph, rows [time key, hits]): a time series of hits per bucket. Pie types: a pie of x to y.
     * xy, areaxy, scatter, xyseries: y over x (x a number or a time; timeseries a time series of
     * y over x). Any other type: a category dataset, x the category, y the value, the series the
     * multiple column's value (else the y column's name). Columns are found by name (x defaults
     * to the first column, y to the second).
     */
    public Object produceDataset(Map params) {
        String timePattern = params == null ? null : (String) params.get("timePattern");
        String timeField = params == null ? null : (String) params.get("timeField");
        String graph = type == null ? "" : type.toLowerCase();
        if (timePattern != null && timeField != null) {
            TimeSeries hits = new TimeSeries("HITS");
            SimpleDateFormat format = new SimpleDateFormat(timePattern);
            for (Object row : tableData) {
                try {
                    Date bucket = format.parse(String.valueOf(((List) row).get(0)));
                    hits.addOrUpdate(period(timeField, bucket), number(((List) row).get(1)));
                } catch (ParseException e) {
                    LOGGER.log(Level.FINE, "Not a time of " + timePattern + ": " + row, e);
                }
            }
            return new TimeSeriesCollection(hits);
        }
        int x = column(xColumn, 0);
        int y = column(yColumn, 1);
        if (graph.startsWith("pie")) {
            DefaultPieDataset pie = new DefaultPieDataset();
            for (Object row : tableData) {
                pie.setValue(String.valueOf(((List) row).get(x)), number(((List) row).get(y)));
            }
            return pie;
        }
        if (graph.equals("timeseries") || graph.equals("livexy")) {
            TimeSeries series = new TimeSeries(yColumn == null ? "" : yColumn);
            for (Object row : tableData) {
                Object time = ((List) row).get(x);
                long millis = time instanceof Date ? ((Date) time).getTime() : number(time).longValue();
                series.addOrUpdate(new FixedMillisecond(millis), number(((List) row).get(y)));
            }
            return new TimeSeriesCollection(series);
        }
        if (graph.equals("xy") || graph.equals("areaxy") || graph.equals("scatter") || graph.equals("xyseries")) {
            XYSeries series = new XYSeries(yColumn == null ? "" : yColumn);
            for (Object row : tableData) {
                Object value = ((List) row).get(x);
                series.add(value instanceof Date ? ((Date) value).getTime() : number(value), number(((List) row).get(y)));
            }
            return new XYSeriesCollection(series);
        }
        DefaultCategoryDataset categories = new DefaultCategoryDataset();
        int m = multipleColumn == null ? -1 : columnNames.indexOf(multipleColumn);
        for (Object row : tableData) {
            String series = m >= 0 ? String.valueOf(((List) row).get(m)) : (yColumn == null ? "" : yColumn);
            categories.addValue(number(((List) row).get(y)), series, String.valueOf(((List) row).get(x)));
        }
        return categories;
    }

    private int column(String name, int otherwise) {
        int index = name == null ? -1 : columnNames.indexOf(name);
        return index >= 0 ? index : otherwise;
    }

    private static Number number(Object value) {
        if (value instanceof Number) {
            return (Number) value;
        }
        try {
            return Double.valueOf(String.valueOf(value).trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** The bucket of a raw search graph time field (MI_TIME, H_TIME, D_TIME, E_TIME, WM_TIME, MON_TIME). */
    private static RegularTimePeriod period(String timeField, Date time) {
        switch (timeField) {
            case "MI_TIME":
                return new Minute(time);
            case "H_TIME":
                return new Hour(time);
            case "WM_TIME":
                return new Week(time);
            case "MON_TIME":
                return new Month(time);
            default:
                return new Day(time);
        }
    }

    /** Styles a raw log search graph (ChartUtil.processRawLogSearchGraph) with this model's type and context. */
    public ChartPostProcessor getPP() {
        return new ChartPostProcessor() {
            public void processChart(Object chart, Map params) {
                Map values = new HashMap();
                if (reportCtxt != null) {
                    values.putAll(reportCtxt);
                }
                if (params != null) {
                    values.putAll(params);
                }
                ChartUtil.processRawLogSearchGraph((JFreeChart) chart, type, values);
            }
        };
    }

    /** Tooltips of pie, bar and XY graphs, labelled with the block's graph options when known. */
    public Object getToolTipGenerator() {
        return new DefaultToolTipGenerator(graphOptions);
    }

    /**
     * Links from a point of a raw log search time graph to the search of its bucket: this page
     * (a query-only link) with RBBNAME (the block's, else the context's), the bucket's start and end as startDate and endDate
     * (calendar format, the context's clientTimeZoneID) and DateRange=true.
     */
    public LinkGenerator getLinkGeneratorForAdvSearch(final String timeField) {
        return new XYItemLinkGenerator() {
            public String generateLink(Object data, int series, int item) {
                String zone = reportCtxt == null ? null : (String) reportCtxt.get("clientTimeZoneID");
                Calendar end = Calendar.getInstance(zone == null ? TimeZone.getDefault() : TimeZone.getTimeZone(zone));
                end.setTimeInMillis((long) ((XYDataset) data).getXValue(series, item));
                SimpleDateFormat format = new SimpleDateFormat(com.adventnet.la.util.DateFormatUtil.getCalendarDateformat());
                format.setTimeZone(end.getTimeZone());
                String start = format.format(end.getTime());
                end.add("MI_TIME".equals(timeField) ? Calendar.MINUTE : "H_TIME".equals(timeField) ? Calendar.HOUR_OF_DAY
                        : "WM_TIME".equals(timeField) ? Calendar.WEEK_OF_YEAR : "MON_TIME".equals(timeField) ? Calendar.MONTH : Calendar.DATE, 1);
                end.add(Calendar.SECOND, -1);
                Object block = rbbname != null || reportCtxt == null ? rbbname : reportCtxt.get("RBBNAME");
                try {
                    return "?RBBNAME=" + URLEncoder.encode(String.valueOf(block), "UTF-8") + "&startDate=" + URLEncoder.encode(start, "UTF-8")
                            + "&endDate=" + URLEncoder.encode(format.format(end.getTime()), "UTF-8") + "&DateRange=true";
                } catch (java.io.UnsupportedEncodingException e) {
                    throw new IllegalStateException(e);
                }
            }
        };
    }
}
