/*
 * Callback contract for receivers of matched notifications, called per filter match or with a
 * batch.
 */
package com.adventnet.la.util.nf;

import java.util.List;

public interface Notifiable  {
	
	public void notify(NotificationFilter nf, Notification notification, List criteriaList) throws NotifierException;
	public void notify(Notification notifications[]) throws NotifierException;

}
