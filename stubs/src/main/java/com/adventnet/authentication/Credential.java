// Stand-in for the framework's signed-in user credential (com.adventnet.authentication.Credential).
package com.adventnet.authentication;

public class Credential {

    private final Long userId;
    private final String loginName;
    private final Long loginId;

    /** The user, the login name and the AaaLogin row of the sign-in. */
    public Credential(Long userId, String loginName, Long loginId) {
        this.userId = userId;
        this.loginName = loginName;
        this.loginId = loginId;
    }

    public Long getUserId() {
        return userId;
    }

    public String getLoginName() {
        return loginName;
    }

    public Long getLoginId() {
        return loginId;
    }
}
