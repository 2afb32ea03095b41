/*
 * Reports central archiving as on when SystemConfigurations has a row with the name
 * centralArchiveStatus and the value "true"; any number of such rows counts. A query failure is
 * printed and reported as off.
 */
package com.adventnet.la.enterprise.dc;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;

public class ELADataSynchronizer extends DefaultDataSynchronizer {
	protected boolean getCentralArchiveStatus() {
		boolean status=false;
	    
	    try {
			Criteria nameCrit = new Criteria(new Column("SystemConfigurations", "CONF_NAME"), "centralArchiveStatus", 0);
			Criteria valueCrit = new Criteria(new Column("SystemConfigurations", "CONF_VALUE"), "true", 0);
			DataObject sysConfigDO = DataAccess.get("SystemConfigurations",nameCrit.and(valueCrit));
			if (sysConfigDO.size("SystemConfigurations") > 0) {
				status = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	    
	    return status;
	}
}
