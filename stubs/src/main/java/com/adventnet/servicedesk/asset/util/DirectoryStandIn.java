// Stand-in for the Windows directory libraries AssetUtil and ADGroups: the work behind their JNI functions (stubs/native/*.c), over JNDI LDAP.
package com.adventnet.servicedesk.asset.util;

import com.adventnet.servicedesk.ServiceDeskException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.Context;
import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.PartialResultException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;

/**
 * Each method answers the native method of WorkStationDiscoverUtil of the same name, with the
 * arguments in the order the program passes them. A domain controller is "host[:port]"; an ADs
 * path is "LDAP://host[:port]/DN". The bind name is the user as given when it holds '=' or '@',
 * else user@domain; a failed bind or search throws ServiceDeskException.
 */
public final class DirectoryStandIn {

    private static final Logger LOGGER = Logger.getLogger(DirectoryStandIn.class.getName());
    private static final String USERS = "(&(objectClass=user)(!(objectClass=computer)))";
    private static final String OUS = "(objectClass=organizationalUnit)";
    private static final String GROUPS = "(objectClass=group)";
    /** The "changed since" time that means all users. */
    private static final String ALWAYS = "19700101000000";

    private DirectoryStandIn() {
    }

    private interface Work<T> {
        T run(DirContext directory) throws NamingException;
    }

    /** A connection to the domain controller, bound as the user. */
    public static DirContext connect(String domainController, String domainName, String user, String password) {
        String bindName = user == null || user.contains("=") || user.contains("@") ? user : user + "@" + domainName;
        try {
            return open(domainController, bindName, password);
        } catch (NamingException e) {
            throw new ServiceDeskException("Unable to bind to " + domainController + " as " + bindName + ": " + e, e);
        }
    }

    /** A connection to the domain controller, anonymous when bindName is null. */
    private static DirContext open(String domainController, String bindName, String password) throws NamingException {
        Hashtable<String, String> env = new Hashtable<>();
        env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
        env.put(Context.PROVIDER_URL, "ldap://" + domainController);
        env.put(Context.REFERRAL, "ignore");
        env.put("com.sun.jndi.ldap.connect.timeout", "10000");
        env.put("com.sun.jndi.ldap.read.timeout", "60000");
        if (bindName != null) {
            env.put(Context.SECURITY_AUTHENTICATION, "simple");
            env.put(Context.SECURITY_PRINCIPAL, bindName);
            env.put(Context.SECURITY_CREDENTIALS, password == null ? "" : password);
        }
        return new InitialDirContext(env);
    }

    private static <T> T withDirectory(String domainController, String domainName, String user, String password, Work<T> work) {
        DirContext directory = connect(domainController, domainName, user, password);
        try {
            return work.run(directory);
        } catch (NamingException e) {
            throw new ServiceDeskException("Directory call to " + domainController + " failed: " + e, e);
        } finally {
            close(directory);
        }
    }

    private static void close(DirContext directory) {
        try {
            directory.close();
        } catch (NamingException e) {
            LOGGER.log(Level.FINE, "Unable to close a directory connection", e);
        }
    }

    private static Attributes rootDSE(DirContext directory) throws NamingException {
        return directory.getAttributes("", new String[] {"defaultNamingContext", "namingContexts", "configurationNamingContext"});
    }

    /** The RootDSE's defaultNamingContext, else its first namingContexts. */
    private static String baseDN(DirContext directory) throws NamingException {
        Attributes root = rootDSE(directory);
        for (String name : new String[] {"defaultNamingContext", "namingContexts"}) {
            Attribute attribute = root.get(name);
            if (attribute != null && attribute.size() > 0) {
                return (String) attribute.get(0);
            }
        }
        throw new NameNotFoundException("The directory names no naming context");
    }

    private static List<SearchResult> search(DirContext directory, String base, String filter, Object[] args, String... attributes)
            throws NamingException {
        SearchControls controls = new SearchControls();
        controls.setSearchScope(SearchControls.SUBTREE_SCOPE);
        controls.setReturningAttributes(attributes);
        List<SearchResult> results = new ArrayList<>();
        NamingEnumeration<SearchResult> found = directory.search(new LdapName(base), filter, args, controls);
        try {
            while (found.hasMore()) {
                results.add(found.next());
            }
        } catch (PartialResultException referralsLeftOut) {
            // the entries of this directory are all read; referrals to others are not followed
        }
        return results;
    }

