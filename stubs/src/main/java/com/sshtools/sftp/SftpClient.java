// Stand-in for the SSH library's SFTP client (com.sshtools.sftp.SftpClient): the Apache MINA SSHD SFTP client.
package com.sshtools.sftp;

import com.maverick.sftp.SftpStatusException;
import com.maverick.ssh.ChannelOpenException;
import com.maverick.ssh.SshException;
import com.maverick.ssh2.Ssh2Client;

import java.io.IOException;

import org.apache.sshd.sftp.client.SftpClientFactory;
import org.apache.sshd.sftp.common.SftpException;

public class SftpClient {

    public static final int MODE_BINARY = 1;
    public static final int MODE_TEXT = 2;

    private final org.apache.sshd.sftp.client.SftpClient sftp;
    private int transferMode = MODE_BINARY;

    public SftpClient(Ssh2Client ssh) throws SftpStatusException, SshException, ChannelOpenException {
        try {
            sftp = SftpClientFactory.instance().createSftpClient(ssh.getSession());
        } catch (IOException e) {
            throw new ChannelOpenException("Unable to open the SFTP channel", e);
        }
    }

    /** SFTP moves bytes as they are; the mode is kept for the caller. */
    public void setTransferMode(int mode) throws SftpStatusException, SshException, ChannelOpenException {
        // No transfer here converts line endings, unlike the library's text mode.
        transferMode = mode;
    }

    /** The remote working folder. */
    public String pwd() throws SftpStatusException, SshException, ChannelOpenException {
        try {
            return sftp.canonicalPath(".");
        } catch (IOException e) {
            throw failure("pwd", e);
        }
    }

    /** Makes the remote folder and its missing parents. */
    public void mkdirs(String path) throws SftpStatusException, SshException, ChannelOpenException {
        StringBuilder current = new StringBuilder(path.startsWith("/") ? "/" : "");
        for (String part : path.split("/")) {
            if (part.isEmpty()) {
                continue;
            }
            current.append(part);
            try {
                sftp.stat(current.toString());
            } catch (IOException missing) {
                try {
                    sftp.mkdir(current.toString());
                } catch (IOException e) {
                    throw failure("mkdir " + current, e);
                }
            }
            current.append('/');
        }
    }

    public void exit() throws SftpStatusException, SshException, ChannelOpenException {
        try {
            sftp.close();
        } catch (IOException e) {
            throw new SshException("Unable to close the SFTP channel", e);
        }
    }

    private static SftpStatusException failure(String operation, IOException e) {
        return new SftpStatusException("SFTP " + operation + " failed" + (e instanceof SftpException ? " (status " + ((SftpException) e).getStatus() + ")" : ""), e);
    }
}
