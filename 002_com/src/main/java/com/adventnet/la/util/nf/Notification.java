/*
 * Holds one alert as a map from attribute names to AttributeValue objects. The map is filled
 * either from a database Row of a syslog record or from a Map of live alert data. The generic
 * constructor keeps that source in a transient field and converts it into attributes only when
 * init is called. init must therefore run before the attributes are read or the object is
 * serialized. From a Row, only columns named in the static baselist are copied, each converted by
 * its SQL type, and the putAttribute overloads wrap raw values in AttributeValue.
 */
package com.adventnet.la.util.nf;

import com.adventnet.la.util.DateFormatUtil;
import com.adventnet.persistence.Row;

import java.io.Serializable;
import java.sql.Types;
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

public class Notification implements Serializable
{
	private static final Logger LOGGER = Logger.getLogger(Notification.class.getName());
	Map attributes;
	/**
	 * Defaults to 1; only type 1 takes its resource from the row's RESOURCE column.
	 */
	int type=1;
	String resource=null;
	private transient Row row=null;
	private transient Map bwAlert=null;
	/**
	 * Whitelist of the row columns that populateSyslogAttrs copies into attributes; any column not
	 * listed is skipped.
	 */
	private static HashSet baselist = new HashSet();
	static
	{
		baselist.add("PRI");
		baselist.add("PROTOCOL");
		baselist.add("TIME");
                baselist.add("RCVD");
                baselist.add("SENT");
                baselist.add("SRC");
                baselist.add("DST");
                baselist.add("BYTES");
                baselist.add("LRID");
		baselist.add("SQID");
		baselist.add("RASID");
		baselist.add("RESOURCE");
		baselist.add("REQUEST");
		baselist.add("STATUS");
		baselist.add("FILENAME");
		baselist.add("RULE");
		baselist.add("VPN");
		baselist.add("VIRUS");
		baselist.add("DURATION");
		baselist.add("LEARNME");
		baselist.add("TYPE");
		baselist.add("USER");
		baselist.add("PIX_LOG_ID");
		baselist.add("CATEGORY");
	}
	public <T> Notification(T data,int type)
	{
		attributes=new HashMap();
		this.type=type;
		if(data instanceof Row)
		{	
			row=(Row)data;
			// Rows with more than 30 columns have MSG copied right away, before init. MSG is not
			// in baselist, so init alone would not copy it.
			if(row.getColumns().size() > 30)
				putAttribute("MSG",(String)row.get("MSG"));
		}
		else if(data instanceof Map)
		{
			bwAlert=(Map)data;
		}
	}
	public Notification()
	{	
	}
	
	public Notification(int type)
	{
		attributes=new HashMap();
		this.type=type;
	}
	
	public int getType()
	{
		return this.type;
	}
	
	/**
	 * Wraps each attribute value in a new AttributeValue. Type, resource and the transient sources
	 * are not copied, so the copy keeps the default type of 1 and a null resource.
	 */
	public Notification(Notification n)
	{
		attributes = new HashMap();

		for(Iterator i = n.attributes.entrySet().iterator(); i.hasNext();)
		{
			Map.Entry entry = (Map.Entry) i.next();
			this.attributes.put((String)entry.getKey(), new AttributeValue((AttributeValue) entry.getValue()));
		}
	}
	
	
	private void assignResource(Row data)
	{
		if(this.type == 1)
		{
			this.resource = (String)data.get("RESOURCE");
		}
	}
	
	public String getResource()
	{
		return resource;
	}

	/**
	 * row is cleared after conversion, so calling init again does not repopulate from it. bwAlert
	 * is kept, so a repeated call reads it again and overwrites attributes with the same names.
	 */
	public void init()
	{
		if(row != null)
		{	
			populateSyslogAttrs();
			row = null;
		}
		else if(bwAlert != null)
		{
			populateLiveAttrs();
		}
	}
	public void printMe()
	{
		for(Iterator iter=attributes.entrySet().iterator() ; iter.hasNext() ;)
		{
			Map.Entry entry=(Map.Entry)iter.next();
			AttributeValue av=(AttributeValue)entry.getValue();
                        LOGGER.log(Level.INFO," Key: {0} Value: {1}",new Object[]{entry.getKey(), av.toString()});
		}	
	}
	private void populateLiveAttrs()
	{
		resource = bwAlert.get("RESOURCENAME").toString();
		Iterator iter=bwAlert.keySet().iterator();
		while(iter.hasNext())
		{
			String key=(String)iter.next();
			// Keys that start with RESOURCE or end with NAME, such as RESOURCENAME, are stored as
			// strings. Every other value must be a Long, or the cast throws.
			if(key.startsWith("RESOURCE") || key.endsWith("NAME"))
				putAttribute(key,(String)bwAlert.get(key));		
			else
				putAttribute(key,((Long)bwAlert.get(key)).longValue());
		}
	}

