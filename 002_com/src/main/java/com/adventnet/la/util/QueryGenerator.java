/*
 * Builds database-specific SQL that lists tables whose names match a pattern.
 */
package com.adventnet.la.util;

public interface QueryGenerator 
{
	public String getTablesLike(String nameCriteria);
}
