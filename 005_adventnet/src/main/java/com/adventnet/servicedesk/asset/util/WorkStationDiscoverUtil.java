package com.adventnet.servicedesk.asset.util;

import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

public class WorkStationDiscoverUtil {

	private static final Logger LOGGER = Logger.getLogger(WorkStationDiscoverUtil.class.getName());

	static {
		// Both libraries load once, when the class is first initialized, so the native methods
		// below can be called. If either library is missing, initialization fails with
		// UnsatisfiedLinkError, and later uses of the class fail with NoClassDefFoundError.
		System.loadLibrary("AssetUtil");
		System.loadLibrary("ADGroups");
	}

	/**
	 * Retrieves the Domain Names available in the Network
	 */
	public native String[] getDomains();

	/**
	 * Retrieves the Organization Units of the specified domain
	 */
	public native ArrayList getOUsInDomain(String domainName, String domainAdmin, String domainAdminPassword, String addHost, boolean protocol);

	/**
	 * Retrieves the users under the specified domain
	 */
	public native String[] getADUsers(String domainName, String domainAdmin, String domainAdminPassword, String adHost, String rdnArray, boolean protocol);

	/**
	 * Retrieves the computers added in the specified domain
	 */
	public native String[] getADComputers(String domainName, String domainAdmin, String domainAdminPassword, String adHost);

	/**
	 * Retrieves the groups from the specified domain
	 */

	public native ArrayList GetGroups(String domainName, String domainAdmin, String domainAdminPassword, String addHost);

	/**
	 * Retrieves the users under the specified group from the specified domain
	 */
	public native String[] GetGroupBasedUsers(String domainName, String domainAdmin, String domainAdminPassword, String addHost, String qualifiedGroup);

	/**
	 * Retrieves the combined list of Groups and Organization Units from the
	 * specified domain
	 */

	public native ArrayList getStaticOUsandGroups(String domainName, String domainAdmin, String domainAdminPassword, String addHost, String[] domainSID, boolean protocol);

	/**
	 * Checks whether the specified domain name is valid
	 */

	public native boolean isvalidDomainName(String domainName, String domainAdmin, String domainAdminPassw, String addHost);

	public void agentLog(String agentMsg) {
		// agentMsg fills the {0} placeholder at INFO level, so braces inside the message are not
		// parsed as placeholders.
		LOGGER.log(Level.INFO, "Log message from Agent : {0}", agentMsg);
	}

	public int getAdventNetErrorCode(String errStr) throws Exception {
		// The result is always 0, and errStr is not read.
		int errorCodeInt = 0;
		return errorCodeInt;
	}
}
