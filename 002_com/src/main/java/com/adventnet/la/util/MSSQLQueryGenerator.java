package com.adventnet.la.util;

class MSSQLQueryGenerator extends BaseQueryGenerator
{
	public String getTablesLike(String name)
	{
		// Quotes are doubled so the pattern stays inside the string literal
		String escapedName = (name == null) ? null : name.replace("'", "''");
		String newQuery = "select * from INFORMATION_SCHEMA.Tables where TABLE_NAME like (\'" + escapedName + "\')";

		return newQuery;
	}
}
