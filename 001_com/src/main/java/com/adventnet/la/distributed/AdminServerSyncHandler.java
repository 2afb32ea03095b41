/*
 * Lets the admin server handle one managed-server sync at a time and applies the line-based SQL
 * stream that server sends. A static flag guards a shared handler instance. getSingleInstance
 * checks that a collector exists for the startID, creates a handler and sets the flag; while the
 * flag is set, any other request is refused. The caller then runs processSyncData, which reports a
 * status code and exception message as JSON. The caller must afterwards call releaseDataProcessor,
 * because only that clears the flag, and until then every new request is rejected.
 */
package com.adventnet.la.distributed;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles the sync logic for a particular Managed Server sync
 * 
 *
 */
public class AdminServerSyncHandler {
	
	/**
	 * True while a sync holds the handler; together with the singleton it decides whether a new
	 * request may start.
	 */
	private static AtomicBoolean acquired = new AtomicBoolean(false);
	private static AdminServerSyncHandler adminServerSyncHandler = null;
	/**
	 * Stays 0 until processSyncData sets it: 1 on success, 2 on a general failure, 6 when a sync
	 * type 1 failure trace contains "duplicate key", and 7 when it contains "foreign key". It
	 * remains 0 for an unknown sync type.
	 */
	private short statusMessage = 0;
	/**
	 * Replaced by the exception's message, which may be null, only when processing fails.
	 */
	private String exceptionMessage = "NO_EXCEPTION";
	private Long collectorID;
	private Long startID;
	
	/**
	 * Get single instance of AdminServerSyncHandler ensuring there is no duplicate Handler 
	 * @param startID
	 * @return AdminServerSyncHandler
	 * @throws SyncAlreadyRunningException If Admin is already handling sync data request for the same Managed Server
	 * @throws ResourceNotFreeException If Admin is handling Already Handling for some other Managed Server
	 * @throws ManagedServerNotFoundException If no collector exists for the startID
	 */
	static synchronized AdminServerSyncHandler getSingleInstance(Long startID) throws DistributedSystemException.SyncAlreadyRunningException,DistributedSystemException.ResourceNotFreeException,DistributedSystemException.ManagedServerNotFoundException{
		// A released handler is simply replaced by a new one, so a finished sync never blocks the
		// next request.
		if(adminServerSyncHandler == null || !acquired.get())
		{
			try 
			{
				// a collector must already exist for the StartID
				if(DistributedSystemUtil.AdminServerUtil.getCollectorIDFromStartID(startID) == null) {
					throw new DistributedSystemException.ManagedServerNotFoundException("Collector not found for startID : " + startID);
				}
				adminServerSyncHandler = new AdminServerSyncHandler(startID);
				adminServerSyncHandler.acquireDataProcessor();
			}	
			catch(Exception e) 
			{
				// Clears the flag if lookup or construction failed, so the failed attempt does not
				// lock out later syncs, then rethrows.
				if(adminServerSyncHandler != null) 
				{
					adminServerSyncHandler.releaseDataProcessor();
				}
				throw e;
			}	
		}
		else
		{
			// Example: while startID 5 is syncing, a second request for 5 gets
			// SyncAlreadyRunningException and a request for 7 gets ResourceNotFreeException.
			if(startID.equals(adminServerSyncHandler.startID))
			{
				throw new DistributedSystemException.SyncAlreadyRunningException("Resource not free for "+startID+" Already occupied by "+adminServerSyncHandler.startID);
			}
			else
			{
				throw new DistributedSystemException.ResourceNotFreeException("Resource not free for "+startID+" Already occupied by "+adminServerSyncHandler.startID);
			}
		}	
		return adminServerSyncHandler;
	}

	/**
	 * Called only after the handler was built for a startID that has a collector.
	 */
	private void acquireDataProcessor()
	{
		acquired.set(true);
		DistributedSystemProperties.LOGGER.log(Level.FINE, "AdminServerSyncHandler.acquireDataProcessor() : Resource acquired");
	}
	
	/**
	 * Clears only the flag; the old instance stays referenced until the next getSingleInstance
	 * replaces it.
	 */
	void releaseDataProcessor()
	{
		acquired.set(false);
		DistributedSystemProperties.LOGGER.log(Level.FINE, "AdminServerSyncHandler.acquireDataProcessor() : Resource released");
	}
	
	private AdminServerSyncHandler(Long startID)
	{
		this.startID = startID;
		// Looked up again here; getSingleInstance has already confirmed it is not null.
		this.collectorID = DistributedSystemUtil.AdminServerUtil.getCollectorIDFromStartID(startID);
		DistributedSystemProperties.LOGGER.log(Level.FINE, "AdminServerSyncHandler :: startID = {0}, collectorID = {1}", new Object[] {this.startID, this.collectorID});
	}
	
 	/**
 	 * A JSONException is only logged, so the caller still gets an object, which may then lack the
 	 * status keys.
 	 */
 	private JSONObject getResponseMessage()
	{
		JSONObject responseMessage = new JSONObject();
		try	
		{
			responseMessage.put("STATUS_CODE", statusMessage);
			responseMessage.put("EXCEPTION_MESSAGE", exceptionMessage);
		} 
		catch (JSONException e)
		{
			DistributedSystemUtil.log(e);
		}
	    return responseMessage;
	}
	