    private static String value(Attributes attributes, String name) throws NamingException {
        Attribute attribute = attributes.get(name);
        return attribute == null || attribute.size() == 0 ? null : String.valueOf(attribute.get());
    }

    private static boolean hasValue(Attributes attributes, String name, String value) throws NamingException {
        Attribute attribute = attributes.get(name);
        for (int i = 0; attribute != null && i < attribute.size(); i++) {
            if (value.equalsIgnoreCase(String.valueOf(attribute.get(i)))) {
                return true;
            }
        }
        return false;
    }

    private static Properties entry(String name, String domainController, String dn) {
        Properties entry = new Properties();
        if (name != null) {
            entry.setProperty("name", name);
        }
        entry.setProperty("adsPath", "LDAP://" + domainController + "/" + dn);
        return entry;
    }

    /** The domain root first, without a name, then the entries the filter finds, parents before children. */
    private static ArrayList<Properties> rootAndEntries(DirContext directory, String domainController, String filter) throws NamingException {
        String base = baseDN(directory);
        List<LdapName> names = new ArrayList<>();
        for (SearchResult result : search(directory, base, filter, null, "1.1")) {
            names.add(new LdapName(result.getNameInNamespace()));
        }
        names.sort(Comparator.comparingInt(LdapName::size));
        ArrayList<Properties> entries = new ArrayList<>();
        entries.add(entry(null, domainController, base));
        for (LdapName name : names) {
            entries.add(entry(String.valueOf(name.getRdn(name.size() - 1).getValue()), domainController, name.toString()));
        }
        return entries;
    }

    /** The nETBIOSName of the domain's crossRef under CN=Partitions,CN=Configuration; null when there is none or the directory cannot be read. */
    public static String getDomainFlatName(String domainName, String domainController, String user, String password) {
        try {
            return withDirectory(domainController, domainName, user, password, directory -> {
                String configuration = value(rootDSE(directory), "configurationNamingContext");
                String partitions = "CN=Partitions," + (configuration != null ? configuration : "CN=Configuration," + baseDN(directory));
                try {
                    for (SearchResult result : search(directory, partitions, "(&(objectClass=crossRef)(dnsRoot={0}))",
                            new Object[] {domainName}, "nETBIOSName")) {
                        String flatName = value(result.getAttributes(), "nETBIOSName");
                        if (flatName != null) {
                            return flatName;
                        }
                    }
                } catch (NameNotFoundException noPartitions) {
                    // a directory without a configuration partition names no flat name
                }
                return null;
            });
        } catch (ServiceDeskException e) {
            // the caller then asks the secondary domain controller
            LOGGER.log(Level.INFO, "No flat name of {0} from {1}: {2}", new Object[] {domainName, domainController, e.getMessage()});
            return null;
        }
    }

    /** Whether the user binds to the domain controller. */
    public static boolean isvalidDomainName(String domainName, String domainController, String user, String password) {
        try {
            close(connect(domainController, domainName, user, password));
            return true;
        } catch (ServiceDeskException e) {
            return false;
        }
    }

    public static ArrayList<Properties> getOUsInDomain(String domainName, String domainController, String user, String password,
            boolean notUsed) {
        return withDirectory(domainController, domainName, user, password, directory -> rootAndEntries(directory, domainController, OUS));
    }

    public static ArrayList<Properties> GetGroups(String domainName, String domainController, String user, String password) {
        return withDirectory(domainController, domainName, user, password, directory -> rootAndEntries(directory, domainController, GROUPS));
    }

