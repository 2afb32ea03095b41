package com.adventnet.la.framework;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Answers LAClientUtil.isServerAlreadyRunning: the body "LogAnalyzerServerRunning" tells that the
 * server is up.
 */
public class LAServerStatusServlet extends HttpServlet {

	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
		response.setContentType("text/plain");
		response.getWriter().print("LogAnalyzerServerRunning");
	}
}
