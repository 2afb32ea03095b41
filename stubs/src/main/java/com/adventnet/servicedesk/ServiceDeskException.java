// Stand-in for the help-desk framework's error (com.adventnet.servicedesk.ServiceDeskException): a directory call that failed.
package com.adventnet.servicedesk;

public class ServiceDeskException extends RuntimeException {

    public ServiceDeskException(String message, Throwable cause) {
        super(message, cause);
    }
}
