package com.adventnet.la.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * <code>SimulateRecords </code> Extends the Thread class. It reads the configuration file, which
 * has info about the packets to send.
 * Variables in the packets are substituted with the configured values, and each resulting record is sent
 * with <code>sendRecord</code> over UDP, at the rate given by the packet's records per second.
 */

public class SimulateRecords extends Thread {

	private static final Logger LOGGER = Logger.getLogger(SimulateRecords.class.getName());
	private static SimulateRecords sr = null;
	static String xmlName = null;
	private String simXmlName = null;
	Document doc = null;
	HashMap paramHash = null;

	int count = 1;
	int timeToSleep = 500;
	InetAddress dst_ip = null;
	int dst_port = 514;
	int iteration_count = 1;
	DatagramSocket temp_sock = null;
	boolean debug = false;
	SimpleDateFormat sdf = null;
	static int localSock = 1111; // local port of the next instance's socket, incremented per instance
	private volatile boolean simulate = true;
	private String status = "";

	private static HashMap param = new HashMap();
	static SimProcess startSimProcess = null;

	public SimulateRecords(InetAddress ip, int port, String xmlName) throws Exception {
		dst_ip = ip;
		dst_port = port;
		this.xmlName = xmlName;
		this.simXmlName = xmlName;
		paramHash = new HashMap();
		temp_sock = new DatagramSocket(localSock++);
		this.sdf = new SimpleDateFormat(DateFormatUtil.getCalendarDateformat());
		if (System.getProperty("debug") != null) {
			debug = true;
		}
	}

	public static SimulateRecords getInstance(String key, InetAddress ip, int port, String xmlName) throws Exception {

		if (param.get(key) == null) {
			sr = new SimulateRecords(ip, port, xmlName);
			param.put(key, sr);
		}
		setSimulate((SimulateRecords) param.get(key), "started");
		return (SimulateRecords) param.get(key);
	}

	public static void stopSimulate(String key) {
		LOGGER.log(Level.FINER, "Stop Simulation for{0}", key);
		SimulateRecords stopped = (SimulateRecords) param.get(key);
		if (("EventLog").equals(stopped != null ? stopped.simXmlName : xmlName)) {
			try {
				stopEventLogSimulation();
			} catch (Exception e) {
				e.printStackTrace();
			}

			param.remove(key);
		} else {
			SimulateRecords simulator = (SimulateRecords) param.get(key);
			simulator.simulate = false;
			setSimulate(simulator, "ended");

			param.remove(key);
		}
	}

	public static void setSimulate(SimulateRecords slr, String option) {
		slr.status = option;
	}

	public static String getSimulate(String key) {
		SimulateRecords simulator = (SimulateRecords) param.get(key);
		if (simulator == null) {
			return ("");
		}
		return (simulator.status);
	}