	private void populateSyslogAttrs()
	{
		assignResource(row);
		List list = row.getColumns();
                for(int i=0;i<list.size();i++)
		{
			String columnName = null;
			Object value = null;
			try
			{
				columnName = (String)list.get(i);
				if(!baselist.contains(columnName))
					continue;	
				value = row.get(columnName);
				if(value == null)
					continue;
				// getSQLType is 1-based, so list index i maps to column i+1.
				int sqltype=row.getSQLType(i+1);
				// SQL types not handled below are skipped silently, as are TIMESTAMP values that
				// are neither a String nor a Date.
				switch(sqltype)
				{
					case Types.TINYINT:
					case Types.INTEGER:
					case Types.SMALLINT:
						// TINYINT and SMALLINT values are also cast to Integer, so the row must
						// hold them as Integer.
						putAttribute(columnName,((Integer)value).intValue());
						break;
					case Types.BIGINT:
						putAttribute(columnName,((Long)value).longValue());
						break;
					case Types.VARCHAR:
					case Types.CHAR:
					case Types.LONGVARCHAR:
						putAttribute(columnName,value.toString());
						break;
					case Types.BOOLEAN:
						putAttribute(columnName,((Boolean)value).booleanValue());
						break;
					case Types.DATE:
						putAttribute(columnName,(Date)value);
						break;
					case Types.TIME:
						{
							// TIME values are re-parsed from their string form as a time of day.
							DateFormat dateFormat=new SimpleDateFormat("HH:mm:ss");
							putAttribute(columnName,dateFormat.parse(value.toString()));
							break;
						}
					case Types.TIMESTAMP:
						if(value instanceof String)
						{
							// String timestamps are parsed with the application's calendar date
							// format. A parse failure is caught below, logged with the value and
							// column name, and the loop goes on to the next column.
							DateFormat dateFormat=new SimpleDateFormat(DateFormatUtil.getCalendarDateformat());
							putAttribute(columnName,dateFormat.parse(value.toString()));
						}
						else if(value instanceof Date)
							putAttribute(columnName,(Date)value);
				}
			}
			catch(Exception ee)
			{
                                LOGGER.log(Level.INFO," Exception while parsing Date {0} columnName {1}",new Object[]{value, columnName});
				ee.printStackTrace();
			}
		}
	}
	public Iterator getEntryIterator()
	{
		return attributes.entrySet().iterator();
	}
	
	/**
	 * Returns the same as attributeNamesIterator: it iterates attribute names, not entries.
	 */
	public Iterator iterator()
	{
		return attributes.keySet().iterator();
	}

	public void putAttribute(String name,String value)
	{
		attributes.put(name,new AttributeValue(value));
	}

	public void putAttribute(String name,byte[] value)
	{
		attributes.put(name,new AttributeValue(value));
	}

	public void putAttribute(String name,long value)
	{
		attributes.put(name,new AttributeValue(value));
	}

	public void putAttribute(String name,double value)
	{
		attributes.put(name,new AttributeValue(value));
	}

	public void putAttribute(String name,boolean value)
	{
		attributes.put(name,new AttributeValue(value));
	}

	public void putAttribute(String name,Date value)
	{
		attributes.put(name,new AttributeValue(value));
	}

	public void putAttribute(String name,AttributeValue value)
	{
		attributes.put(name,value);
	}

	public AttributeValue getAttribute(String name)
	{
		return (AttributeValue)attributes.get(name);
	}

	public AttributeValue removeAttribute(String name)
	{
		return (AttributeValue)attributes.remove(name);
	}

	public int size()
	{
		return attributes.size();
	}

	public void clear()
	{
		attributes.clear();
	}
	
	public Iterator attributeNamesIterator()
	{
		return attributes.keySet().iterator();
	}
}
