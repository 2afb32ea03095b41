package com.adventnet.la;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Class that contains the native methods to capture and return packets.
 * handlePacket is called after capturing a packet and it calls packetArrived in SyslogUtil to add the packet to the buffer.
 */
public class packetCapture {

  private static final Logger LOGGER = Logger.getLogger(packetCapture.class.getName());

  static {
	    // A failed load sets noPacketCapture to "true". getPacketCapture, isDown and SyslogUtil
	    // check that property before any native call.
	    LOGGER.log(Level.INFO, "Loading Packet capture dll");
	try {
      System.loadLibrary("packetCapture");
	} catch (UnsatisfiedLinkError err) {
      LOGGER.log(Level.WARNING,"DLL required to load packetCapture are missing" + err.getMessage());
      System.setProperty("noPacketCapture", "true");
	}
  }

  private static packetCapture pcap;

  private packetCapture() {
  }

  /**
   * Returns an object of packetCapture class and initializes the native resources
   * 
   * @return packetCapture
   */
  public static synchronized packetCapture getPacketCapture() {
    if (pcap == null) {
      pcap = new packetCapture();
      // init runs once, with the first instance, and only when the library loaded.
      if (System.getProperty("noPacketCapture", "false").equals("false")) {
        init();
      }
    }
    return pcap;
  }

  /**
   * Initializes the native resources.
   * 
   */
  public static native void init();

  /**
   * Opens the device from which packets are to be captured.
   * 
   * @param snaplen represent the maximum number of bytes that will be captured
   * @param promisc 0 if the device is to be open in non promiscous mode else 1
   * @param to_ms is the read timeout value
   * @param filter is the filter value
   * @return string
   */
  private native String nativeOpenLive(int snaplen, int promisc, int to_ms,
      String filter);

  /**
   * Closes the opened device.
   * 
   * @return string 
   * 
   */
  public native String close();

  /**
   * Returns the status of pcap.
   * 
   * @return int
   */
  public native int getPcapStatus();

  /**
   * Releases the allocated native resources
   */
  public native void delete();

  /**
   * Opens the device from which packets are to be caputured
   * 
   * @param snaplen represent the maximum number of bytes that will be captured
   * @param promisc 0 if the device is to be open in non promiscous mode else 1
   * @param to_ms is the read timeout value
   * @param filter is the filter value
   * 
   */
  public String openDevice(int snaplen, boolean promisc, int to_ms,
      String filter) {
    // The native call returns null on success and error text otherwise. null is mapped to
    // "Success" so callers always get a string.
    String ret = nativeOpenLive(snaplen, (promisc ? 1 : 0), to_ms, filter);
    if (ret != null) {
      LOGGER.log(Level.INFO, "nativeOpenLive: " + ret);
    } else {
      ret = "Success";
    }

    return ret;
  }

  /**
   * Returns true if packet capture is disabled or not running
   *
   */
  public boolean isDown() {
    if (System.getProperty("noPacketCapture", "false").equals("true")) {
      return true;
    }
    // A status of 0 means capture is not running.
    return (getPcapStatus() == 0);
  }

  /**
   * Called when a new packet arrives
   * 
   * @param packetDetails An array that contains packet details like source ip address,dest ip address,source port,dest port,protocol etc
   * 
   */
  public void handlePacket(String[] packetDetails) {
    String packet = "";
    // Joins the fields with commas and drops the trailing one, e.g. {"a","b","c"} gives "a,b,c".
    // At least one field is needed; with none, substring(0, -1) throws.
    for (int i = 0; i < packetDetails.length; ++i) {
      packet += packetDetails[i] + ",";
    }
    packet = packet.substring(0, packet.length() - 1);
    LOGGER.log(Level.FINE, "Received packet : {0}",packet);
    SyslogUtil.packetArrived(packet);
  }

  /**
   * Invokes when this class object becomes GC eligible
   */
  @Override
  public void finalize() {
    // Releases the native resources when the singleton is collected.
    delete();
  }
}
