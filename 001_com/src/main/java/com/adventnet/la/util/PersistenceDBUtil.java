/*
 * Gives callers shared handles to persistence, scheduling and custom-view services. The
 * getPersistence overloads and getPersistenceLite pass straight through to CommonUtil. The NT
 * persistence, the scheduler and the custom view manager are looked up by bean name through
 * BeanUtil on first use and cached in static fields. A failed lookup prints the stack trace and
 * returns null, and the field stays null, so the next call tries the lookup again.
 */
package com.adventnet.la.util;

import com.adventnet.customview.CustomViewManager;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.persistence.Persistence;
import com.adventnet.taskengine.Scheduler;
import com.calvodex.ads.fw.util.CommonUtil;

public class PersistenceDBUtil {

	private static CustomViewManager customViewManager = null;
	private static Scheduler scheduler = null;
	private static Persistence persistenceNT = null;
	
	public static Persistence getPersistence() {
		return CommonUtil.getPersistence();
	}
	
	public static Persistence getPersistence(boolean... flag) {
		return CommonUtil.getPersistence(flag);
	}

	public static Persistence getPersistenceNT() {
		if(persistenceNT == null) {
			try {
				persistenceNT = (Persistence) BeanUtil.lookup("Persistence-NT");
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
		return persistenceNT;
	}

	public static Scheduler getScheduler() {
		if(scheduler == null) {
			try {
				scheduler = (Scheduler) BeanUtil.lookup("Scheduler");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return scheduler;
	}
	
	/**
	 * Same as calling getPersistence(true).
	 */
	public static Persistence getPersistenceLite() {
		return CommonUtil.getPersistence(true);
	}
	
	public static CustomViewManager getCustomViewManager() {
		if (customViewManager != null) {
			return customViewManager;
		}
		try {
			customViewManager = (CustomViewManager) BeanUtil.lookup("TableViewManager");
		} catch (Exception me) {
			me.printStackTrace();
		}
		return customViewManager;
	}
}
