// Stand-in for the framework's mail error texts (com.calvodex.ads.fw.mail.MailException): the message the user reads for a failed send.
package com.calvodex.ads.fw.mail;

import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;

import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import javax.mail.AuthenticationFailedException;
import javax.mail.SendFailedException;

public class MailException {

    /** The bundle text for the kind of failure (its cause chain searched), followed by the failure's own message. */
    public static String handleMailExceptions(Exception exception, ADSResourceBundle bundle) {
        String key = "mail.error.general";
        for (Throwable cause = exception; cause != null; cause = cause.getCause()) {
            if (cause instanceof AuthenticationFailedException) {
                key = "mail.error.authentication";
            } else if (cause instanceof SendFailedException) {
                key = "mail.error.address";
            } else if (cause instanceof UnknownHostException) {
                key = "mail.error.unknownHost";
            } else if (cause instanceof ConnectException) {
                key = "mail.error.connect";
            } else if (cause instanceof SocketTimeoutException) {
                key = "mail.error.timeout";
            } else {
                continue;
            }
            break;
        }
        return bundle.getString(key) + " (" + exception.getMessage() + ")";
    }
}
