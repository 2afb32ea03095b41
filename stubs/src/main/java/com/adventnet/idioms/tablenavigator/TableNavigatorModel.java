// Stand-in for the table-bean framework's navigable table model (com.adventnet.idioms.tablenavigator.TableNavigatorModel): a Swing table model with paging and sorting.
package com.adventnet.idioms.tablenavigator;

import com.adventnet.beans.rangenavigator.events.NavigationListener;
import com.adventnet.beans.xtable.SortColumn;

import javax.swing.table.TableModel;

public interface TableNavigatorModel extends TableModel {

    long getStartIndex();

    long getEndIndex();

    void showRange(long fromIndex, long toIndex);

    long getTotalRecordsCount();

    long getPageLength();

    void setPageLength(long pageLength);

    void addNavigationListener(NavigationListener listener);

    void removeNavigationListener(NavigationListener listener);

    SortColumn[] getModelSortedColumns();

    SortColumn[] getViewSortedColumns();

    void clearModelSortedColumns();

    void clearViewSortedColumns();

    void sortModel(SortColumn[] columns);

    void sortView(SortColumn[] columns);
}
