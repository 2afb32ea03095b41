// Stand-in for the framework's Active Directory sign-in check (com.adventnet.authentication.lm.ADAuthenticator): an LDAP simple bind.
package com.adventnet.authentication.lm;

import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.asset.util.DirectoryStandIn;

public class ADAuthenticator {

    /** Whether the user signs in to the domain controller with the password; the last argument is not used. */
    public boolean authenticateUser(String domainController, String domainName, String user, String password, boolean notUsed) {
        if (password == null || password.isEmpty()) {
            return false; // an empty password would be an anonymous bind, which signs no one in
        }
        try {
            DirectoryStandIn.connect(domainController, domainName, user, password).close();
            return true;
        } catch (ServiceDeskException | javax.naming.NamingException e) {
            return false;
        }
    }
}
