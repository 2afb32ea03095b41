package com.zoho.za.ela.alerts;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MigrationHandler {
	
	/* Converts a nested criteria object into a Lucene query string; logic 111 joins with AND, anything else with OR */
public static String convertIsArrToLucene(JSONObject query) throws JSONException {
	String result = null;
	String key="key",value="value",condition="condi",criteria="crit",logic="logic";

	// isArr must be present; a missing key throws JSONException.
	boolean isArr = (boolean) query.get("isArr");

	if(isArr) {
		JSONArray criArr = (JSONArray) query.get(criteria);
		String logicCondition = (int) query.get(logic) == 111 ? " AND " : " OR ";
		
		
		result = result != null ? result + "(" : "(";

		// An empty crit array produces "()".
		for(int i=0; i < criArr.length(); i++) {

			if(i != 0) { 	
				result = result + logicCondition;
			}
			result = result + convertIsArrToLucene(criArr.getJSONObject(i));
		}

		result = result + ")";
		
	}else {
		// Example: key host, value web1, condi 3 gives "(host : web1*)". An unrecognised code
		// gives "(null)".
		result = "("+queryConditionBuilder(query.optString(key,null),
					 query.get(value), (int) query.get(condition))+")";
		
	}

	return result;
	
}

/* Builds a single Lucene term for the given condition code; unknown codes yield null */
private static String queryConditionBuilder(String key, Object value, int condition) {
	
	String exp = null;
	
	if(condition != 13) {
		value = escapeValue(value);
	}
	
	if(condition == 1) {
		exp = key+" : "+value;
	}else if( condition == 2 ) {
		exp = "-"+key+" : "+value;
	} else if(condition == 3) {
		exp = key+" : "+value+"*";
	} else if(condition == 4) {
		exp = key+" : *"+value+"*";
	} else if(condition == 8) {
		exp = "-"+key+" : "+value+"*";
	} else if(condition == 9) {
		exp = "-"+key+" : *"+value+"*";
	} else if(condition == 13) {
		exp = key+" : /"+value+"/";
	} else if(condition == 15) {
		exp = key+" : *"+value;
	} else if(condition == 16) {
		exp = "-"+key+" : *"+value;
	}
	
	return exp;
}

/* Escapes Lucene query syntax characters and whitespace in a term value */
private static String escapeValue(Object value) {
	String s = String.valueOf(value);
	StringBuilder sb = new StringBuilder();
	for(int i = 0; i < s.length(); i++) {
		char c = s.charAt(i);
		if("\\+-!():^[]\"{}~*?|&/".indexOf(c) >= 0 || Character.isWhitespace(c)) {
			sb.append('\\');
		}
		sb.append(c);
	}
	return sb.toString();
}

}
