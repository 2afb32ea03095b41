package com.adventnet.la.enterprise.dc;

import HTTPClient.Codecs;
import HTTPClient.HTTPResponse;
import HTTPClient.HttpOutputStream;
import HTTPClient.NVPair;

import com.adventnet.la.distributed.DistributedSystemUtil;
import com.adventnet.la.enterprise.EnterpriseException;
import com.adventnet.la.enterprise.HTTPUtil;
import com.adventnet.la.util.ProductBundle;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.security.CipherUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.net.ConnectException;
import java.nio.charset.StandardCharsets;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Admin server: the scheduled poll of one managed server (collector). It asks the collector's
 * SendDataServlet, signed in as the collector's user, whether its build fits the admin's and for
 * its central archive state, and records the outcome in DataCollectionStatus and
 * Collectors.COLLECTOR_STATUS. Subclasses add the central archive hooks.
 */
public class DataCollector implements Runnable
{
	private static final Logger LOGGER = Logger.getLogger(DataCollector.class.getName());

	protected Long collectorID;
	protected boolean filesReceived = false;
	protected boolean resetAfterTransfer = false;
	protected boolean updateLicenseManager = false;
	protected String sshServerParams = "";
	protected String successAFIDs = "";

	public DataCollector(Row details)
	{
		collectorID = (Long) details.get("CID");
	}

	@Override
	public void run()
	{
		DCManager dcManager = DCManager.getInstance();
		try
		{
			// read again each time: the collector may have been edited or deleted
			Row collector = DistributedSystemUtil.AdminServerUtil.getCollectorRow(collectorID);
			if (collector == null)
			{
				return;
			}
			String baseURL = (Boolean.TRUE.equals(collector.get("USEHTTPS")) ? "https://" : "http://") + collector.get("HOSTNAME") + ":" + collector.get("WEBSERVERPORT") + "/" + System.getProperty("Context", "fw");
			updateLicenseManager = false;
			setCentralArchiveParams();
			String url = addSSHParams(baseURL + "/servlet/SendDataServlet?adminBuild=" + DistributedSystemUtil.getBuildNumber());
			HTTPResponse response = HTTPUtil.getInstance().Post(collectorID, url, new NVPair[0], new NVPair[] { new NVPair("Pragma", "no-cache") });
			if (response.getStatusCode() == 200 && "true".equals(response.getHeader("isLoginPage")))
			{
				response = HTTPUtil.getInstance().login(collectorID, baseURL, (String) collector.get("USERNAME"), (String) collector.get("ACCESS_KEY"));
			}
			if (response.getStatusCode() != 200 || "true".equals(response.getHeader("isLoginPage")))
			{
				throw new EnterpriseException("Collector " + collectorID + " answered HTTP " + response.getStatusCode() + ("true".equals(response.getHeader("isLoginPage")) ? ", Collector.Setting.Unable.Login" : ""));
			}
			String buildCompatibility = response.getHeader("BCResult");
			if ("UP".equals(buildCompatibility) || "DOWN".equals(buildCompatibility))
			{
				LOGGER.log(Level.INFO, "Collector {0} needs build {1} ({2})", new Object[] { collectorID, buildCompatibility, response.getHeader("buildVersion") });
				dcManager.handleBuildMismatch(collectorID);
				return;
			}
			String body = new String(response.getData(), StandardCharsets.UTF_8);
			if ("error".equals(response.getHeader("status")))
			{
				dcManager.updateDataCollectionStatus(collectorID, 0, body);
				return;
			}
			// the archive part starts with its transfer state, after the answer's first line
			int archive = body.indexOf("isScpfileTransferComplete");
			processCentralArchive(new BufferedReader(new StringReader(archive < 0 ? "" : body.substring(archive))), DefaultDataSynchronizer.ARCHIVE_END);
			resetScpVariables();
			dcManager.updateDataCollectionStatus(collectorID, 1, ProductBundle.getInstance().getBundle().getString("Collector.Setting.Collection.Succ"));
			dcManager.updateCollectorStatus(collectorID, true);
			if (SyncUtil.getInstance().isApplyLicense(collectorID))
			{
				applyLicense(baseURL);
			}
		}
		catch (Exception e)
		{
			if (isConnectFailure(e))
			{
				LOGGER.log(Level.INFO, "Collector {0} cannot be reached: {1}", new Object[] { collectorID, e });
				dcManager.updateCollectorStatus(collectorID, false);
			}
			else
			{
				LOGGER.log(Level.SEVERE, "Data collection from collector " + collectorID + " failed", e);
				dcManager.updateDataCollectionStatus(collectorID, 0, ProductBundle.getInstance().getBundle().getString("Collector.Setting.Collection.Exce") + " " + e.getMessage());
			}
		}
	}

	private static boolean isConnectFailure(Throwable e)
	{
		for (Throwable cause = e; cause != null; cause = cause.getCause())
		{
			if (cause instanceof ConnectException)
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Sends the admin server's licence file (server.home/AdventNetLicense.xml) to the collector;
	 * when the collector got it intact, the collector is recorded as licensed.
	 */
	private void applyLicense(String baseURL) throws IOException, EnterpriseException, Exception
	{
		File license = new File(System.getProperty("server.home"), "AdventNetLicense.xml");
		if (!license.isFile())
		{
			return;
		}
		NVPair[] contentType = new NVPair[1];
		byte[] data = Codecs.mpFormDataEncode(new NVPair[0], new NVPair[] { new NVPair("license", license.getPath()) }, contentType);
		HttpOutputStream body = new HttpOutputStream(data.length);
		HTTPResponse response = HTTPUtil.getInstance().Post(collectorID, baseURL + "/servlet/SendDataServlet?process=applyLic&license_AS_md5sum=" + CipherUtil.getMD5Sum(license), body, contentType);
		body.write(data);
		body.close();
		if ("true".equals(response.getHeader("license_md5sum_check")))
		{
			SyncUtil.getInstance().updateLicenseStatus(collectorID);
		}
	}

	/**
	 * Reads the central archive part of the collector's answer (nothing is done with it here).
	 */
	protected void processCentralArchive(BufferedReader br, String end) throws EnterpriseException
	{
	}

	/**
	 * Prepares the SSH parameters of the central archive for the next poll.
	 */
	protected void setCentralArchiveParams()
	{
	}

	/**
	 * The poll URL with the central archive parameters added.
	 */
	protected String addSSHParams(String url)
	{
		return url;
	}

	/**
	 * Clears what the central archive reported once it has been sent on.
	 */
	protected void resetScpVariables()
	{
	}
}
