/*
 * Moves each sequence up to this server's enterprise start ID on init, but only when the
 * sequence's current value is lower. The start ID is read from the SeqGenState row named
 * server.startidrange. If that row does not exist, the value comes from enterprise.txt and is then
 * written into SeqGenState. Once loaded, it is cached in a static field that all generator
 * instances share.
 */
package com.adventnet.la.enterprise;

import com.adventnet.db.persistence.LongSequenceGenerator;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.PersistenceException;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;

import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;
import java.util.logging.Logger;

public class ExtendedLongSequenceGenerator extends LongSequenceGenerator
{
	private static Logger out = Logger.getLogger(ExtendedLongSequenceGenerator.class.getName());
	
	/**
	 * This must stay declared above installProps. Field initializers run in order, so
	 * getInstallProperties would otherwise read a path that has not been set yet.
	 */
	private String enterpriseTxt = System.getProperty("server.home") + File.separator + "enterprise.txt";
	/**
	 * A value of -1 means the start ID is not loaded yet. The local variable of the same name in
	 * init hides this field.
	 */
	private static long startID  = -1;
	Properties installProps  = getInstallProperties(); 
	
	@Override
	public void init( String name ) throws PersistenceException
	{
		super.init(name);
		// These sequences are never realigned.
		if((this.name.startsWith("AaaService.")) || (this.name.startsWith("AaaRole.")) || (this.name.startsWith("SquidCacheCode.")))
		{	
			return;
		}
		//Sequence Generator state is not aligned with the start ID for the converted collector
		else if (EnterpriseStartUpUtil.isConvertedCollector() && (this.name.startsWith("Resources.") || this.name.startsWith("Hosts.") ))
		{
			return;
		}
		long startID = 0;
		try
		{
			// An "AS" server, or one without enterprise.txt, keeps 0 here, so its sequences stay as they are.
			if (installProps != null && !"AS".equals(installProps.getProperty("server.type"))) 
			{
				startID=getStartID();
			}
			// A start ID of 0, or the -1 left by a failed lookup, never moves the sequence. A
			// sequence that is already past the start ID is never moved back.
			if (startID>0 && startID > currVal){
				setValue(new Long(startID));
			}
		}
		catch(DataAccessException dExp)
		{
			dExp.printStackTrace();
		}
	}
		
	private long getStartID()
	{
		try{
			// After the first successful load, later generators return the cached value without
			// querying again.
			if(startID != -1L){
				return startID;
			}	
			SelectQueryImpl sql = new SelectQueryImpl(new Table("SeqGenState"));
			sql.addSelectColumn(new Column("SeqGenState","*"));
			sql.setCriteria(new Criteria(new Column("SeqGenState","SEQNAME"),"server.startidrange",0));
			DataObject dobj = DataAccess.get(sql);
			// With no stored row, enterprise.txt supplies the value, and the new row makes later
			// startups read it from the database instead.
			if(dobj.isEmpty()){
				String error = installProps.getProperty("error");
				String startid = installProps.getProperty("server.startidrange");
				if(error != null || startid == null){
					throw new DataAccessException("FWA Enterprise Exception: Unable to reterive startid from Admin Server");
				}
				Long id = new Long(startid);
				startID = id;
				Row r = new Row("SeqGenState");
				r.set(1,"server.startidrange");
				r.set(2,id);
				dobj = new WritableDataObject();
				dobj.addRow(r);
				dobj = DataAccess.add(dobj);
			}else{
				// Reads CURRENTBATCHEND from the stored server.startidrange row.
				Long id = (Long)dobj.getFirstValue("SeqGenState","CURRENTBATCHEND");
				startID = id;
			}
		}catch(Exception exp){
			exp.printStackTrace();
		}
		return startID;
	}
	
	private Properties getInstallProperties()
	{
		Properties eProps = new Properties();
		try
		{
			File enterpriseTxtFile  = new File(enterpriseTxt);
			FileInputStream fis = new FileInputStream(enterpriseTxtFile);
			try
			{
				eProps.load(fis);
			}
			finally
			{
				fis.close();
			}
		}
		catch(Exception exp)
		{
			exp.printStackTrace();
		}
		// A null result covers both an unreadable file and an empty one. In either case init skips
		// the start ID entirely.
		return eProps.size()>0?eProps:null;
	}
}
