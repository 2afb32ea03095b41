// Stand-in for the framework's password error (com.adventnet.authentication.PasswordException).
package com.adventnet.authentication;

public class PasswordException extends Exception {

    public PasswordException(String message) {
        super(message);
    }
}
