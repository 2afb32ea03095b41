/*
 * Serves the numbered "process" requests exchanged between the admin server and its managed
 * servers, and answers mainly through response headers. The process number chooses the branch: 1
 * ingests a managed server's sync data from the request body, 2 to 4 start, stop or reset the
 * local sync schedule, 5 resets a collector's session and 6 registers a managed server. In most
 * replies 1 means success and 2 means failure. The STATUS_CODE codes for sync come from
 * processManagedServerSyncData, which holds the per-startID AdminServerSyncHandler only while the
 * body is read. GET requests take the same path as POST.
 */
package com.adventnet.la.distributed;

import com.adventnet.persistence.Row;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.logging.Level;

import javax.servlet.ServletException;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONException;
import org.json.JSONObject;

public class DistributedSystemServlet extends HttpServlet {

    /**
     *
     * Handles the process requests exchanged between the admin server and the managed servers
     *
     */
    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        // A server that is not distributed refuses every process. It sets only SERVLET_RESPONSE,
        // so a caller that reads STATUS_CODE or RESET_RESPONSE finds no such header.
        if (!DistributedSystemProperties.getInstance().isDistributedServer()) {
            DistributedSystemProperties.LOGGER.log(Level.SEVERE, "DistributedSystemServlet : Cannot process since this is not a distributed system");
            resp.setHeader("SERVLET_RESPONSE", String.valueOf(2));
            return;
        }
        
        // Only a missing or empty value stops here. A non-numeric value such as "abc" passes this
        // check, then Short.valueOf throws NumberFormatException, and the generic catch reports
        // STATUS_CODE 2.
        if (req.getParameter("process") == null || req.getParameter("process").isEmpty()) {
            DistributedSystemProperties.LOGGER.log(Level.SEVERE, "Invalid process : {0}", req.getParameter("process"));
            resp.setHeader("SERVLET_RESPONSE", String.valueOf(2));
            return;
        }
        
