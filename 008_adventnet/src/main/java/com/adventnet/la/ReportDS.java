/*
 * Serves rows of a report result to JasperReports as a JRDataSource and prepares the chart image,
 * title, column headers and layout name that the report needs. The constructors call
 * populateOptions, which reads the building block's DataObject and the report context to pick the
 * jasper layout, the display type, the title, the chart settings and headerCount. init then fills
 * a parameter map with title, imageName, header1..headerN and xmlName, after which the engine
 * loops over next and getFieldValue. A status updater found in the context under STATUSUPDATER is
 * told the total and completed entries, and it can end the loop through force stop or an export
 * time limit.
 */
package com.adventnet.la;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.la.Reports.ReportStatusUpdater;
import com.adventnet.la.util.DateFormatUtil;
import com.adventnet.la.util.ProductBundle;
import com.adventnet.la.webclient.PreDefReportChart;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import de.laures.cewolf.taglib.CewolfChartFactory;

import java.awt.image.BufferedImage;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;

import org.jfree.chart.ChartRenderingInfo;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.plot.PiePlot;
import org.jfree.data.general.Dataset;

/*Data source for reports, built from the report building block's 
 *dataobject and the report context.*/
public class ReportDS extends RSDatasetModel implements JRDataSource {

	private static final Logger LOGGER = Logger.getLogger(ReportDS.class.getName());
	/**
	 * True when the system property Context is unset or equals "fw"; init then lowercases header
	 * keys before looking them up in the bundle.
	 */
	private static final boolean FWA = "fw".equals(System.getProperty("Context", "fw"));

	/**
	 * These two bounds give the watermark used by the updateTotalEntries methods; with the
	 * defaults it is 10.
	 */
	protected int repstartIndex = 0;
	protected int rependIndex = 10;
	/**
	 * Starts at -1 so that the first next() moves to row 0.
	 */
	int rowIndex = -1;
	/**
	 * count is the field counter for the row held in countRow; getFieldValue resets it whenever
	 * rowIndex moves on.
	 */
	int count = -1;
	int countRow = -1;
	/**
	 * Stays -1 unless a column count is found in the jasper name; then no headers are written and
	 * every field with a column index of -1 or more comes back blank.
	 */
	int headerCount = -1;
	String displayType = "";
	String xmlName = "report.jasper";
	boolean isChart = false;
	private static final int MAX_COLUMNS = 22;
	String xLabel,yLabel;
	/**
	 * Set in populateOptions; stays null if that method fails before it reaches the bundle step.
	 */
	ResourceBundle bundle =null;

	protected ReportStatusUpdater reportStatusUpdater=null;
	/**
	 * nanoTime of the last progress mark; the gap to the next mark is reported as the average time
	 * taken.
	 */
	private long timeCounter = 0l;

	public ReportDS(){

		updateTotalEntriesAdd(getRowCount());
	}

	public ReportDS(String rbbname,ResultSet rs,DataObject dobj) {
		this(rbbname, rs, dobj, new HashMap());
	}

	public ReportDS(String rbbname,ResultSet rs,DataObject dobj,Map reportCtxt){
		super(rbbname,rs,dobj,reportCtxt);
		// The context is written to directly, so it must be a non-null map. A STATUSUPDATER in
		// it, if present, receives progress.
		reportCtxt.put("flushPreviousValues", "true");

		findReportStatusUpdater(reportCtxt);

		populateOptions(dobj, reportCtxt);
		if(checkObjectNullstatus(reportStatusUpdater)) reportStatusUpdater.setStatus(2);
		// Adds this source's row count to the updater's total, so several sources that share one
		// updater add up their rows.
		updateTotalEntriesAdd(getRowCount());

	}

