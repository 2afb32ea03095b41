/*
 * Keeps one shared scheduler that runs a DataCollector per collector ID at a fixed delay, and
 * records status for each collector in the database. Scheduled tasks are tracked in
 * collectorTaskMap, keyed by collector ID. The add path schedules a task only when none exists for
 * that ID. The restart paths build a new collector, stop the old task and then reschedule.
 * Stopping cancels the task and can write a stopped status through updateDataCollectionStatus.
 * collectorTime separately remembers when each collector was first reported down, until it is
 * reported up again.
 */
package com.adventnet.la.enterprise.dc;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.la.enterprise.EnterpriseConstants;
import com.adventnet.la.enterprise.EnterpriseException;
import com.adventnet.la.util.ProductBundle;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.lang.reflect.Constructor;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;

/**
 * Performs all the functions related to the Scheduling of Data Collectors.
 * Schedules the Data Collectors and also adds them; Stops and also re-starts the schedule
 * task of the Data Collector
 */

public class DCManager
{
    /**
     * Created lazily on first getInstance call; the synchronized method keeps two threads from
     * building two schedulers.
     */
    private static DCManager dcManager = null;
    private ScheduledThreadPoolExecutor scheduler = null;
    /**
     * Defaults to 6 threads; the corePoolSize system property overrides it, and a non-numeric
     * value makes the constructor throw NumberFormatException.
     */
    private int schedulerPoolSize = 6;
    /**
     * Maps a Long collector ID to its ScheduledFuture; an entry means a task is currently
     * scheduled for that collector.
     */
    private HashMap collectorTaskMap =  null;
    /**
     * Maps a collector ID to the epoch milliseconds when it was first reported down; the entry is
     * removed when the collector is reported up.
     */
    private Map collectorTime = null;
    private ResourceBundle rb= ProductBundle.getInstance().getBundle();
    private DCManager()
    {
        this.collectorTaskMap = new HashMap();
        // Map which contains the collectors downTime
        this.collectorTime = new HashMap();
        if( System.getProperty("corePoolSize") != null){
            this.schedulerPoolSize = Integer.parseInt(System.getProperty("corePoolSize"));
        }
        scheduler = new ScheduledThreadPoolExecutor(schedulerPoolSize);
    }

    public static synchronized DCManager getInstance()
    {
        if(dcManager == null)
        {
            dcManager = new DCManager();
        }
        return dcManager;
    }

    public void shutdown() throws EnterpriseException
    {
        // By default ScheduledThreadPoolExecutor drops periodic tasks on shutdown, and any later
        // scheduling call is rejected, which the callers here wrap in EnterpriseException.
        scheduler.shutdown();
    }

    public boolean addScheduleForSyncing(Row collectorRow) throws EnterpriseException
    {
        Long cid = null;
        try
        {
            cid = (Long) collectorRow.get("CID");
            // Skipping an ID that already has a task prevents duplicate schedules; the method
            // still returns true in that case.
            if( this.collectorTaskMap.get(cid) == null )
            {
                DataCollector dataCollector = getDataCollectorObj(collectorRow);
                // The first run comes 120 units after scheduling, then each next run starts 300
                // units after the previous one finishes, in EnterpriseConstants.TIMEUNIT units.
                Object taskID = scheduler.scheduleWithFixedDelay(dataCollector,
                                                                 120,
                                                                 300,
                                                                 EnterpriseConstants.TIMEUNIT);
                collectorTaskMap.put(cid, taskID);
            }
            return true;
        }
        catch( Exception dExp )
        {
            // Any failure, including a bad CID cast or a collector construction error, is printed
            // and rethrown as EnterpriseException.
            dExp.printStackTrace();
            throw new EnterpriseException("Unable to add scheduled task for collector" +
                                          " with ID: " + cid, dExp);
        }
    }

    public void restartCollectorTask(Row collectorRow, boolean runNow)
        throws EnterpriseException
    {
        Long cid = null;
        try
        {
            cid = (Long)collectorRow.get("CID");
            long initialDelay = 120;
            if( runNow )
            {
                // With runNow the new task starts immediately instead of after the usual 120-unit
                // delay.
                initialDelay = 0 ;
            }
            // The collector is built before the old task is stopped, so a construction failure
            // leaves the existing schedule running.
            DataCollector dataCollector = getDataCollectorObj(collectorRow);
            // Interrupts any running execution and writes no status, because the collector is
            // rescheduled at once.
            stopCollectorTask(cid, true, false);
            Object taskID = scheduler.scheduleWithFixedDelay(dataCollector,
                                                             initialDelay, 300,
                                                             EnterpriseConstants.TIMEUNIT);
            collectorTaskMap.put(cid, taskID);
        }
        catch( Exception e )
        {
            e.printStackTrace();
            throw new EnterpriseException("Problem while restarting the schedule task " +
                                          "for Collector " + cid, e);
        }
    }

    public void restartCollectorTask() throws EnterpriseException
    {
        // Iterates over a copy of the keys because each restart removes and re-puts its entry, and
        // changing the map while iterating its live key set would fail.
        for (Object cid : new java.util.ArrayList(collectorTaskMap.keySet()))
        {
            // Each collector is reloaded from the Collectors table and set to run immediately.
            restartCollectorTask((Long) cid, true);
        }
    }

    public void restartCollectorTask(Long cid, boolean runNow)
        throws EnterpriseException
    {
        try
        {
            SelectQueryImpl sql = new SelectQueryImpl(new Table("Collectors"));
            sql.addSelectColumn(new Column("Collectors", "*"));
            sql.setCriteria(new Criteria(new Column("Collectors",
                                                    "CID"), cid, 0));
            // Loads the current Collectors row for this ID, so the restarted task uses fresh
            // settings rather than the row it was first built with.
            DataObject dobj = DataAccess.get(sql);
            restartCollectorTask(dobj.getFirstRow("Collectors"), runNow);
        }
        catch( DataAccessException dExp )
        {
            throw new EnterpriseException(dExp.getMessage(), dExp);
        }
    }