        try {
            Short process = Short.valueOf(req.getParameter("process"));
            switch(process) {
                case 1 :
                    String adminServerBuild =  DistributedSystemProperties.getInstance().getBuildNumber();
                    String managedServerBuild = req.getParameter("buildNumber");
                    // A missing buildNumber counts as a mismatch. The exception skips all sync
                    // work and reaches the BuildMismatchException catch, which answers STATUS_CODE
                    // 8.
                    if ((managedServerBuild == null)  || !managedServerBuild.equals(adminServerBuild)) {
                        throw new DistributedSystemException.BuildMismatchException("Admin server : " + adminServerBuild + ", Managed server : " + managedServerBuild);
                    }
                    String startID = req.getParameter("startID");
                    // The validated start ID becomes the key under which
                    // processManagedServerSyncData acquires the sync handler.
                    Long startIDL = DistributedSystemUtil.AdminServerUtil.validateStartID(startID);
                    JSONObject status;

                    /**
                     * processManagedServerSyncData() reports any failure in the returned status
                     */
                    status = processManagedServerSyncData(startIDL, Short.valueOf(req.getParameter("syncType")), req.getInputStream());
                    // When the returned status has no STATUS_CODE the header falls back to "0",
                    // and when it has no EXCEPTION_MESSAGE it falls back to "NO_EXCEPTION". A
                    // missing syncType parameter makes Short.valueOf throw before any processing,
                    // so the generic catch answers STATUS_CODE 2.
                    resp.setHeader("STATUS_CODE", status.optString("STATUS_CODE", String.valueOf(0)));
                    resp.setHeader("EXCEPTION_MESSAGE", status.optString("EXCEPTION_MESSAGE", "NO_EXCEPTION"));
                    // Runs after each case-1 request that gets this far, including requests whose
                    // status reports a failure.
                    DistributedSystemParameters.setUpdateSession(true);
                    break;
                // Sent by triggerManagedServerSync, which accepts only SCHEDULE_RESPONSE 1 or 2.
                // Any failure of syncNow is logged and answered as 2, not passed up.
                case 2 :
                    try {
                        ManagedServerSyncScheduler.syncNow(DistributedSystemConstants.RequestFrom.DISTRIBUTED_SERVLET);
                        resp.setHeader("SCHEDULE_RESPONSE", String.valueOf(1));
                    }
                    catch (Exception e) {
                        DistributedSystemUtil.log(e);
                        resp.setHeader("SCHEDULE_RESPONSE", String.valueOf(2));
                    }
                    break;
                // Sent by stopManagedServerSync, and it uses the same 1 and 2 SCHEDULE_RESPONSE
                // answers as case 2.
                case 3 :
                    try {
                        ManagedServerSyncScheduler.stopSyncSchedule(DistributedSystemConstants.RequestFrom.DISTRIBUTED_SERVLET);
                        resp.setHeader("SCHEDULE_RESPONSE", String.valueOf(1));
                    }
                    catch (Exception e) {
                        DistributedSystemUtil.log(e);
                        resp.setHeader("SCHEDULE_RESPONSE", String.valueOf(2));
                    }
                    break;
                case 4 :
                    /**
                     * Reset the sync status.
                     * If the boolean syncToo is true, sync instantly.
                     */
                    try {
                        boolean success = ManagedServerSyncStateReset.resetSyncStatus(DistributedSystemConstants.RequestFrom.DISTRIBUTED_SERVLET);
                        DistributedSystemProperties.LOGGER.log(Level.FINE, "ManagedServerSyncServlet.doGet : reset success = {0}", success);
                        // setHeader replaces the value. If the reset succeeds but the follow-up
                        // syncNow throws, the catch below overwrites RESET_RESPONSE to 2.
                        resp.setHeader("RESET_RESPONSE", success ? String.valueOf(1) : String.valueOf(2));
                        // Boolean.valueOf is true only for "true" in any letter case, so a missing
                        // syncToo parameter means the reset runs without a sync.
                        if (Boolean.valueOf(req.getParameter("syncToo"))) {
                            DistributedSystemProperties.LOGGER.log(Level.FINE, "ManagedServerSyncServlet.doGet : syncNow = true");
                            ManagedServerSyncScheduler.syncNow(DistributedSystemConstants.RequestFrom.DISTRIBUTED_SERVLET);
                        }
                    }
                    catch (Exception e) {
                        DistributedSystemUtil.log(e);
                        resp.setHeader("RESET_RESPONSE", String.valueOf(2));
                    }
                    break;
                case 5 :
                    try {
                        String startIDStr = req.getParameter("startID");
                        // A missing or non-numeric startID makes Long.parseLong throw, which the
                        // catch answers with RESET_RESPONSE 2. Only a resetSession result equal to
                        // 200 (SC_OK) maps to 1.
                        Long collectorID = DistributedSystemUtil.AdminServerUtil.getCollectorIDFromStartID(Long.parseLong(startIDStr));
                        Row collectorRow = DistributedSystemUtil.AdminServerUtil.getCollectorRow(collectorID);
                        int stat = DistributedSystemUtil.AdminServerUtil.resetSession(collectorRow, collectorID);
                        resp.setHeader("RESET_RESPONSE", String.valueOf(stat == HttpServletResponse.SC_OK ? 1 : 2));
                    } catch(Exception ex) {
                        DistributedSystemUtil.log(ex);
                        resp.setHeader("RESET_RESPONSE", String.valueOf(2));
                    }
                    break;
                case 6 :
                    JSONObject postParam = new JSONObject();
                    // The writer is obtained before the try, so a failure here skips the
                    // REGISTER_RESPONSE header and reaches the outer generic catch.
                    PrintWriter printWriter = resp.getWriter();

                    try {

                        postParam.put("remoteIP", req.getRemoteAddr());
                        postParam.put("startID", req.getParameter("startID"));
                        postParam.put("buildNumber", req.getParameter("buildNumber"));
                        postParam.put("dbType", req.getParameter("dbType"));
                        postParam.put("webServer.port", req.getParameter("webServer.port"));
                        postParam.put("useHttps", req.getParameter("useHttps"));
                        postParam.put("isConverted", req.getParameter("isConverted"));
                        postParam.put("hostName", req.getParameter("hostName"));
                        // Only proxyConfig has a default, "false". The other request parameters
                        // are stored as they come.
                        String proxyConfig = req.getParameter("proxyConfig") != null ? req.getParameter("proxyConfig") : "false";
                        postParam.put("proxyConfig", proxyConfig);

                        JSONObject registerResponse = ManagedServerRegistration.registerManagedServerDetails(postParam);

                        // Every registration result except REGISTER_RESPONSE is written as a
                        // "key=value" body line. For example, a result of {a:1,
                        // REGISTER_RESPONSE:1} yields the body "a=1" and the header 1.
                        for (Iterator iterator = registerResponse.keys(); iterator.hasNext();) {
                            String key = (String )iterator.next();
                            if(!key.equals("REGISTER_RESPONSE")){
                               printWriter.println(key + "=" + registerResponse.get(key));
                            }
                        }
                        // JSONObject.get throws JSONException when the key is absent, so a result
                        // without REGISTER_RESPONSE ends in the catch below with header 0.
                        resp.setHeader("REGISTER_RESPONSE",String.valueOf(registerResponse.get("REGISTER_RESPONSE")));

                        
                    }
                    catch (Exception ex) {
                       ex.printStackTrace();
                       // the failure answer of ManagedServerRegistration, the one DistributedStartUpUtil reads
                       resp.setHeader("REGISTER_RESPONSE", String.valueOf(0));
                       printWriter.println("error=" + ex.getMessage());
                    }
                    break;
                default:
                    // An unknown number, for example 7, reaches the generic catch and gets
                    // STATUS_CODE 2.
                    throw new DistributedSystemException.InvalidCaseException("NO_CASE_FOUND_FOR_" + req.getParameter("process"));
            }
        }
        catch (DistributedSystemException.BuildMismatchException ex) {
            DistributedSystemProperties.LOGGER.log(Level.SEVERE, ex.getMessage());
            // The startID parameter is parsed again here because startIDL is out of scope. The
            // collector is marked BUILD_MISMATCH before the reply goes out.
            Long collectorID = DistributedSystemUtil.AdminServerUtil.getCollectorIDFromStartID(Long.valueOf(req.getParameter("startID")));
            DistributedSystemUtil.AdminServerUtil.setDataCollectionStatus(collectorID, DistributedSystemConstants.DataCollectionStatus.BUILD_MISMATCH, "Build number mismatch between admin and this distributed server");
            resp.setHeader("STATUS_CODE", String.valueOf(8));
            resp.setHeader("EXCEPTION_MESSAGE", ex.getMessage());
        }
        catch (Exception e) {
            // Cases 2 to 6 catch their own failures, so this catch mainly receives errors from
            // parsing the process number, from case 1 outside processManagedServerSyncData, from
            // the default branch and from getWriter.
            DistributedSystemUtil.log(e);
            resp.setHeader("STATUS_CODE", String.valueOf(2));
            resp.setHeader("EXCEPTION_MESSAGE", e.getMessage());
        }
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        this.doPost(req, resp);
    }
    
    /**
     * Converts each failure into a status JSON instead of throwing: SyncAlreadyRunningException
     * gives 4, ResourceNotFreeException gives 3, ManagedServerNotFoundException gives 5, and
     * anything else gives 2. On success the status is whatever processSyncData returns. The
     * declared JSONException can come only from the put calls in the catch blocks.
     */
    private JSONObject processManagedServerSyncData(Long startID, Short syncType, ServletInputStream inputStream) throws JSONException {
        JSONObject status = new JSONObject();
        AdminServerSyncHandler adminServerSyncHandler = null;
        try {
            adminServerSyncHandler = AdminServerSyncHandler.getSingleInstance(startID);
            DistributedSystemProperties.LOGGER.log(Level.INFO, "AdminServerSynchronizer : startID = {0}, syncType = {1}, acquired", new Object[]{startID, syncType});
            // An MS SQL setup decodes the body with the platform default charset, and other setups
            // use UTF-8. Try-with-resources closes the reader and, with it, the request input
            // stream.
            try (BufferedReader bufferedReader = new BufferedReader(DistributedSystemProperties.getInstance().getIsMsSql() ? new InputStreamReader(inputStream) : new InputStreamReader(inputStream, StandardCharsets.UTF_8))) {
                status = adminServerSyncHandler.processSyncData(bufferedReader, syncType);
            }
            DistributedSystemProperties.LOGGER.log(Level.INFO, "AdminServerSynchronizer : startID = {0}, syncType = {1}, status = {2}", new Object[]{startID, syncType, status});
        }
        catch (DistributedSystemException.SyncAlreadyRunningException ex) {
            DistributedSystemProperties.LOGGER.log(Level.SEVERE, ex.getMessage());
            status.put("STATUS_CODE", 4);
            status.put("EXCEPTION_MESSAGE", ex.getMessage());
        }
        catch (DistributedSystemException.ResourceNotFreeException ex) {
            DistributedSystemProperties.LOGGER.log(Level.SEVERE, ex.getMessage());
            Long collectorID = DistributedSystemUtil.AdminServerUtil.getCollectorIDFromStartID(startID);
            // The collector is marked IN_PROGRESS with a waiting-for-resource message, so the
            // sender sees code 3 and the collection status does not show a failure.
            DistributedSystemUtil.AdminServerUtil.setDataCollectionStatus(collectorID, DistributedSystemConstants.DataCollectionStatus.IN_PROGRESS,DistributedSystemUtil.translateI18NKey("Collector.Setting.Collection.WaitingForResource"));
            status.put("STATUS_CODE", 3);
            status.put("EXCEPTION_MESSAGE", ex.getMessage());
        }
        catch (DistributedSystemException.ManagedServerNotFoundException ex) {
            DistributedSystemProperties.LOGGER.log(Level.SEVERE, ex.getMessage());
            status.put("STATUS_CODE", 5);
            status.put("EXCEPTION_MESSAGE", ex.getMessage());
        }
        catch (Exception e) {
            DistributedSystemUtil.log(e);
            status.put("STATUS_CODE", 2);
            status.put("EXCEPTION_MESSAGE", e.getMessage());
        }
        finally {
            // The handler is null only when getSingleInstance threw, so nothing was acquired.
            // Otherwise it is released whether or not processing succeeded.
            if (adminServerSyncHandler != null) {
                adminServerSyncHandler.releaseDataProcessor();
                DistributedSystemProperties.LOGGER.log(Level.INFO, "AdminServerSynchronizer : startID = {0}, syncType = {1}, released", new Object[]{startID, syncType});
            }
        }
        return status;
    }
}
