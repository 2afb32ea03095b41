// Stand-in for the SSH library's SCP client (com.sshtools.scp.ScpClient): uploads with the Apache MINA SSHD SCP client.
package com.sshtools.scp;

import com.maverick.ssh.ChannelOpenException;
import com.maverick.ssh.SshException;
import com.maverick.ssh2.Ssh2Client;

import java.io.IOException;

import org.apache.sshd.scp.client.ScpClientCreator;

public class ScpClient {

    private final org.apache.sshd.scp.client.ScpClient scp;

    public ScpClient(Ssh2Client ssh) {
        scp = ScpClientCreator.instance().createScpClient(ssh.getSession());
    }

    /** Copies the local file to the remote path (into it, when it is a folder). */
    public void put(String localFile, String remotePath, boolean recursive) throws IOException, SshException, ChannelOpenException {
        if (recursive) {
            scp.upload(localFile, remotePath, org.apache.sshd.scp.client.ScpClient.Option.Recursive);
        } else {
            scp.upload(localFile, remotePath);
        }
    }
}
