/*
 * Hands out one shared factory and one cached QueryGenerator, chosen on the first request from the
 * configured DBName: PostgreSQL and MSSQL get their own generators, any other value the base one.
 */
package com.adventnet.la.util;

import com.adventnet.persistence.PersistenceInitializer;

public class QueryGeneratorFactory
{
	private static QueryGeneratorFactory instance = null; 
	private QueryGenerator queryGenerator = null;

	private QueryGeneratorFactory() {}

	public static QueryGeneratorFactory getInstance()
	{
		synchronized (QueryGeneratorFactory.class)
		{
			if(instance == null)
			{
				instance = new QueryGeneratorFactory();
			}
		}
		return instance;
	}

	public QueryGenerator getQueryGenerator()
	{
		synchronized(QueryGeneratorFactory.class)
		{
			if(queryGenerator == null)
			{
				String dbServerName = PersistenceInitializer.getConfigurationValue("DBName");
				// The match ignores case, so "POSTGRES" also selects PostgreSQL; a null DBName
				// throws here.
				if(dbServerName.equalsIgnoreCase("postgres"))
				{
					queryGenerator = new PostGreSQLQueryGenerator();
				}
				else if(dbServerName.equalsIgnoreCase("mssql"))
				{
					queryGenerator = new MSSQLQueryGenerator();
				}
				else
				{
					queryGenerator = new BaseQueryGenerator();
				}
			}
		}
		return queryGenerator;
	}
}