    public void stopCollectorTask(Long cid, boolean cancelNow, boolean updateStatus, String msg)
        throws EnterpriseException
    {
        // Removing first makes stopping an unknown or already stopped ID a no-op, with no status
        // update.
        Object taskID = collectorTaskMap.remove(cid);
        if (taskID != null)
        {
            ((ScheduledFuture) taskID).cancel(cancelNow);
            if(updateStatus)
            {
                // Records status 2 with the given message for this collector.
                updateDataCollectionStatus(cid, 2, msg);
            }
            // Purging removes the cancelled future from the executor's queue instead of leaving it
            // until its next due time.
            scheduler.purge();
        }
    }
    /**
     * Stops the scheduled task for the specified Collector ID.
     * If cancelNow is false, a running execution is allowed to complete;
     * if true, the running execution is interrupted.
     * @param cID
     * @param cancelNow
     * @param updateStatus
     * @throws EnterpriseException
     */
    public void stopCollectorTask(Long cID, boolean cancelNow, boolean updateStatus)
        throws EnterpriseException
    {
        // Uses the localized "Collector.Setting.Stopped" text as the status message.
        stopCollectorTask(cID, cancelNow, updateStatus,
               rb.getString("Collector.Setting.Stopped"));
    }

    public void handleBuildMismatch(Long id)
    {
        // Writes status 4 with a fixed English message rather than a bundle string.
        updateDataCollectionStatus(id, 4, "Build number mismatch " +
                                   "between admin and this distributed server");
    }

    public void updateDataCollectionStatus(Long collectorID, int status, String errmsg)
    {
        try
        {
            SimpleDateFormat sdf  = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

            SelectQueryImpl sql = new SelectQueryImpl(new Table("DataCollectionStatus"));
            sql.setCriteria(new Criteria(new Column("DataCollectionStatus", "CID"),
                                         collectorID, 0));
            sql.addSelectColumn(new Column("DataCollectionStatus","*"));

            DataObject dobj = DataAccess.get(sql);

            // Messages longer than 200 characters are cut, for example a 250-character message
            // keeps its first 200; null or empty messages are stored unchanged.
            if( errmsg != null && !"".equals(errmsg) )
            {
            	int errmsgLen = errmsg.length();
            	if(errmsgLen > 200)
            	{
            		errmsg = errmsg.substring(0,200);
            	}
            }
            // Row columns are set by index: CID, last sync time, status, error message
            if (dobj.isEmpty())
            {
                Row r = new Row("DataCollectionStatus");
                r.set(1, collectorID);
                // The sync time is stored as a formatted string in local time.
                r.set(2,
                      sdf.format(new Date(System.currentTimeMillis())));
                r.set(3, new Integer(status));
                dobj.addRow(r);
                r.set(4, errmsg);
                dobj = DataAccess.add(dobj);
            }
            else
            {
                Row r = dobj.getRow("DataCollectionStatus");
                r.set(2,
                      sdf.format(new Date(System.currentTimeMillis())));
                r.set(3, new Integer(status));
                r.set(4, errmsg);
                dobj.updateRow(r);
                dobj = DataAccess.update(dobj);
            }
        }
        catch( DataAccessException dExp )
        {
            // Database errors are printed and swallowed, so callers never learn that the status
            // write failed.
            System.out.println("Exception while updating status ...... ");
            dExp.printStackTrace();
        }
    }

    public void updateCollectorStatus(long collectorID, boolean status)
    {
        try
        {
        	// Going up removes the recorded down time; going down only reads it, so the first down
        	// time is kept. For example, reports of down at t1, down at t2 and then up leave t1
        	// recorded until the up report clears it.
        	Object time = status?this.collectorTime.remove(collectorID):this.collectorTime.get(collectorID);
            if(!status && time == null)
            {
                this.collectorTime.put(collectorID, System.currentTimeMillis());
            }
            UpdateQueryImpl query = new UpdateQueryImpl("Collectors");
            Criteria crt = new Criteria(new Column("Collectors",
                                                   "CID"), new Long(collectorID), 0);
            query.setCriteria(crt);
            // The COLLECTOR_STATUS column is written on every call, whether or not the in-memory
            // down time changed.
            query.setUpdateColumn("COLLECTOR_STATUS", new Boolean(status));
            DataAccess.update(query);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    private DataCollector getDataCollectorObj(Row collectorRow)
    {
        DataCollector collector = null;
        try
        {
            // A configured class name lets a DataCollector subclass be used; without one, the
            // plain DataCollector is built from the row.
            String collectorName = DataHandlerUtil.getInstance().getDataCollectorName();
            if(collectorName != null)
            {
                // The configured class must be a DataCollector with a public constructor taking a
                // Row. Any failure here is printed and rethrown with its cause.
                Constructor tempCons = Class.forName(collectorName).getConstructor(new Class[]{com.adventnet.persistence.Row.class}); //No i18n
                collector = (DataCollector) tempCons.newInstance(new Object[]{collectorRow});
            }
            else
            {
               collector = new DataCollector(collectorRow);
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
            // A RuntimeException reaches the public methods above, which catch Exception and
            // rethrow it as EnterpriseException.
            throw new RuntimeException("Unable to create data collector", e);
        }
        return collector;
    }
    public Map getCollectorDownTime() {
    	// Returns the live map itself, so callers see and can change the down times this manager
    	// keeps.
    	return this.collectorTime;
    }

}
