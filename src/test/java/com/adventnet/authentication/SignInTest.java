/*
 * Starts a server on a new database and checks form sign-in for the seeded admin account, first
 * with a wrong password and then with the right one.
 */
package com.adventnet.authentication;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import testsupport.ServerHome;
import testsupport.WebClient;

class SignInTest {

    @Test
    void seededAdministratorSignsInAndWrongPasswordIsRefused() throws Exception {
        try (ServerHome home = new ServerHome()) {
            home.newDatabase();
            home.startServer();
            WebClient browser = new WebClient(home.port);
            // The password field of the sign-in form shows that the page is not signed in.
            assertTrue(browser.get("/event/").contains("j_password"));

            String refused = browser.signIn("admin", "wrong");
            assertTrue(refused.contains("Invalid user name or password."), refused);
            // After a refused sign-in, a protected page still answers with the form.
            assertTrue(browser.get("/event/TestMailServer.do").contains("j_password"));

            String page = browser.signIn("admin", "admin");
            assertTrue(page.contains("Signed in as admin (Administrator)."), page);
            // The signed-in page is expected to carry the resolved js.common.ok text.
            assertTrue(page.contains("\"js.common.ok\": \"OK\""), page);
            assertFalse(page.contains("j_password"));
        }
    }
}
