/*
 * Resets all data collectors when the SystemConfigurations entry EnterpriseSyncMigration_11130
 * holds "start", then rebuilds view-to-host-group mappings. It goes ahead only if every
 * DataCollectionStatus row has status 1 or 3. Each collector's task is stopped and its status set
 * to 3 before DeleteCollectorDetails.handleReset gets all CIDs. After a one-minute pause, each
 * user view whose VIEW_RESOURCE lists existing HostGroup IDs gets ELAViewGroupMapping rows. The
 * migration entry itself is not changed here.
 */
package com.adventnet.la.enterprise.dc;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.la.util.ProductBundle;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.ResourceBundle;

public class ResetDataCollectors implements Runnable {

	private boolean resetCollectorsAfterMigration() {
		boolean status = false;
		String enterpriseMigrationStatus = (String) getSysConfiguration("EnterpriseSyncMigration_11130");
		if (enterpriseMigrationStatus != null && enterpriseMigrationStatus.equals("start")) {
			try {
				SelectQuery sq = new SelectQueryImpl(Table.getTable("DataCollectionStatus"));
				Criteria crit = new Criteria(Column.getColumn("DataCollectionStatus" , "COLLECTION_STATUS"),1 ,0);
				crit = crit.or(new Criteria(Column.getColumn("DataCollectionStatus" , "COLLECTION_STATUS"),3 ,0));
				sq.addSelectColumn(Column.getColumn("DataCollectionStatus", "*"));
				DataObject allCollectorsDo = DataAccess.get(sq);
				// The criteria are set only after the first query, so allCollectorsDo holds every
				// collector and upCollectorsDo only those with status 1 or 3.
				sq.setCriteria(crit);
				DataObject upCollectorsDo = DataAccess.get(sq);
				ResourceBundle rb = ProductBundle.getInstance().getBundle();

				// Equal counts mean no collector has another status. With no collectors both
				// counts are zero, so it goes ahead with an empty CID array.
				if(upCollectorsDo.size("DataCollectionStatus") == allCollectorsDo.size("DataCollectionStatus")){
					Iterator itr = upCollectorsDo.getRows("DataCollectionStatus");
					String [] cids = new String[upCollectorsDo.size("DataCollectionStatus")];
					DCManager dcManager =  DCManager.getInstance();
					for(int i = 0; itr.hasNext();i++){
						Row row = (Row)itr.next();
						cids[i] = row.get("CID").toString();
						// Each task is stopped before its status is changed.
						dcManager.stopCollectorTask(new Long(cids[i]),true,false);
						dcManager.updateDataCollectionStatus(new Long(cids[i]), 3, rb.getString("Collector.Setting.Reset.Trig"));
					}

					try {
						DeleteCollectorDetails.getInstance().handleReset(cids);
						status = true;
					} catch (Exception e) {
						e.printStackTrace();
						// If the reset fails, each collector gets status 0 with a message that
						// includes the exception. The method then returns false, but the mapping
						// step below still runs.
						for(int i=0; i<cids.length;i++) {
							dcManager.updateDataCollectionStatus(new Long(cids[i]), 0, rb.getString("Collector.Setting.Support.Person") + " " +e);
						}
					}

					//adding hgid to ELAViewGroupMapping table
					Thread.sleep(60*1000);

					//getting all Hgids
					DataObject hostGroupDO = DataAccess.get("HostGroup", (Criteria) null);
					// HostGroup IDs are kept as strings so they can be compared directly with the
					// split VIEW_RESOURCE text.
					ArrayList<String> hostGroupList = new ArrayList<String>();
					if(!hostGroupDO.isEmpty()) {
						Iterator hgItr = hostGroupDO.getRows("HostGroup");
						while(hgItr.hasNext()) {
							Row row = (Row) hgItr.next();
							hostGroupList.add(row.get("ID").toString());
						}
					}
					
					//getting all user views
					SelectQuery userResSq = new SelectQueryImpl(Table.getTable("UserResourceView"));
					Criteria userResCrit = new Criteria(Column.getColumn("UserResourceView", "VIEW_RESOURCE"), "1=1", 1);
					userResSq.setCriteria(userResCrit);
					userResSq.addSelectColumn(Column.getColumn("UserResourceView", "*"));
					DataObject userResDO = DataAccess.get(userResSq);

					DataObject groupMapDo = DataAccess.constructDataObject();
					if(!userResDO.isEmpty()) {
						Iterator gmItr = userResDO.getRows("UserResourceView");
						while(gmItr.hasNext()) {
							Row row = (Row) gmItr.next();
							Long viewID = (Long) row.get("VIEW_ID");
							String hgTempStr = row.get("VIEW_RESOURCE").toString();
							// Example: "4,7,9" with host groups 4 and 9 gives two rows, (view, 4)
							// and (view, 9). A part with spaces, such as " 4", does not match.
							String hostGroupArray[] = hgTempStr.split(",");

							//getting all hgids in view, if available updating to ViewGroupMapping table
							for(String id : hostGroupArray) {
								if(hostGroupList.contains(id)) {
									Row groupMapRow = new Row("ELAViewGroupMapping");
									groupMapRow.set("VIEW_ID", viewID);
									groupMapRow.set("GROUP_ID", Long.parseLong(id));
									groupMapDo.addRow(groupMapRow);
								}
							}
						}
						// All new mapping rows are written in one call, and only when some user
						// view row was found.
						DataAccess.update(groupMapDo);
					}
				}
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
		return status;
	}

	/**
	 * Returns CONF_VALUE of the first row with this name, or null when there is no row or the
	 * lookup fails.
	 */
	private Object getSysConfiguration (String parameter){
		try {
			Criteria criteria = new Criteria(Column.getColumn("SystemConfigurations", "CONF_NAME"), parameter, 0);
			DataObject keyStoreDO = DataAccess.get("SystemConfigurations", criteria);
			if (keyStoreDO.isEmpty()) {
				return null;
			}
			return keyStoreDO.getFirstRow("SystemConfigurations").get("CONF_VALUE");
		} catch (Exception exp) {
			exp.printStackTrace();
			return null;
		}
	}

	/**
	 * The boolean result of the reset is discarded.
	 */
	@Override
	public void run() {
		resetCollectorsAfterMigration();
	}
}
