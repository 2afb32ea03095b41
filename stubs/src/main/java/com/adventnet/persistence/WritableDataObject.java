// Stand-in for the framework's writable data object (com.adventnet.persistence.WritableDataObject).
package com.adventnet.persistence;

import java.util.ArrayList;
import java.util.List;

public class WritableDataObject extends DataObject {

    /**
     * One data object per row of the first table, holding that row and the rows of the other
     * tables related to it (directly or through another related row).
     */
    public List getDataObjects() {
        List<DataObject> result = new ArrayList<>();
        List tableNames = getTableNames();
        if (tableNames.isEmpty()) {
            return result;
        }
        for (Row root : rows((String) tableNames.get(0))) {
            WritableDataObject part = new WritableDataObject();
            List<Row> members = new ArrayList<>();
            members.add(root);
            part.addFetched(root);
            for (int i = 1; i < tableNames.size(); i++) {
                for (Row row : rows((String) tableNames.get(i))) {
                    for (Row member : new ArrayList<>(members)) {
                        if (matches(member, row) && !members.contains(row)) {
                            members.add(row);
                            part.addFetched(row);
                        }
                    }
                }
            }
            result.add(part);
        }
        return result;
    }
}
