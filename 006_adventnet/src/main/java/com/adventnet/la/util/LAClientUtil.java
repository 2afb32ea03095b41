/*
 * Probes whether the local web server is up and reports the answer as an exit code or a boolean. A
 * static initializer reads the Connector elements of conf/server.xml to decide the protocol and to
 * record a port and an address. main exits with the web port when the product URL answers, -4 when
 * a second start is flagged and build.properties has no Started_At, -2 otherwise, and 1 on a usage
 * error or exception. isServerAlreadyRunning requests LAServerStatusServlet and expects the exact
 * body LogAnalyzerServerRunning. Over plain http it retries IOExceptions using the static
 * currentCount and MAX_COUNT.
 */
package com.adventnet.la.util;

import HTTPClient.CookieModule;
import HTTPClient.HTTPConnection;
import HTTPClient.HTTPResponse;

import com.calvodex.ads.startup.util.ServerHandler;
import com.calvodex.ads.startup.util.StartupUtil;
import com.sun.net.ssl.SSLContext;
import com.sun.net.ssl.TrustManager;
import com.sun.net.ssl.X509TrustManager;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class LAClientUtil {
	private static int httpsPort = 0;
	private static String webaddress = "";
	private static String protocol = "";
	private static final PrintStream CONSOLE_OUT = System.out;
	private String servlet;
	private static final int MAX_COUNT = 3;
	static {
		protocol = getWebProtocol();
	}
	/**
	 * Shared by all instances; it is reset to 0 whenever any non-empty response arrives.
	 */
	static int currentCount = 0;

	public static void main(String args[]) {
		if (args.length < 2) {
			CONSOLE_OUT.println("Usage : java com.adventnet.la.util.LAClientUtil <server.xml path> <timeout in second> <optional parameter in special cases >");
			System.exit(1);
		}

		long timeout = 0;
		String webProtocol = LAClientUtil.getWebProtocol();
		String urlStr = webProtocol + "://localhost:";
		String filePath = args[0];
		int webPort = LAInstallUtil.getWebServerPort(filePath);

		// The third argument must be exactly isServerStartedOnce; other values are ignored.
		boolean isServerStartedOnce = args.length > 2 && args[2].equals("isServerStartedOnce");

		try {

			String urlSt = StartupUtil.getProductURL("ELA");

			if (ServerHandler.isServerRunning(urlSt)) {
				System.exit(webPort);
			}

			else {

				if (isServerStartedOnce) {

					String buildFilePath = System.getProperty("server.home") + File.separator + "troubleshooting" + File.separator + "build.properties";
					// A missing build.properties throws IOException, which the catch below turns
					// into exit code 1.
					String startedAt = getPropertyValue(buildFilePath, "Started_At");

					if (startedAt == null) {

						System.exit(-4); // failed in second start up

					}

				}

				System.exit(-2); // server not running

			}

		} catch (Exception e1) {
			e1.printStackTrace();
			System.exit(1);
		}

		System.exit(webPort);
	}

	public boolean isServerAlreadyRunning(String url) {
		BufferedInputStream is = null;
		HttpURLConnection connection = null;
		ByteArrayOutputStream bos = null;
		boolean toReturn = false;
		String cont = System.getProperty("Context", "event");
		this.servlet = url + "/" + cont + "/servlet/LAServerStatusServlet";
		// Any url not starting with http: goes to the HTTPClient branch below.
		if (url.startsWith("http:")) {
			try {
				connection = this.openConnection(this.servlet);
				if (connection == null) {
					return false;
				}
				connection.setRequestMethod("GET");
				is = new BufferedInputStream(connection.getInputStream());
				bos = new ByteArrayOutputStream();
				final byte[] buffer = new byte[4096];
				int length = -1;
				if (is != null) {
					while ((length = is.read(buffer, 0, buffer.length)) != -1) {
						bos.write(buffer, 0, length);
					}
					final byte[] result = bos.toByteArray();
					if (result.length > 0) {
						String resultString = new String(result);
						currentCount = 0;
						// Exact match only; a body with trailing whitespace or a newline counts as
						// not running.
						if (resultString.equals("LogAnalyzerServerRunning")) {
							toReturn = true;
						}
					}
				}

			} catch (ConnectException e) {
			} catch (IOException ie) {
				// Reached only for IOExceptions other than ConnectException, which the empty catch
				// above returns as false without retrying. Starting from 0, failures raise the
				// count to 1 and 2, which retry after 500 ms, and 3, which stops; that makes at
				// most three attempts.
				currentCount++;
				if (this.canCheckAgain()) {
					try {
						Thread.sleep(500);
					} catch (Exception ex) {
						ex.printStackTrace();
					}
					toReturn = this.isServerAlreadyRunning(url);
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				try {
					if (is != null) {
						is.close();
					}
					this.closeConnection(connection);
					if (bos != null) {
						bos.close();
					}
				} catch (Exception exp) {}
			}

		}

		/////////////////////////////// https check
		else {

			try {
				CookieModule.setCookiePolicyHandler(null);
				this.initSSLFactory();
				URL requestedURL = new URL(this.servlet);
				HTTPConnection conn = new HTTPConnection(requestedURL);
				// Timeout of 120000 ms, two minutes.
				conn.setTimeout(120000);
				HTTPResponse resp = conn.Get(new URL(this.servlet).getFile());
				int responseCode = resp != null ? resp.getStatusCode() : -1;
				is = new BufferedInputStream(resp.getInputStream());
				bos = new ByteArrayOutputStream();
				final byte[] buffer = new byte[4096];
				int length = -1;
				if (is != null) {
					while ((length = is.read(buffer, 0, buffer.length)) != -1) {
						bos.write(buffer, 0, length);
					}
					final byte[] result = bos.toByteArray();
					if (result.length > 0) {
						String resultString = new String(result);
						currentCount = 0;
						if (resultString.equals("LogAnalyzerServerRunning")) {
							toReturn = true;
						}
					}
				}

			} catch (Exception e) {
				// In this branch any failure, including a refused connection, gives false with no
				// retry.
				toReturn = false;
			} finally {
				try {
					if (is != null) {
						is.close();
					}
					this.closeConnection(connection);
					if (bos != null) {
						bos.close();
					}
				} catch (Exception exp) {}
			}

		}
		return toReturn;
	}

	private String getReqURL(final String serverAddress, final int serverPortNo, final String path) {
		final StringBuffer sb = new StringBuffer(30);
		sb.append("http://");
		sb.append(serverAddress);
		sb.append(":");
		sb.append(serverPortNo);
		sb.append(path);
		return sb.toString();
	}

	private HttpURLConnection openConnection(final String urlStr) throws Exception {
		final URL urlObj = new URL(urlStr);
		final HttpURLConnection connection = (HttpURLConnection) urlObj.openConnection();
		connection.setDoInput(true);
		connection.setDoOutput(true);
		return connection;
	}

	private void closeConnection(HttpURLConnection connection) {
		if (connection != null) {
			// disconnect the connection
			connection.disconnect();
			connection = null;
		}
	}

	private boolean canCheckAgain() {
		return currentCount < MAX_COUNT;
	}

	public static String getWebProtocol() {
		String webProtocol = "";
		try {
			String separator = File.separator;
			String xml_path = System.getProperty("server.home") + separator + "conf" + separator + "server.xml";

			DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
			docFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			docFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder docBuilder;
			docBuilder = docFactory.newDocumentBuilder();

			Document doc = docBuilder.parse(new FileInputStream(xml_path));

			webProtocol = findWebProtocol(doc);
		} catch (Exception ex) {}

		// findWebProtocol never returns an empty string, so this default applies only when reading
		// or parsing the file threw.
		if ("".equals(webProtocol)) {
			webProtocol = "http";
		}
		return webProtocol;
	}

	private static String findWebProtocol(final Document doc) {

		NodeList nlist = doc.getElementsByTagName("Connector");

		// The first Connector with scheme https returns at once with its port and address.
		// Otherwise the fields end up holding the last Connector's values. With ports 8400 (no
		// scheme) then 8443 (https), the result is https and 8443. A non-numeric port throws, and
		// getWebProtocol then falls back to http with the fields possibly already set.
		for (int index = 0; index < nlist.getLength(); index++) {
			Element ele = (Element) nlist.item(index);

			// DOM getAttribute returns an empty string, not null, for a missing attribute, so the
			// null test never fails.
			if (ele.getAttribute("scheme") != null && ele.getAttribute("scheme").equalsIgnoreCase("https")) {
				httpsPort = Integer.parseInt(ele.getAttribute("port"));
				webaddress = ele.getAttribute("address");
				return "https";
			} else {
				httpsPort = Integer.parseInt(ele.getAttribute("port"));
				webaddress = ele.getAttribute("address");
			}

		}

		return "http";
	}

	/**
	 * Returns whichever Connector port was recorded last, or 0 if parsing never set it, whatever
	 * the scheme.
	 */
	public static int getWebPort() {
		return httpsPort;
	}

	/**
	 * Returns the value computed in the static initializer; it is not re-read from the file.
	 */
	public static String getWebPortocol() {
		return protocol;
	}

	public static String getWebAddress() {
		if ("".equals(webaddress) || "0.0.0.0".equals(webaddress)) {
			return "localhost";
		}
		return webaddress;
	}

	private static void initSSLFactory() {
		final TrustManager[] trustAllCerts = { new X509TrustManager() {

			@Override
			public X509Certificate[] getAcceptedIssuers() {
				return null;
			}

			@Override
			public boolean isClientTrusted(final X509Certificate[] certs) {
				return true;
			}

			@Override
			public boolean isServerTrusted(final X509Certificate[] certs) {
				return true;
			}
		} };

		// Install the all-trusting trust manager
		try {
			final SSLContext sc = SSLContext.getInstance("SSL");
			sc.init(null, trustAllCerts, new SecureRandom());
			// Becomes the default for HTTPConnection objects created after this call, including
			// the one isServerAlreadyRunning builds right after calling this.
			HTTPConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
		} catch (final Exception e) {
			e.printStackTrace();
		}
	}

	private static String getPropertyValue(String filePath, String key) throws IOException {
		Properties properties = new Properties();
		try (FileInputStream input = new FileInputStream(filePath)) {
			properties.load(input);
		}
		// Returns null when the key is absent, which main treats as a failed second start.
		return properties.getProperty(key);
	}
}
