/*
 * Supplies the user audit retention value for variable substitution. It reads CONF_VALUE from the
 * SystemConfigurations row whose CONF_NAME is userAuditRetention. The value is returned only when
 * it parses as an integer from 1 to 9999; an empty result or any other value gives null.
 */
package com.adventnet.la.util.dm;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

/*
 * This replace user audit retention key from system configuration table...
 */

public class UserAuditRetentionHandler extends DMProcessHandler
{
	private static final Logger LOGGER = Logger.getLogger(UserAuditRetentionHandler.class.getName());
	private static final String USER_AUDIT_RETENTION = "userAuditRetention";

	protected Object replaceVariablesFromOtherSources(String toBeReplaced)
	{
		Object replacement =  null;
		DataObject dataObject = null;
		SelectQuery    selectQuery = new SelectQueryImpl(Table.getTable("SystemConfigurations"));
		selectQuery.addSelectColumn(Column.getColumn(null, "*"));
		selectQuery.setCriteria(new Criteria(new Column("SystemConfigurations","CONF_NAME"), USER_AUDIT_RETENTION,0));

		try
		{
			dataObject     =  DataAccess.get(selectQuery);
			if(!dataObject.isEmpty())
			{
				Iterator iterator  = dataObject.getRows("SystemConfigurations");
				// Only the first matching row is used.
				if(iterator.hasNext())
				{
					Row row        = (Row) iterator.next();
					replacement    =  row.get("CONF_VALUE");
					// Example: "30" is returned as the stored object, unchanged. "0" or "10000" is
					// logged and gives null. A non-numeric value throws NumberFormatException,
					// which the catch below also turns into null.
					Integer auditRetention = Integer.parseInt(replacement.toString());
					if(auditRetention != null && auditRetention <= 9999 && auditRetention >= 1)
					{
						return replacement;
					}
					else
					{
						LOGGER.log(Level.INFO,"Wrong UserAuditRetention value is found in SystemConfiguration =  "+replacement);
                                                replacement  =  null;
					}
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
			replacement  =  null;
		}
		return replacement;
	}
}
