// Stand-in for SMSLib's outgoing message (org.smslib.COutgoingMessage): the number and text the modem stand-in logs.
package org.smslib;

public class COutgoingMessage {

    final String recipient;
    final String text;

    public COutgoingMessage(String recipient, String text) {
        this.recipient = recipient;
        this.text = text;
    }

    /** Encoding and port only matter to a real modem. */
    public void setMessageEncoding(int encoding) {
    }

    public void setSourcePort(int port) {
    }
}
