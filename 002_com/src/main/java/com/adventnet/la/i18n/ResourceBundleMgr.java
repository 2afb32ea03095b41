/*
 * Singleton that chooses the Locale for server text and for each web request, and caches resource
 * bundles and client message strings per locale. The supported locales are rows of
 * EventlogLocaleDetails, per-user choices are linked through EventlogUsersPersonal, and the admin
 * choice is stored as "lang_country" under APP_LOCALE in SystemConfigurations. The server locale
 * is computed once in the constructor, and the request locale is cached in the HTTP session under
 * USER_LOCALE and USER_LOCALE_ID. The bundle and message maps are read and written only through
 * synchronized methods.
 */
package com.adventnet.la.i18n;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

public class ResourceBundleMgr
{
    /**
     * Created lazily by the synchronized getInstance, so the constructor's database lookups run
     * once, on the first call.
     */
    private static ResourceBundleMgr instance;
    private HashMap<Locale, ResourceBundle> serverRsMap;
    private HashMap<Locale, String> clientRsMap;
    /**
     * Fixed at construction from getSystemLocale; setServerLocale replaces it only with a non-null
     * value.
     */
    private Locale serverLocale;
    private static final Logger LOGGER = Logger.getLogger(ResourceBundleMgr.class.getName());
    
    private ResourceBundleMgr() {
        this.serverRsMap = null;
        this.clientRsMap = null;
        this.serverLocale = null;
        this.serverRsMap = new HashMap<Locale, ResourceBundle>();
        this.clientRsMap = new HashMap<Locale, String>();
        this.serverLocale = this.initSeverlocale();
    }
    
    public static synchronized ResourceBundleMgr getInstance() {
        if (ResourceBundleMgr.instance == null) {
            ResourceBundleMgr.instance = new ResourceBundleMgr();
        }
        return ResourceBundleMgr.instance;
    }
    
    /**
     * The thread's own locale wins. Without one the server locale is used, and without either a
     * placeholder whose language is "--" is returned, the same marker getLocale(request) treats as
     * no explicit choice.
     */
    public Locale getLocale() {
        final Locale locale = LocaleThreadLocal.get();
        if (locale == null) {
            if (this.serverLocale != null) {
                return this.serverLocale;
            }
            ResourceBundleMgr.LOGGER.info("WARNING : No Locale Found");
            return new Locale("--", "--");
        }
        else {
            return locale;
        }
    }
    
    /**
     * In demo mode the stored choices are ignored, and every call recomputes the locale from the
     * browser and overwrites both session attributes.
     */
    public synchronized Locale getLocaleForDemo(final HttpServletRequest httpServletRequest) {
        final HttpSession session = httpServletRequest.getSession();
        final Locale locale = resolveLocaleFromRequest(httpServletRequest);
        session.setAttribute("USER_LOCALE", locale);
        session.setAttribute("USER_LOCALE_ID", getLocaleID(locale).toString());
        return locale;
    }
    
    public synchronized Locale getLocale(final HttpServletRequest httprequest) {
        if (Boolean.parseBoolean(System.getProperty("isDemo"))) {
            final Locale locale = getLocaleForDemo(httprequest);
            return locale;            
        }
        final HttpSession session = httprequest.getSession();
        Locale locale2 = (Locale)session.getAttribute("USER_LOCALE");
        // The locale is recomputed when the session has none, or when an earlier request ran
        // without a credential and left IS_REFRESH_NEEDED as "true".
        if (locale2 == null || (session.getAttribute("IS_REFRESH_NEEDED") != null && session.getAttribute("IS_REFRESH_NEEDED").equals("true"))) {
            Long localeID = -1L;
            ResourceBundleMgr.LOGGER.fine("Locale Details Not Found in Session Cache");
            Credential cred;
            // With no logged-in credential the flag stays "true", so the next request repeats the
            // lookup and picks up the user's choice once a credential exists.
            if ((cred = AuthUtil.getUserCredential()) == null) {
                session.setAttribute("IS_REFRESH_NEEDED", "true");
            }
            else {
                session.setAttribute("IS_REFRESH_NEEDED", "false");
                locale2 = getUserLocale(cred);
            }
            if (locale2 == null) {
                ResourceBundleMgr.LOGGER.fine("User have't selected any option getting locale from Admin cache");
                locale2 = getAdminlocaleCache();
            }
            // A language of "--" marks the browser-default choice. In that case, or when nothing
            // was stored, the locale comes from the request and the session ID stays -1.
            if (locale2 != null && !locale2.getLanguage().equals("--")) {
                localeID = getLocaleID(locale2);
            }
            else {
                ResourceBundleMgr.LOGGER.fine("User selected Browserdefault locale or AdminlocaleCache has null value");
                locale2 = resolveLocaleFromRequest(httprequest);
            }
            ResourceBundleMgr.LOGGER.fine("LocaleID retrived from DataBase : " + localeID);
            session.setAttribute("USER_LOCALE", locale2);
            session.setAttribute("USER_LOCALE_ID", localeID.toString());
        }
        ResourceBundleMgr.LOGGER.fine("Going to return Locale : " + locale2 + "  From selected User or From given Request ");
        return locale2;
    }
    