    /** The sAMAccountNames of the users under the ADs path ("LDAP://host" alone: the whole domain) changed since yyyyMMddHHmmss. */
    public static String[] getADUsers(String domainName, String adsPath, String user, String password, String changedSince, boolean notUsed) {
        String path = adsPath.replaceFirst("(?i)^LDAP://", "");
        int slash = path.indexOf('/');
        String domainController = slash < 0 ? path : path.substring(0, slash);
        String dn = slash < 0 ? null : path.substring(slash + 1);
        return withDirectory(domainController, domainName, user, password, directory -> {
            boolean all = changedSince == null || ALWAYS.equals(changedSince);
            String filter = all ? USERS : "(&" + USERS + "(whenChanged>={0}))";
            Set<String> names = new LinkedHashSet<>();
            for (SearchResult result : search(directory, dn == null || dn.isEmpty() ? baseDN(directory) : dn, filter,
                    all ? null : new Object[] {changedSince + ".0Z"}, "sAMAccountName")) {
                String name = value(result.getAttributes(), "sAMAccountName");
                if (name != null) {
                    names.add(name);
                }
            }
            return names.toArray(new String[0]);
        });
    }

    /** The sAMAccountNames of the users that are members of the group. */
    public static String[] GetGroupBasedUsers(String domainController, String domainName, String groupDN, String user, String password) {
        return withDirectory(domainController, domainName, user, password, directory -> {
            Set<String> names = new LinkedHashSet<>();
            Attribute members = directory.getAttributes(new LdapName(groupDN), new String[] {"member"}).get("member");
            for (int i = 0; members != null && i < members.size(); i++) {
                try {
                    Attributes member = directory.getAttributes(new LdapName(String.valueOf(members.get(i))),
                            new String[] {"objectClass", "sAMAccountName"});
                    String name = value(member, "sAMAccountName");
                    if (name != null && hasValue(member, "objectClass", "user") && !hasValue(member, "objectClass", "computer")) {
                        names.add(name);
                    }
                } catch (NameNotFoundException gone) {
                    LOGGER.log(Level.FINE, "Member {0} of {1} not found", new Object[] {members.get(i), groupDN});
                }
            }
            return names.toArray(new String[0]);
        });
    }

    /** The OUs (isOUs) or groups with those names. */
    public static ArrayList<Properties> getStaticOUsandGroups(String domainName, String domainController, String user, String password,
            String[] names, boolean isOUs) {
        return withDirectory(domainController, domainName, user, password, directory -> {
            ArrayList<Properties> entries = new ArrayList<>();
            StringBuilder filter = new StringBuilder("(&").append(isOUs ? OUS : GROUPS).append("(|");
            List<String> wanted = new ArrayList<>();
            for (String name : names) {
                if (name != null && !name.trim().isEmpty()) {
                    filter.append("(").append(isOUs ? "ou" : "cn").append("={").append(wanted.size()).append("})");
                    wanted.add(name.trim());
                }
            }
            if (wanted.isEmpty()) {
                return entries;
            }
            for (SearchResult result : search(directory, baseDN(directory), filter.append("))").toString(), wanted.toArray(), "1.1")) {
                LdapName name = new LdapName(result.getNameInNamespace());
                entries.add(entry(String.valueOf(name.getRdn(name.size() - 1).getValue()), domainController, name.toString()));
            }
            return entries;
        });
    }

    /** The DNS names of the domains that the directories of the system property ActiveDirectory.servers serve. */
    public static String[] getDomains() {
        Set<String> domains = new LinkedHashSet<>();
        for (String server : System.getProperty("ActiveDirectory.servers", "").split(",")) {
            if (server.trim().isEmpty()) {
                continue;
            }
            try {
                DirContext directory = open(server.trim(), null, null);
                try {
                    List<String> labels = new ArrayList<>();
                    for (Rdn rdn : new LdapName(baseDN(directory)).getRdns()) {
                        if ("DC".equalsIgnoreCase(rdn.getType())) {
                            labels.add(String.valueOf(rdn.getValue()));
                        }
                    }
                    Collections.reverse(labels);
                    if (!labels.isEmpty()) {
                        domains.add(String.join(".", labels));
                    }
                } finally {
                    close(directory);
                }
            } catch (NamingException e) {
                LOGGER.log(Level.INFO, "No domain read from {0}: {1}", new Object[] {server, e});
            }
        }
        return domains.toArray(new String[0]);
    }
}
