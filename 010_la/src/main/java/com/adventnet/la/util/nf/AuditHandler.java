/*
 * Declares one callback that receives a filter, a notification and an audit message.
 */
package com.adventnet.la.util.nf;

public interface AuditHandler  {

void logAudit(NotificationFilter filter, Notification n, String message); 

}
