/*
 * Builds and sends the HTTP requests that the distributed servlet answers, and turns the reply
 * headers into log entries or collector status updates. The admin server reaches managed servers
 * with process 2, 3 and 4 through managedServerPostRequest. That path adds a reqFrm header,
 * requires HTTP 200 and logs in again when a login page comes back. Managed servers reach the
 * admin server with process 1, 5 and 6 through adminServerPostRequest, which always appends a
 * HANDSHAKE_KEY parameter. Parameters travel in the query string as HttpParameter pairs, and only
 * the sync upload (process 1) has a request body. The public trigger, stop and reset methods log
 * every failure and do not throw.
 */
package com.adventnet.la.distributed;

import HTTPClient.HTTPResponse;
import HTTPClient.HttpOutputStream;
import HTTPClient.ModuleException;
import HTTPClient.NVPair;

import com.adventnet.la.enterprise.EnterpriseException;
import com.adventnet.la.enterprise.HTTPUtil;
import com.adventnet.la.enterprise.dc.DCManager;
import com.adventnet.la.util.ProductBundle;
import com.calvodex.ads.fw.api.RestAPIKey;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.logging.Level;

public class DistributedSystemServletHandler {

    /**
     * Asks a managed server to sync now. Only SCHEDULE_RESPONSE 1 changes anything, setting the
     * collector to IN_PROGRESS. A missing header, 2 or any other value becomes a ServletException
     * that the catch below only logs, so the caller cannot tell that it failed.
     */
    public static void triggerManagedServerSync(Long collectorID) {
        try {
            HttpParameter processHeader = new HttpParameter("process", (short) 2);
            ArrayList<HttpParameter> httpParameters = new ArrayList<>();
            httpParameters.add(processHeader);
            HTTPResponse httpResponse = managedServerPostRequest(collectorID, httpParameters);
            if (httpResponse.getHeader("SCHEDULE_RESPONSE") == null) {
                throw new DistributedSystemException.ServletException("No response for syncNow from - collectorID " + collectorID);
            }
            // A non-numeric header makes Short.valueOf throw NumberFormatException, which is
            // logged like the other failures.
            switch (Short.valueOf(httpResponse.getHeader("SCHEDULE_RESPONSE"))) {
                case 1 :
                    DistributedSystemProperties.LOGGER.log(Level.INFO, "Managed server schedule successfully triggered for - collectorID {0}", collectorID);
                    DistributedSystemUtil.AdminServerUtil.setDataCollectionStatus(collectorID, DistributedSystemConstants.DataCollectionStatus.IN_PROGRESS, DistributedSystemUtil.translateI18NKey("Collector.Setting.Request.Trig")); //No I18N
                    break;
                case 2 :
                    throw new DistributedSystemException.ServletException("Managed server schedule creation failed for - collectorID " + collectorID);
                default:
                    throw new DistributedSystemException.ServletException("Managed server schedule creation invalid case : " + httpResponse.getHeader("SCHEDULE_RESPONSE") + " for - collectorID " + collectorID);
            }
        }
        catch (Exception e) {
            DistributedSystemUtil.log(e);
        }
    }

    /**
     * Stops a managed server's sync schedule. On success the collector is marked STOPPED through
     * DCManager rather than AdminServerUtil, with the bundle's Stopped message.
     */
    public static void stopManagedServerSync(Long collectorID) {
        try {
            HttpParameter processHeader = new HttpParameter("process", (short) 3);
            ArrayList<HttpParameter> httpParameters = new ArrayList<>();
            httpParameters.add(processHeader);
            HTTPResponse httpResponse = managedServerPostRequest(collectorID, httpParameters);
            if (httpResponse.getHeader("SCHEDULE_RESPONSE") == null) {
                throw new DistributedSystemException.ServletException("No response for removeSchedule from - collectorID " + collectorID);
            }
            switch (Short.valueOf(httpResponse.getHeader("SCHEDULE_RESPONSE"))) {
                case 1 :
                    DistributedSystemProperties.LOGGER.log(Level.INFO, "Managed server stopSync successfully triggered for - collectorID {0}", collectorID);
                    DCManager.getInstance().updateDataCollectionStatus(collectorID, DistributedSystemConstants.DataCollectionStatus.STOPPED, ProductBundle.getInstance().getBundle().getString("Collector.Setting.Stopped")); //No I18N
                    break;
                case 2 :
                    throw new DistributedSystemException.ServletException("Managed server - stopSync failed for - collectorID " + collectorID);
                default:
                    throw new DistributedSystemException.ServletException("Managed server stopSync invalid case : " + httpResponse.getHeader("SCHEDULE_RESPONSE") + " for - collectorID " + collectorID);
            }
        }
        catch (Exception e) {
            DistributedSystemUtil.log(e);
        }
    }

