/*
 * Turns raw report cell values into display values, choosing the treatment from the column name.
 * format tests the name in a fixed order: the shared byte and number sets, the per-instance
 * sc_bytes/cs_bytes list, then timestamp, change date, duration, time consumed and file attribute
 * names. The first match wins. Duration values go through formatDuration and file sizes through
 * getFileSize. Any exception while formatting returns the original value.
 */
package com.adventnet.la;

import java.math.BigDecimal;
import java.text.DateFormat;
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

/* 
 * If the column value is present in the list of NumberColumns or ByteColumns
 * it will format value accordingly. If not it will just pass the value as it is.
 */
public class DefaultDataFormatter implements DataFormatter {

    private static final Logger LOGGER = Logger.getLogger(DefaultDataFormatter.class.getName());
    private static boolean isPostgres = ("postgres".equals(System.getProperty("DBType")));
    private static String[] numberColumns = new String[]{"Total_Request", "Perc", "COUNT", "count", "PERC_BYTES", "Request_Count", "TotalCount",
        "Total_Events", "TotalEvents", "ALERT_COUNT", "TotalTime", "MaxIn", "MaxOut", "MinIn", "MinOut", "AvgIn", "AvgOut", "Kbps",
        "EVT_COUNT", "EVENT_CNT", "Times", "ErrorCount", "WarningCount", "InfoCount", "SuccCount", "FailCount", "Attempts", "Per_Attempts",
        "High", "Medium", "Low", "Count", "Per_Count", "Event_Count", "Hits", "Per_Hits", "Error", "Warning", "Failure", "Others", "Total",
        "CRITICAL_CNT", "ERROR_CNT", "WARNING_CNT", "INFORMATION_CNT", "TOTAL_CNT", "hits", "percent", "page_view", "EVTCOUNT", "errorno", "severity", "state",
        "transfer", "SUCCESS_CNT", "FAILURE_CNT", "OTHERS_CNT", "Total_Changes","changefreq","JOBS","jobs","CREATED_CNT", "MODIFIED_CNT", "DELETED_CNT", "RENAMED_CNT"};
    /**
     * Public and static, so this one set is shared by every instance, and any change to it affects
     * all formatters.
     */
    public static HashSet numColList = getColsAsSet(numberColumns);
    private static String[] byteColumns = new String[]{"BYTES", "TotalBytes", "Total_Bytes", "Bytes", "Sum_of_Bytes", "Sum_of_Total_Bytes"};
    private static HashSet byteColList = getColsAsSet(byteColumns);
    /**
     * Names in this list get a scaled value with a unit suffix from bw, unlike byteColList, which
     * yields a bare megabyte number.
     */
    String[] byteColumns2 = new String[]{"sc_bytes", "cs_bytes"};
    List byteColList2 = Arrays.asList(byteColumns2);
    private HashMap durationMap = new HashMap();
    /**
     * Indexed by how many times a value was divided by 1024 in format.
     */
    private String[] bw = {" B", " KB", " MB", " GB", " TB"};

    public DefaultDataFormatter() {
        // Key "5" maps to "4000-5000" and key "0" to "-1000-0"; keys run from "0" to "99", plus
        // the key Total.
        for (int i = 0; i < 100; i++) {
            String range = "" + ((i - 1) * 1000) + "-" + (i * 1000);
            durationMap.put("" + i, range);
        }
        durationMap.put("Total", "Total");
    }

    private static HashSet getColsAsSet(String[] columns) {
        HashSet set = new HashSet();
        for (int i = 0; i < columns.length; i++) {
            set.add(columns[i]);
        }
        return set;
    }

    public String unit(String columnName) {
        return "";
    }

    /**
     * Matches on equality or when any entry is a prefix of the name, so "sc_bytes_sent" matches
     * "sc_bytes".
     */
    public boolean toFormat(List list, String columnName) {
        if (list.contains(columnName)) {
            return true;
        }
        for (int i = 0; i < list.size(); i++) {
            if (columnName.startsWith((String) list.get(i))) {
                return true;
            }
        }

        return false;
    }

