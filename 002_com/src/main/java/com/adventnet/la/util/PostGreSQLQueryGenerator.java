package com.adventnet.la.util;

class PostGreSQLQueryGenerator extends BaseQueryGenerator
{
	public String getTablesLike(String name)
	{
		// Quotes are doubled so the pattern stays inside the string literal
		String escapedName = (name == null) ? null : name.replace("'", "''");
		String newQuery = "select tablename from pg_tables where schemaname=\'public\' and tablename like \'" + escapedName + "\'";

		return newQuery;
	}
}
