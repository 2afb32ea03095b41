// Stand-in for the framework's JSON helpers (com.calvodex.ads.fw.util.JSONUtil): the string array of a JSON array.
package com.calvodex.ads.fw.util;

import org.json.JSONArray;

public class JSONUtil {

    public static String[] getStringArray(JSONArray array) {
        if (array == null) {
            return null;
        }
        String[] values = new String[array.length()];
        for (int i = 0; i < array.length(); i++) {
            values[i] = array.isNull(i) ? null : String.valueOf(array.get(i));
        }
        return values;
    }
}