	// sync and insert data
	JSONObject processSyncData(BufferedReader bufferedReader, Short syncType)
	{
		// set data collection status to "inProgress"
		DistributedSystemUtil.AdminServerUtil.setDataCollectionStatus(collectorID,DistributedSystemConstants.DataCollectionStatus.IN_PROGRESS, DistributedSystemUtil.translateI18NKey("Collector.Setting.Request.Trig"));
		// set Managed server status to true
		DistributedSystemUtil.AdminServerUtil.setManagedServerStatus(collectorID,true);
		DistributedSystemSyncUtil dataRetriever = new DistributedSystemSyncUtil();
		String line;
		// Unboxing the Short makes a null syncType throw here. Any value other than 1 or 2 only
		// logs, leaving status 0 while the collection status is already in progress.
		switch(syncType)
		{
			case 1 :
				try
				{
					while((line = bufferedReader.readLine()) != null)
					{
						// Each block opens with a "...=Start" line and ends with its
						// "...=Completed" line; lines matching no marker are skipped. Delete and
						// update statements are collected into a list before they run, while
						// inserts are streamed straight from the reader.
						switch(line) 
						{
							case "deleteSQLsProcessing=Start" : 
								List<String> delete_sqls = new ArrayList<String>();
								String end = "deleteSQLsProcessing=Completed";
								loadSQLsToList(bufferedReader, end, delete_sqls);
								dataRetriever.processDeleteQueries(delete_sqls);							
								break;
							case "insertSQLsProcessing=Start":
								String end_str = "insertSQLsProcessing=Completed";
								dataRetriever.processInserts(bufferedReader, end_str);
								break;
							case "updateSQLsProcessing=Start":
								List<String> update_sqls = new ArrayList<String>();
								end = "updateSQLsProcessing=Completed";
								loadSQLsToList(bufferedReader, end, update_sqls);
								dataRetriever.processUpdateQueries(update_sqls);
								break;
						}
					}
					// set status code - success
					statusMessage = 1;
					// set data collection status to "Success"
					DistributedSystemUtil.AdminServerUtil.setDataCollectionStatus(collectorID,DistributedSystemConstants.DataCollectionStatus.SUCCESS, DistributedSystemUtil.translateI18NKey("Collector.Setting.Collection.Succ") );
				}
				catch(Exception e)
				{
					DistributedSystemUtil.log(e);
					// set status code - failed
					String fullStackTrace = DistributedSystemUtil.getStackTrace(e);
					// The whole stack trace is searched, so text in a nested cause also counts.
					// "duplicate key" is tested first, so a trace containing both phrases gives 6.
					if(fullStackTrace.contains("duplicate key"))
					{
						statusMessage = 6;
					}
					else if(fullStackTrace.contains("foreign key"))
					{
						statusMessage = 7;
					}
					else
					{
						statusMessage = 2;
					}
					exceptionMessage = e.getMessage();
					// set data collection status to "Failed"
					DistributedSystemUtil.AdminServerUtil.setDataCollectionStatus(collectorID,DistributedSystemConstants.DataCollectionStatus.FAILED, DistributedSystemUtil.translateI18NKey("Collector.Setting.Collection.Exce"));
				}
			break;
				
			case 2 :
				try
				{
					while((line = bufferedReader.readLine()) != null)
					{
						if("insertSQLsProcessing=Start".equals(line))
						{
							String end_str = "insertSQLsProcessing=Completed";
							// Both property holders are reset before every insert block of a match
							// sync.
							DistributedSystemProperties.reinitialize();
							ManagedServerProperties.reinitialize(collectorID);
							dataRetriever.processInsertsMatchSync(bufferedReader, end_str, this.startID, this.collectorID);
						}
					}
					// set status code - success
					statusMessage = 1;
					// set data collection status to "Success"
					DistributedSystemUtil.AdminServerUtil.setDataCollectionStatus(collectorID,DistributedSystemConstants.DataCollectionStatus.SUCCESS, DistributedSystemUtil.translateI18NKey("Collector.Setting.Collection.Succ") );
				}
				catch(Exception e)
				{
					DistributedSystemUtil.log(e);
					
					// Match-sync failures are not split by key-violation type; every failure gives
					// 2.
					statusMessage = 2;
					exceptionMessage = e.getMessage();
					// set data collection status to "Failed"
					DistributedSystemUtil.AdminServerUtil.setDataCollectionStatus(collectorID,DistributedSystemConstants.DataCollectionStatus.FAILED, DistributedSystemUtil.translateI18NKey("Collector.Setting.Collection.Exce"));
				}
			break;
				
			default:
				DistributedSystemProperties.LOGGER.log(Level.SEVERE, "AdminServerSyncHandler.processSyncData() : Invalid switch case - {0}", syncType);
				break;
		}
		return getResponseMessage();
	}
	
	/**
	 * Copies lines until the end marker or the end of the stream. The marker is consumed, not
	 * added. A missing marker just reads to the end without error.
	 */
	private void loadSQLsToList(BufferedReader br, String end, List<String> sqlList) throws IOException
	{
		String line = "";
		while(((line = br.readLine()) != null) && !line.equals(end))
		{
			sqlList.add(line);
		}
	}

}