    /**
     * Resets a managed server's sync state and can ask it to sync right away. Success is only
     * logged, and every failure is logged and swallowed.
     */
    public static void resetManagedServerSync(Long collectorID, boolean syncToo) {
        try {
            HttpParameter processHeader = new HttpParameter("process", (short) 4);
            // The boolean is sent as "true" or "false", which the servlet's Boolean.valueOf reads
            // back.
            HttpParameter syncTooHeader = new HttpParameter("syncToo", syncToo);
            ArrayList<HttpParameter> httpParameters = new ArrayList<>();
            httpParameters.add(processHeader);
            httpParameters.add(syncTooHeader);
            HTTPResponse httpResponse = managedServerPostRequest(collectorID, httpParameters);
            if (httpResponse.getHeader("RESET_RESPONSE") == null) {
                throw new DistributedSystemException.ServletException("No response for RESET_SYNCED_STATE from - collectorID " + collectorID);
            }
            switch (Short.valueOf(httpResponse.getHeader("RESET_RESPONSE"))) {
                case 1 :
                    DistributedSystemProperties.LOGGER.log(Level.INFO, "Managed server RESET_SYNCED_STATE success for - collectorID {0}", collectorID);
                    break;
                case 2 :
                    throw new DistributedSystemException.ServletException("Managed server - RESET_SYNCED_STATE failed for - collectorID " + collectorID);
                default:
                    throw new DistributedSystemException.ServletException("Managed server RESET_SYNCED_STATE invalid case : " + httpResponse.getHeader("RESET_RESPONSE") + " for - collectorID " + collectorID);
            }
        }
        catch (Exception e) {
            DistributedSystemUtil.log(e);
        }
    }

    /**
     * Adds process 1 and this server's start-ID range to the caller's list, so that list is
     * changed. The servlet's case 1 also reads buildNumber and syncType, and those must already be
     * in additionalParameters.
     */
    static HTTPResponse syncWithAdminServer(OutputStream os, ArrayList<HttpParameter> additionalParameters) throws IOException, EnterpriseException {
        HttpParameter processHeader = new HttpParameter("process", (short) 1);
        HttpParameter startIDHeader = new HttpParameter("startID", DistributedSystemProperties.getInstance().getEnterpriseProperties().getProperty("server.startidrange"));
        additionalParameters.add(processHeader);
        additionalParameters.add(startIDHeader);
        return adminServerPostRequest(os, additionalParameters);
    }
    
    /**
     * Posts the data in os to the admin server servlet
     * @param os data to post, expected to be a ByteArrayOutputStream
     * @param additionalParameters request parameters
     * @return httpResponse
     * @throws IOException
     * @throws EnterpriseException 
     */
    private static HTTPResponse adminServerPostRequest(OutputStream os, ArrayList<HttpParameter> additionalParameters) throws IOException, EnterpriseException {
        // HANDSHAKE_KEY is appended to the caller's list, so a list reused for a second request
        // carries the key twice. Because of that append, the size check always passes.
        final StringBuilder requestURL = new StringBuilder(AdminServerProperties.getAdminServerProperties().getServletURL());
        additionalParameters.add(new HttpParameter("HANDSHAKE_KEY", RestAPIKey.getKey()));
        if (additionalParameters.size() > 0) {
            requestURL.append("?").append(DistributedSystemUtil.formHttpParameters(additionalParameters));
        }
        
        HTTPResponse httpResponse;
        // The request is opened with the stream first and the body is written afterwards. Closing
        // the stream at the end of the try completes the body before the response is used.
        try (HttpOutputStream hos = new HttpOutputStream()) {
            NVPair nvpair1 = new NVPair("Pragma", "no-cache"); //No I18N
            NVPair[] headers = { nvpair1 };
            httpResponse = HTTPUtil.getInstance().Post(null, requestURL.toString(), hos, headers);
            // The cast requires os to be a ByteArrayOutputStream. Any other OutputStream causes a
            // ClassCastException after the request is already open.
            hos.write(((ByteArrayOutputStream) os).toByteArray());
            hos.flush();
        }
        return httpResponse;
    }

