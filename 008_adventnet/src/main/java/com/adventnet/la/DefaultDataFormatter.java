/*
 * Turns raw report values into display values, choosing the conversion from the column name.
 * format checks the cases in a fixed order: byte columns scaled to megabytes, count columns
 * rounded to two decimals, sc_bytes/cs_bytes scaled to the largest fitting unit, timestamps,
 * change dates, durations in seconds, TimeConsumed in hours, then file-time and file-size columns.
 * A value that matches no case, or whose conversion throws, is returned unchanged. Name sets match
 * exactly or by prefix, and when DBType is postgres the static name lists are lowercased.
 */
package com.adventnet.la;

import com.adventnet.la.util.DateFormatUtil;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DefaultDataFormatter implements DataFormatter
{
	private static final Logger LOGGER = Logger.getLogger(DefaultDataFormatter.class.getName());
	/**
	 * Read once when the class loads; changing DBType later has no effect.
	 */
	private static boolean isPostgres = "postgres".equals(System.getProperty("DBType"));
	private static String numberColumns[] =
		{ 
			"Total_Request","Perc","COUNT","count",
			"PERC_BYTES","Request_Count", "TotalCount", "Total_Events", "TotalEvents",
			"ALERT_COUNT", "TotalTime",                        
			"MaxIn", "MaxOut", "MinIn",
			"MinOut", "AvgIn", "AvgOut", "Kbps","EVT_COUNT","EVENT_CNT", "Times",
			"ErrorCount","WarningCount", "InfoCount", "SuccCount", "FailCount","Attempts",
			"Per_Attempts","High","Medium","Low", "Count", "Per_Count",
			"Event_Count", 
            "Hits", "Per_Hits", 
            "Error", "Warning", "Failure", "Others", "Total",
            "CRITICAL_CNT", "ERROR_CNT", "WARNING_CNT", "INFORMATION_CNT", "TOTAL_CNT",
			"hits","percent",  "page_view",
			"EVTCOUNT",
			"errorno", "severity", "state", "transfer", 
			"SUCCESS_CNT", "FAILURE_CNT", "OTHERS_CNT", 
		    "Total_Changes", "changefreq", "JOBS","jobs", "CREATED_CNT",
		    "MODIFIED_CNT", "DELETED_CNT", "RENAMED_CNT", "PERMISSION_CNT"
		};
	/**
	 * Static initializers run in text order, so isPostgres is already set when getColsAsSet
	 * lowercases these names.
	 */
	private static HashSet<String> numColList = getColsAsSet(numberColumns);
	
	private static String byteColumns[] = { "BYTES", "TotalBytes", "Total_Bytes", "Bytes", "Sum_of_Bytes","Sum_of_Total_Bytes" };
	private static HashSet byteColList = getColsAsSet(byteColumns);
	
	
	/**
	 * Per-instance and never lowercased; matched by prefix through the List overload of toFormat.
	 */
	String byteColumns2[] = {"sc_bytes","cs_bytes" };
	
	List byteColList2 = Arrays.asList(byteColumns2);
	
	private HashMap durationMap = new HashMap();
	private String bw[] = { " B"," KB"," MB"," GB"," TB"};
	
	public DefaultDataFormatter()
	{
		// Keys run from "0" to "99"; for example key "3" maps to "2000-3000" and key "0" to
		// "-1000-0".
		for (int i=0;i<100;i++)
		{
			String range = ""+((i-1)*1000)+"-"+(i*1000);
			durationMap.put(""+(i), range);
		}
		
		durationMap.put("Total", "Total");
	}
	
	private static HashSet<String> getColsAsSet(String arr[]){
	    HashSet<String> set = new HashSet<String>();
	    for(int i = 0; i < arr.length; i++){
	        // Lowercases the passed array in place, so numberColumns and byteColumns also hold the
	        // lowercased names afterwards.
	        arr[i] = isPostgres ? arr[i].toLowerCase() : arr[i]; // No I18N
	        set.add(arr[i]);
	    }
	    return set;
	}

	public String unit(String columnName)
	{
		return "";
	}
	
	
	public boolean toFormat(List list,String columnName){
		if(list.contains(columnName))
			return true;
		else{
			for(int i=0;i<list.size();i++)
				if(columnName.startsWith((String)list.get(i)))
					return true;
			return false;
		}
		
	}
	
	/**
	 * Tries an exact match first, then a prefix match, so "Hits_Total" matches through "Hits". The
	 * prefix loop is linear in the set size.
	 */
	public boolean toFormat(HashSet set,String columnName){
	    if(set.contains(columnName)){
	        return true;
	    }
	    Iterator itr = set.iterator();
	    while(itr.hasNext()){
	        if(columnName.startsWith((String)itr.next())){
	            return true;
	        }
	    }
		return false;
	}

	public Object format(String columnName, Object obj)
	{
	    
		// Null and empty values become "" before any cast is attempted.
		if ((obj==null) || ("".equals(obj)))
			return "";

		try
		{
			// Formatting and then parsing gives back a Number rounded to at most two decimals; for
			// example 1572864 bytes divided by 1048576 gives 1.5.
			NumberFormat formatter = NumberFormat.getInstance();
			formatter.setMaximumIntegerDigits(12);
			formatter.setMaximumFractionDigits(2);
			// Byte columns are tested first, so "Total_Bytes" is scaled here even though it also
			// starts with the number column "Total".
			if (toFormat(byteColList, columnName))
				return formatter.parse(formatter.format(((Number)obj).doubleValue()/(1024*1024)));
		
			// The TIMESTAMP exclusion is needed because a name such as "TimeStamp" starts with the
			// number column "Times".
			if (toFormat(numColList, columnName) && !columnName.toUpperCase().startsWith("TIMESTAMP"))
			{
			    if (obj instanceof String) { // There are cases where both String and number are sent for the same value from same column
			        // A String that does not look numeric is returned as is rather than parsed.
			        if (!obj.toString().matches("\\d+(.\\d+)?")) return obj; // It is not a number, cant do anything here!
			        obj = new Double(obj.toString());
			    }
			    return formatter.parse(formatter.format(obj));
			}
			else if (toFormat(byteColList2,columnName)){
				// Shifts right by 10 until the value reaches 0, dividing by 1024 at each step. For
				// 3000000: 2929 (i=1), then 2 (i=2), then 0 stops, giving "2.86 MB". Values under
				// 1024 stay in " B".
				long bytes = ((Number)obj).longValue();
				double retVal = bytes;
				int i=0;
				boolean b = true;
				do 
				{
					bytes = bytes>>10;
					if ((b = bytes > 0) == true)
					{
						retVal = retVal/1024;
						i++;
					}					
				}
				while (b);
				
				return formatter.parse(formatter.format(retVal)) + bw[i];	
				
			}
			
			else if (columnName.toUpperCase().startsWith("TIMESTAMP"))
			{
				// A String is read as epoch milliseconds. Any other type except Long falls through
				// and is returned unchanged.
				if(obj instanceof String)
					return DateFormatUtil.getDisplayDateString(new Date(new Long( (String)obj).longValue()) );
					else if(obj instanceof Long)
						return DateFormatUtil.getDisplayDateString(new Date(((Long)obj).longValue()) );
			}
			else if (columnName.equalsIgnoreCase("Changed_On")||(columnName.equalsIgnoreCase("ChangedOn")))
			{
				// Drops everything from the first dot onward, so "12:30:45.123" becomes
				// "12:30:45".
				String dateString = obj.toString();
				int dotIndex = dateString.indexOf(".");
				if (dotIndex > -1){
					dateString = dateString.substring(0,dotIndex);
				}
				return dateString;
			}
			else if (columnName.equalsIgnoreCase("Duration"))
			{
				try
				{
					// A non-Number value throws ClassCastException, which is caught, and its text
					// is returned instead.
					return formatDuration(((Number)obj).intValue());
				}
				catch(Exception ee)
				{
					
					return obj.toString();
				}
			}
			else if (columnName.equalsIgnoreCase("TimeConsumed")){
				// Divides seconds by 3600, so 5400 gives 1.5.
				return formatter.parse(formatter.format(((Number)obj).doubleValue()/(1*60*60)));
			}
			else if (columnName.equals("CREATED_CURR")||columnName.equals("MODIFIED_CURR")||columnName.equals("LAST_ACCESS_CURR")||columnName.equals("CREATED_INIT")||columnName.equals("MODIFIED_INIT")||columnName.equals("LAST_ACCESS_INIT")){
				 // Expects a 14-digit yyyyMMddHHmmss string and renders it with the full weekday
				 // name. A parse failure is caught below and the raw value is returned.
				 SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
				 SimpleDateFormat sdf1 = new SimpleDateFormat("EEEEEEEEEE, dd MMM yyyy, HH:mm:ss");
				 Date dateval = sdf.parse(obj.toString());
				return sdf1.format(dateval);
			}
			 else if(columnName.equals("SIZE_CURR") ||columnName.equals("SIZE_INIT")){
				 return getFileSize(((Number)obj).longValue());
			 }
		}
		catch (Exception e)
		{
			// Every conversion failure ends here, and the original obj is returned.
			e.printStackTrace();
			LOGGER.log(Level.FINER,"Exception <->{0}<->{1}",new Object[]{e,obj});
		}
		return obj;
	}
	
	/**
	 * The thresholds are strict: 90000 gives "1 Day 1 Hrs", while exactly 3600 gives "60 Mins 0
	 * Secs" and exactly 60 gives "60 Secs".
	 */
	public String formatDuration(int value)
	{
		StringBuffer result = new StringBuffer();
		
		
		if (value > (3600 * 24)) 
		{
			int days = value / (3600 * 24);
			int dayHrs = ((value % (3600 * 24))/(3600));
			if (days == 1 ) {result.append("1 Day ");}
			else {result.append(days);result.append(" Days ");}
			result.append(dayHrs);
			result.append(" Hrs");
		}
		else if (value > 3600) 
		{
			int hours = value / 3600;
			int hourMins = ((value % 3600)/(60));
			if (hours == 1) {result.append("1 Hr ");}
			else {result.append(hours);result.append(" Hrs ");}
			result.append(hourMins);
			result.append(" Mins");
		}
		else if (value > 60) 
		{
			int mins = value / 60;
			int secs = (value % 60);
			if (mins == 1) {result.append("1 Min ");}
			else {result.append(mins);result.append(" Mins ");}
			result.append(secs);
			result.append(" Secs");
		}
		else
		{
			result.append(value);
			result.append(" Secs");
		}
		
		return result.toString();
	}
	
	public String formatDurationFromMillis(long value){
		
		// Values under one second are shown in mSecs. Larger values are truncated to whole
		// seconds, so 1999 gives "1 Secs".
		if(value < 1000L){
			StringBuffer result = new StringBuffer();
			result.append(value);
			result.append(" mSecs");
			return result.toString();
		}
	return formatDuration((int)(value/1000));	
		
	}
	
	/**
	 * Uses 1024-based units with up to two decimals; for example 1536 gives "1.5 KB". Values under
	 * 1024 are shown as plain Bytes.
	 */
	private String getFileSize(Long value){
	
		DecimalFormat df = new DecimalFormat("#.##");					
		String stringSize = null;
		if(value >= 1073741824){                                      //for gigabytes
			stringSize = df.format((value/(1073741824.0))) + " GB";
		}
		else if(value >= 1048576){                                   //for megabytes
			stringSize = df.format((value/(1048576.0))) + " MB";
		}
		else if(value >= 1024){                                     //for kilobytes
			stringSize = df.format((value/(1024.0))) + " KB";
		}
		else{
			stringSize = value + " Bytes";
		}
		return stringSize;
	}
	
	/**
	 * Method to add new number column
	 * @param colName
	 */
	public static void addNumColList(String colName) {
	    LOGGER.fine("Add request for number columns : " + colName);
	    if (colName != null && !colName.trim().equals("")) {
	        // Added as given, without postgres lowercasing, to the static set shared by every
	        // formatter instance.
	        numColList.add(colName);
	        LOGGER.fine("Successfully added column " + colName + "  To number format list");
	    }
	}
}
