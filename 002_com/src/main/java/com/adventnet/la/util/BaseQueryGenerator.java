package com.adventnet.la.util;

class BaseQueryGenerator implements QueryGenerator {

 
	public String getTablesLike(String tableNamePattern) {
		// Double single quotes so the pattern cannot end the string literal
		String safePattern = tableNamePattern == null ? null : tableNamePattern.replace("'", "''");
		// A null pattern becomes the text null, giving like 'null'.
		String query = "show tables like '"+safePattern+"'";
		return query;
	}

	
}
