package com.adventnet.la;

import java.util.LinkedList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Singleton code to open device,capture and return packets
 */
public class SyslogUtil {

  private static final Logger LOGGER = Logger.getLogger(SyslogUtil.class.getName());
  private static LinkedList msgBuffer = new LinkedList();
  private static packetCapture pcap = packetCapture.getPacketCapture();
  private static Timer timer;

  /**
   * Opens the capture device with the given filter
   *
   * @param filter the capture filter
   *
   */
  public static String openDevice(String filter) {
    String ret = "failed";
    pcap = packetCapture.getPacketCapture();
    if (System.getProperty("noPacketCapture", "false").equals("true")) {
      return ret;
    }
    stopCollection(); // To close the previously opened packet capture if any
    if (!getDeviceOpen()) {
      // 65535-byte snap length, non-promiscuous, 20 ms read timeout.
      ret = pcap.openDevice(65535, false, 20, filter);
    }
    return ret;
  }

  /**
   * Clears the buffer and schedules the packet capture to be stopped and the buffer cleared after 1 minute
   */
  public static synchronized void startCollection() {
    msgBuffer.clear();
    if (timer != null) {
      timer.cancel();
    }
    // Cancelling the previous timer keeps only one stop pending. 1 * 60000 ms is one minute from
    // the latest start.
    timer = new Timer();
    timer.schedule(new TimerTask() {
      @Override
      public void run() {
        stopCollection();
        clearBuffer();
        LOGGER.log(Level.FINE, "Stopped packet capture:::");
      }
    }, 1 * 60000);
  }

  /**
   * Call pcap's native method to close the device
   *
   */
  public static String stopCollection() {
    LOGGER.log(Level.FINE,"Closing all devices");
    String ret = "failed";
    if (System.getProperty("noPacketCapture", "false").equals("true")) {
      return ret;
    }
    ret = pcap.close();
    return ret;
  }

  /**
   * Removes all packets from the buffer
   *
   */
  public static synchronized void clearBuffer() {
    msgBuffer.clear();
  }

  /**
   * Returns a packet in the Linked List
   *
   * @return String
   *
   */
  public static synchronized String deQueue() {
    // Throws NoSuchElementException on an empty buffer, so check bufferSize first.
    return (String) msgBuffer.removeFirst();
  }

  /**
   * Returns the current size of the buffer
   *
   * @return int
   *
   */
  public static synchronized int bufferSize() {
    return msgBuffer.size();
  }

  /**
   * Checks if a device is open
   *
   * @return boolean
   *
   */
  public static boolean getDeviceOpen() {
    return !pcap.isDown();
  }

  /**
   * Called when a new packet arrives; the packet is kept only while the buffer holds fewer than 100 packets
   *
   * @param packet the packet details
   *
   */
  public static synchronized void packetArrived(String packet) {
    if (msgBuffer.size() < 100) {
      msgBuffer.addLast(packet);
    }
  }
}
