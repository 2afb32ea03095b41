/*
 * Runs an embedded Apache MINA SSH server on localhost that accepts a single user name and
 * password and serves SCP and SFTP with a local folder as the file system root. The server starts
 * in the constructor and runs until close.
 */
package testsupport;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.scp.server.ScpCommandFactory;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;

/** An SSH server (SCP, SFTP) on a port of this machine: one user and password, its root a local folder. */
public class SshPeer implements AutoCloseable {

    public final SshServer server = SshServer.setUpDefaultServer();

    public SshPeer(int port, Path root, String user, String password) throws Exception {
        Files.createDirectories(root);
        server.setHost("localhost");
        server.setPort(port);
        // A host key file is made in a new temporary file for each server.
        server.setKeyPairProvider(new SimpleGeneratorHostKeyProvider(Files.createTempFile("hostkey", ".ser")));
        // Both values must match exactly; every other login is refused.
        server.setPasswordAuthenticator((name, given, session) -> user.equals(name) && password.equals(given));
        // Clients see this folder as "/".
        server.setFileSystemFactory(new VirtualFileSystemFactory(root.toAbsolutePath()));
        server.setCommandFactory(new ScpCommandFactory());
        server.setSubsystemFactories(List.of(new SftpSubsystemFactory()));
        server.start();
    }

    public int port() {
        return server.getPort();
    }

    @Override
    public void close() throws Exception {
        // true stops at once without waiting for open sessions.
        server.stop(true);
    }

    /** For manual runs: port, root folder, user, password. */
    public static void main(String[] args) throws Exception {
        new SshPeer(Integer.parseInt(args[0]), Path.of(args[1]), args[2], args[3]);
        System.out.println("SSH server on port " + args[0] + ", root " + args[1]);
        // Blocks forever; the server keeps running on its own threads until the process is killed.
        Thread.currentThread().join();
    }
}