    /**
     * Posts the given parameters, with the handshake key appended, to the admin server servlet
     * @param additionalParameters
     * @return 
     * @throws EnterpriseException 
     */
    static HTTPResponse adminServerPostRequest(ArrayList<HttpParameter> additionalParameters) throws EnterpriseException {
        // The form data is empty here, so every value reaches the admin server only through the
        // query string.
        final StringBuilder requestURL = new StringBuilder(AdminServerProperties.getAdminServerProperties().getServletURL());
        additionalParameters.add(new HttpParameter("HANDSHAKE_KEY", RestAPIKey.getKey()));
        if (additionalParameters.size() > 0) {
            requestURL.append("?").append(DistributedSystemUtil.formHttpParameters(additionalParameters));
        }
        NVPair nvpair1 = new NVPair("Pragma", "no-cache"); //No I18N
        NVPair[] headers = { nvpair1 };
        return HTTPUtil.getInstance().Post(null, requestURL.toString(), new NVPair[0], headers);
    }

    static HTTPResponse managedServerPostRequest(Long collectorID, String servletURL, ArrayList<HttpParameter> httpParameters) throws DistributedSystemException.ManagedServerNotFoundException, EnterpriseException, IOException, HTTPClient.ModuleException, DistributedSystemException.ServletException {
        // The managed server's properties turn servletURL into a full URL. The two-argument
        // overload passes null for servletURL.
        StringBuilder requestURL = new StringBuilder(ManagedServerProperties.getManagedServerProperties(collectorID).getServletURL(servletURL));
        if (httpParameters.size() > 0) {
            requestURL.append("?").append(DistributedSystemUtil.formHttpParameters(httpParameters));
        }
        return managedServerPostRequest(collectorID, requestURL.toString());
    }

    private static HTTPResponse managedServerPostRequest(Long collectorID, ArrayList<HttpParameter> httpParameters) throws IOException, HTTPClient.ModuleException, EnterpriseException, DistributedSystemException.ServletException, DistributedSystemException.ManagedServerNotFoundException {
        return managedServerPostRequest(collectorID, null, httpParameters);
    }

