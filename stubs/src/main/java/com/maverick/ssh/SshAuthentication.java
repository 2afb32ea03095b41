// Stand-in for the SSH library's authentication results (com.maverick.ssh.SshAuthentication).
package com.maverick.ssh;

public class SshAuthentication {

    public static final int COMPLETE = 1;
    public static final int FAILED = 2;
}
