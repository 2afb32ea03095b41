// Stand-in for the SSH library's socket transport (com.sshtools.net.SocketTransport): the address the connector opens its session to.
package com.sshtools.net;

public class SocketTransport {

    private final String host;
    private final int port;
    private boolean tcpNoDelay;

    public SocketTransport(String host, int port) {
        this.host = host;
        this.port = port;
    }

    public void setTcpNoDelay(boolean tcpNoDelay) {
        this.tcpNoDelay = tcpNoDelay;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }
}
