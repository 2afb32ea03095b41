/*
 * Loads correlation action definitions from a JSON file in the server's conf directory and inserts
 * each one through DataAccess as a DAE_ACTIONS row. It also records each action's name and query
 * in a static map. getInstance lazily creates one shared instance. init must run before
 * getQueryMap holds any entries, and getQueryMap and setQueryMap lazily create the same static
 * map.
 */
package com.zoho.za.ela.correlation;

import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileReader;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public class CorrelationUtils {

	private static final Logger LOGGER = Logger.getLogger(CorrelationUtils.class.getName());
	/**
	 * Static map from action name to query text, shared by all callers and filled only through
	 * setQueryMap.
	 */
	private static Map<String, String> queryMap;
	/**
	 * Instance fields overwritten on each loop pass of init, so after init they hold the last
	 * action read.
	 */
	private String name;
	private String query;
	private static CorrelationUtils correlationUtilsInstance = null;

	public static synchronized CorrelationUtils getInstance() {
		if (correlationUtilsInstance == null) {
			correlationUtilsInstance = new CorrelationUtils();
		}
		return correlationUtilsInstance;
	}

	/**
	 * Function to initialize default data for Correlation
	 */
	public void init() {
		try {
			String filePath = System.getProperty("server.home")+File.separator+"server"+File.separator+"conf"+File.separator+"dae_corr_action_tbl_content.json";
			File tempFile = new File(filePath);
			JSONParser parserInstance = new JSONParser();
			JSONArray array;
			// try-with-resources closes the reader even when parsing fails.
			try (FileReader fileReader = new FileReader(tempFile)) {
				array = (JSONArray) parserInstance.parse(fileReader);
			}
			// Each row is added as soon as it is built, so a failure partway through leaves the
			// earlier rows stored and skips the rest.
			for(Object object : array) {
				JSONObject objectInstance = (JSONObject) object;
				Row row = new Row("DAE_ACTIONS");
				name = (String) objectInstance.get("Name");
				row.set("NAME", name);
				row.set("DISPLAYNAME", (String) objectInstance.get("DisplayName"));
				row.set("DESCRIPTION", (String) objectInstance.get("Description"));
				row.set("CATEGORY", (String) objectInstance.get("Category"));
				query = (String) objectInstance.get("Query");
				row.set("QUERY", query);
				row.set("TAG", (String) objectInstance.get("Tag"));
				row.set("AUTHOR", (String) objectInstance.get("Author"));
				// json-simple parses whole numbers as Long, so this cast holds for integer
				// CreationTime values.
				row.set("CREATIONTIME", (Long) objectInstance.get("CreationTime"));
				JSONArray arrayForIndexFields = (JSONArray) objectInstance.get("IndexFields");
				// Both field lists are stored as the JSON text of the array, encoded in the
				// platform default charset. A missing IndexFields or ShowFields makes toString
				// throw, which ends the loop.
				InputStream fieldsStream = new ByteArrayInputStream(arrayForIndexFields.toString().getBytes());
				row.set("INDEXFIELDS", fieldsStream);
				JSONArray arrayForShowFields = (JSONArray) objectInstance.get("ShowFields");
				fieldsStream = new ByteArrayInputStream(arrayForShowFields.toString().getBytes());
				row.set("SHOWFIELDS", fieldsStream);
				DataObject dataObject = new WritableDataObject();
				dataObject.addRow(row);
				DataAccess.add(dataObject);
				
				// A repeated Name replaces the query stored earlier under that name.
				setQueryMap(name, query);
			}
		} catch (Exception exception) {
			// Failures, including a missing file, are only logged, so init returns normally.
			LOGGER.log(Level.WARNING, "Error : ",exception);
		}
	}
	
	/**
	 * Function to get the key value pair of query name and query
	 * @return Map<String, String> queryMap
	 */
	public static synchronized Map<String, String> getQueryMap() {
		if(queryMap==null)
		{
			queryMap = new HashMap<String, String>();
		}
		return queryMap;
	}

	/**
	 * Function to put the key value pair of query name and query
	 * @param  String name 
	 * @param  String query
	 */
	public static void setQueryMap(String name, String query) {
		// Unlike getQueryMap this is not synchronized, though both lazily create the same map.
		if(queryMap==null)
		{
			queryMap = new HashMap<String, String>();
		}
		queryMap.put(name, query);
	}
}
