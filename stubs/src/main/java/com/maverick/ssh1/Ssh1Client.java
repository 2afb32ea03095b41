// Stand-in for the SSH library's SSH1 client (com.maverick.ssh1.Ssh1Client): the connector below speaks SSH2 only, so no connection is of this type.
package com.maverick.ssh1;

import com.maverick.ssh.SshClient;

public interface Ssh1Client extends SshClient {
}
