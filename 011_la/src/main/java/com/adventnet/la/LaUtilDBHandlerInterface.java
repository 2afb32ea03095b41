package com.adventnet.la;

import java.util.Map;

/** The SQL of time criteria and report parameters in one database's dialect; LaUtil picks the one of DBType. */
public interface LaUtilDBHandlerInterface {

    String appendTimeCriteriaForRange(String sql, String startDate, String endDate, String weekDay, int startHour, int endHour, String nonworkHour, String rbbname);

    String commonAppendTimeCriteria(String newTableName, String oldTableName, String sql, String startDate, String endDate, String weekDay, int startHour, int endHour, String nonworkHour);

    String generateSQLAcrossTables(String sql, String oldTableName, String newTableName, String startDate, String endDate);

    String getSelectQuery(String startSql, String sql);

    String appendTimeCriteria(String sql, String timeFrame, String rbbname);

    String prepareSQL(String sql, Map reportCtxt);

    String appendCriteria(String criteria, String sql, String pattern);
}
