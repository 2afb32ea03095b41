/*
 * Registers this server with the admin server from the command line or from other callers. main
 * refuses any arguments, requires the enterprise file, reads the start ID range and calls
 * registerWithAdminServer, exiting with -1 on failure. Registration sends the start ID, build
 * number, DB type, web port, protocol and conversion flags, host name and an optional proxy flag.
 * On HTTP 200 with REGISTER_RESPONSE equal to "1", every returned property is written into the
 * enterprise file. Outcomes are printed between dashed banners, and the admin-server-down flag is
 * set only on a refused connection and cleared only on success.
 */
package com.adventnet.la.distributed;

import HTTPClient.HTTPResponse;

import java.io.File;
import java.io.PrintStream;
import java.net.ConnectException;
import java.util.ArrayList;
import java.util.Properties;
import java.util.Set;

/**
 * Used for converting the webclient as managed server
 *
 */
public class DistributedStartUpUtil {

  /**
   * Captured once when the class loads; all messages go to this stream.
   */
  private static PrintStream consoleOut = System.out;

  /**
   * Initiates the register operation to the admin server by invoking DistributedServlet on admin server.
   * @param args
   */
  public static void main(String args[]) {

    // Any argument at all prints the message and returns without registering.
    if(args != null && args.length > 0) {
      consoleOut.println("DistributedStarUpUtil: Usage - No Command Line argument ");
      return;
    }

    File enterpriseFile = new File(DistributedSystemConstants.Files.Enterprise.PATH);

    if(!enterpriseFile.exists()) {
      consoleOut.println("enterprise.txt is not available. Use ConvertToManagedServer.bat / ConvertToManagedServer.sh to register with the admin server.");
      return;
    }

    String startID = DistributedSystemUtil.getPropertyValue(DistributedSystemConstants.Files.Enterprise.PATH,"server.startidrange");

    if(!registerWithAdminServer(startID, false)) {
      System.exit(-1);
    }
  }

  /**
   * Initiates Register with admin server
   *
   *@param startID Startid of the Managed Server to be registered
   * @param isConverted and true if the managed server is registering after conversion.
   *@return true if the Managed Server is registered successfully. False if the registration has failed.
   */
  public static boolean registerWithAdminServer(String startID, boolean isConverted) {

    HTTPResponse httpResponse = null;

    try {
      Properties enterpriseProperties = DistributedSystemUtil.getPropertiesFromFile(DistributedSystemConstants.Files.Enterprise.PATH);
      ArrayList<DistributedSystemServletHandler.HttpParameter> registerParams = new ArrayList<>();
      // A missing webserver.protocol entry throws here and ends in the generic "Connect Support"
      // failure. The match is case-sensitive.
      Boolean useHttps = enterpriseProperties.getProperty("webserver.protocol").equals("https");

      String hostName = enterpriseProperties.getProperty("CollectorIP");
      String proxyConfig = enterpriseProperties.getProperty("proxy.host");

      registerParams.add(new DistributedSystemServletHandler.HttpParameter("startID",startID));
      registerParams.add(new DistributedSystemServletHandler.HttpParameter("buildNumber", DistributedSystemUtil.getBuildNumber()));
      registerParams.add(new DistributedSystemServletHandler.HttpParameter("dbType", DistributedSystemUtil.getActiveDBName()));
      registerParams.add(new DistributedSystemServletHandler.HttpParameter("webServer.port", enterpriseProperties.getProperty("webserver.port")));
      registerParams.add(new DistributedSystemServletHandler.HttpParameter("useHttps", useHttps));
      registerParams.add(new DistributedSystemServletHandler.HttpParameter("isConverted", isConverted));

      // A blank or missing CollectorIP falls back to the local host name.
      if(hostName == null || hostName.trim().length() == 0) {
        hostName = DistributedSystemUtil.getHostName();
      }
      registerParams.add(new DistributedSystemServletHandler.HttpParameter("hostName",hostName));

      // Only the fact that a proxy host is configured is sent, not the host itself.
      if(proxyConfig != null && !proxyConfig.isEmpty()){
        registerParams.add(new DistributedSystemServletHandler.HttpParameter("proxyConfig","true"));
      }

      httpResponse = DistributedSystemServletHandler.registerWithAdminServer(registerParams);

      // the request has been accepted.
      if(httpResponse.getStatusCode() == 200) {

        // registration data returned.
        Properties returnedProperties = new Properties();
        String responseHeader = httpResponse.getHeader("REGISTER_RESPONSE");

        returnedProperties.load(httpResponse.getInputStream());

        String registerStatus = String.valueOf(1);

        // A response other than "1" records the returned error in the enterprise file, prints it
        // and fails. A missing header throws and falls into the generic catch.
        if(!responseHeader.equals(registerStatus)) {
          DistributedSystemUtil.updateEnterpriseProperties("error", returnedProperties.getProperty("error"));
          printUsage(returnedProperties.getProperty("error"));
          return false;
        }

        Set<Object> keys = returnedProperties.keySet();

        String path = DistributedSystemConstants.Files.Enterprise.PATH;

        // After each returned key is written, the isDeleted and error markers are removed, so
        // neither survives a successful registration.
        for(Object key : keys) {
          DistributedSystemUtil.updateEnterpriseProperties((String) key, returnedProperties.getProperty((String) key));
          DistributedSystemUtil.deleteKeyFromEnterpriseProperties(path, "isDeleted");
          DistributedSystemUtil.deleteKeyFromEnterpriseProperties(path, "error");
        }
        DistributedSystemProperties.reinitialize();
      }
      else {
        printUsage("Register Failed, Admin server answered HTTP " + httpResponse.getStatusCode());
        return false;
      }
      // Reached only after an accepted registration, so the down flag is cleared only on success.
      DistributedSystemParameters.setAdminServerDown(false);
    }
    catch (ConnectException e) {
      printUsage("Register Failed, Admin server is down please try after starting admin server");
      DistributedSystemParameters.setAdminServerDown(true);
      return false;
    }
    catch (Exception e) {
      printUsage("Register Failed, Connect Support");
      return false;
    }
    printUsage("Successfully registered with the admin server.");

    return true;
  }

  /**
   * Prints any message, not only usage text, framed by two double-dash banners.
   */
  private static void printUsage(String responseHeader) {
    consoleOut.println("-----------------------------------------------------------" + System.lineSeparator() + "-----------------------------------------------------------");
    consoleOut.println(responseHeader);
    consoleOut.println("-----------------------------------------------------------" + System.lineSeparator() + "-----------------------------------------------------------");
  }
}
