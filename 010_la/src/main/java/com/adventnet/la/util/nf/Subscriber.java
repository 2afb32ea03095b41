/*
 * Wraps one Notifiable so that delivery can be paused: while suspended, both notify forms return
 * without calling it, and resume restores delivery. All methods synchronize on the subscriber, so
 * suspend waits for any notification in progress, and calls to one notifier never overlap.
 */
package com.adventnet.la.util.nf;

import java.util.List;

class Subscriber {

    private Notifiable localobj;
    protected boolean suspended;

    public Subscriber(Notifiable n) {
        suspended = false;
        localobj = n;
    }

    public Object getKey() {
        return localobj;
    }

    public synchronized void notify(NotificationFilter filter, Notification n, List criterias) throws NotifierException {
        if (suspended) {
            return;
        } else {
            localobj.notify(filter, n,criterias);
            return;
        }
    }

    public synchronized void notify(Notification s[]) throws NotifierException {
        if (suspended) {
            return;
        } else {
            localobj.notify(s);
            return;
        }
    }

    public synchronized void suspend() {
        suspended = true;
    }

    public synchronized void resume() {
        suspended = false;
    }
}
