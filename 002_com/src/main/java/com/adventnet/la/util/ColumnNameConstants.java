/*
 * Gives result-set column labels as public static final String constants, all in uppercase, so
 * callers read fields by a shared name instead of a typed string. The class has no methods or
 * state, and callers use the constants only through static references. Constants initialised with
 * string literals are compile-time constants in Java, so their text is copied into each class that
 * uses them, and a changed value takes effect only after those classes are recompiled. Many
 * constants share the same text across tables, such as "ID", "TYPE" or "GROUPID". The prefix of a
 * name shows which table it belongs to, not a different value.
 */
package com.adventnet.la.util;

/**
 * <code>ColumnNameConstants</code> This is a column name constants class. This class contains String constants for ELA table's column names. 
 * The column names 
 * use uppercase. This  constants class must be used in LA Source Code 
 * to fetch values from the resultset.
 */

public class ColumnNameConstants {
	
	/**
	 * HOST_ID_COLUMN reads "HOST_ID" while HOSTID_COLUMN below reads "HOSTID"; they name different
	 * labels, so the one used must match the label the query actually returns.
	 */
	public static final String HOST_ID_COLUMN = "HOST_ID";
	public static final String HOST_NAME_COLUMN = "HOST_NAME";
    public static final String HOST_DISPLAY_NAME_COLUMN = "DISPLAY_NAME";
    /**
     * DEVICE_TYPE_COLUMN, TYPE_COLUMN, NOTIFICATION_TYPE and LOGFILTER_TYPE all hold "TYPE";
     * changing one leaves the others as they are, so code reading one result through two of these
     * names would then look up two different labels.
     */
    public static final String DEVICE_TYPE_COLUMN = "TYPE";
	public static final String HOSTID_COLUMN = "HOSTID";
	
	/**
	 * Same text as GROUPID_COLUMN, HOSTGROUPFILTER_GROUPID and DEVICEGROUPTOLOGFILTER_GROUPID, all
	 * "GROUPID"; it differs from GROUP_ID_COLUMN and DEVICE_TYPE_DETAILS_GROUP_ID, which hold
	 * "GROUP_ID".
	 */
	public static final String DEVICE_GROUPID_COLUMN = "GROUPID";
 	
	/**
	 * The group key is the plain label "ID", the same text used by the syslog filter, log filter,
	 * log type group and user mapping ID constants further down.
	 */
	public static final String DEVICE_GROUP_ID_COLUMN = "ID";
	public static final String DEVICE_GROUP_NAME_COLUMN = "NAME";
	public static final String DEVICE_IMAGE_COLUMN = "IMAGE";
	public static final String TYPE_COLUMN = "TYPE";
	
	/**
	 * Holds the same text as FORMATDETAILS_PREDEFINED_REPORTS_AVAILABLE, so either name reads the
	 * same column.
	 */
	public static final String PREDEFINED_REPORTS_AVAILABLE = "PREDEFINED_REPORTS_AVAILABLE";
	public static final String FORMAT_ID = "FORMATID";
	public static final String FORMAT_NAME = "FORMATNAME";

	public static final String COLUMN_CONF_NAME = "CONF_NAME";
	public static final String COLUMN_CONF_VALUE = "CONF_VALUE";
	public static final String DEFAULT_CONF_VALUE = "DEFAULT_CONF_VALUE";
	public static final String TAG_NAME = "TAG_NAME";
	
	public static final String APP_ID = "APPID";
	public static final String DEVICE_ID = "DEVICE_ID";
	public static final String KEY_COLUMN = "KEY";
	public static final String VIEW_NAME = "VIEW_NAME";
	
	public static final String ELA_LAST_KNOWN_UP_TIME = "ELA_LAST_KNOWN_UP_TIME";
	
	
	public static final String POLICY_ID_COLUMN = "POLICY_ID";
	/**
	 * Several keys come in pairs that differ only by an underscore, such as POLICYID and
	 * POLICY_ID, RBBID and RBB_ID, CATEGORYID and CATEGORY_ID; each pair names two distinct
	 * labels.
	 */
	public static final String POLICYID_COLUMN = "POLICYID";
	public static final String POLICY_NAME_COLUMN = "POLICY_NAME";
	