	/**
	 * A string written in the configuration file, which we need to replace it, must be declared in this fashion <code>${xyz}</code> <br>
	 * There are already two specialised variables, namely ${time} and ${count}, used for specifying time and the record count respectively.
	 */
	public void parseXML() throws Exception {
		if (("EventLog").equals(simXmlName)) {
			startEventLogSimulation();
		} else {
			DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
			// The configuration file must not pull in external entities or DTDs
			docBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			docBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			docBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();

			doc = docBuilder.parse(new InputSource(new FileReader(new File(simXmlName))));
			Element rootNode = doc.getDocumentElement();
			rootNode.normalize();

			Element tempNode = (Element) (rootNode.getElementsByTagName("simulator_config")).item(0);
			if (debug) {
				LOGGER.log(Level.FINER, "iterations<->{0}", tempNode.getAttribute("iterations"));
			}

			try {
				iteration_count = Integer.valueOf(tempNode.getAttribute("iterations")).intValue();
			} catch (Exception e) {
				e.printStackTrace();
				iteration_count = 1; // default;
			}

			NodeList nodes = rootNode.getElementsByTagName("param");

			for (int i = 0; i < nodes.getLength(); i++) {
				Element curr = (Element) nodes.item(i);
				String name = curr.getAttribute("name");

				if (debug) {
					LOGGER.log(Level.FINER, "Name:{0}", name);
				}

				String value = (curr.getFirstChild() == null) ? null : curr.getFirstChild().getNodeValue();

				if (value == null) {
					LOGGER.log(Level.FINER, "Value is null for+{0}... but still proceeding...", name);
				} else {
					value = value.trim();
					if (debug) {
						LOGGER.log(Level.FINER, "Value:{0}", value);
					}

					StringTokenizer st = new StringTokenizer(value, ",");

					Vector valueVector = (Vector) paramHash.get(name);

					if (valueVector == null) {
						valueVector = new Vector();
					}
					while (st.hasMoreTokens()) {
						valueVector.addElement(st.nextToken());
					}

					paramHash.put(name, valueVector);
				}
			}

			// an iteration count of -1 repeats until the simulation is stopped
			for (int it = 0; ((it < iteration_count) || (iteration_count == -1)); it++) {
				if (!simulate) {
					break;
				}

				nodes = rootNode.getElementsByTagName("packet");
				LOGGER.log(Level.FINER, "Simulation:{0}", new Boolean(simulate));
				for (int i = 0; i < nodes.getLength(); i++) {
					if (!simulate) {
						break;
					}

					Element curr = (Element) nodes.item(i);
					if (debug) {
						LOGGER.log(Level.FINER, "Rate:{0}", curr.getAttribute("recordpersec"));
					}

					String id = curr.getAttribute("id");
					String rate = curr.getAttribute("recordspersec");

					// Separator between key and value.
					String key_sep = curr.getAttribute("key_val_separator");
					if (debug) {
						if (key_sep != null) {
							LOGGER.log(Level.FINER, "key_sep={0}<->", key_sep);
						}
					}
					if ((key_sep == null) || ("".equals(key_sep))) {
						key_sep = "=";
					} else {
						if (("none").equals(key_sep)) {
							key_sep = "";
						}
					}

					// Separator between fields.
					String field_separator = curr.getAttribute("field_separator");
					if (debug) {
						if (field_separator != null) {
							LOGGER.log(Level.FINER, "field_separator={0}<->", field_separator);
						}
					}
					if ((field_separator == null) || ("".equals(field_separator))) {
						field_separator = "\t";
					} else {
						if (("none").equals(field_separator)) {
							field_separator = "";
						}
					}

					// To display key for value
					boolean displayKey = true;

					String tempStr = curr.getAttribute("display_key");
					if (debug) {
						if (tempStr != null) {
							LOGGER.log(Level.FINER, "displayKey={0}<->", tempStr);
						}
					}
					if (("none").equals(tempStr)) {
						displayKey = false;
					}

					if (debug) {
						LOGGER.log(Level.FINER, "id:{0}<->{1}", new Object[] { id, rate });
					}

					NodeList nodes2 = curr.getChildNodes();

					StringBuffer record = new StringBuffer(); // This contains the record to go finally.

					for (int j = 0; j < nodes2.getLength(); j++) {
						Node mynode = nodes2.item(j);
						if ((mynode.getNodeType() == Node.ELEMENT_NODE) && (mynode.getFirstChild() != null)) {
							if (!("tag").equals(mynode.getNodeName())) {

								if (displayKey == true) {
									record.append(mynode.getNodeName());
									record.append(key_sep);
								}
								record.append(mynode.getFirstChild().getNodeValue());
								record.append(field_separator);
							} else {
								record.append(mynode.getFirstChild().getNodeValue());
								record.append(field_separator);

							}
						}
					}

					// Finally here it sends the record and sleeps for time depending upon the
					// recordspersec.
					if (record.length() > 0) {
						sendRecords(id, rate, record.toString());
					}
				}
			}
		}
	}

	/**
	 * replaces all tags from the record.
	 */

	public void sendRecords(String id, String rate, String record) throws Exception {
		LOGGER.log(Level.FINER, "sending record for packet type[{0}]", id);

		int rate_int = 2;

		try {
			rate_int = Integer.valueOf(rate).intValue();
		} catch (Exception e) {
			e.printStackTrace();
			rate_int = 2;
		}

		if (rate_int == 0) {
			rate_int = 2;
		}

		timeToSleep = 1000 / rate_int;

		// Finally here it collects the record and sends to the replace method for processing...

		replace(record, null, null);
	}

	/**
	 * Just sends the record, once it is blended with tagname and value pairs.
	 */

