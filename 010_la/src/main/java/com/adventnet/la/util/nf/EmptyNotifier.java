/*
 * Implements both Notifiable methods with empty bodies, so either call does nothing and never
 * throws.
 */
package com.adventnet.la.util.nf;

import java.util.List;

public class EmptyNotifier implements Notifiable {

    @Override
    public void notify(NotificationFilter filter, Notification n, List criterias) throws NotifierException {
    }

    @Override
    public void notify(Notification[] notification) throws NotifierException {
    }
}
