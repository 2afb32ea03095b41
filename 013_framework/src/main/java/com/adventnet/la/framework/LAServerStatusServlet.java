package com.adventnet.la.framework;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Answers LAClientUtil.isServerAlreadyRunning: the body "LogAnalyzerServerRunning" tells that the
 * server is up, which it answers only once the start has ended (before: HTTP 503).
 */
public class LAServerStatusServlet extends HttpServlet {

	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
		if (!com.adventnet.mfw.Starter.isStarted()) {
			response.sendError(HttpServletResponse.SC_SERVICE_UNAVAILABLE);
			return;
		}
		response.setContentType("text/plain");
		response.getWriter().print("LogAnalyzerServerRunning");
	}
}