	public void sendRecord(String record) throws Exception {
		LOGGER.log(Level.FINER, "sending record[{0}]", new Integer(count++));
		if (debug) {
			LOGGER.log(Level.FINER, "record:{0}", record);
		}

		byte[] by = record.toString().getBytes();

		DatagramPacket dp = new DatagramPacket(by, by.length);
		dp.setAddress(dst_ip);
		dp.setPort(dst_port);

		temp_sock.send(dp);

		Thread.currentThread();
		Thread.sleep(timeToSleep);
	}

	/**
	 * The algo is as follows. 1. Check for tags that needs to be replaced. 2. If that tag is found, look for the values in the paramhash. If
	 * there are none, <code>time</code> is filled with the current timestamp and <code>count</code> with the record count. 3. Then for each
	 * value, replace the tag string and process the result again; once no tag is left, the record is sent with sendRecord.
	 * The method is thus called recursively until all tags in the record are substituted.
	 * <code>Note:</code> run this program with -Ddebug to get more logging.
	 * 
	 */
	public void replace(String record, String toBeReplaced, Vector values) throws Exception {
		if (!simulate) {
			return;
		}

		if (toBeReplaced == null) {
			String findPattern = "\\$\\{(\\w+)\\}";

			Pattern p = Pattern.compile(findPattern);
			Matcher m = p.matcher(record);

			if (m.find()) {

				toBeReplaced = m.group(1);
			}

			if (toBeReplaced == null) { // that time it indicates it is time to send the Record.

				sendRecord(record);
				return;
			}
		}

		if (values == null) {
			values = (Vector) paramHash.get(toBeReplaced);
		}

		if (values == null) {
			values = new Vector();
			if (("time").equals(toBeReplaced)) {
				values.addElement(sdf.format(new java.util.Date()));
			} else {
				if (("count").equals(toBeReplaced)) {
					values.addElement("" + count);
				} else {
					LOGGER.log(Level.FINER, "Replace param missing for param{0}", toBeReplaced);
					values.addElement(toBeReplaced);
				}
			}
		}

		for (int i = 0; ((i < values.size()) && simulate); i++) {
			String findPattern = "\\$\\{(" + toBeReplaced + ")\\}";
			Pattern p = Pattern.compile(findPattern);

			StringBuffer sb = new StringBuffer();
			Matcher m = p.matcher(record);
			while (m.find()) {// this finds all values that need to replaced.

				Object replacement = values.get(i);
				if (System.getProperty("debug") != null) {
					LOGGER.log(Level.FINER, "tobeReplaced<->{0}<->{1}", new Object[] { toBeReplaced, replacement });
				}

				m.appendReplacement(sb, Matcher.quoteReplacement(replacement.toString()));

			}
			m.appendTail(sb);

			// Process the remaining tags of the substituted record.
			replace(sb.toString(), null, null);
		}
	}

	public void run() {
		try {
			LOGGER.log(Level.FINER, "Simulation Thread started:");
			parseXML();

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			temp_sock.close();
		}
	}

	private void startEventLogSimulation() throws Exception {

		String commandToExecute = "cmd  /c .\\SimEventLog.vbs";
		Process pr = Runtime.getRuntime().exec(commandToExecute);
		startSimProcess = new SimProcess(pr);
		Thread processThread = new Thread(startSimProcess);
		processThread.start();
	}

	private static void stopEventLogSimulation() throws Exception {
		if (startSimProcess != null) {
			startSimProcess.flag = false;
		}

		File file = new File("..\\data\\simevtlog.txt");
		if (file != null) {
			if (file.exists()) {
				file.delete();
			}
		}
	}

	class SimProcess implements Runnable {
		Process pr = null;
		boolean flag = true;

		public SimProcess(Process pr) {
			this.pr = pr;
		}

		public void run() {

			while (flag) {
				ByteArrayOutputStream bos = null;
				try {
					byte mess[] = new byte[2000];
					java.io.InputStream is = pr.getInputStream();
					is.available();
					is.read(mess);
					bos = new ByteArrayOutputStream();
					bos.write(mess);
					bos.close();
					Thread.sleep(1000);
				} catch (Exception ex) {
					ex.printStackTrace();
				} finally {
					try {
						bos.close();
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			}
		}
	}
}
