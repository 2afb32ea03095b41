/*
 * Formats report cell values by column name. Count and percentage columns are rounded to two
 * decimals, byte columns become megabytes, TIMESTAMP columns become date text and Duration codes
 * become ranges 1000 wide. Column lists match by exact name or by name prefix. A value that fits
 * no rule, or fails to convert, is returned as given.
 */
package com.adventnet.la;

import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class DefaultDataFormatter implements com.adventnet.la.DataFormatter {

    String[] numberColumns = {
        "Total_Request","Perc_Request","COUNT","Perc_TotalBytes","PERC_BYTES",
        "Request_Count","Perc_Request_Count","TotalOutbound_Bytes","Perc_Outbound_Bytes",
        "Perc_Bytes","Total_Events","Perc_Event","Perc_count","Perc_Count","TotalEvents",
        "ALERT_COUNT","TotalTime","PercMaxIn","PercMaxOut","PercMinIn","PercMinOut",
        "PercAvgIn","PercAvgOut","MaxIn","MaxOut","MinIn","MinOut","AvgIn","AvgOut",
        "Kbps"
    };
    /**
     * Checked before byteColList in format, so a name that both lists match, such as Total_Request
     * against the byte prefix Total, is formatted as a plain number.
     */
    List numColList = Arrays.asList(numberColumns);

    String[] byteColumns = { "BYTES","TotalBytes","Total_Bytes","Total_Byte",
                             "Bytes_out","BYTES_IN","Bytes","InboundBytes",
                             "OutboundBytes", "Total_Inbound_Bytes_user",
                             "Total_Outbound_Bytes_user", "Total"};
    List byteColList = Arrays.asList(byteColumns);
    private HashMap durationMap = new HashMap();
    public DefaultDataFormatter() {

        // Maps the code i to the text "(i-1)*1000-(i*1000)"; for example "3" maps to "2000-3000".
        for(int i=0;i<100;i++) {
            String range = ""+((i-1)*1000)+"-"+i*1000;
            durationMap.put(""+i,range);
        }
        durationMap.put("Total","Total");
    }
    public String unit(String columnName) {

        return "";
    }

    public boolean toFormat(List list,String columnName) {

        if(list.contains(columnName)) {
            return true;
        }

        // Prefix match: Perc_Request_Count would also qualify through the listed Perc_Request,
        // even if it were not listed itself.
        for(int i=0;i<list.size();i++) {
            if(columnName.startsWith((String)list.get(i))) {
                return true;
            }
        }
        return false;
    }
    public Object format(String columnName,Object obj) {
        if(obj == null) {
            return "";
        }
        try {
            NumberFormat formatter = NumberFormat.getInstance();

            formatter.setMaximumIntegerDigits(12);
            formatter.setMaximumFractionDigits(2);
            if(toFormat(numColList,columnName)) {
                if(obj instanceof String) {
                    obj = new Double(obj.toString());
                }
                // Formatting and then parsing rounds to at most two fraction digits and returns a
                // Number, not text; 12.3456 becomes 12.35.
                return formatter.parse(formatter.format(obj));
            }else if(toFormat(byteColList,columnName)) {
                // Divides by 1048576, so 3145728 becomes 3 and 1572864 becomes 1.5; the value must
                // already be a Number.
                return formatter.parse(formatter.format(((Number)obj).doubleValue()/(1024*1024)));
            }else if(columnName.startsWith("TIMESTAMP")) {
                String DATE_FORMAT= "HH:mm:ss MMM dd yyyy";
                DateFormat df = new SimpleDateFormat(DATE_FORMAT);
                // The value must be a String of epoch milliseconds; any other type throws, and the
                // raw value is returned.
                return df.format(new Date(new Long((String)obj).longValue()));
            }else if(columnName.equals("Duration")) {
                // Gives null for any code outside 0 to 99 other than Total.
                return durationMap.get(obj.toString());
            }
        }catch(Exception e) {
            e.printStackTrace();
            System.out.println("Exception <->"+e+"<->"+obj);
        }
        return obj;
    }
}