    /**
     * Falls back to the server locale when the request's locale matches no supported row.
     */
    public Locale resolveLocaleFromRequest(final HttpServletRequest httprequest) {
        Locale locale;
        if ((locale = getDefaultLocale(httprequest)) == null) {
            ResourceBundleMgr.LOGGER.fine("Unable to Find Locale in Request, Going to return Server Locale");
            locale = this.serverLocale;
        }
        return locale;
    }
    
    
    public Locale getServerLocale() {
        return this.serverLocale;
    }
    
    /**
     * A later bundle for the same locale replaces the earlier one.
     */
    public synchronized void addServerBundle(final ResourceBundle bundle, final Locale locale) {
        this.serverRsMap.put(locale, bundle);
    }
    
    public synchronized ResourceBundle getServerBundle(final Locale locale) {
        return this.serverRsMap.get(locale);
    }
    
    public synchronized void addClientMessage(final String clientMessage, final Locale locale) {
        this.clientRsMap.put(locale, clientMessage);
    }
    
    public synchronized String getClientMessage(final Locale locale) {
        return this.clientRsMap.get(locale);
    }
    
    public synchronized boolean isClientKeypresent(final Locale locale) {
        return this.clientRsMap.containsKey(locale);
    }
    
    public synchronized boolean isServerKeypresent(final Locale locale) {
        return this.serverRsMap.containsKey(locale);
    }
    
    public void setServerLocale(final Locale locale) {
        if (locale != null) {
            this.serverLocale = locale;
        }
    }
    
    public Locale getDefaultLocale(final HttpServletRequest httprequest) {
        // The servlet API gives the Accept-Language preference or the server default, which is
        // then mapped to a supported row.
        Locale locale = httprequest.getLocale();
        locale = resolveWithSupportedLocale(locale);
        return locale;
    }
    
    
    /**
     * Only the stored APP_LOCALE setting changes; the serverLocale field keeps its value. Database
     * errors are printed and swallowed.
     */
    public void updateAdminLocaleCache(final Locale locale) {
        ResourceBundleMgr.LOGGER.info("UpdateServerLocale called for : " + locale);
        try {
            this.updateServerlocale(locale.getLanguage(), locale.getCountry());
        }
        catch (DataAccessException e) {
            e.printStackTrace();
        }
    }
    
    private Long getLocaleID(final Locale locale) {
        return getLocaleID(locale.getLanguage(), locale.getCountry());
    }
    
    /**
     * Returns the LOCALE_ID of the row filtered on both language and country, or -1 when no row
     * matches or the query fails.
     */
    private Long getLocaleID(final String language, final String country) {
        Long localeID = -1L;
        Criteria crit = new Criteria(Column.getColumn("EventlogLocaleDetails", "LOCALE_LANGUAGE"), language, 0);
        crit = crit.and(new Criteria(Column.getColumn("EventlogLocaleDetails", "LOCALE_COUNTRY"), country, 0));
        DataObject localeDO;
        try {
            localeDO = DataAccess.get("EventlogLocaleDetails", crit);
            if (!localeDO.isEmpty()) {
                localeID = (Long) localeDO.getFirstValue("EventlogLocaleDetails", "LOCALE_ID");
            }
        }
        catch (DataAccessException e) {
            e.printStackTrace();
        }
        ResourceBundleMgr.LOGGER.info("Language : " + language + "   Country : " + country + "  LocaleID : " + localeID);
        return localeID;
    }
    
    private Locale initSeverlocale() {
        final Locale locale = getSystemLocale();
        ResourceBundleMgr.LOGGER.info("EVENTLOG SERVER LOCALE INITIALIZED AS : " + locale);
        return locale;
    }
    
