package com.adventnet.la.fieldgen;

import java.util.List;
import java.util.Map;

/**
 * The log formats (log types) SystemCustomPatternHandler works with: their ids, names and indexed
 * fields. Installed with SystemCustomPatternHandler.setLogFormatHandlerObj at server start.
 */
public interface LogFormatHandler {

    /** The format id of the name, or -1 when there is none. */
    long getFormatIdForName(String formatName);

    /** The name of the format id, or null. */
    String getFormatNameForId(long formatId);

    Map<Long, String> getIdVsLogTypeNameMap();

    /** The indexed field names of a format, given by its id (as text) or by its name. */
    List getIndexedFields(String formatIdOrName);

    /** Adds a format of that name and returns its new id. */
    long addFormatDetailsInToTable(String formatName);

    void changeFormatNameFromTable(long formatId, String newFormatName);

    /** Whether the format is one the product ships (not a log type a user added). */
    boolean isDefaultType(String formatName, long formatId);

    void deleteLogTypeFromDB(long formatId);
}