    private static HTTPResponse managedServerPostRequest(Long collectorID, String requestURL) throws DistributedSystemException.ServletException, IOException, HTTPClient.ModuleException, EnterpriseException, DistributedSystemException.ManagedServerNotFoundException {
        // The properties are read before the call because the login path needs the base URL, the
        // user name and the access key.
        ManagedServerProperties msProperties = ManagedServerProperties.getManagedServerProperties(collectorID);
        NVPair nvpair1 = new NVPair("Pragma", "no-cache"); //No I18N
        NVPair nvpair2 = new NVPair("reqFrm", "fwaas"); //No I18N
        NVPair[] headers = { nvpair1, nvpair2 };
        HTTPResponse httpResponse = HTTPUtil.getInstance().Post(collectorID, requestURL, new NVPair[0], headers);
        int responseStatusCode;
        try {
            responseStatusCode = httpResponse.getStatusCode(); //This triggers actual call
        }
        catch(IOException | HTTPClient.ModuleException ex) {
            // The response stream is closed on every failure path before the exception, so the
            // connection is not left open.
            DistributedSystemUtil.safeClose(httpResponse.getInputStream());
            throw new DistributedSystemException.ServletException("HTTP call failed without response code, collectorID = " + collectorID);
        }
        
        if (responseStatusCode != 200) {
            DistributedSystemUtil.safeClose(httpResponse.getInputStream());
            throw new DistributedSystemException.ServletException("HTTP call failed with response code " + responseStatusCode + ", collectorID = " + collectorID);
        }
        else {
            /**
             * If the managed server session has expired, the login page comes back instead of the expected response.
             * In that case, login again here
             */
            if ("true".equals(httpResponse.getHeader("isLoginPage"))) { //No I18N
                DistributedSystemProperties.LOGGER.log(Level.INFO, "managedServerPostRequest : Entered isLoginPage for collectorID = {0}", collectorID);
                DistributedSystemUtil.safeClose(httpResponse.getInputStream());
                // The original request is not sent again after the login. When the login succeeds,
                // this method returns the login call's response, whose headers come from that
                // call.
                httpResponse = HTTPUtil.getInstance().login(collectorID, msProperties.getBaseURL(), msProperties.getUserName(), msProperties.getAccessKey());
                try {
                    responseStatusCode = httpResponse.getStatusCode(); //This triggers actual call
                }
                catch(IOException | HTTPClient.ModuleException ex) {
                    DistributedSystemUtil.safeClose(httpResponse.getInputStream());
                    throw new DistributedSystemException.ServletException("HTTP Login call failed without response code, collectorID = " + collectorID);
                }
                if (responseStatusCode != 200) {
                    DistributedSystemUtil.safeClose(httpResponse.getInputStream());
                    throw new DistributedSystemException.ServletException("HTTP Login call failed with response code " + responseStatusCode + ", collectorID = " + collectorID);
                }
                else {
                    // A second login page means the stored credentials were rejected, so this
                    // fails and does not retry again.
                    if ("true".equals(httpResponse.getHeader("isLoginPage"))) { //No I18N
                        DistributedSystemUtil.safeClose(httpResponse.getInputStream());
                        throw new DistributedSystemException.ServletException("Unable to login : Collector.Setting.Unable.Login, collectorID = " + collectorID);
                    }
                }
            }
        }
        return httpResponse;
    }

    /**
     * Asks the admin server to reset the session of the collector that this server's start ID maps
     * to. The outcome is only logged, and only RESET_RESPONSE 1 counts as success.
     */
    public static void resetSession() throws EnterpriseException, IOException, HTTPClient.ModuleException {
        
        ArrayList<HttpParameter> servletParam = new ArrayList<>();
        Long startID = DistributedSystemProperties.getInstance().getStartID();
        
        servletParam.add(new HttpParameter("process", Short.valueOf((short) 5)));
        servletParam.add(new HttpParameter("startID", startID));
        
        HTTPResponse httpResponse = adminServerPostRequest(servletParam);
        
        // A reply without RESET_RESPONSE makes Short.parseShort throw an unchecked
        // NumberFormatException. That happens, for example, when the servlet answers with only
        // SERVLET_RESPONSE 2 because it is not distributed.
        short resetResponse =  Short.parseShort(httpResponse.getHeader("RESET_RESPONSE"));
        
        if (resetResponse == 1) {
            DistributedSystemProperties.LOGGER.log(Level.INFO, "Successfully reseted the session in Admin server");
        }
        else {
            DistributedSystemProperties.LOGGER.log(Level.WARNING, "Reset Failed");
        }
    }

    /**
     * Adds process 6 to the caller's list. The admin servlet answers with a REGISTER_RESPONSE
     * header (0 on failure) and "key=value" body lines that the caller must read from the returned
     * response.
     */
    static HTTPResponse registerWithAdminServer(ArrayList<HttpParameter> registerParams) throws EnterpriseException {
                
        registerParams.add(new HttpParameter("process", Short.valueOf((short) 6)));
        
        HTTPResponse httpResponse = adminServerPostRequest(registerParams);
        
        return httpResponse;
    }

    /**
     * One query parameter that holds any value. toString joins the key and the value's own string
     * form, so ("process", (short) 2) prints "process=2" and a null value prints "key=null".
     */
    public static class HttpParameter {
        private String key; private Object value;

        HttpParameter(String key, Object value) {
            this.key = key;
            this.value = value;
        }

        @Override
        public String toString() {
            return key + "=" + value; //No I18N
        }
    }
}
