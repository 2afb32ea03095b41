package com.adventnet.la.util.dm;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;

/**
 * One task of the data-management file: its name, the handler class that runs it, when it runs
 * (type "once" or periodic, every interval of the unit SEC, MIN, HOUR or DAY), its parameters,
 * whether foreign key checks are off while it runs, and its SQL statements, each with the names of
 * the ${variables} it holds.
 */
public class DMTaskConfig {

    private final String name;
    private final String handler;
    private String type;
    private int interval;
    private String intervalUnit;
    private final boolean disableKeys;
    private final Map parameters = new HashMap();
    private final LinkedHashMap queries = new LinkedHashMap();

    public DMTaskConfig(String name, String handler, String type, int interval, String intervalUnit, boolean disableKeys) {
        this.name = name;
        this.handler = handler;
        this.type = type;
        this.interval = interval;
        this.intervalUnit = intervalUnit;
        this.disableKeys = disableKeys;
    }

    public String getName() {
        return name;
    }

    /** The class name of the task's DMProcessHandler. */
    public String getHandler() {
        return handler;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public int getInterval() {
        return interval;
    }

    public void setInterval(int interval) {
        this.interval = interval;
    }

    public String getIntervalUnit() {
        return intervalUnit;
    }

    public void setIntervalUnit(String intervalUnit) {
        this.intervalUnit = intervalUnit;
    }

    public boolean disableKeys() {
        return disableKeys;
    }

    public Object getParameter(String name) {
        return parameters.get(name);
    }

    void setParameter(String name, String value) {
        parameters.put(name, value);
    }

    /** The SQL statements in file order, each mapped to the Vector of its variable names. */
    public LinkedHashMap getQueries() {
        return queries;
    }

    void addQuery(String sql, Vector variables) {
        queries.put(sql, variables);
    }
}
