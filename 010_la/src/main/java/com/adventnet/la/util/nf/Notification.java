/*
 * Carries one alert as a map of attribute names to AttributeValue objects, to be matched against
 * notification filters. A Notification is built from a database Row or from a Map. It keeps that
 * raw input in transient fields until init() copies the fields it wants into the attribute map.
 * For a Row, only columns named in baselist are copied, and each value is converted according to
 * its SQL type. A Map's keys are all copied, as strings or longs. Callers must call init() before
 * reading attributes; the one attribute set in advance is MSG, for rows with more than 30 columns.
 */
package com.adventnet.la.util.nf;

import com.adventnet.persistence.Row;

import java.io.Serializable;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Notification implements Serializable{
	private static final Logger LOGGER = Logger.getLogger(Notification.class.getName());

	/**
	 * Left null by the no-argument constructor, so the attribute methods need one of the other
	 * constructors first.
	 */
	Map attributes;
	/**
	 * Only FIREWALL-typed notifications take their resource from the row's RESOURCE column.
	 */
	int type = NotificationDispatcher.FIREWALL;
	String resource = null;
        /**
         * Raw inputs are transient: a copy serialized before init() carries no data to populate
         * from.
         */
        private transient Row row = null;
	private transient Map bwAlert = null;
	/**
	 * Whitelist of row column names that populateSyslogAttrs() copies; any other column is
	 * skipped.
	 */
	private static HashSet baselist = new HashSet();

	static {
	      baselist.add("PRI");baselist.add("PROTOCOL");baselist.add("TIME");
	      baselist.add("RCVD");baselist.add("SENT");baselist.add("SRC");baselist.add("DST");baselist.add("BYTES");
	      baselist.add("LRID");baselist.add("SQID");baselist.add("RASID");baselist.add("RESOURCE");
	      baselist.add("REQUEST");baselist.add("STATUS");baselist.add("FILENAME");baselist.add("RULE");
	      baselist.add("VPN");baselist.add("VIRUS");baselist.add("DURATION");baselist.add("LEARNME");baselist.add("TYPE");
	      baselist.add("USER");baselist.add("PIX_LOG_ID"); baselist.add("CATEGORY");
	}

	/*
	 * A constructor which accepts the data and type of the alert to be dispatched
	 * The data is of individual alert
	 */

	public <T> Notification(T data, int type) {
		attributes = new HashMap();
		this.type = type;
		if(data instanceof Row ){
		   row = (Row)data;
		   if(row.getColumns().size()>30){
		       putAttribute("MSG", (String)row.get("MSG"));
		   }
		}else if(data instanceof Map){
		  bwAlert = (Map)data;
		}
	}

	public Notification(){}

	public Notification(int type) {
		attributes = new HashMap();
		this.type = type;
	}

	public int getType(){
		return type;
	}

	/**
	 * Copies each attribute through AttributeValue's copy constructor. type keeps its FIREWALL
	 * default, and resource and the raw inputs are not copied.
	 */
	public Notification (Notification n) {
		attributes = new HashMap();
		Iterator i = n.attributes.entrySet().iterator();
		Map.Entry entry = null;
		while(i.hasNext()) {
			entry = (Map.Entry)i.next();
			attributes.put((String)entry.getKey(), new AttributeValue((AttributeValue)entry.getValue()));
		}
	}

	 private void assignResource(Row data){
		 if(type == NotificationDispatcher.FIREWALL){
			resource = (String)data.get("RESOURCE");
		 }
	}

	 public String getResource(){
		 return resource;
	 }
         /**
          * The row is cleared after use, so a second init() does nothing for row-based
          * notifications. The map is kept, so repeated init() calls rewrite the same keys.
          */
         public void init(){
              if(row != null){
		   populateSyslogAttrs();
                   row = null;
              } else if (bwAlert != null){
                   populateLiveAttrs();
              }
         }

	 public void printMe(){
		 Iterator iter = attributes.entrySet().iterator();
		 while (iter.hasNext()) {
			 Map.Entry entry = (Map.Entry) iter.next();
			 AttributeValue av = (AttributeValue) entry.getValue();
			 LOGGER.log(Level.INFO, " Key: {0} Value: {1}",
				new Object[]{entry.getKey(), av.toString()});
		 }
	 }
         
	/**
	 * RESOURCENAME must be present, or toString() throws out of init(). Keys starting with
	 * RESOURCE or ending with NAME are stored as strings and every other value is cast to Long.
	 * For example, RESOURCENAME becomes a string and BYTES becomes a long.
	 */
	private void populateLiveAttrs(){
		resource = bwAlert.get("RESOURCENAME").toString();
		Iterator iter = bwAlert.keySet().iterator();
		while(iter.hasNext()){
			String key = (String)iter.next();
			if(key.startsWith("RESOURCE") || key.endsWith("NAME")){
				putAttribute(key, (String)bwAlert.get(key));
			}else{
				putAttribute(key, ((Long)bwAlert.get(key)).longValue() );
			}
		}
	}

	/**
	 * Columns are visited by list position i, while getSQLType takes a 1-based index, hence i+1.
	 * Each column has its own try block, so a bad value is logged and the loop moves on. SQL types
	 * with no case below, and null values, add nothing.
	 */
	private void populateSyslogAttrs() {
		assignResource(row);
		int sqltype = -9999;
		Object value = null;
		List list = row.getColumns();
		int i = 0;
		String columnName = null;
		for (i = 0;i < list.size(); i++) {
		   try{
			columnName = (String)list.get(i);
			if(baselist.contains(columnName) == false){
			   continue;
			}
			value = row.get(columnName);
			if(value == null){
             	           continue;
			}
			sqltype = row.getSQLType(i+1);
			switch (sqltype) {
			    case java.sql.Types.INTEGER:
			    case java.sql.Types.TINYINT:
			    case java.sql.Types.SMALLINT:
				putAttribute(columnName, ((Integer)value).intValue());
				break;
			    case java.sql.Types.VARCHAR:
			    case java.sql.Types.LONGVARCHAR:
			    case java.sql.Types.CHAR:
				putAttribute(columnName, value.toString());
				break;
			    case java.sql.Types.DATE:
				putAttribute(columnName, (Date)value);
				break;
			    case java.sql.Types.TIMESTAMP:
				// Timestamps may arrive as text and are parsed with the pattern yyyy-MM-dd
				// HH:mm:ss; on a parse failure the attribute is left out. Values that are neither
				// String nor Date are dropped.
				if (value instanceof String) {
				   DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				   try {
					   putAttribute(columnName, dateFormat.parse(value.toString()));
				   }catch (Exception ee) {
					LOGGER.log(Level.INFO, " Exception while parsing Date {0} columnName {1}", new Object[]{value,columnName});
					ee.printStackTrace();
				   }
				}else if (value instanceof Date) {
					putAttribute(columnName, (Date)value);
  				}
				break;
			    case java.sql.Types.TIME:
				// The text is parsed as a time of day in HH:mm:ss.
				DateFormat dateFormat = new SimpleDateFormat("HH:mm:ss");
				try {
				    putAttribute(columnName, dateFormat.parse(value.toString()));
				}catch (Exception ee) {
					LOGGER.log(Level.INFO, " Exception while parsing Date {0} columnName {1}", new Object[]{value,columnName});
					ee.printStackTrace();
				}
				break;
			    case java.sql.Types.BOOLEAN:
				putAttribute(columnName, ((Boolean)value).booleanValue());
				break;
			    case java.sql.Types.BIGINT:
				putAttribute(columnName, ((Long)value).longValue());
				break;
			}
		   }catch (Exception ee) {
			LOGGER.log(Level.INFO, " Exception while parsing Date {0} columnName {1}", new Object[]{value,columnName});
			ee.printStackTrace();
		   }
		}
	}

	/**
	 * Both iterators are live views of the attribute map, so removing through them removes
	 * attributes; iterator() and attributeNamesIterator() return the same kind of key iterator.
	 */
	public Iterator getEntryIterator() {
		return attributes.entrySet().iterator();
	}

	public Iterator iterator() {
		return attributes.keySet().iterator();
	}

	public void putAttribute(String name, String value){
		attributes.put(name, new AttributeValue(value));
	}

	public void putAttribute(String name, byte [] value){
		attributes.put(name, new AttributeValue(value));
	}

	public void putAttribute(String name, long value){
		attributes.put(name, new AttributeValue(value));
	}

	public void putAttribute(String name, double value){
		attributes.put(name, new AttributeValue(value));
	}

	public void putAttribute(String name, boolean value)	{
		attributes.put(name, new AttributeValue(value));
	}

	public void putAttribute(String name, Date value){
		attributes.put(name, new AttributeValue(value));
	}

	/**
	 * Stores the caller's AttributeValue instance without wrapping it, so later changes to that
	 * object show up in this notification.
	 */
	public void putAttribute(String name, AttributeValue value){
		attributes.put(name, value);
	}

	public AttributeValue getAttribute(String name){
		return (AttributeValue)attributes.get(name);
	}

	public AttributeValue removeAttribute(String name){
		return (AttributeValue)attributes.remove(name);
	}

	public int size(){
		return attributes.size();
	}

	public void clear(){
		attributes.clear();
	}

	public Iterator attributeNamesIterator(){
		return attributes.keySet().iterator();
	}

}
