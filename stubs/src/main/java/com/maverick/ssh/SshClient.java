// Stand-in for the SSH library's client connection (com.maverick.ssh.SshClient).
package com.maverick.ssh;

public interface SshClient {

    boolean isConnected();

    boolean isAuthenticated();

    void disconnect();
}
