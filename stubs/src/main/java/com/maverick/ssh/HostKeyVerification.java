// Stand-in for the SSH library's host key check (com.maverick.ssh.HostKeyVerification): the connection goes on only when verifyHost answers true.
package com.maverick.ssh;

import com.maverick.ssh.components.SshPublicKey;

public interface HostKeyVerification {

    boolean verifyHost(String host, SshPublicKey key);
}
