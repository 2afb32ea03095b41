// Stand-in for the SSH library's protocol failure (com.maverick.ssh.SshException).
package com.maverick.ssh;

public class SshException extends Exception {

    public SshException(String message, Throwable cause) {
        super(message, cause);
    }
}
