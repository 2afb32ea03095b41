/*
 * Runs as a scheduled task that imports Active Directory users for every domain that has
 * organizational units or groups marked as imported. getADDO runs one joined query per table,
 * linking the domain credential rows, the discovered domains and either the OU or the group rows.
 * executeTask collects each distinct domain from both results, decrypts its stored password, and
 * gathers that domain's OU and group ADSPATH values. It then passes them to
 * ImportADUserAction.loadADUsers, one call per domain. Any exception ends the whole run and is
 * only logged.
 */
package com.adventnet.la;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.la.util.EnDecryptImplSingleton;
import com.adventnet.la.util.PersistenceDBUtil;
import com.adventnet.la.webclient.ImportADUserAction;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ADUserImportTask implements Task
{
    private static final Logger LOGGER = Logger.getLogger(ADUserImportTask.class.getName());

    /**
     * Fetches both data objects before any domain is processed, so every import in one run works
     * from the same snapshot of flagged OUs and groups.
     */
    public void executeTask(TaskContext context)
    {
        try
        {
            LOGGER.log(Level.INFO, "Scheduled Import of Active Directory Users Started");
            DataObject OUDO = getADDO("ADOrganizationalUnits");
            DataObject grpDO = getADDO("ADGroups");
            LOGGER.log(Level.INFO, "ActiveDirectory OUDO :::::::::: {0} GroupDO:::::{1}", new Object[]{OUDO, grpDO});
            ArrayList adsPathList = new ArrayList();
            // The domain rows come from both the OU result and the group result, so a domain with
            // only imported OUs or only imported groups is visited once.
            ArrayList adRows = new ArrayList();
            ArrayList domainNames = new ArrayList();
            // getADDO returns null when its query fails; the first getRows call here then throws,
            // and the outer catch ends the run before any domain is imported.
            DataObject[] adDOs = new DataObject[]{OUDO, grpDO};
            for (int i = 0; i < adDOs.length; i++)
            {
                Iterator rowItr = adDOs[i].getRows("ActiveDirectoryInfo");
                while (rowItr.hasNext())
                {
                    Row row = (Row) rowItr.next();
                    // Only the first row seen for each DEFAULTDOMAIN is kept. If domain X appears
                    // in the OU result and again in the group result, the group row is skipped, so
                    // X gets one loadADUsers call built from the OU row's server and credentials.
                    if (!domainNames.contains(row.get("DEFAULTDOMAIN")))
                    {
                        domainNames.add(row.get("DEFAULTDOMAIN"));
                        adRows.add(row);
                    }
                }
            }
            Iterator ADItr = adRows.iterator();
            while (ADItr.hasNext())
            {
                Row ADRow = (Row) ADItr.next();
                String domainName = (String) ADRow.get("DEFAULTDOMAIN");
                String serverName = (String) ADRow.get("SERVERNAME");
                String userName = (String) ADRow.get("USERNAME");
                // The stored password is decrypted once per domain and passed only to loadADUsers.
                String password = EnDecryptImplSingleton.getInstance().decrypt((String) ADRow.get("PASSWORD"));

                LOGGER.log(Level.FINER, "domainName :::::::: {0} serverName :::::::::: {1} userName :::::::: {2}", new String[]{domainName, serverName, userName});
                // Each data object holds rows for every domain, so both iterators are narrowed to
                // rows whose DiscoveredDomains NAME matches the current domain.
                Iterator OUItr = OUDO.getRows("ADOrganizationalUnits", new Criteria(new Column("DiscoveredDomains", "NAME"), domainName, 0) );
                Iterator grpItr = grpDO.getRows("ADGroups", new Criteria(new Column("DiscoveredDomains", "NAME"), domainName, 0) );
                while(OUItr.hasNext()){
                    Row OURow = (Row)OUItr.next();
                    adsPathList.add((String) OURow.get("ADSPATH"));
                }
                while(grpItr.hasNext()){
                    Row grpRow = (Row)grpItr.next();
                    adsPathList.add((String) grpRow.get("ADSPATH"));
                }
                LOGGER.log(Level.INFO, "OUList :::::::: {0}", adsPathList);
                // The OU paths come first in the array, then the group paths. toArray copies the
                // list, so the clear that follows does not empty the array just passed.
                new ImportADUserAction().loadADUsers(domainName, serverName, userName, password, adsPathList.toArray(), "19700101000000");
                // Without this clear, the next domain's call would also receive the paths of every
                // domain handled before it.
                adsPathList.clear();
            }
            LOGGER.log(Level.INFO, "Scheduled Import of Active Directory Users finished");
        }
        catch (Exception exp)
        {
        	LOGGER.log(Level.INFO, "Exception occured during the schedule import of Active Directory users");
            exp.printStackTrace();
        }
    }

    /**
     * Does nothing, so an import that has already started runs until it finishes or fails.
     */
    public void stopTask()
    {
    }

    /**
     * Returns the credential, domain and tableName rows joined on DEFAULTDOMAIN = NAME and DID =
     * DOMAINID, or null when the query throws.
     */
    private DataObject getADDO(String tableName)
    {
        DataObject ADDO = null;
        try
        {
            SelectQueryImpl sql = new SelectQueryImpl(new Table("ActiveDirectoryInfo"));
            sql.addSelectColumn(new Column("ActiveDirectoryInfo", "*"));
            sql.addSelectColumn(new Column("DiscoveredDomains", "*"));
            sql.addSelectColumn(new Column(tableName, "*"));
            sql.addJoin(new Join(new Table("ActiveDirectoryInfo"), new Table("DiscoveredDomains"), new String[]{"DEFAULTDOMAIN"}, new String[]{"NAME"}, 1));
            sql.addJoin(new Join(new Table("DiscoveredDomains"), new Table(tableName), new String[]{"DID"}, new String[]{"DOMAINID"}, 1));
            // Only rows of the given table whose ISIMPORTED column is 1 are selected, which
            // decides which OUs and groups are imported.
            sql.setCriteria(new Criteria(new Column(tableName, "ISIMPORTED"), new Integer(1), 0));
            ADDO = PersistenceDBUtil.getPersistence().get(sql);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return ADDO;
    }
}
