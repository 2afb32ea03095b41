// Stand-in for the SSH library's failure to open a channel (com.maverick.ssh.ChannelOpenException).
package com.maverick.ssh;

public class ChannelOpenException extends Exception {

    public ChannelOpenException(String message, Throwable cause) {
        super(message, cause);
    }
}
