// Stand-in for the SSH library's SSH2 settings (com.maverick.ssh2.Ssh2Context): the preferred host key algorithm.
package com.maverick.ssh2;

public class Ssh2Context {

    private String preferredPublicKey;

    /** The host key algorithm to ask the server for first (when the client supports it). */
    public void setPreferredPublicKey(String algorithm) {
        this.preferredPublicKey = algorithm;
    }

    public String getPreferredPublicKey() {
        return preferredPublicKey;
    }
}
