// Stand-in for the framework's handshake key API (HSKEY_AUTHENTICATOR): answers SUCCESS when the posted HANDSHAKE_KEY is this installation's REST API key, else FAILURE.
package com.calvodex.ads.fw.api;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class HandshakeKeyAuthenticator extends HttpServlet {

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        resp.setContentType("text/plain");
        resp.getWriter().print(RestAPIKey.getKey().equals(req.getParameter("HANDSHAKE_KEY")) ? "SUCCESS" : "FAILURE");
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        doPost(req, resp);
    }
}
