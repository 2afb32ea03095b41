/*
 * Holds one parsed server XML document and edits the port attributes of its Connector elements.
 * parseXml must run first: it sets rootElement and fileName, which getPort, changePort and
 * writeToFile all read. changePort writes the new port into every Connector and then serializes
 * the whole tree back to the same file. checkPortAvailability is independent of the document and
 * tests a port by binding a TCP or UDP socket to it.
 */
package com.adventnet.la.util;

import java.io.File;
import java.io.FileWriter;
import java.net.DatagramSocket;
import java.net.ServerSocket;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Reads and updates the web server port in the server xml file
 * and checks whether ports are free.
 */
public class ELAPortCheckerUtil {

	/**
	 * Shared parse state: null means parseXml was never called or failed, and the other methods
	 * then return -1 or false.
	 */
	Element rootElement = null;
	String fileName = null;

	private static ELAPortCheckerUtil pcUtil = null;

	/**
	 * The instance is created on the first call and shared by every caller, so a document parsed
	 * by one caller is the one the others see.
	 */
	public static ELAPortCheckerUtil getInstance() {
		if (pcUtil == null) {
			pcUtil = new ELAPortCheckerUtil();
		}
		return pcUtil;
	}

	/**
	 * Parses the given file; if it does not exist, conf/server.xml under
	 * server.home is parsed instead.
	 */
	public void parseXml(String filePath) {
		try {
			this.fileName = filePath;
			// Cleared before parsing so that a failed parse leaves null behind instead of the
			// previous document.
			this.rootElement = null;
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// External general and parameter entities are switched off for this parser.
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			File portFile = new File(filePath);
			if (!portFile.exists()) {
				String homeDir = System.getProperty("server.home");
				// fileName is replaced with the fallback path so that writeToFile later overwrites
				// the file that was actually parsed.
				fileName = homeDir + File.separator + "conf" + File.separator + "server.xml";
				portFile = new File(fileName);
			}

			Document document = factory.newDocumentBuilder().parse(portFile);
			this.rootElement = document.getDocumentElement();
		} catch (Exception e) {
			// Parse errors are swallowed; callers detect them only through rootElement staying
			// null.
			System.out.println("Error while reading/parsing file::::::::::::::" + filePath);
		}
	}

	public int getPort(String serviceName) {
		if (rootElement == null) {
			return -1; // xml file could not be parsed
		}
		NodeList nlist = rootElement.getElementsByTagName("Connector");
		// Returned when there are no Connector elements. Because the loop has no break, the last
		// Connector wins: ports 8400 then 8443 yield 8443. An empty port attribute makes parseInt
		// throw NumberFormatException.
		String portValue = "8500";
		for (int j = 0; j < nlist.getLength(); j++) {
			Node portNode = nlist.item(j);
			portNode.getAttributes();
			Element portElement = (Element) portNode;
			portValue = portElement.getAttribute("port");
		}
		return Integer.parseInt(portValue);
	}

	public boolean changePort(Properties p) {
		boolean result = false;

		// Only the WEBSERVER key is used; when it is absent, nothing is changed and the file is
		// not written.
		String newWebPort = p.getProperty("WEBSERVER");

		if (rootElement == null) {
			return false; // xml file could not be parsed
		}

		NodeList nlist = rootElement.getElementsByTagName("Connector");

		for (int j = 0; j < nlist.getLength(); j++) {
			Node portNode = nlist.item(j);
			Element portElement = (Element) portNode;

			if (newWebPort != null) {
				// Every Connector gets the same port value.
				portElement.setAttribute("port", newWebPort);
				result = true;
			}
		}
		if (result) {
			writeToFile();
		}
		return result;
	}

	public boolean checkPortAvailability(int portNum, boolean tcp) {
		// Ports above 65535 make the socket constructor throw; that is caught below and also
		// reported as occupied.
		if (portNum < 0) {
			return false;
		}
		try {
			if (tcp) {
				// Binding succeeds only if no other socket holds the port; it is closed at once so
				// the port is free again when this returns.
				ServerSocket sock = new ServerSocket(portNum);
				sock.close();
			} else {
				DatagramSocket ds = new DatagramSocket(portNum);
				ds.close();
			}
			return true;
		} catch (Exception ex) {
			System.out.println("Port " + portNum + " occupied");
			return false;
		}
	}

	private void writeToFile() {
		FileWriter writer = null;

		try {
			TransformerFactory fac = TransformerFactory.newInstance();
			Transformer trans = fac.newTransformer();
			trans.setOutputProperty(OutputKeys.INDENT, "yes");
			// Serializes from the root element with indentation and overwrites fileName
			// completely.
			DOMSource domSource = new DOMSource(rootElement);
			writer = new FileWriter(new File(fileName));
			StreamResult streamResult = new StreamResult(writer);
			trans.transform(domSource, streamResult);
		} catch (Exception ex) {
			System.err.println("Exception while writing file " + ex);
			ex.printStackTrace();
		} finally {
			// Flush and close run in finally, so the writer is released even when the transform
			// fails.
			try {
				if (writer != null) {
					writer.flush();
					writer.close();
				}
			} catch (Exception e) {
				System.err.println("Exception while closing file writer xml " + e);
				e.printStackTrace();
			}
		}
	}
}
