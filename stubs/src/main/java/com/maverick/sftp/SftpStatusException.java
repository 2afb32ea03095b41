// Stand-in for the SSH library's SFTP status error (com.maverick.sftp.SftpStatusException).
package com.maverick.sftp;

public class SftpStatusException extends Exception {

    public SftpStatusException(String message, Throwable cause) {
        super(message, cause);
    }
}
