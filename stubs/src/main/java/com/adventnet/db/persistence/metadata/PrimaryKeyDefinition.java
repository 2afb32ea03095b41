// Stand-in for the framework's primary key metadata (com.adventnet.db.persistence.metadata.PrimaryKeyDefinition).
package com.adventnet.db.persistence.metadata;

import java.util.List;

public class PrimaryKeyDefinition {

    private final List<String> columns;

    public PrimaryKeyDefinition(List<String> columns) {
        this.columns = columns;
    }

    public List getColumnList() {
        return columns;
    }
}
