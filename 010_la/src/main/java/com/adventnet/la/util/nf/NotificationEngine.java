/*
 * Singleton background thread that separates alert producers from filter matching. The
 * publish(Row) and publish(Map) methods wrap the data in a Notification and store it in an
 * EventAutoFile, but only while NFConfHandler reports an alert profile. run() keeps retrieving
 * stored events and passes each to publish(Notification). That method initializes the
 * notification, tests it against every filter from NFConfHandler and calls each Notifiable of a
 * matching filter. It then logs an audit entry through the handler registered for the
 * notification's type. refreshFilters() reloads NFManager and then rebuilds NFConfHandler from the
 * result.
 */
package com.adventnet.la.util.nf;

import com.adventnet.la.EventAutoFile;
import com.adventnet.persistence.Row;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class NotificationEngine extends Thread 
{
	private static final Logger LOGGER = Logger.getLogger(NotificationEngine.class.getName());
	private Hashtable auditHandlers = null;
	private static Integer waitObject = new Integer(1);
	EventAutoFile autoFile = null;
	/**
	 * Checked by the run loop on each outer pass; set by shutdown().
	 */
	boolean shutDown = false;

	private static NotificationEngine me = null;
	private static int publishCount = 0;
	
	/**
	 * The first call constructs the engine, which also starts its thread.
	 */
	public static synchronized NotificationEngine getInstance()
	{
		if (me == null)
		{
			me = new NotificationEngine();
		}
		return me;
	}
	
	/**
	 * Order matters: NFManager must reload first, or NFConfHandler would be rebuilt from the old
	 * DataObject.
	 */
	public void refreshFilters()
	{
		NFManager.getInstance().refreshConfiguration();
		NFConfHandler.getInstance().populateConfiguration(NFManager.getInstance().getNFConfiguration());
	}
	
	/**
	 * start() runs inside the constructor, so the thread is already running when getInstance()
	 * returns.
	 */
	private NotificationEngine(){
		super("NOTIFICATION ENGINE");
		autoFile = new EventAutoFile();
		auditHandlers = new Hashtable();
		start();
	}
	
	 int i = 0;
	/**
	 * With no alert profile the event is dropped rather than stored, so it is never matched later.
	 */
	public void publish(Row data, int type) throws NotifierException	{
	   	if(doesAlertProfileExists() == false){
                   return;
		}
		i++;
		Notification nf = null;
		nf = new Notification(data, type);
		autoFile.storeEvent(nf);
		nf = null;
	}

	public void publish(Map data, int type) throws NotifierException	{
	   	if(doesAlertProfileExists() == false){
                   return;
		}
		autoFile.storeEvent(new Notification(data, type));
	}
	
	/**
	 * Drains stored events until retrieveEvent() returns null, then rechecks shutDown. Exceptions
	 * are caught per event and per pass, so one failing event does not stop the thread.
	 */
	public void run(){
		LOGGER.log(Level.FINER, "  NOTIFICATION ENGINE THREAD STARTED SUCCESSFULLY ====");
		while(!shutDown){
	                try{
			   Notification nf = null;
			   while((nf = (Notification)autoFile.retrieveEvent()) != null){
				try{
				publish(nf);
				nf = null;
				}catch(Exception ee){
				 ee.printStackTrace();
				 nf = null;
				}finally{
				nf = null;
				}
			   }
			}catch(Exception ee){
                           ee.printStackTrace();
			}
		}
	}

	/**
	 * init() must come first so the attributes exist before filters match against them. An audit
	 * entry is logged once per matching filter, even when doNotify() is false. err holds the last
	 * notifier's error message: with two notifiables where the second throws, the first is still
	 * notified and err is the second's message.
	 */
	public void publish(Notification nf) throws NotifierException{

		nf.init();	    

		NotificationFilter filter = null;
		/*
		 * fetch all the rules matching this notification packet.
		 */
		Iterator iter = NFConfHandler.getInstance().getFilterIterator();
		while(iter.hasNext()){
			Map.Entry entry = (Map.Entry)iter.next();
			filter = (NotificationFilter)entry.getValue();
			if(filter.matches(nf)){
				String err = null;
				if(filter.doNotify()){
				  List notiList = filter.getNotifiable();
				  for(int i = 0; i < notiList.size(); i++){
					  try{
					    Notifiable noti = (Notifiable)notiList.get(i);
						noti.notify(filter,nf, filter.getCriteriaList());
					  }catch(Exception ee){
					      ee.printStackTrace();
						  err = ee.getMessage();
						}
				  }
			    }
				logAudit( filter, nf, err );
			}	
		}
	}

	private void logAudit(NotificationFilter noti, Notification nf, String error){
		// Handlers are keyed by the type as a string, so type 2 looks up "2"; with no handler
		// registered, no audit is written.
		AuditHandler handler = (AuditHandler)auditHandlers.get(String.valueOf(nf.getType()));
		if(handler != null){
			handler.logAudit( noti, nf, error );
		}
	}

	public void registerAuditHandler(int type, AuditHandler handler ){
		if(handler != null){
			auditHandlers.put(String.valueOf(type), handler);
		}
	}

	public void deRegisterAuditHandler(int type){
		auditHandlers.remove(String.valueOf(type));
	}

	/**
	 * The flag ends the loop, interrupt() disturbs any wait in progress and the event store is
	 * then shut down.
	 */
	public void shutdown(){
		shutDown = true;
		this.interrupt();
		autoFile.shutdown();
	}
	
	private boolean doesAlertProfileExists()
	{
		return NFConfHandler.getInstance().doesAlertProfileExists();
	}
}
