/*
 * Keeps a process-wide registry of export status updaters, keyed by report ID in ascending key
 * order and capped at 1000 entries. Lookups, removals and listings are filtered by owner: admins
 * act on every entry, other users only on entries whose stored user ID equals theirs.
 */
package com.adventnet.la.Reports;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.NavigableMap;
import java.util.concurrent.ConcurrentSkipListMap;

public class ReportExportHashImpl {
	private static ReportExportHashImpl instance = null;
	/**
	 * A static lock handed out by getHashMaplockObj for callers; no method here synchronizes on
	 * it.
	 */
	private static Object hashLock = new Object();
	private static final int MAXENTRIES = 1000;
	
	private final NavigableMap<Long,ReportStatusUpdater> repotDetails;
	
	private ReportExportHashImpl(){
		repotDetails = new ConcurrentSkipListMap<Long,ReportStatusUpdater>();
	}
	
	/**
	 * Synchronized, so concurrent first calls create a single instance.
	 */
	public static synchronized ReportExportHashImpl getInstance(){
		if(instance==null){
			instance = new ReportExportHashImpl();
		}
		return instance;
	}
	
	public Object getHashMaplockObj(){
		return hashLock;
	}
	
	public void add(Long key,ReportStatusUpdater obj){
		// When the map is full, the lowest key is evicted before the put, keeping the size at
		// 1000. Replacing an existing key while full still evicts one entry.
		if(length() >= MAXENTRIES){
			 repotDetails.remove(repotDetails.firstKey());
		}
		repotDetails.put(key, obj);
	}

	public ReportStatusUpdater get(Long id, Long userID, boolean isAdmin){
		ReportStatusUpdater details = get(id);
		if(details == null) {
			return null;
		}
		// Non-admin callers only see their own entries. Entries with a null stored userID are
		// not returned to them. A null userID argument throws here.
		if(!isAdmin && (details.getUserID()==null || details.getUserID().longValue()!=userID.longValue())) {
			return null;
		}
		return details;
	}
	

	private ReportStatusUpdater get(Long obj){
		return repotDetails.get(obj);
	}

	private int length(){
		return repotDetails.size();
	}
	
	public boolean isEmpty(){
		return repotDetails.isEmpty();
	}

	public void remove(Long id, Long userID, boolean isAdmin) {
		// A null id or a null user is a no-op.
		if(id==null || userID==null) {return;}
		ReportStatusUpdater value=repotDetails.get(id);
		checkAndremove(id, value, userID, isAdmin);
	}


	public void removeAll(Long userID, boolean isAdmin) {
		if(userID==null) {return;}
		// Skip-list iteration is weakly consistent, so removing entries during the walk does not
		// throw.
		repotDetails.entrySet().forEach(entry ->checkAndremove(entry.getKey(),entry.getValue(),userID,isAdmin));
		
	}


	public Map<Long,ReportStatusUpdater> getReportsData(Long userID, long limit, boolean isAdmin) {
		Map<Long,ReportStatusUpdater> map=new LinkedHashMap<Long,ReportStatusUpdater>();
		if(userID==null) {return map;}
		long requestUser=userID;
		if(isAdmin) {
			// Highest keys come first, so the limit keeps the top keys; a limit of 0 returns an
			// empty map.
			repotDetails.descendingMap().entrySet().stream().limit(limit).forEach(entry -> map.put(entry.getKey(), entry.getValue()));
			return map;
		}
		else {
			// allMatch stops once the map reaches the limit, and the check follows the put. A
			// limit of 2 stops right after the second match, and a limit of 0 can still return one
			// matching entry.
			repotDetails.descendingMap().entrySet().stream().allMatch(entry ->{
				ReportStatusUpdater value=entry.getValue();
				if(value.getUserID()!=null && value.getUserID().longValue() == requestUser) {map.put(entry.getKey(),value);}
				if(map.size()<limit) { return true; }
				return false;
			});
		}
		return map;
	}
	private void checkAndremove(Long key, ReportStatusUpdater value, Long userID, boolean isAdmin) {
		if(value==null) {return;}
		// Removes the entry when its stored owner equals the caller or the caller is an admin.
		if((value.getUserID()!=null && value.getUserID().longValue()==userID.longValue()) || isAdmin){
			 repotDetails.remove(key);
		}
		
	}
}
