// Stand-in for the installer host's service failure (com.installshield.wizard.service.ServiceException).
package com.installshield.wizard.service;

public class ServiceException extends Exception {

    public ServiceException(String message) {
        super(message);
    }
}
