// Stand-in for the framework's sign-in (form login over the Aaa* tables): a filter in front of the web application.
package com.adventnet.authentication;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.la.i18n.LocaleThreadLocal;
import com.adventnet.la.i18n.ResourceBundleMgr;
import com.adventnet.la.webclient.ViewUtil;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HexFormat;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * Requests without a signed-in session get the login page (login.jsp). The form posts j_username
 * and j_password to j_security_check; a user of the "System" service whose password matches
 * (AaaPassword.PASSWORD is the hex SHA-256 of SALT followed by the password) is signed in, and the
 * session gets USER_ID, LOGINNAME, LoginName, LOGIN_ID (the AaaLogin row), USER_TYPE (the role),
 * USER_LOCALE and the device view (ViewUtil.setViewID); a user whose AaaUserStatus is DISABLED is
 * refused. Signed-in requests name the login as their user principal. The paths of the init
 * parameter "open" (comma separated) need no sign-in, nor do /servlet/distributed and
 * /servlet/Register on an admin server (system property isAdminServer "true").
 */
public class LoginFilter implements Filter {

    private static final String LOGIN_PAGE = "/login.jsp";
    private static final String LOGIN_QUERY = "SELECT l.user_id, p.password, p.salt, r.name, l.login_id, us.status FROM aaalogin l"
            + " JOIN aaaaccount a ON a.login_id = l.login_id"
            + " JOIN aaaservice s ON s.service_id = a.service_id"
            + " JOIN aaaaccpassword ap ON ap.account_id = a.account_id"
            + " JOIN aaapassword p ON p.password_id = ap.password_id"
            + " LEFT JOIN aaaauthorizedrole ar ON ar.account_id = a.account_id"
            + " LEFT JOIN aaarole r ON r.role_id = ar.role_id"
            + " LEFT JOIN aaauserstatus us ON us.user_id = l.user_id"
            + " WHERE l.name = ? AND s.name = ?";

    private String[] openPaths = new String[0];

    public void init(FilterConfig config) {
        String open = config.getInitParameter("open");
        if (open != null) {
            openPaths = open.split("\\s*,\\s*");
        }
    }

    public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain) throws IOException, ServletException {
        HttpServletRequest request = (HttpServletRequest) req;
        HttpServletResponse response = (HttpServletResponse) res;
        String path = request.getServletPath() + (request.getPathInfo() != null ? request.getPathInfo() : "");
        // An admin server takes registrations and syncs from its managed servers (they check a handshake key).
        if ("true".equals(System.getProperty("isAdminServer")) && (path.equals("/servlet/distributed") || path.equals("/servlet/Register"))) {
            chain.doFilter(request, response);
            return;
        }
        for (String open : openPaths) {
            if (path.equals(open) || path.equals(LOGIN_PAGE)) {
                chain.doFilter(request, response);
                return;
            }
        }
        if ("/j_security_check".equals(path)) {
            if (signIn(request)) {
                response.sendRedirect(request.getContextPath() + "/");
            } else {
                request.setAttribute("loginError", "Invalid user name or password.");
                request.getRequestDispatcher(LOGIN_PAGE).forward(request, response);
            }
            return;
        }
        HttpSession session = request.getSession(false);
        if (session == null || session.getAttribute("USER_ID") == null) {
            request.getRequestDispatcher(LOGIN_PAGE).forward(request, response);
            return;
        }
        AuthUtil.setUserCredential(new Credential((Long) session.getAttribute("USER_ID"),
                (String) session.getAttribute("LOGINNAME"), (Long) session.getAttribute("LOGIN_ID")));
        LocaleThreadLocal.set(ResourceBundleMgr.getInstance().getLocale(request));
        String login = (String) session.getAttribute("LOGINNAME");
        try {
            chain.doFilter(new HttpServletRequestWrapper(request) {
                public java.security.Principal getUserPrincipal() {
                    return () -> login;
                }
            }, response);
        } finally {
            LocaleThreadLocal.set(null);
            AuthUtil.setUserCredential(null);
        }
    }

    private boolean signIn(HttpServletRequest request) throws ServletException {
        String name = request.getParameter("j_username");
        String password = request.getParameter("j_password");
        if (name == null || password == null) {
            return false;
        }
        Long userId = null;
        Long loginId = null;
        String role = null;
        try (Connection connection = RelationalAPI.getInstance().getConnection();
             PreparedStatement statement = connection.prepareStatement(LOGIN_QUERY)) {
            statement.setString(1, name);
            statement.setString(2, "System");
            try (ResultSet rs = statement.executeQuery()) {
                while (rs.next()) {
                    if (!rs.getString(2).equals(hash(rs.getString(3), password)) || "DISABLED".equals(rs.getString(6))) {
                        return false;
                    }
                    userId = rs.getLong(1);
                    loginId = rs.getLong(5);
                    if (role == null || "Administrator".equals(rs.getString(4))) {
                        role = rs.getString(4);
                    }
                }
            }
        } catch (Exception e) {
            throw new ServletException("Unable to check the login of " + name, e);
        }
        if (userId == null) {
            return false;
        }
        request.getSession(true).invalidate();
        HttpSession session = request.getSession(true);
        session.setAttribute("USER_ID", userId);
        session.setAttribute("LOGINNAME", name);
        session.setAttribute("LoginName", name);
        session.setAttribute("LOGIN_ID", loginId);
        session.setAttribute("USER_TYPE", role);
        AuthUtil.setUserCredential(new Credential(userId, name, loginId));
        try {
            ResourceBundleMgr.getInstance().getLocale(request);
            ViewUtil.setViewID(request);
        } finally {
            AuthUtil.setUserCredential(null);
        }
        return true;
    }

    static String hash(String salt, String password) throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest((salt + password).getBytes(StandardCharsets.UTF_8));
        return HexFormat.of().formatHex(digest);
    }

    public void destroy() {
    }
}
