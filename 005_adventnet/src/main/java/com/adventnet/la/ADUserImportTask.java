/*
 * Runs as a task engine job that re-imports Active Directory users for each domain that has
 * imported OUs or groups. executeTask loads two results through getADDO, one joined to
 * ADOrganizationalUnits and one to ADGroups, and keeps one ActiveDirectoryInfo row per
 * DEFAULTDOMAIN. For each such domain it collects the ADSPATH values of that domain's OUs and
 * groups. It then decodes the stored password with getCodedPassword and passes the credentials and
 * paths to ImportADUserAction.loadADUsers. Any exception stops the run and is only logged.
 */
package com.adventnet.la;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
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

public class ADUserImportTask
  implements Task {
  private static final Logger LOGGER = Logger.getLogger(ADUserImportTask.class.getName());
  
  /**
   * The context is not read; everything the run needs comes from the database.
   */
  public void executeTask(TaskContext context) {
    try {
      LOGGER.log(Level.INFO, "Scheduled Import of Active Directory Users Started");
      DataObject OUDO = getADDO("ADOrganizationalUnits");
      DataObject grpDO = getADDO("ADGroups");
      LOGGER.log(Level.INFO, "ActiveDirectory OUDO :::::::::: {0} GroupDO:::::{1}", new Object[] {OUDO, grpDO});
      ArrayList adsPathList = new ArrayList();
      // The domain rows come from both the OU result and the group result, so a domain with
      // only imported OUs or only imported groups is visited once. If getADDO failed and
      // returned null, this throws, and the outer catch ends the whole run.
      ArrayList adRows = new ArrayList();
      ArrayList domainNames = new ArrayList();
      DataObject[] adDOs = new DataObject[] {OUDO, grpDO};
      for (int i = 0; i < adDOs.length; i++) {
        Iterator rowItr = adDOs[i].getRows("ActiveDirectoryInfo");
        while (rowItr.hasNext()) {
          Row row = (Row)rowItr.next();
          if (!domainNames.contains(row.get("DEFAULTDOMAIN"))) {
            domainNames.add(row.get("DEFAULTDOMAIN"));
            adRows.add(row);
          }
        }
      }
      Iterator ADItr = adRows.iterator();
      while (ADItr.hasNext()) {
        Row ADRow = (Row)ADItr.next();
        String domainName = (String)ADRow.get("DEFAULTDOMAIN");
        String serverName = (String)ADRow.get("SERVERNAME");
        String userName = (String)ADRow.get("USERNAME");
        String password = (String)ADRow.get("PASSWORD");
        password = getCodedPassword(password);
        LOGGER.log(Level.FINER, "domainName :::::::: {0} serverName :::::::::: {1} userName :::::::: {2}", new String[] {
          domainName, 
          serverName, userName });
        // The filter matches DiscoveredDomains.NAME, which the join in getADDO ties to
        // DEFAULTDOMAIN, so only this domain's OUs and groups are taken from the shared results.
        Iterator OUItr = OUDO.getRows("ADOrganizationalUnits", new Criteria(new Column("DiscoveredDomains", "NAME"), domainName, 0));
        Iterator grpItr = grpDO.getRows("ADGroups", new Criteria(new Column("DiscoveredDomains", "NAME"), domainName, 0));
        while (OUItr.hasNext()) {
          Row OURow = (Row)OUItr.next();
          // OU paths are added first and group paths after them, both into the same list for this
          // domain.
          adsPathList.add((String)OURow.get("ADSPATH"));
        }
        while (grpItr.hasNext()) {
          Row grpRow = (Row)grpItr.next();
          adsPathList.add((String)grpRow.get("ADSPATH"));
        }
        LOGGER.log(Level.INFO, "OUList :::::::: {0}", adsPathList);


        // One import call is made per domain, and an exception from it reaches the outer catch, so
        // the domains after it are not imported in that run.
        new ImportADUserAction().loadADUsers(domainName, serverName, userName, password, adsPathList.toArray(), "19700101000000");
        // The list is reused across domains, so clearing it here keeps one domain's paths out of
        // the next domain's call.
        adsPathList.clear();
      }
      LOGGER.log(Level.INFO, "Scheduled Import of Active Directory Users finished");
    }
    catch (Exception exp) {
      LOGGER.log(Level.INFO, "Exception occured during the schedule import of Active Directory users");
      exp.printStackTrace();
    }
  }
  
  /**
   * Selects ActiveDirectoryInfo joined to DiscoveredDomains on DEFAULTDOMAIN = NAME, then to the
   * named table on DID = DOMAINID, keeping only rows whose ISIMPORTED is 1. The result holds rows
   * of all three tables. It returns null when the query throws.
   */
  private DataObject getADDO(String tableName)
  {
    DataObject ADDO = null;
    try {
      SelectQueryImpl sql = new SelectQueryImpl(new Table("ActiveDirectoryInfo"));
      sql.addSelectColumn(new Column("ActiveDirectoryInfo", "*"));
      sql.addSelectColumn(new Column("DiscoveredDomains", "*"));
      sql.addSelectColumn(new Column(tableName, "*"));
      
      sql.addJoin(new Join(new Table("ActiveDirectoryInfo"), new Table("DiscoveredDomains"), new String[] { "DEFAULTDOMAIN" }, new String[] { "NAME" }, 1));
      
      sql.addJoin(new Join(new Table("DiscoveredDomains"), new Table(tableName), new String[] { "DID" }, new String[] { "DOMAINID" }, 1));
      sql.setCriteria(new Criteria(new Column(tableName, "ISIMPORTED"), new Integer(1), 0));
      ADDO = PersistenceDBUtil.getPersistence().get(sql);
    } catch (Exception e) {
      e.printStackTrace();
    }
    return ADDO;
  }
  
  public void stopTask()
  {}
  
  // Every character except '0' is XORed with '0' to undo the stored encoding
  private String getCodedPassword(String pwd)
  {
    String coded_pwd = null;
    char[] c = pwd.toCharArray();
    // An empty password skips this block, so the method returns null rather than an empty string.
    if (c.length > 0) {
      for (int i = 0; i < c.length; i++) {
        // A '0' is left alone because '0' XOR '0' would give the NUL character. Other characters
        // flip the bits of 0x30; for example, 'A' (0x41) becomes 'q' (0x71).
        if (c[i] != '0') {
          c[i] ^= '0';
        } else {
          c[i] = c[i];
        }
      }


      coded_pwd = new String(c);
      LOGGER.log(Level.FINER, "Coded password computed");
    }
    return coded_pwd;
  }
}
