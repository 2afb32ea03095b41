// Stand-in for the SSH library's SSH2 client (com.maverick.ssh2.Ssh2Client): an Apache MINA SSHD client session.
package com.maverick.ssh2;

import com.maverick.ssh.PasswordAuthentication;
import com.maverick.ssh.SshAuthentication;
import com.maverick.ssh.SshClient;
import com.maverick.ssh.SshException;

import java.io.IOException;
import java.time.Duration;

import org.apache.sshd.client.session.ClientSession;

public class Ssh2Client implements SshClient {

    private static final Duration TIMEOUT = Duration.ofSeconds(30);

    private final ClientSession session;
    private String password;

    public Ssh2Client(ClientSession session) {
        this.session = session;
    }

    public ClientSession getSession() {
        return session;
    }

    /** One password attempt: COMPLETE when the server accepts it, else FAILED. */
    public int authenticate(PasswordAuthentication authentication) throws SshException {
        if (password != null) {
            session.removePasswordIdentity(password);
        }
        password = authentication.getPassword();
        session.addPasswordIdentity(password);
        try {
            // Only COMPLETE or FAILED come back here, and a refused or failed attempt counts as
            // FAILED, while the library's authenticate can also report states such as further
            // authentication required.
            return session.auth().verify(TIMEOUT).isSuccess() ? SshAuthentication.COMPLETE : SshAuthentication.FAILED;
        } catch (IOException refused) {
            return SshAuthentication.FAILED;
        }
    }

    public boolean isConnected() {
        return session.isOpen();
    }

    public boolean isAuthenticated() {
        return session.isAuthenticated();
    }

    public void disconnect() {
        session.close(false);
    }
}
