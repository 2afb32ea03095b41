/*
 * Builds the admin server's base address once from the enterprise properties file and caches it in
 * a lazily created shared instance. The address is assembled from the protocol, host, port and
 * context entries. reinitialize drops the cached instance, so the next getAdminServerProperties
 * call rereads the file.
 */
package com.adventnet.la.distributed;

import java.util.Properties;

/**
 * Represents the Admin Server properties
 *
 */
public class AdminServerProperties
{
	private static AdminServerProperties adminServerProperties;	

	private String baseURL;
	
  static synchronized AdminServerProperties getAdminServerProperties()
  {
    if(adminServerProperties == null)
    {
      adminServerProperties = new AdminServerProperties();
    }
    return adminServerProperties;
  }
  
	static void reinitialize()
	{
		adminServerProperties = null;
	}
  
  private AdminServerProperties()
	{
  	Properties enterpriseProperties = DistributedSystemUtil.getPropertiesFromFile(DistributedSystemConstants.Files.Enterprise.PATH);
		
  	boolean useHTTPS = "https".equalsIgnoreCase(enterpriseProperties.getProperty("adminserver.webserver.protocol"));
  	String hostName = enterpriseProperties.getProperty("adminserver.hostname");
  	String portNumber = enterpriseProperties.getProperty("adminserver.webserver.port");
  	String context = enterpriseProperties.getProperty("context");
  	
		baseURL = (useHTTPS ? "https://" : "http://")+hostName+":"+portNumber+"/" + context;
	}

	String getBaseURL()
	{
		return baseURL;
	}
	
	String getServletURL() {
		return getBaseURL() + "/servlet/distributed";
	}
}
