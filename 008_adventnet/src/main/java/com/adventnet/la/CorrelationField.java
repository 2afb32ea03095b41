/*
 * Keeps a static map from rule id to that rule's field-name list, and offers filtered views of it
 * for display. avoidFlds hides EVID_TO_INDEX, MSGFIELD and TIME; avoidFldsShow hides only
 * EVID_TO_INDEX. The map is replaced wholesale by setFields. On the first get_instance call, if
 * the map is still empty, NbaServiceUtil.loadFieds is invoked by reflection. Every field is
 * static, so the singleton instance holds no state of its own.
 */
package com.adventnet.la;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

public class CorrelationField
{
		private  static final Logger LOGGER = Logger.getLogger(CorrelationField.class.getName());
		private static CorrelationField instance = null;
		private static List avoidFlds = Arrays.asList("EVID_TO_INDEX", "MSGFIELD", "TIME");
		private static List avoidFldsShow = Arrays.asList("EVID_TO_INDEX");
		/**
		 * setFields stores the caller's map itself, so later changes the caller makes to that map
		 * show up here.
		 */
		private static HashMap<Long, ArrayList> fMap = new HashMap();
		private static HashMap<String, String> correlCriteria = new HashMap();
		public static Map<String, String> corrkeys = new HashMap();

		/**
		 * Creates the instance and, when no fields are set yet, loads them
		 * through NbaServiceUtil's loadFieds() method by reflection.
		 */
		public synchronized static CorrelationField get_instance()
		{
			// Loading is attempted only on the first call. If the reflective call throws, the
			// trace is printed, the instance is still returned, and later calls do not retry.
			if (instance == null)
			{
				instance = new CorrelationField();
				if (fMap.isEmpty())
				{
					try
					{
						Class ncls = Class.forName("com.adventnet.sa.server.NbaServiceUtil");
						Method method = ncls.getMethod("loadFieds");
						method.invoke(null);						
					}
					catch(Exception exp)
					{
						exp.printStackTrace();
					}
				}				
			}

			return instance;
		}

		public static void setFields(HashMap field)
		{
			fMap = field;
		}
		public static HashMap getFields()
		{
			return fMap;
		}
		/**
		 * Returns the stored list itself, unfiltered, or null for an unknown rule id.
		 */
		public static List getFieldsList(Long ruleId)
		{
			return fMap.get(ruleId);
		}

		/**
		 * Restricts the Default fields to be displayed
		 */
		public static List getList(Long ruleId)
		{
			// ruleId must be a key in fMap; a missing one gives null here, and the loop then
			// throws NullPointerException.
			List<String> view = fMap.get(ruleId);
			List finalView = new ArrayList();

			for (String list : view)
			{
				if (!avoidFlds.contains(list))
					finalView.add(list);
			}
			return finalView;
		}
		
		/**
		 * Builds a new filtered list for every rule without touching fMap; for example [TIME,
		 * USER, EVID_TO_INDEX] becomes [USER].
		 */
		public static HashMap getViewMap(){
			HashMap<Long, ArrayList> hMap = new HashMap<>();
			 Iterator<Map.Entry<Long, ArrayList>> iterator = fMap.entrySet().iterator();
			  while(iterator.hasNext()){
				  Map.Entry<Long, ArrayList> item = iterator.next();
				  Long key = item.getKey();
				  ArrayList<String> fieldList = item.getValue();
				  ArrayList output = new ArrayList<>();
				  for (String field : fieldList)
					{
							if (!avoidFlds.contains(field))
								 output.add(field);
					}
					  hMap.put(key, output);

			  }
			return hMap;
		}
		public static Integer getListSize(Long ruleId)
		{
			// Counts the unfiltered list and throws for an unknown rule id.
			return fMap.get(ruleId).size();
		}

		
		public static List getRawTagList(List<String> view)
		{
			// Keeps MSGFIELD and TIME, unlike getList; for example [MSGFIELD, EVID_TO_INDEX]
			// becomes [MSGFIELD].
			List finalView = new ArrayList();

			for (String list : view)
			{
				if (!avoidFldsShow.contains(list))
					finalView.add(list);
			}
			return finalView;
		}
}
