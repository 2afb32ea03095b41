// Stand-in for the SSH library's public key (com.maverick.ssh.components.SshPublicKey): a server host key.
package com.maverick.ssh.components;

public interface SshPublicKey {

    String getAlgorithm();

    String getFingerprint();
}
