package com.adventnet.la;

import java.util.HashMap;
import java.util.Map;

/** The report data sources already built, by block name, for the report the current thread runs. */
public class DataSourceHolder {

    private final ThreadLocal<Map<String, TableDatasetModel>> sources = ThreadLocal.withInitial(HashMap::new);

    public TableDatasetModel get(String rbbName) {
        return sources.get().get(rbbName);
    }

    public void set(String rbbName, TableDatasetModel source) {
        sources.get().put(rbbName, source);
    }
}
