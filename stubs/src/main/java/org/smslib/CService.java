// Stand-in for SMSLib's GSM modem service (org.smslib.CService): no modem is attached, so each message it is given to send is logged with its number.
package org.smslib;

import java.util.logging.Logger;

public class CService {

    private static final Logger LOGGER = Logger.getLogger(CService.class.getName());

    private final String port;
    private final String modem;
    private String smscNumber = "";
    private boolean connected;

    public CService(String port, int baudRate, String manufacturer, String model) {
        this.port = port;
        this.modem = manufacturer + " " + model + " at " + baudRate + " baud";
    }

    /** The stand-in modem has no SIM to unlock. */
    public void setSimPin(String pin) {
    }

    public void setSmscNumber(String smscNumber) {
        this.smscNumber = smscNumber;
    }

    public void connect() {
        connected = true;
        LOGGER.info("SMS modem " + modem + " on port " + port + " connected");
    }

    public boolean getConnected() {
        return connected;
    }

    public void disconnect() {
        connected = false;
    }

    public void sendMessage(COutgoingMessage message) {
        if (!connected) {
            throw new IllegalStateException("The SMS modem on port " + port + " is not connected");
        }
        LOGGER.info("SMS to " + message.recipient + " through port " + port
                + (smscNumber.isEmpty() ? "" : " (service centre " + smscNumber + ")") + ": " + message.text);
    }
}