    /**
     * Tries the admin setting, then the JVM default mapped to a supported row, then en_US.
     */
    public Locale getSystemLocale() {
        Locale locale = getAdminlocaleCache();
        ResourceBundleMgr.LOGGER.info("AdminlocaleCache From DataBase : " + locale);
        if (locale == null) {
            ResourceBundleMgr.LOGGER.info("AdminLocaleCache not found , System locale selected");
            locale = resolveWithSupportedLocale(Locale.getDefault());
            if (locale == null) {
                ResourceBundleMgr.LOGGER.info("Non of Locales found, Build locale selected");
                locale = getBuildLocale();
            }
        }
        ResourceBundleMgr.LOGGER.info("System Locale returned  : " + locale);
        return locale;
    }
    
    public Locale getUserLocale(final Credential credential) {
        if (credential != null) {
            return getUserLocale(credential.getUserId());
        }
        ResourceBundleMgr.LOGGER.info("credential has null value");
        return null;
    }
    
    /**
     * Joins the two tables for the login ID; the result is null when the user has no row or no
     * linked locale, or the query fails.
     */
    public Long getUserLocaleID(final Long userid) {
        Long result = null;
        final ArrayList<String> tableList = new ArrayList<String>();
        tableList.add("EventlogLocaleDetails");
        tableList.add("EventlogUsersPersonal");
        try {
            final DataObject localeDO = DataAccess.get(tableList, new Criteria(Column.getColumn("EventlogUsersPersonal", "LOGIN_ID"), userid, 0));
            if (!localeDO.isEmpty() && localeDO.containsTable("EventlogLocaleDetails")) {
                final Row row = localeDO.getFirstRow("EventlogLocaleDetails");
                result = (Long)row.get("LOCALE_ID");
            }
        }
        catch (DataAccessException exp) {
            exp.printStackTrace();
        }
        ResourceBundleMgr.LOGGER.info("getUserLocaleID userid : " + userid + " and result " + result);
        return result;
    }
    
    public Locale getUserLocale(final Long userID) {
        Locale result = null;
        final ArrayList<String> tableList = new ArrayList<String>();
        tableList.add("EventlogLocaleDetails");
        tableList.add("EventlogUsersPersonal");
        try {
            final DataObject localeDO = DataAccess.get(tableList, new Criteria(Column.getColumn("EventlogUsersPersonal", "LOGIN_ID"), userID, 0));
            if (!localeDO.isEmpty() && localeDO.containsTable("EventlogLocaleDetails")) {
                final Row row = localeDO.getFirstRow("EventlogLocaleDetails");
                result = new Locale(row.get("LOCALE_LANGUAGE").toString(), row.get("LOCALE_COUNTRY").toString());
            }
        }
        catch (DataAccessException exp) {
            exp.printStackTrace();
        }
        ResourceBundleMgr.LOGGER.info("getUserLocale loginID : " + userID + " and result " + result);
        return result;
    }
    
    /**
     * Inserts a user row when none exists, otherwise changes only LOCALE_ID; database errors are
     * printed and then rethrown.
     */
    public void updateUserlocale(final Long userID, final Long localeID) throws DataAccessException {
        ResourceBundleMgr.LOGGER.info("updateUserlocale userID : " + userID + " and localeID " + localeID);
        try {
            final Criteria crit = new Criteria(Column.getColumn("EventlogUsersPersonal", "LOGIN_ID"), userID, 0);
            final DataObject localeDO = DataAccess.get("EventlogUsersPersonal", crit);
            Row row;
            if (localeDO.isEmpty()) {
                row = new Row("EventlogUsersPersonal");
                row.set("LOGIN_ID", userID);
                row.set("LOCALE_ID", localeID);
                localeDO.addRow(row);
            }
            else {
                row = localeDO.getFirstRow("EventlogUsersPersonal");
                row.set("LOCALE_ID", localeID);
                localeDO.updateRow(row);
            }
            DataAccess.update(localeDO);
        }
        catch (DataAccessException exp) {
            exp.printStackTrace();
            throw exp;
        }
    }
    
