/*
 * Reads and writes log formats in FormatDetails and their indexed fields in FormatFields through
 * DataAccess. Lookups by id or by name go through formatRow, which picks a single row. Adding,
 * renaming and deleting write the tables directly, and deleting removes a format's fields before
 * the format itself.
 */
package com.adventnet.la.fieldgen;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The log formats of table FormatDetails (FORMATID, FORMATNAME, REPORTTABLENAME, ...) and their
 * indexed fields of table FormatFields (FORMATID, FIELDNAME). A format the product ships has its
 * report tables (REPORTTABLENAME); one added for a new log type has none.
 */
public class LogFormatHandlerImpl implements LogFormatHandler {

    private static final String FORMATS = "FormatDetails";
    private static final String FIELDS = "FormatFields";

    private static Criteria byId(String table, long formatId) {
        return new Criteria(new Column(table, "FORMATID"), formatId, 0);
    }

    /**
     * A formatId of 0 or more selects by id and ignores the name; -1 selects by name. When several
     * rows match, the first is returned, and none gives null.
     */
    private static Row formatRow(String formatName, long formatId) {
        Criteria criteria = formatId > -1 ? byId(FORMATS, formatId)
                : new Criteria(new Column(FORMATS, "FORMATNAME"), formatName, 0);
        DataObject formats = DataAccess.get(FORMATS, criteria);
        return formats.isEmpty() ? null : formats.getFirstRow(FORMATS);
    }

    @Override
    public long getFormatIdForName(String formatName) {
        // A null name returns -1 without a query.
        Row row = formatName == null ? null : formatRow(formatName, -1);
        return row == null ? -1 : ((Number) row.get("FORMATID")).longValue();
    }

    @Override
    public String getFormatNameForId(long formatId) {
        Row row = formatRow(null, formatId);
        return row == null ? null : (String) row.get("FORMATNAME");
    }

    @Override
    public Map<Long, String> getIdVsLogTypeNameMap() {
        Map<Long, String> names = new LinkedHashMap<>();
        // Null criteria reads every format, and the LinkedHashMap keeps the order the rows came
        // back in.
        Iterator rows = DataAccess.get(FORMATS, (Criteria) null).getRows(FORMATS);
        while (rows.hasNext()) {
            Row row = (Row) rows.next();
            names.put(((Number) row.get("FORMATID")).longValue(), (String) row.get("FORMATNAME"));
        }
        return names;
    }

    @Override
    public List getIndexedFields(String formatIdOrName) {
        List<String> fields = new ArrayList<>();
        long formatId;
        // Text that parses as a number is taken as an id, so a format whose name is all digits
        // cannot be found by name. Null also throws NumberFormatException, and
        // getFormatIdForName(null) then gives -1, so the list comes back empty.
        try {
            formatId = Long.parseLong(formatIdOrName);
        } catch (NumberFormatException name) {
            formatId = getFormatIdForName(formatIdOrName);
        }
        if (formatId > -1) {
            Iterator rows = DataAccess.get(FIELDS, byId(FIELDS, formatId)).getRows(FIELDS);
            while (rows.hasNext()) {
                fields.add((String) ((Row) rows.next()).get("FIELDNAME"));
            }
        }
        return fields;
    }

    @Override
    public long addFormatDetailsInToTable(String formatName) {
        Row row = new Row(FORMATS);
        row.set("FORMATNAME", formatName);
        DataObject added = DataAccess.constructDataObject();
        added.addRow(row);
        DataAccess.add(added);
        // FORMATID is read from the same row object after DataAccess.add, not from a new query.
        return ((Number) row.get("FORMATID")).longValue();
    }

    @Override
    public void changeFormatNameFromTable(long formatId, String newFormatName) {
        UpdateQuery update = new UpdateQueryImpl(FORMATS);
        update.setUpdateColumn("FORMATNAME", newFormatName);
        update.setCriteria(byId(FORMATS, formatId));
        DataAccess.update(update);
    }

    @Override
    public boolean isDefaultType(String formatName, long formatId) {
        Row row = formatRow(formatName, formatId);
        // A format that does not exist counts as not shipped.
        return row != null && row.get("REPORTTABLENAME") != null;
    }

    @Override
    public void deleteLogTypeFromDB(long formatId) {
        // FormatFields rows are deleted first, so no field row is left for a format that is
        // already gone.
        DataAccess.delete(FIELDS, byId(FIELDS, formatId));
        DataAccess.delete(FORMATS, byId(FORMATS, formatId));
    }
}
