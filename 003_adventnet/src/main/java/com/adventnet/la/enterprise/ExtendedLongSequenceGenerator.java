/*
 * Supplies the first value for named ID sequences, raising it to the start id recorded in
 * enterprise.txt unless the sequence keeps its inherited value. Each instance reads the file once
 * when its fields are initialized, while the parsed start id is cached in a static field shared by
 * all instances.
 */
package com.adventnet.la.enterprise;

import com.adventnet.db.persistence.LongSequenceGenerator;
import com.adventnet.persistence.DataAccessException;

import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * ExtendedLongSequenceGenerator derives {@link com.adventnet.db.persistence.LongSequenceGenerator} and over-rides the basic getStartValue method, providing the startid-range for primary Key Generation.
 * This implementation will read the 'server.startidrange' value from server_home\enterprise.txt 
 * 
 *
 */
public class ExtendedLongSequenceGenerator extends LongSequenceGenerator {
	private static Logger out = Logger.getLogger(ExtendedLongSequenceGenerator.class.getName());
	private String enterpriseTxt = System.getProperty("server.home") + File.separator + "enterprise.txt";
	/**
	 * -1 means not yet parsed; after one successful parse, every instance reuses the cached value.
	 */
	private static long startID = -1;
	Properties installProps = getInstallProperties();

	@Override
	public Object getStartValue(){
		// These prefixes, plus Resources. and Hosts. on a converted collector, keep the inherited
		// currVal.
		if(this.name.startsWith("AaaService.") || this.name.startsWith("AaaRole.") || name.startsWith("SquidCacheCode.") || name.startsWith("FWAConfigCheckListDetails") || name.startsWith("FWAComplianceSectionDetails") || name.startsWith("GeoLocation") ){
			return currVal;
		}else{
			if(EnterpriseStartUpUtil.isConvertedCollector()){
				if(name.startsWith("Resources.")||name.startsWith("Hosts.")){
					return currVal;
				}
			}
			try {
				long startID = 0;
				// On an AS server the start id stays 0, so currVal is kept. A null installProps
				// throws inside this try and also falls back to currVal.
				if(!"AS".equals(installProps.getProperty("server.type"))){
					startID = getStartID();
				}
				// The start id can only raise the value: currVal 50 with start id 1000000 gives
				// 1000000, while currVal 2000000 is kept.
				if(startID > 0 && startID > currVal) {return new Long(startID); }
			} catch (Exception dExp) {
				dExp.printStackTrace();
			}
			return currVal;
		}
	}

	/**
	 * An error key or a missing range is caught and printed, and -1 is returned; getStartValue
	 * ignores it because it is not positive.
	 */
	private long getStartID() {
		try{
			if(startID !=-1){ return startID; }
			String error = installProps.getProperty("error");
			String startid = installProps.getProperty("server.startidrange");
			if(error != null || startid == null){
				throw new DataAccessException("FWA Enterprise Exception: Unable to reterive startid from Admin Server");
			}
			startID = new Long(startid);
		}catch(Exception exp){
			exp.printStackTrace();
		}
		return startID;
	}

	private Properties getInstallProperties(){
		Properties eProps = new Properties();
		try {
			File enterpriseTxtFile = new File(enterpriseTxt);
			try (FileInputStream in = new FileInputStream(enterpriseTxtFile)) {
				eProps.load(in);
			}
		}catch(Exception exp){
			exp.printStackTrace();
		}
		// null when the file is unreadable or has no entries.
		return (eProps.size() > 0) ? eProps : null;
	}

}