    /**
     * The same prefix rule as the list version, so "Count_Today" matches "Count".
     */
    public boolean toFormat(HashSet set, String columnName) {
        if (set.contains(columnName)) {
            return true;
        }

        Iterator iterator = set.iterator();

        while (iterator.hasNext()) {
            if (columnName.startsWith((String) iterator.next())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public Object format(String columnName, Object obj) {
        // Null and empty values become an empty string before any type-specific branch can cast
        // them.
        if (obj == null || "".equals(obj)) {
            return "";
        }
        try {
            // Formatting and then parsing back rounds to two decimals, so 3.14159 comes out as the
            // Number 3.14.
            NumberFormat formatter = NumberFormat.getInstance();
            formatter.setMaximumIntegerDigits(12);
            formatter.setMaximumFractionDigits(2);

            // The byte check must come first: "Total_Bytes" also starts with "Total" from the
            // number set and would otherwise be formatted as a plain count.
            if (toFormat(byteColList, columnName)) {
                // Divides by 1024 * 1024, so 5242880 bytes becomes 5.
                Number dValue = formatter.parse(formatter.format((((Number) obj).doubleValue()) / (1024 * 1024)));
                BigDecimal deciValue = new BigDecimal(dValue.toString());
                return deciValue;
            } else if (toFormat(numColList, columnName) && !columnName.toUpperCase().startsWith("TIMESTAMP")) {
                if (obj instanceof String) {
                    // Strings that are not numeric, such as "N/A", come back unchanged instead of
                    // failing in the Double conversion.
                    if (!obj.toString().matches("\\d+(.\\d+)?")) {
                        return obj;
                    }
                    obj = new Double(obj.toString());
                }
                return (formatter.parse(formatter.format(obj)));
            } else if (toFormat(byteColList2, columnName)) {
                long bytes = ((Number) obj).longValue();
                int i = 0;
                double retVal = bytes;
                boolean b = true;
                // For 3145728 the shifts give 3072, then 3, then 0, so retVal is divided twice and
                // i ends at 2, giving "3 MB". A value of 1024 TB or more pushes i past bw, and the
                // catch below returns the raw value.
                do {
                    bytes = bytes >> 10;
                    if (b = bytes > 0) {
                        retVal = retVal / 1024L;
                        i++;
                    }
                } while (b);
                return formatter.parse(formatter.format(retVal)) + bw[i];
            } else if (columnName.toUpperCase().startsWith("TIMESTAMP")) {
                String DATE_FORMAT = "HH:mm:ss MMM dd yyyy";
                DateFormat df = new SimpleDateFormat(DATE_FORMAT);
                // String and Long values are read as epoch milliseconds; other types, such as
                // Date, pass through unchanged.
                if (obj instanceof String) {
                    return df.format(new Date(new Long((String) obj).longValue()));
                } else if (obj instanceof Long) {
                    return df.format(new Date(((Long) obj).longValue()));
                } else {
                    return obj;
                }
            } else if (columnName.equalsIgnoreCase("Changed_On") || columnName.equalsIgnoreCase("ChangedOn")) {
                String dateString = obj.toString();
                // Drops everything from the first dot on, so "12:30:45.0" becomes "12:30:45".
                int dotIndex = dateString.indexOf(".");
                if (dotIndex > -1) {
                    dateString = dateString.substring(0, dotIndex);
                }
                return dateString;
            } else if (columnName.equalsIgnoreCase("Duration")) {
                try {
                    if (obj instanceof String) {
                        // Values are treated as seconds by formatDuration, and a value that cannot
                        // be parsed is shown as its plain text.
                        return formatDuration(Integer.parseInt(obj.toString()));
                    } else {
                        return formatDuration(((Number) obj).intValue());
                    }
                } catch (Exception ee) {
                    return obj.toString();
                }
            } else if (columnName.equalsIgnoreCase("TimeConsumed")) {
                // Divides by 3600 and rounds to two decimals, so 5400 becomes 1.5.
                return formatter.parse(formatter.format(((Number) obj).doubleValue() / 3600.0));

            } else if (columnName.equals("CREATED_CURR") || columnName.equals("MODIFIED_CURR") || columnName.equals("LAST_ACCESS_CURR") || columnName.equals("CREATED_INIT") || columnName.equals("MODIFIED_INIT") || columnName.equals("LAST_ACCESS_INIT")) {
                // The value must be a yyyyMMddHHmmss string; a ParseException lands in the catch
                // and the raw value is returned.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
                SimpleDateFormat sdf1 = new SimpleDateFormat("EEEEEEEEEE, dd MMM yyyy, HH:mm:ss");
                Date dateval = sdf.parse(obj.toString());
                return sdf1.format(dateval);
            } else if (columnName.equals("SIZE_CURR") || columnName.equals("SIZE_INIT")) {
                // The long is boxed to match getFileSize's Long parameter.
                return getFileSize(((Number) obj).longValue());
            }

        } catch (Exception e) {
            e.printStackTrace();
            LOGGER.log(Level.FINER, "Exception <->{0}<->{1}", new Object[]{e,obj});
            return obj;

        }
        return obj;
    }

    /**
     * The thresholds are strict comparisons, so exactly 3600 falls to the minutes branch as "60
     * Mins 0 Secs". 3700 gives "1 Hr 1 Mins" and 90000 gives "1 Day 1 Hrs".
     */
    public String formatDuration(int value){
        StringBuffer result = new StringBuffer();
        
        if(value > (24 * 60 * 60)){
            int days = value/(24 * 60 * 60);
            int dayHrs = (value % (24 * 60 * 60))/ 3600;
            if (days == 1) {
                result.append("1 Day ");
            }else{
                result.append(days);
                result.append(" Days ");
            }
        
            result.append(dayHrs);
            result.append(" Hrs");
        }else if(value > (60 * 60)){
            int hours = value/(60 * 60);
            int hourMins = (value % (60 * 60))/ 60;
            if (hours == 1) {
                result.append("1 Hr ");
            }else{
                result.append(hours);
                result.append(" Hrs ");
            }
            
            result.append(hourMins);
            result.append(" Mins");
        } else if(value > 60){
            int mins = (value)/ 60;
            int secs = value % 60;
            if (mins == 1) {
                result.append("1 Min ");
            }else{
                result.append(mins);
                result.append(" Mins ");
            }
            
            result.append(secs);
            result.append(" Secs");
        } else{
            result.append(value);
            result.append(" Secs");
        }
        
        return result.toString();
    }

    public String formatDurationFromMillis(long value){

        if (value < 1000) {
            StringBuffer result = new StringBuffer();
            result.append(value);
            result.append(" mSecs");
            return result.toString();
        }

        // Whole seconds are truncated, so 1999 ms reads "1 Secs".
        return formatDuration((int) (value / 1000));
    }


    private String getFileSize(Long value) {
        DecimalFormat df = new DecimalFormat("#.##");  // for getting 2 places after decimal 
        String stringSize = null;
        // The thresholds are 1024 cubed, squared and once. "#.##" drops trailing zeros, so 1536
        // gives "1.5 KB" and 2048 gives "2 KB".
        if(value >= 1073741824)
        {
            stringSize = df.format((value)/1073741824.0) + " GB";
        }
        else if(value >= 1048576)
        {
            stringSize = df.format((value)/1048576.0) + " MB";
        }
        else if(value >= 1024)
        {
            stringSize = df.format((value)/1024.0) + " KB";
        }
        else
        {
            stringSize = value  + " Bytes";
        }
        return stringSize;
    }
}
