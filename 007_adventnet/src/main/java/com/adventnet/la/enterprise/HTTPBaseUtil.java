package com.adventnet.la.enterprise;

import HTTPClient.HTTPConnection;

import java.net.URL;
import java.util.Properties;

/**
 * HTTP connections to the Admin Server, through the proxy of enterprise.txt (proxy.host,
 * proxy.port) once setProxyToHttpConnection has been given it.
 */
public class HTTPBaseUtil {

	private static HTTPBaseUtil instance = null;
	private String proxyHost = null;
	private int proxyPort = 80;

	public static synchronized HTTPBaseUtil getInstance() {
		if (instance == null) {
			instance = new HTTPBaseUtil();
		}
		return instance;
	}

	public void setProxyToHttpConnection(Properties eProps) {
		proxyHost = eProps.getProperty("proxy.host");
		proxyPort = Integer.parseInt(eProps.getProperty("proxy.port", "80").trim());
	}

	public HTTPConnection getHTTPConnection(String url) throws Exception {
		HTTPConnection con = new HTTPConnection(new URL(url));
		if (proxyHost != null && !"".equals(proxyHost)) {
			con.setCurrentProxy(proxyHost, proxyPort);
		}
		return con;
	}
}
