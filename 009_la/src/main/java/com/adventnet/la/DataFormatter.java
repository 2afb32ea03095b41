package com.adventnet.la;

/**
 * Formats a report cell for display. TableDatasetModel creates the formatter class named for a
 * report (DefaultDataFormatter by default) and passes it each column's values.
 */
public interface DataFormatter {

    Object format(String columnName, Object value);
}
