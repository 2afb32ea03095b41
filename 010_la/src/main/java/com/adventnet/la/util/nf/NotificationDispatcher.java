/*
 * Publish/subscribe contract that binds Notifiable receivers to NFCriteria and delivers
 * Notifications; FIREWALL and SYSLOG are type codes as used in Notification.type.
 */
package com.adventnet.la.util.nf;

public interface NotificationDispatcher  {
	
	public static int FIREWALL = 1;
	public static int SYSLOG  =  2;

	public void publish(Notification noti) throws NotifierException;
	public void subscribe(NFCriteria nf, Notifiable noti) throws NotifierException;
	public void unsubscribe(NFCriteria nf, Notifiable noti) throws NotifierException;
    public void unsubscribe(Notifiable noti) throws NotifierException ;
	public void shutdown() throws NotifierException;

}