	public static final String GROUP_ID_COLUMN = "GROUP_ID";
    public static final String GROUPID_COLUMN = "GROUPID";
	public static final String RBBID_COLUMN = "RBBID";
	public static final String RBB_ID_COLUMN = "RBB_ID";
	public static final String CATEGORYID_COLUMN = "CATEGORYID";
	public static final String CATEGORY_ID_COLUMN = "CATEGORY_ID";
    public static final String GROUP_NAME_COLUMN = "GROUP_NAME";
	public static final String RBB_NAME_COLUMN = "RBB_NAME";
	public static final String CATEGORY_NAME_COLUMN = "CATEGORY_NAME";
	public static final String PRODUCT_REPORT_ID_COLUMN="PRODUCT_REPORT_ID";
	public static final String REPORT_ID_COLUMN = "REPORT_ID";
	public static final String PRODUCT_ID_COLUMN = "PRODUCT_ID";
	public static final String ISENABLED_COLUMN = "ISENABLED";
	public static final String REPORT_NAME_COLUMN = "REPORT_NAME";
	public static final String FIELD_ID_COLUMN = "FIELD_ID";
	public static final String FIELD_NAME_COLUMN = "FIELD_NAME";
	public static final String VIEW_ORDER_COLUMN = "VIEW_ORDER";
	public static final String COUNTRY_ID_COLUMN = "COUNTRY_ID";
	public static final String COUNTRY_NAME_COLUMN = "COUNTRY_NAME";
	public static final String ISCHECKED_COLUMN = "ISCHECKED";
	public static final String POLICY_STATUS_COLUMN = "POLICY_STATUS";
	public static final String IS_PREDEFINED = "IS_PREDEFINED";
	public static final String POLICY_DESC = "POLICY_DESC";
	public static final String IS_VISIBLE = "IS_VISIBLE";
	public static final String REPORTID_COLUMN = "REPORTID";
	public static final String FILTERNAME_COLUMN = "FILTERNAME";
	public static final String EXP_ID_COLUMN = "EXP_ID";
	public static final String COLUMN_NAME_COLUMN = "COLUMN_NAME";
	public static final String VALUE_COLUMN = "VALUE";
	public static final String SEQUENCE_ID_COLUMN = "SEQUENCE_ID";
	public static final String DESTINATION_SEQUENCE_NUMBER_COLUMN = "DESTINATION_SEQUENCE_NUMBER";
	public static final String PUBLISH_TOALL_COLUMN = "PUBLISH_TOALL";
    public static final String LOG_TYPE = "LOG_TYPE";

    public static final String IMPID = "IMPID";
    
    /**
     * Notification fields use the short labels "TYPE", "PORT" and "MESSAGE"; the NOTIFICATION
     * prefix exists only in the Java name.
     */
    public static final String NOTIFICATION_TYPE = "TYPE";

    public static final String NOTIFICATION_PORT = "PORT";
    
    public static final String NOTIFICATION_MESSAGE = "MESSAGE";
	
	
	// PredefinedMetrackerAlerts table
    public static final String PREDEFINED_METRACKER_GROUP_NAME = "GROUP_NAME";
    public static final String PREDEFINED_METRACKER_ALERT_NAME = "ALERT_NAME";
    public static final String PREDEFINED_METRACKER_COUNT = "COUNT";
    
    
    
    
	/**
	 * "USER_ID" is also the value of USERTOSYSLOGFILTER_USER_ID and USERTOLOGFILTER_USER_ID.
	 */
	public static final String USER_ID = "USER_ID";
	
	public static final String NOTIFID = "NOTIFID";
	
	public static final String NOTIFNAME = "NOTIFNAME";
	
	public static final String CLASS_NAME = "CLASS_NAME";
	
	
	public static final String CRIT_ID_COLUMN = "CRIT_ID";
	
	public static final String TABLE_NAME = "TABLE_NAME";
	
	
    
	//MATCH CRITERIA TABLE
	public static final String COMPARATOR = "COMPARATOR";
	
	public static final String MATCH_ALL = "MATCH_ALL";
	
	
	//LA USERS
	public static final String AGENT_ID_COLUMN = "AGENT_ID";
	
	
    //NOTIFSLNMAP
	public static final String SLID_COLUMN = "SLID";
     
	//SMSPROVIDER
	public static final String SMS_PROVIDER_NAME = "PROVIDER_NAME";
    
	public static final String SMS_PROVIDER_ID = "PROVIDER_ID";
    
	public static final String MAIL_ID = "MAIL_ID";
    
	//LOADBALANCER
	public static final String MAIL_SUBJECT = "MAIL_SUBJECT";
    
	public static final String THRESHOLD = "THRESHOLD";
    
	/**
	 * The Java names here drop the underscores that the values keep: SENDMAILTOADMINS reads
	 * "SEND_MAIL_TO_ADMINS" and SPECIFICMAILID reads "SPECIFIC_MAIL_ID".
	 */
	public static final String SENDMAILTOADMINS = "SEND_MAIL_TO_ADMINS";
    
	public static final String SPECIFICMAILID = "SPECIFIC_MAIL_ID";
	
	
	//PromotionMapping table
	public static final String IS_PROMOTION_NEEDED = "IS_PROMO_NEEDED";
	
	public static final String PROMOTION_ICON_CLASS =  "PROMO_ICON_CLASS";
	