	/**
	 * Sets only the name, the updater and the options; unlike the other constructor it sets no
	 * status and adds no entries.
	 */
	public ReportDS(String rbbname,DataObject dobj,Map reportCtxt){
		this.rbbname = rbbname;
		findReportStatusUpdater(reportCtxt);
		
		reportCtxt.put("flushPreviousValues", "true");
		populateOptions(dobj, reportCtxt);
	}

	/**
	 * xmlName is chosen in steps: JASPERNAME, then a correlation layout, then the context
	 * jasperName for appreport_table, then preReport3_table for top tables, then a CSV layout. Any
	 * exception is printed and skips the remaining steps, leaving the fields set so far.
	 */
	private void populateOptions(DataObject dobj,Map reportCtxt){


		if(debug) LOGGER.log(Level.FINER,"DataObject<->{0}",dobj);
		try{
			xmlName=(String)dobj.getFirstValue("ReportBuildingBlock","JASPERNAME");
			if ("true".equals((String)reportCtxt.get("Correlation"))){
				String ruleId = (String)reportCtxt.get("RULEID");
				// A missing or non-numeric RULEID throws here, and the outer catch then skips
				// everything below.
				Long rule = Long.valueOf(ruleId);
				CorrelationField.get_instance();
				int fSize = CorrelationField.getListSize(rule);
				// Example: a correlation list of size 7 gives "report5_table.jasper".
				fSize = fSize -2; 
				xmlName = "report"+fSize+"_table.jasper";
			}			
			
			displayType=(String)dobj.getFirstValue("ReportBuildingBlock","DISPLAYTYPE");
			if("appreport_table.jasper".equals(xmlName))
			    xmlName=(String)reportCtxt.get("jasperName");
			String reportFmt = (String)reportCtxt.get("FORMAT");
			if ("TABLE".equalsIgnoreCase(displayType) && "top".equals(reportCtxt.get("pre_report_type"))) {
				xmlName = "preReport3_table.jasper";
			}
			
			// A bundle passed in the context takes precedence over the product default.
			if (reportCtxt.get("resourceBundle") != null)
				bundle = (ResourceBundle)reportCtxt.get("resourceBundle");
			else
		    	bundle = ProductBundle.getInstance().getBundle();
			String title=(String)dobj.getFirstValue("ReportBuildingBlock","TITLE");
			if(title == null) title = rbbname;
			
			// Copies three localized strings into the context; a missing key throws and ends
			// populateOptions through the outer catch.
			reportCtxt.put("pdf_NoData", bundle.getString("pdf_NoData"));
			reportCtxt.put("pdf_To", bundle.getString("pdf_To"));
			reportCtxt.put("pdf_Of", bundle.getString("pdf_Of"));

			// For Change_Mgmt groups with a resName the title is "resName - localized title";
			// otherwise it is built from the keys rbbgName+".RBBGTitle" and rbbname+".RBBTitle".
			// If either lookup fails, the localized title is tried, then the raw title is kept.
			if (reportCtxt.get("rbbgName")!=null){
				try {
					String rbbgName = (String)reportCtxt.get("rbbgName");
					String resName = (String)reportCtxt.get("resName");
					if(rbbgName.indexOf("Change_Mgmt") > -1 && resName != null){
						title = bundle.getString(title);
						title = resName + " - " + title ;
					}else{
						String rbbg_Title = bundle.getString(rbbgName+".RBBGTitle");
						String rbb_Title = bundle.getString(rbbname+".RBBTitle");
						title = rbbg_Title + " - " + rbb_Title;
					}
				} catch (Exception e) {
					try{
						title = bundle.getString(title);
					}catch(Exception exp)
                         {
                               title = title == null ? rbbname : title;
                         }
				}
			}
			setTitle(title);
			if(dobj.containsTable("RBBGraphOptions")){
				// Any display type except exactly "TABLE" (case-sensitive) makes a chart, but only
				// when graph options exist.
				isChart = !"TABLE".equals(displayType);
				String type=(String)dobj.getFirstValue("RBBGraphOptions","GRAPHTYPE");
				String xColumn=(String)dobj.getFirstValue("RBBGraphOptions","XCOLUMN");
				String yColumn=(String)dobj.getFirstValue("RBBGraphOptions","YCOLUMN"); 
				String mColumn=(String)dobj.getFirstValue("RBBGraphOptions","MCOLUMN"); 
				setType(type);
				setXYColumn(xColumn,yColumn);
				setMultipleColumn(mColumn);
				// Only the XY-style graph types also read an SQL type from the DataObject and a
				// work value from the context.
				if(type != null && ((type.equalsIgnoreCase("XYSeries") || type.equalsIgnoreCase("xy") || type.equalsIgnoreCase("areaxy")))){
					setSQLType(dobj);
					setWorkValue(reportCtxt);
				}
				xLabel=(String)dobj.getFirstValue("RBBGraphOptions","XLABEL");
				yLabel=(String)dobj.getFirstValue("RBBGraphOptions","YLABEL");
			}
			// Counts down from 22 so that a two-digit count wins over its digits;
			// "report12_table.jasper" contains "12", "1" and "2" but yields 12. A match at
			// position 0 is ignored.
			for(int i = MAX_COLUMNS ; i > 0 ;i--){
				if(xmlName.indexOf(""+i) > 0){
					headerCount = i;
					break;
				}
			} 
			// CSV exports may use a dedicated jasper layout
			if("CSV".equalsIgnoreCase(reportFmt)) {
				if(null != (String)dobj.getFirstValue("ReportBuildingBlock","JASPER_CSV")) {
				    xmlName = (String)dobj.getFirstValue("ReportBuildingBlock","JASPER_CSV");
					return ;
				}
				else if("true".equals((String)reportCtxt.get("predef_new_report"))) {	    	
					if(headerCount >= 8) { 
						LOGGER.log(Level.INFO, "Predefinded report excess column detected");
						xmlName = "PreReports_Extra_Columns_csv.jasper";
						return;
					}
	    		}
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
	}

        /**
         * Each call adds one completed entry and reports the nanoseconds since the previous call,
         * or since the updater was found for the first call. Completed is then clamped to the
         * total.
         */
        protected void updateCompletedEntries(){
        	
        	if(checkObjectNullstatus(reportStatusUpdater)){
        		long time = System.nanoTime();
        		reportStatusUpdater.setCompletedEntries(reportStatusUpdater.getCompletedEntries()+1);
        		reportStatusUpdater.setAvgTimetaken(time-timeCounter);
        		timeCounter = time;
        		if(reportStatusUpdater.getCompletedEntries()>reportStatusUpdater.getTotalEntries()){
        			reportStatusUpdater.setCompletedEntries(reportStatusUpdater.getTotalEntries());
        		}
        	
        	}
        	
            }

        /**
         * Looks in the context only while no updater is held, so a later call can still pick one
         * up if the first found none; the timing starts here.
         */
        protected void findReportStatusUpdater(Map reportCtxt){
            if(reportStatusUpdater==null){
            	timeCounter = System.nanoTime();
            	reportStatusUpdater =((ReportStatusUpdater)reportCtxt.get("STATUSUPDATER"));
            }
        }

        /**
         * Sets rather than adds, and only when total exceeds completed; a total of 0 or above the
         * watermark becomes the watermark, e.g. 25 with bounds 0 and 10 gives 10.
         */
        @Deprecated
        protected void updateTotalEntries(long total,boolean flag){
        	
        	if(checkObjectNullstatus(reportStatusUpdater)){
        		if(total > reportStatusUpdater.getCompletedEntries()){
        			int waterMark = (rependIndex-repstartIndex);
        			if(total == 0 || total>waterMark){
        				total = waterMark;
        			}
				reportStatusUpdater.setTotalEntries(total);        			
        		}
        	}
        }
        
	/**
	 * Adds the smaller of total and watermark: with watermark 10, a total of 4 adds 4 and a total
	 * of 15 adds 10.
	 */
	protected void updateTotalEntries(long total){
        	int waterMark = rependIndex-repstartIndex;
        	if(checkObjectNullstatus(reportStatusUpdater)){
        		if(waterMark>total){
                		reportStatusUpdater.setTotalEntries(reportStatusUpdater.getTotalEntries()+total);
        		}else	reportStatusUpdater.setTotalEntries(reportStatusUpdater.getTotalEntries()+waterMark);
        	}
        }
        
        /**
         * Adds the full amount with no watermark cap.
         */
        protected void updateTotalEntriesAdd(long total){
        	if(checkObjectNullstatus(reportStatusUpdater)){
        			reportStatusUpdater.setTotalEntries(reportStatusUpdater.getTotalEntries()+total);
        	}
        }

        protected boolean checkObjectNullstatus(Object object){
        	if(object == null){
        		return false;
        	}
        	return true;
        }
        
		/**
		 * Dereferences the updater unguarded, so callers must check it first, as next does. The
		 * limit is in seconds: a limit of 60 with a start 61,000 ms ago sets force stop and
		 * returns true. A start time of 0 or a limit of -1 turns the check off.
		 */
		protected boolean checkExportTimeLimit(){
        	if(reportStatusUpdater.getStartedTime()==0||reportStatusUpdater.getExportTimeLimit()==-1){
        		return false;
        	}
        	if(System.currentTimeMillis()-reportStatusUpdater.getStartedTime()>reportStatusUpdater.getExportTimeLimit()*1000L){
        		reportStatusUpdater.setForceStop(true);
        		LOGGER.info("Report export time reached limit : "+reportStatusUpdater.getExportTimeLimit());
        		return true;
        	}
        	return false;
        }

	/**
	 * The stop check comes before the row advance, and force stop stays set, so every later call
	 * also returns false. The final call past the end still counts an entry, which the clamp in
	 * updateCompletedEntries keeps within the total.
	 */
	public boolean next() throws JRException {

        	if(checkObjectNullstatus(reportStatusUpdater)){
        		if(reportStatusUpdater.isForceStop() || checkExportTimeLimit()){
        			LOGGER.info("Force stop export called by Statusupdater");
        			return false;
        		}
        	}
		
		if(debug) LOGGER.log(Level.FINER, "ReportDS Next Called<->");
		rowIndex++;
		if(debug) LOGGER.log(Level.FINER,"RowIndex<->{0}",new Integer(rowIndex));
		updateCompletedEntries();
		return rowIndex<getRowCount();
	}

	/**
	 * A numeric field name is a 1-based column number, so "3" reads column index 2. Other names
	 * use a running counter that starts at 0 on each row.
	 */
	public Object getFieldValue(JRField field) throws JRException{

		if(debug) LOGGER.log(Level.FINER, "ReportDS fieldValue Called<->");
		String fieldName = field.getName();
		// Non-numeric names depend on fields being asked for in column order within a row; the
		// third such field in a row reads column 2.
		if(countRow != rowIndex){ count = -1; countRow = rowIndex; }
		count++;
		int columnIndex = -1;
		try{
			columnIndex = Integer.valueOf(fieldName);
			if(debug) LOGGER.log(Level.FINER,"columnIndex<->{0}",new Integer(columnIndex));
			columnIndex--;
		}catch(NumberFormatException e){
			columnIndex = count;
			if(debug) LOGGER.log(Level.FINER,"columnIndex1<->{0}",new Integer(columnIndex));
		}
		// Columns past the header count come back blank: with headerCount 5, field "7" gives index
		// 6, which is above 4.
		if(columnIndex > headerCount-1){
			return "";
		}
		if(debug) LOGGER.log(Level.FINER,"Field<->{0}<=>{1},->{2}<->{3}",new Object[]{fieldName,new Integer(rowIndex),new Integer(columnIndex),String.valueOf(getValueAt(rowIndex, columnIndex))});

		Object val = getValueAt(rowIndex,columnIndex);
		// A null or empty value becomes "-" for CSV output and "" otherwise.
		return val!=null && val.toString().length()!=0?val.toString():"CSV".equalsIgnoreCase((String)reportCtxt.get("FORMAT"))?"-":"";
	}

	/**
	 * Returns null when no chart is configured or when any step throws. The branch is chosen by
	 * the map's time keys first, then by type, and every chart is rendered at 500 by 300.
	 */
	public BufferedImage getChart(HashMap map){
		if(debug) LOGGER.log(Level.FINER, "ReportDS getChart Called<->");
		if(!isChart) return null;
		Object data = produceDataset(map);
		JFreeChart chart =null;
		try{
			String rbbgName = (String)map.get("rbbgName");
			String rbbName = (String)map.get("Rbb_Name");
			if(map.get("timePattern")!=null && map.get("timeField")!=null){
                                LOGGER.info("ReportDS .... inside my check based in timePattern and timeField ");
				String timePattern = (String)map.get("timePattern");
				String timeField = (String)map.get("timeField");
				chart = CewolfChartFactory.getChartInstance(type, "", xColumn,  yColumn, (Dataset)data);
				ChartUtil.processRawLogSearchGraph(chart,type,map);
				chart.removeLegend();
                                LOGGER.info("ReportDS after calling ChartUtil.processRawLogSearchGraph() !! ");
			}
			else if("overlaid".equals(type)) {
				chart = ChartUtil.processOverlaidChart(chart, data, xColumn, yColumn,rbbName);
			}
			else if("livexy".equals(type)){
				chart = CewolfChartFactory.getChartInstance("timeseries", "", xColumn, yColumn, (Dataset)data);
				ChartUtil.processSquidTimeSeriesChart(chart, xColumn, yColumn,rbbName);
			}
			else if("timeseries".equals(type) && ((Integer)map.get("SQLTYPE")).intValue() == 7){
   				 Date startDate = null;
   				 Date endDate = null;
   				 // A missing start or end date defaults to the current time.
   				 startDate = (map.get("startDate") != null)  ? DateFormatUtil.getCalendarDate((String)map.get("startDate")) : new java.util.Date(System.currentTimeMillis());
   				 endDate = (map.get("endDate") != null)  ? DateFormatUtil.getCalendarDate((String)map.get("endDate")) : new java.util.Date(System.currentTimeMillis());
   				 chart = CewolfChartFactory.getChartInstance(type, "", xColumn, yColumn, (Dataset)data);
   				 ChartUtil.processTimeSeriesChartForExport(chart,startDate,endDate,xLabel,yLabel);
			}
			else{
				chart = CewolfChartFactory.getChartInstance(type, "", xColumn, yColumn, (Dataset)data);
                                ChartUtil.process(chart,type,xLabel,yLabel);
				// For these two reports the plot is cast to a pie plot, its labels are removed,
				// and the legend is dropped above 20 rows; a non-pie plot throws and gives no
				// image.
				if("Application Based Report".equals(rbbname) || "Category Based Report".equals(rbbname)){
	   				  PiePlot plot = (PiePlot)chart.getPlot();
                                          plot.setLabelGenerator(null);
	   				  if(getRowCount() > 20){
	   					chart.removeLegend();		
	   				  }
	   			}
			}						

			return chart.createBufferedImage(500, 300, 1, new ChartRenderingInfo());
		}catch(Exception e){
			e.printStackTrace();
		}
		return null;
	}

	public HashMap init(HashMap map){
		if(debug) LOGGER.log(Level.FINER, "ReportDS init Called<->");
		if(debug) LOGGER.log(Level.FINER,"before replace<->{0}",title);

		BufferedImage img = null;
		// Keeps the title before placeholder substitution, because the ImportantReports lookup
		// below uses it as the key.
		String reportTitle = title;
		try
		{
			String rbbtitle = "";
			// Tries the template rbbname+".ELRBBGTitle", then title+".ELRBBGTitle"; if both fail,
			// falls back to plain placeholder replacement on the title.
			try
			{
				rbbtitle = bundle.getString(rbbname+".ELRBBGTitle");
				title = replaceString_i18n(rbbtitle,title,map);
			}
			catch(Exception e)
			{
				rbbtitle = bundle.getString(title+".ELRBBGTitle");
				title = replaceString_i18n(rbbtitle,title,map);
			}
        	}
		catch(Exception e)
        	{
        		title=replaceString(title,map);
        	} 
		if(debug) LOGGER.log(Level.FINER,"after replace<->{0}",title);
		img = getChart(map);
		HashMap fieldsMap = null;
		try{
			if("true".equals((String)map.get("predef_new_report"))){
				// For new predefined reports, TABLE display gets no image and other types get the
				// predefined chart in place of the one above.
				img = "TABLE".equals(displayType)?null:getPredefReportChart(map);
				fieldsMap = formDisplayFields(reportTitle);
			}
    		}
                catch(Exception e){
                       e.printStackTrace();
                }
		if(debug) LOGGER.log(Level.FINER,"getChart completed...");

		map.put("title",title);
		
		// imageName is only written when an image exists, so a value the caller already put there
		// stays.
		if(img != null){
			map.put("imageName",img);
        	}

		formatData(true);

		ResourceBundle rb = (ResourceBundle)map.get("resourceBundle");
		if(debug) LOGGER.log(Level.FINER,"I18N rb<->{0}",rb);
		String col="";
		// Writes header1..headerN, so columnNames needs at least headerCount entries. For
		// predefined reports names are first mapped through the display fields, and unmapped names
		// stay as they are. A failed bundle lookup keeps the untranslated name.
		for(int i=0;i<headerCount;i++){
			int j = i+1;
			if("true".equals((String)map.get("predef_new_report")) && null != fieldsMap){
				col = (String)fieldsMap.get(columnNames.get(i));
				col = (null != col)?col:(String)columnNames.get(i);
			}else{
				col = (String)columnNames.get(i);
			}
			if(rb!=null){
				if(debug) LOGGER.log(Level.FINER,"I18N before<->{0}",col);
				try{
					if(FWA)
						col = rb.getString(col.toLowerCase());
					else
						col = rb.getString(col);
				}
				catch(Exception e){
					e.printStackTrace();
					LOGGER.log(Level.FINER,"ResourceBundle failed to get value for key [{0}]", col);
				}
				if(debug) LOGGER.log(Level.FINER,"I18N after<->{0}",col);
			}
			map.put("header"+j,col);
		}

		map.put("xmlName",xmlName);
		if(debug) LOGGER.log(Level.FINER,"Map<->{0}",map);
		return map;
	}

	private BufferedImage getReportChart(HashMap map){
		return PreDefReportChart.genrateGraph(tableData, map);
	}

	/**
	 * Pairs the colon-separated INDEXFIELDS and DISPLAYFIELDS of the matching ImportantReports row
	 * by position, e.g. "a:b" and "A:B" give a→A and b→B. Returns null when the counts differ or
	 * the lookup fails.
	 */
	private HashMap formDisplayFields(String reportName){

		DataObject doo = null;	
		HashMap fieldsMap = null;
		try{			
			doo =  DataAccess.get("ImportantReports", new Criteria(new Column("ImportantReports", "IMP_REPORTNAME"), reportName, 0));
			Row r = doo.getRow("ImportantReports");
			String[] indexfields = String.valueOf(r.get("INDEXFIELDS")).split(":");
			String[] displayFields = String.valueOf(r.get("DISPLAYFIELDS")).split(":");
			if(indexfields.length == displayFields.length){
				fieldsMap = new HashMap();				
				for(int i=0; i<indexfields.length; i++){
					fieldsMap.put(indexfields[i], displayFields[i]);
				}
			}
		} catch(DataAccessException e){
			e.printStackTrace();
		} catch(Exception e){
			LOGGER.log(Level.SEVERE, "Exception while forming display fields");
		}				
		return fieldsMap;
	}
	
	/**
	 * Each match's group 1 is looked up in the map, and a missing key leaves the key's own name.
	 * quoteReplacement keeps $ and backslashes in values literal, and map values must be Strings
	 * for the cast.
	 */
	private String replaceString(String title, HashMap map){

		Pattern p = Pattern.compile(LaUtil.findPattern);
		StringBuffer sb = new StringBuffer();
		Matcher m = p.matcher(title);
		while(m.find()){
			String toBeReplaced = m.group(1);
			Object replacement = map.get(toBeReplaced);
			LOGGER.log(Level.FINER,"myreplace<->{0}<->{1}",new Object[]{toBeReplaced,replacement});
			if(replacement==null) replacement=toBeReplaced;
			m.appendReplacement(sb,Matcher.quoteReplacement((String)replacement));
		}
		m.appendTail(sb);
		LOGGER.log(Level.FINER,"Replaced Title<->{0}",(Object)sb);
		title=sb.toString();
		return title;
	}
	/**
	 * Placeholders {N} in the bundle template index the ${name} values taken from the title in
	 * order. For example, title "Top ${a} for ${b}" with a=x, b=y and template "{1} - {0}" gives
	 * "y - x". A bad or out-of-range index throws, and init then moves on to its next fallback.
	 */
	private String replaceString_i18n(String rbbtitle,String title ,HashMap map) {
		String findPattern = "\\{(\\w+)\\}";
		Pattern p = Pattern.compile(findPattern);
		StringBuffer sb = new StringBuffer();
		List RBBGTitleList = new ArrayList();
		RBBGTitleList = getParamValueList( title , map);

		Matcher m = p.matcher(rbbtitle);
		while(m.find()){
			String toBeReplaced = m.group(1);
			String replacement = "";
			replacement = (String)RBBGTitleList.get( Integer.parseInt(toBeReplaced));
			if(replacement==null) replacement=toBeReplaced;
			m.appendReplacement(sb,Matcher.quoteReplacement(replacement));

		}	
		m.appendTail(sb);
		rbbtitle=sb.toString();
		return rbbtitle;
    }
	
	/**
	 * A null title returns null, which makes the caller throw and fall back.
	 */
	private List getParamValueList(String title , HashMap map){
		if(title == null ){
			return null;
		}
		List paramValueList = new ArrayList();
		String findPattern = "\\$\\{(\\w+)\\}";
		Pattern p = Pattern.compile(findPattern);
		StringBuffer sb = new StringBuffer();

		Matcher m = p.matcher(title);
		while(m.find()){
			String toBeReplaced = m.group(1);
			String replacement  = (String)map.get(toBeReplaced);

			if(replacement==null) replacement=toBeReplaced;
			// Turns a backslash-escaped dollar into a plain one, so "\$5" becomes "$5".
			replacement = replacement.replaceAll("\\\\\\$", "\\$");
			paramValueList.add(replacement);
		}
		return paramValueList;
		

	}

	private BufferedImage getPredefReportChart(HashMap map){
		String repType = (String)reportCtxt.get("pre_report_type");
		// Any report type other than "normal", including none, draws a list graph from the table
		// data.
		if(!"normal".equals(repType)){
			return PreDefReportChart.genrateGraphList(tableData, map, repType);
		}
		return PreDefReportChart.getChart(map);
	}

    /**
     * The layout chosen by populateOptions, including any CSV override.
     */
    public String getXMLName(){
        return xmlName;
    }

}
