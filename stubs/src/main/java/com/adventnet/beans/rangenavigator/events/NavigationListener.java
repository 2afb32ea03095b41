// Stand-in for the table-bean framework's paging listener type (com.adventnet.beans.rangenavigator.events.NavigationListener); only passed around as a type.
package com.adventnet.beans.rangenavigator.events;

import java.util.EventListener;

public interface NavigationListener extends EventListener {
}