	public static final String PROMOTION_TEXT = "PROMO_TEXT";
	
	public static final String PROMOTION_ANCHORTAG = "PROMO_ANCHORTAG";
	
	public static final String PROMOTION_LINK = "PROMO_LINKURL";
	
	public static final String PROMOTION_ID = "PROMOTION_ID";
	
	public static final String PROMOTION_ADAPTER = "PROMOTION_ADAPTER";
	
	// APPMAPPING Table
	
    public static final String MAPPING_CRITERIA = "MAPPING_CRITERIA";
    
	/**
	 * The words in the name are reordered relative to the value: REFERENCE_TABLE_FOR_MAPPING holds
	 * "MAPPING_REFERENCE_TABLE" and the column constant below follows the same pattern.
	 */
	public static final String REFERENCE_TABLE_FOR_MAPPING = "MAPPING_REFERENCE_TABLE";
	
	public static final String REFERENCE_COLUMN_FOR_MAPPING = "MAPPING_REFERENCE_COLUMN";
	
	public static final String ADDITIONAL_PARAMS_STR = "ADDITIONAL_PARAMS_STR";
	
	
	//REPORT FEILDS TABLE
	public static final String FORMAT="FORMAT";
	
	//SysLogFilter Table
    
    public static final String SYSLOGFILTER_ID = "ID";
    
    
    public static final String SYSLOGFILTER_NAME = "NAME";
    
    
    public static final String SYSLOGFILTER_STATUS = "STATUS";
    
    
    //HostFilters Table
    
    public static final String HOSTFILTER_FILTERID = "FILTERID";
    
    
    public static final String HOSTFILTER_HOSTID = "HOSTID";
    
    
    
    //HostGroupFilters Table
    
    public static final String HOSTGROUPFILTER_FILTERID = "FILTERID";
    
    
    public static final String HOSTGROUPFILTER_GROUPID = "GROUPID";
    
    
    
    //UserToSysLogFilter Table
    
    public static final String USERTOSYSLOGFILTER_ID = "ID";
    
    
    public static final String USERTOSYSLOGFILTER_USER_ID = "USER_ID";
    
    
    //LogFilter Table
    public static final String LOGFILTER_ID = "ID";
    
    public static final String LOGFILTER_NAME = "NAME";
    
    public static final String LOGFILTER_STATUS = "STATUS";
    
    public static final String LOGFILTER_IS_PREDEFINED = "IS_PREDEFINED";
    
    public static final String LOGFILTER_TYPE = "TYPE";
    
    /**
     * The log type group link is "LOGTYPE_GROUP_ID", distinct from the generic "GROUP_ID" label.
     */
    public static final String LOGFILTER_LOGTYPE_GROUP_ID = "LOGTYPE_GROUP_ID";
    
    public static final String LOGFILTER_CRITERIA = "CRITERIA";
    
    
    //DeviceToLogFilter Table
    
    public static final String DEVICETOLOGFILTER_FILTERID = "FILTERID";
    
    
    public static final String DEVICETOLOGFILTER_DEVICEID = "DEVICEID";
    
    
    
    //DeviceGroupToLogFilter Table
    
    public static final String DEVICEGROUPTOLOGFILTER_FILTERID = "FILTERID";
    
    
    public static final String DEVICEGROUPTOLOGFILTER_GROUPID = "GROUPID";
    
    
    
    //FilterLogTypeGroups Table
    public static final String FILTERLOGTYPEGROUPS_ID = "ID";
    
    
    public static final String FILTERLOGTYPEGROUPS_NAME = "NAME";
    
    
    public static final String FILTERLOGTYPEGROUPS_SORT_ORDER = "SORT_ORDER";
    
    
    public static final String FILTERLOGTYPEGROUPS_TITLE = "TITLE";
    
    
    //UserToLogFilter Table
    
    public static final String USERTOLOGFILTER_ID = "ID";
    
    public static final String USERTOLOGFILTER_USER_ID = "USER_ID";
    
    
    //LogTypeMapping Table
    
    public static final String LOGTYPEMAPPING_LTYPE = "LTYPE";
    
    public static final String LOGTYPEMAPPING_LVALUE = "LVALUE";
    
    //DeviceTypeDetails
    public static final String DEVICE_TYPE_DETAILS_GROUP_ID = "GROUP_ID";
    public static final String DEVICE_TYPE_DETAILS_DEVICE_NAME = "DEVICE_NAME";
    
    //FormatDetails
    public static final String FORMATDETAILS_PREDEFINED_REPORTS_AVAILABLE = "PREDEFINED_REPORTS_AVAILABLE";
    /**
     * Same text as FORMAT_NAME, "FORMATNAME", so the format details table and the format columns
     * above share one label.
     */
    public static final String FORMATDETAILS_FORMATNAME = "FORMATNAME";
	
}
