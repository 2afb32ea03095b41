// Stand-in for the SSH library's password authentication (com.maverick.ssh.PasswordAuthentication).
package com.maverick.ssh;

public class PasswordAuthentication {

    private String password;

    public void setPassword(String password) {
        this.password = password;
    }

    public String getPassword() {
        return password;
    }
}
