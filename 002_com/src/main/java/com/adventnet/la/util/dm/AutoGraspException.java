/*
 * Sends each of a data-management process's update queries through QueryUtil.autoNumberFix instead
 * of running it as a plain update. executeUpdate opens its own connection and applies variable
 * substitution to each query. When the configuration asks for it, foreign key checks are off for
 * the whole run and are turned back on before the connection is closed. executeProcess runs the
 * inherited process and logs any failure instead of rethrowing it.
 */
package com.adventnet.la.util.dm;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.la.util.QueryUtil;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AutoGraspException extends DMProcessHandler
{
	private static final Logger LOGGER = Logger.getLogger(AutoGraspException.class.getName());
	public AutoGraspException()
	{
		super();
	}
	/**
	 * Any exception from the inherited process is swallowed here, so the caller sees a normal
	 * return. The only trace is an INFO line naming the configured table, or "No Table" when no
	 * tableName parameter is set.
	 */
	public void executeProcess(Statement stmt)
	{
		try
		{
			super.executeProcess(stmt);
		}
		catch(Exception ee)
		{
			String tableName = (String)config.getParameter("tableName");
			if(tableName == null)
			{
				tableName="No Table";
			}
			LOGGER.log(Level.INFO,"AutoNumber Fix working for [{0}]",tableName);	
			
		}
	}
	
	protected void executeUpdate(LinkedHashMap queries) throws Exception
	{
		String sql = null;
		Connection con = null;
		ResultSet rs = null;
		Statement stmt = null;
		try
		{
			RelationalAPI rapi = RelationalAPI.getInstance();
			con = rapi.getConnection();
			stmt = con.createStatement();

			if(config.disableKeys())
			{
				QueryUtil.executeUpdate(config.getName()+" foreign key check disable",stmt,"set foreign_key_checks=0");
			}
			// Keys are SQL templates and values are their parameter vectors, and the LinkedHashMap
			// keeps insertion order. A template that replaceVariables turns into null is skipped.
			for(Iterator i = queries.keySet().iterator(); i.hasNext();)
			{
				sql = (String)i.next();

				Vector params = (Vector)queries.get(sql);

				sql = replaceVariables(sql,params);

				if(sql == null)
				{
					continue;
				}

				QueryUtil.autoNumberFix(config.getName(),stmt,sql);

			}
		}
		catch (Exception ex)
		{
			// sql holds the last template reached, so the log shows which query was running when
			// the failure happened.
			LOGGER.log(Level.FINER,"{0}  ::  Exception while Executing SQL  ::  \n{1}",new Object[] {config.getName(),sql});
			throw ex;
		}
		finally
		{
			// This runs on success and failure alike, so checks disabled above are re-enabled
			// before the connection is released.
			if(config.disableKeys())
			{
				QueryUtil.executeUpdate(config.getName()+" foreign key check enable",stmt,"set foreign_key_checks=1");
			}
			try
			{
				if(con != null)
				{
					con.close();
				}
				if(stmt != null)
				{
					stmt.close();
				}
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
		}
	}
}
