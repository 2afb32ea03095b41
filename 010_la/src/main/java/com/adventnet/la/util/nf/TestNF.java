/*
 * Diagnostic notifier that logs each attribute name and value of a matched notification; the array
 * form of notify does nothing.
 */
package com.adventnet.la.util.nf;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class TestNF implements Notifiable {

    private static final Logger LOGGER = Logger.getLogger(TestNF.class.getName());

    public TestNF() {}

    public void notify(NotificationFilter filter, Notification e, List criterias) {
        // Output appears only when the logger level allows FINER messages.
        for (Iterator iter = e.attributes.entrySet().iterator(); iter.hasNext();) {
            Map.Entry entry = (Map.Entry)iter.next();
            LOGGER.log(Level.FINER,"---------------------------  {0}  ::  {1}",new Object[]{entry.getKey(),entry.getValue()});
        }
    }
    
    public void notify(Notification s[]) {
    }
}
