// Stand-in for the SSH library's connector (com.maverick.ssh.SshConnector): connects over SSH2 with the Apache MINA SSHD client.
package com.maverick.ssh;

import com.maverick.ssh.components.SshPublicKey;
import com.maverick.ssh2.Ssh2Client;
import com.maverick.ssh2.Ssh2Context;
import com.sshtools.net.SocketTransport;

import java.io.IOException;
import java.security.PublicKey;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.apache.sshd.client.session.ClientSession;
import org.apache.sshd.common.NamedFactory;
import org.apache.sshd.common.config.keys.KeyUtils;
import org.apache.sshd.common.signature.Signature;
import org.apache.sshd.core.CoreModuleProperties;

public class SshConnector {

    public static final int SSH2 = 2;

    private static org.apache.sshd.client.SshClient engine;

    private final Ssh2Context context = new Ssh2Context();
    private HostKeyVerification knownHosts;

    public static SshConnector getInstance() throws SshException {
        return new SshConnector();
    }

    /**
     * Unlike the library, which has its own SSH code, this stub runs every session on one Apache
     * MINA SSHD client, started on first connect and shared.
     */
    private static synchronized org.apache.sshd.client.SshClient engine() {
        if (engine == null) {
            engine = org.apache.sshd.client.SshClient.setUpDefaultClient();
            engine.start();
        }
        return engine;
    }

    public void setKnownHosts(HostKeyVerification knownHosts) {
        this.knownHosts = knownHosts;
    }

    /**
     * Ignores the version and always gives the SSH2 settings, unlike the library, which gives
     * those of the version asked for.
     */
    public Object getContext(int version) {
        return context;
    }

    /** Opens an SSH2 session to the transport's host as the user; the host key must pass the known-hosts check. */
    public SshClient connect(SocketTransport transport, String user) throws SshException {
        try {
            ClientSession session = engine().connect(user, transport.getHost(), transport.getPort()).verify(Duration.ofSeconds(30)).getSession();
            preferHostKey(session, context.getPreferredPublicKey());
            session.setServerKeyVerifier((clientSession, address, key) -> knownHosts == null || knownHosts.verifyHost(transport.getHost(), publicKey(key)));
            CoreModuleProperties.AUTH_TIMEOUT.set(session, Duration.ofSeconds(30));
            return new Ssh2Client(session);
        } catch (IOException e) {
            throw new SshException("Unable to connect to " + transport.getHost() + ":" + transport.getPort(), e);
        }
    }

    private static void preferHostKey(ClientSession session, String algorithm) {
        List<NamedFactory<Signature>> factories = new ArrayList<>(session.getSignatureFactories());
        for (NamedFactory<Signature> factory : factories) {
            if (factory.getName().equals(algorithm)) {
                factories.remove(factory);
                factories.add(0, factory);
                session.setSignatureFactories(factories);
                return;
            }
        }
    }

    private static SshPublicKey publicKey(PublicKey key) {
        return new SshPublicKey() {
            public String getAlgorithm() {
                return KeyUtils.getKeyType(key);
            }

            public String getFingerprint() {
                return KeyUtils.getFingerPrint(key);
            }
        };
    }
}
