/*
 * Represents one notification filter loaded from a database row: its settings, the notifiers
 * chosen from its notification method, and criteria added later through addCriteria. matches
 * decides whether a Notification passes the filter by evaluating every criterion and then handing
 * off to ThresholdManager. doNotify throttles sends using the advanced notifier wait time and
 * writes the next allowed time back to the NotificationFilters table. The criteria list starts
 * empty, so with no criteria added, matches depends on the threshold check alone.
 */
package com.adventnet.la.util.nf;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.la.util.ServerUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Row;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class NotificationFilter
{
	private static final Logger LOGGER = Logger.getLogger(NotificationFilter.class.getName());
	private String criticality=null;
	private String alertOwner=null;
	private int threshold=0;
	private boolean matchAllCriteria=false;
	private Object filterId=null;
	private boolean multiple=false;
	private String filterName=null;
	private String notifType=null;	
	private List criteriaList = null;
	private long period=0;
	private boolean enabled=true;
	private List notiList = null;

	// Advanced notifier settings: wait time and the next time a notification may be sent.
	private String notiWaitTime = null;
	/**
	 * -1 means no next time is known, so with a wait time set, the first doNotify always notifies.
	 */
	private long nextNotiTime = -1;

	public NotificationFilter(Row row)
	{
		threshold=((Integer)row.get("THRESHOLD")).intValue();
		criticality=(String)row.get("CRITICALITY");
		alertOwner=(String)row.get("OWNER_NAME");
		multiple=((Boolean)row.get("MULTIPLE")).booleanValue();
		matchAllCriteria=((Boolean)row.get("MATCH_ALL")).booleanValue();
		filterId=row.get("NF_ID");
		filterName=(String)row.get("FILTER_NAME");
		notifType=(String)row.get("NOTIFICATION_METHOD");
		period=((Long)row.get("PERIOD")).longValue();
		enabled=((Boolean)row.get("ENABLED")).booleanValue();
                try
                {
                	// ADV_NOTIFIER has the form wait_next, and any other number of parts leaves
                	// both fields unset. notiWaitTime is assigned before parsing. A non-numeric
                	// next part throws NumberFormatException, which is an
                	// IllegalArgumentException, so the wait time is kept while nextNotiTime stays
                	// -1.
                	String advNotifierVal = (String) row.get("ADV_NOTIFIER");
			if(advNotifierVal != null)
			{
				String[] notiString = advNotifierVal.split("_");

				if(notiString.length == 2)
				{
					notiWaitTime = notiString[0];
					nextNotiTime = Long.parseLong(notiString[1]);
				}
			}
		}
		catch(IllegalArgumentException e)
                {

                }
		// These lists are created before createNotifiable, which fills notiList.
		criteriaList = new ArrayList();
		notiList = new ArrayList();
		createNotifiable();

	}

	private void createNotifiable()
	{
		// Matching is by substring, so a method string containing both email and sms yields two
		// notifiers, added in the order email, script, sms. Each notifier loads its settings after
		// it is added. If nothing matched, a single EmptyNotifier is added, so the list is never
		// empty.
		if(notifType.indexOf("email") > -1)
		{
			Object obj=new EMailNotifier(this.filterId);
			notiList.add(obj);
			((EMailNotifier)obj).loadSettings();
		}
		if(notifType.indexOf("script") > -1)
		{
			Object obj=new RunProgram(this.filterId);
			notiList.add(obj);
			((RunProgram)obj).loadSettings();
		}
		if(notifType.indexOf("sms") > -1)
		{
			Object obj=new SMSNotifier(this.filterId);
			notiList.add(obj);
			((SMSNotifier)obj).loadSettings();
		}
		if(notiList.isEmpty())
		{
			Object obj=new EmptyNotifier();
			notiList.add(obj);
		}
	}
	public List getNotifiable()
	{
		return notiList;
	}
	
	public boolean isEnabled()
	{
		return enabled;
	}
	
	public void setEnabled(boolean value)
	{
		enabled=value;
	}
	
	public String getFilterName()
	{
		return filterName;
	}
	
	public String getNotification()
	{
		return notifType;
	}
	public int getThreshold()
	{
		return threshold;
	}
	public boolean matchAllCriteria()
	{
		return matchAllCriteria;
	}
	public boolean matchMultipleResource()
	{
		return multiple;
	}
	public Object getFilterId()
	{
		return filterId;	
	}
	public long getPeriod()
	{
		return period;	
	}
	public String getCriticality()
	{
		return criticality;	
	}
	public String getAlertOwner()
	{
		return alertOwner;
	}
	public List getCriteriaList()
	{
		return criteriaList;
	}
	public void addCriteria(NFCriteria crit)
	{
		criteriaList.add(crit);
	}
	/**
	 * Without a wait time, every call returns true.
	 */
	public boolean doNotify()
	{
		if(notiWaitTime != null)
		{
			if(System.currentTimeMillis() > nextNotiTime)
			{
				try
				{
					// If the calculation succeeds but storing fails, the in-memory nextNotiTime is
					// already updated while the table keeps the old value. The method still
					// returns true.
					nextNotiTime = ServerUtil.calculateNextNotificationTime(notiWaitTime);
					String tableName = "NotificationFilters";
					UpdateQuery query = new UpdateQueryImpl(tableName); 
					Criteria crt = new Criteria(new Column(tableName,"NF_ID"), filterId, 0);
					query.setCriteria(crt);
					query.setUpdateColumn("ADV_NOTIFIER",notiWaitTime+"_"+nextNotiTime);
					DataAccess.update(query);
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}

				/*Otherwise, I should notify. So, I've to change the time of notification, as mentioned in the UI.*/
				return true;
			}

			/*If the current time is lesser than the notification time (based on the UI configuration), we can simply skip...*/
			return false;
		}

		return true;	
	}
	public void printMe()
	{
               LOGGER.log(Level.INFO," filterId:: {0} name:: {1} multipleResource :{2} threshold ::{3} matchAllCriteria::{4} criterianames :{5} enabled ::{6} NotificationMethod::{7}",new Object[]{filterId,filterName,multiple,new Integer(threshold),matchAllCriteria,criteriaList,enabled,notifType});
                LOGGER.log(Level.INFO,"Criteria list size {0}, list elements are given below",criteriaList.size());
		Iterator iter=criteriaList.iterator();
		int count=1;
                LOGGER.log(Level.INFO,"Filter Name: {0}",filterName);
		while(iter.hasNext())
		{
			NFCriteria crit=(NFCriteria)iter.next();
                        LOGGER.log(Level.INFO,"NFCriteria{0} : {1} ",new Object[]{Integer.valueOf(count++),crit.toString()});
		}
		
	}	

	public boolean matches(Notification e)
	{
		if(!isEnabled()) return false;
		// A disabled filter never matches. Criteria whose names don't end in bw must all be true,
		// and the first false one returns false at once. Criteria ending in bw are ORed: if any
		// are present, at least one must be true. Example: A true, Xbw false, Ybw true goes on to
		// the threshold check; A true with Xbw false alone fails.
		boolean bwResult=false, bwSeen=false;
		String critName="";
		for(Iterator iter=criteriaList.iterator();iter.hasNext();)
		{
			NFCriteria criteria=(NFCriteria)iter.next();
			critName=criteria.getNFCriteriaName();
			boolean result=Evaluator.apply(criteria,e);
			if(!critName.endsWith("bw")) 
			{
				if(!result) return false;	
			}
			else
			{
				bwSeen=true;
				bwResult=bwResult || result;
			}
		}
		if(bwSeen && !bwResult) return false;
		// Only notifications that pass every criterion reach ThresholdManager, which decides the
		// final result.
		return ThresholdManager.getInstance().checkWithThreshold(this,e);
	}	
}
