// Stand-in for the framework's authentication utility (com.adventnet.authentication.util.AuthUtil): the request's signed-in user, look-ups and user accounts over the Aaa* tables.
package com.adventnet.authentication.util;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.PasswordException;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HexFormat;
import java.util.Iterator;

public class AuthUtil {

    private static final ThreadLocal<Credential> CREDENTIAL = new ThreadLocal<>();
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final String ACCOUNT_QUERY = "SELECT a.account_id FROM aaaaccount a"
            + " JOIN aaalogin l ON l.login_id = a.login_id JOIN aaaservice s ON s.service_id = a.service_id"
            + " WHERE l.name = ? AND s.name = ?";

    /** The signed-in user of the request this thread serves, or null. */
    public static Credential getUserCredential() {
        return CREDENTIAL.get();
    }

    public static void setUserCredential(Credential credential) {
        if (credential == null) {
            CREDENTIAL.remove();
        } else {
            CREDENTIAL.set(credential);
        }
    }

    public static Long getServiceId(String name) {
        return first("SELECT service_id FROM aaaservice WHERE name = ?", name);
    }

    public static Long getRoleId(String name) {
        return first("SELECT role_id FROM aaarole WHERE name = ?", name);
    }

    public static Long getAccountProfileId(String name) {
        return first("SELECT accountprofile_id FROM aaaaccountprofile WHERE name = ?", name);
    }

    public static Long getPasswordProfileId(String name) {
        return first("SELECT passwdprofile_id FROM aaapasswordprofile WHERE name = ?", name);
    }

    /** The account of the login name in the service, in any domain. */
    public static Long getAccountId(String loginName, String serviceName) {
        return first(ACCOUNT_QUERY + " ORDER BY a.account_id", loginName, serviceName);
    }

    /** The account of the login name in the service and domain (any domain when it is null or empty). */
    public static Long getAccountId(String loginName, String serviceName, String domainName) {
        if (domainName == null || domainName.isEmpty()) {
            return getAccountId(loginName, serviceName);
        }
        return first(ACCOUNT_QUERY + " AND l.domainname = ? ORDER BY a.account_id", loginName, serviceName, domainName);
    }

    /**
     * Adds the new user's rows (AaaUser, AaaLogin, AaaAccount, AaaPassword with the plain password,
     * ...) at once: the login gets the user, the account the login, each password its salted
     * SHA-256 (as the sign-in checks it), and the user the status ACTIVE.
     */
    public static void createUserAccount(DataObject account) {
        Row user = account.getFirstRow("AaaUser");
        Row login = account.getFirstRow("AaaLogin");
        login.set("USER_ID", user.get("USER_ID"));
        for (Iterator rows = account.getRows("AaaAccount"); rows.hasNext(); ) {
            ((Row) rows.next()).set("LOGIN_ID", login.get("LOGIN_ID"));
        }
        for (Iterator rows = account.getRows("AaaPassword"); rows.hasNext(); ) {
            Row password = (Row) rows.next();
            String[] saltAndHash = saltedHash((String) password.get("PASSWORD"));
            password.set("SALT", saltAndHash[0]);
            password.set("PASSWORD", saltAndHash[1]);
        }
        Row status = new Row("AaaUserStatus");
        status.set("USER_ID", user.get("USER_ID"));
        status.set("STATUS", "ACTIVE");
        account.addRow(status);
        DataAccess.add(account);
    }

    /** Sets a new password for the login's account in the service (and domain, when given); oldPassword is not checked. */
    public static void changePasswordForUser(String loginName, String serviceName, String oldPassword, String newPassword,
            String domainName) throws PasswordException {
        Long accountId = getAccountId(loginName, serviceName, domainName);
        if (accountId == null) {
            throw new PasswordException("No account " + loginName + " in " + serviceName
                    + (domainName == null || domainName.isEmpty() ? "" : " of domain " + domainName));
        }
        String[] saltAndHash = saltedHash(newPassword);
        update("UPDATE aaapassword SET salt = ?, password = ? WHERE password_id IN"
                + " (SELECT password_id FROM aaaaccpassword WHERE account_id = ?)", saltAndHash[0], saltAndHash[1], accountId);
    }

    /** A new random salt and the hex SHA-256 of the salt followed by the password. */
    private static String[] saltedHash(String plain) {
        byte[] salt = new byte[16];
        RANDOM.nextBytes(salt);
        String saltText = HexFormat.of().formatHex(salt);
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest((saltText + plain).getBytes(StandardCharsets.UTF_8));
            return new String[] {saltText, HexFormat.of().formatHex(digest)};
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Long first(String sql, Object... params) {
        try (Connection connection = RelationalAPI.getInstance().getConnection();
             PreparedStatement statement = prepare(connection, sql, params);
             ResultSet rs = statement.executeQuery()) {
            return rs.next() ? rs.getLong(1) : null;
        } catch (SQLException e) {
            throw new DataAccessException("Unable to run " + sql + ": " + e.getMessage(), e);
        }
    }

    private static void update(String sql, Object... params) {
        try (Connection connection = RelationalAPI.getInstance().getConnection();
             PreparedStatement statement = prepare(connection, sql, params)) {
            statement.executeUpdate();
        } catch (SQLException e) {
            throw new DataAccessException("Unable to run " + sql + ": " + e.getMessage(), e);
        }
    }

    private static PreparedStatement prepare(Connection connection, String sql, Object... params) throws SQLException {
        PreparedStatement statement = connection.prepareStatement(sql);
        for (int i = 0; i < params.length; i++) {
            statement.setObject(i + 1, params[i]);
        }
        return statement;
    }
}
