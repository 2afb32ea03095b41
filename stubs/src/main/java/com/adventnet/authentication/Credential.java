// Stand-in for the framework's signed-in user credential (com.adventnet.authentication.Credential).
package com.adventnet.authentication;

public class Credential {

    private final Long userId;

    public Credential(Long userId) {
        this.userId = userId;
    }

    public Long getUserId() {
        return userId;
    }
}