    /**
     * The query uses OR, so rows matching only the language or only the country come back as well.
     * Example: for de_AT with rows de_DE and en_AT there is no exact row, so de_DE is chosen
     * because language beats country.
     */
    public Locale resolveWithSupportedLocale(final Locale locale) {
        ResourceBundleMgr.LOGGER.info("Resolve With given Locale Initiated For : " + locale);
        final String lang = locale.getLanguage();
        final String country = locale.getCountry();
        if (lang == null && country == null) {
            return null;
        }
        Locale result = null;
        final Criteria langBasedCrit = new Criteria(Column.getColumn("EventlogLocaleDetails", "LOCALE_LANGUAGE"), lang, 0);
        final Criteria countryBasedCrit = new Criteria(Column.getColumn("EventlogLocaleDetails", "LOCALE_COUNTRY"), country, 0);
        try {
            final DataObject localeDO = DataAccess.get("EventlogLocaleDetails", langBasedCrit.or(countryBasedCrit));
            if (localeDO.isEmpty()) {
                return null;
            }
            // several matches: prefer the row matching both, then the language, then the country
            if (localeDO.size("EventlogLocaleDetails") > 1) {
                final Row exactRow = localeDO.getRow("EventlogLocaleDetails", langBasedCrit.and(countryBasedCrit));
                final Row langBasedrow = localeDO.getRow("EventlogLocaleDetails", langBasedCrit);
                final Row countryBasedrow = localeDO.getRow("EventlogLocaleDetails", countryBasedCrit);
                if (exactRow != null) {
                    result = new Locale((String)exactRow.get("LOCALE_LANGUAGE"), (String)exactRow.get("LOCALE_COUNTRY"));
                }
                else if (langBasedrow != null) {
                    result = new Locale((String)langBasedrow.get("LOCALE_LANGUAGE"), (String)langBasedrow.get("LOCALE_COUNTRY"));
                }
                else {
                    result = new Locale((String)countryBasedrow.get("LOCALE_LANGUAGE"), (String)countryBasedrow.get("LOCALE_COUNTRY"));
                }
            }
            else {
                // A single match is returned even when it shares only the country with the input.
                final Row row = localeDO.getFirstRow("EventlogLocaleDetails");
                result = new Locale((String)row.get("LOCALE_LANGUAGE"), (String)row.get("LOCALE_COUNTRY"));
            }
        }
        catch (Exception exp) {
            exp.printStackTrace();
        }
        ResourceBundleMgr.LOGGER.info("Locale resolved from selected Locale , Previous Locale : " + "  Converted Locale : " + result);
        return result;
    }
    
    public Locale getBuildLocale() {
        return new Locale("en", "US");
    }
    
    private void updateServerlocale(final String lang, final String cntry) throws DataAccessException {
        // Example: "fr" and "FR" are stored as "fr_FR". An existing row is written only when its
        // value differs, and a missing row is inserted.
        final String newLocale = lang + "_" + cntry;
        final Criteria crd = new Criteria(Column.getColumn("SystemConfigurations", "CONF_NAME"), "APP_LOCALE", 0);
        final DataObject localeDO = DataAccess.get("SystemConfigurations", crd);
        Row row;
        if (!localeDO.isEmpty()) {
            row = localeDO.getFirstRow("SystemConfigurations");
            final String locale = row.get("CONF_VALUE").toString();
            if (!newLocale.equals(locale)) {
                row.set("CONF_VALUE", newLocale);
                localeDO.updateRow(row);
                DataAccess.update(localeDO);
            }
        }
        else {
            row = new Row("SystemConfigurations");
            row.set("CONF_NAME", "APP_LOCALE");
            row.set("CONF_VALUE", newLocale);
            localeDO.addRow(row);
            DataAccess.update(localeDO);
        }
    }
    
    private Locale getAdminlocaleCache() {
        Locale result = null;
        final Criteria crd = new Criteria(Column.getColumn("SystemConfigurations", "CONF_NAME"), "APP_LOCALE", 0);
        DataObject localeDO = null;
        try {
            localeDO = DataAccess.get("SystemConfigurations", crd);
            if (!localeDO.isEmpty()) {
                final Row row = localeDO.getFirstRow("SystemConfigurations");
                final String locale = row.get("CONF_VALUE").toString();
                // Splits at the first underscore only, so "en_US" gives language "en" and country
                // "US".
                result = new Locale(locale.split("_", 2)[0], locale.split("_", 2)[1]);
            }
        }
        catch (DataAccessException e) {
            e.printStackTrace();
        }
        ResourceBundleMgr.LOGGER.info("AdminlocaleCache returning : " + result);
        return result;
    }
    
    
    static {
        ResourceBundleMgr.instance = null;
    }
}
