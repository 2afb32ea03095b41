/*
 * Holds string constants for database column names, configuration columns and notification fields,
 * so callers can refer to a name through one shared constant instead of repeating its literal.
 * Several constants share a value and several look alike but differ only by an underscore, so each
 * caller must pick the constant whose exact string matches the column it reads.
 */
package com.adventnet.la.util;

public class ColumnNameConstants {
	
	/**
	 * "HOST_ID" here and "HOSTID" below are different strings, so using one where the other is
	 * expected names a different column.
	 */
	public static final String HOST_ID_COLUMN = "HOST_ID"; 
	public static final String HOST_NAME_COLUMN = "HOST_NAME"; 
	public static final String HOST_DISPLAY_NAME_COLUMN = "DISPLAY_NAME";
	/**
	 * DEVICE_TYPE_COLUMN, TYPE_COLUMN and NOTIFICATION_TYPE all hold "TYPE" and compare equal at
	 * runtime, but changing one does not change the others.
	 */
	public static final String DEVICE_TYPE_COLUMN = "TYPE";
        public static final String HOSTID_COLUMN = "HOSTID";
	
	public static final String DEVICE_GROUPID_COLUMN = "GROUPID";
	/**
	 * The values "ID" and "NAME" are generic, so the constant name alone does not say which column
	 * is meant; the table must come from the calling code.
	 */
	public static final String DEVICE_GROUP_ID_COLUMN = "ID";	
	public static final String DEVICE_GROUP_NAME_COLUMN = "NAME";
        public static final String DEVICE_IMAGE_COLUMN = "IMAGE";
	
	/**
	 * Same value as DEVICE_TYPE_COLUMN.
	 */
	public static final String TYPE_COLUMN = "TYPE"; 
	public static final String PREDEFINED_REPORTS_AVAILABLE = "PREDEFINED_REPORTS_AVAILABLE";
	
	public static final String FORMAT_ID = "FORMATID";
	public static final String FORMAT_NAME = "FORMATNAME";
	
	/**
	 * The name and value columns form a pair, with DEFAULT_CONF_VALUE holding a second value
	 * column.
	 */
	public static final String COLUMN_CONF_NAME = "CONF_NAME";
	public static final String COLUMN_CONF_VALUE = "CONF_VALUE";
	public static final String DEFAULT_CONF_VALUE = "DEFAULT_CONF_VALUE";
	public static final String TAG_NAME = "TAG_NAME";
        
        	
    public static final String POLICY_ID_COLUMN = "POLICY_ID"; 
	/**
	 * Differs from POLICY_ID_COLUMN only by the underscore, and the two do not match each other in
	 * a column lookup.
	 */
	public static final String POLICYID_COLUMN = "POLICYID"; 
	public static final String POLICY_NAME_COLUMN = "POLICY_NAME"; 
        
	/**
	 * GROUP_ID_COLUMN holds "GROUP_ID", while GROUPID_COLUMN holds "GROUPID", the same value as
	 * DEVICE_GROUPID_COLUMN.
	 */
	public static final String GROUP_ID_COLUMN = "GROUP_ID";
    public static final String GROUPID_COLUMN = "GROUPID"; 
    /**
     * The RBB and CATEGORY constants come in pairs with and without an underscore, giving four
     * distinct ID strings.
     */
    public static final String RBBID_COLUMN = "RBBID"; 
    public static final String RBB_ID_COLUMN = "RBB_ID";
	public static final String CATEGORYID_COLUMN = "CATEGORYID";
	public static final String CATEGORY_ID_COLUMN = "CATEGORY_ID";
    public static final String GROUP_NAME_COLUMN = "GROUP_NAME";
    public static final String RBB_NAME_COLUMN = "RBB_NAME";
	public static final String CATEGORY_NAME_COLUMN = "CATEGORY_NAME";
    
	public static final String PRODUCT_REPORT_ID_COLUMN = "PRODUCT_REPORT_ID";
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
	
	/**
	 * "REPORTID" differs from REPORT_ID_COLUMN's "REPORT_ID".
	 */
	public static final String REPORTID_COLUMN = "REPORTID"; 
	public static final String FILTERNAME_COLUMN = "FILTERNAME";
	public static final String EXP_ID_COLUMN = "EXP_ID";
	public static final String COLUMN_NAME_COLUMN = "COLUMN_NAME";
	public static final String VALUE_COLUMN = "VALUE";
	
	public static final String SEQUENCE_ID_COLUMN = "SEQUENCE_ID";
	public static final String DESTINATION_SEQUENCE_NUMBER_COLUMN = "DESTINATION_SEQUENCE_NUMBER";
    
    public static final String PUBLISH_TOALL_COLUMN = "PUBLISH_TOALL";
	
    /**
     * Holds "TYPE", the same string as the device type constants.
     */
    public static final String NOTIFICATION_TYPE = "TYPE";
	public static final String NOTIFICATION_PORT = "PORT";
	public static final String NOTIFICATION_MESSAGE = "MESSAGE";
    	
	/**
	 * Holds "GROUP_NAME", the same string as GROUP_NAME_COLUMN.
	 */
	public static final String PREDEFINED_METRACKER_GROUP_NAME = "GROUP_NAME"; 
	public static final String PREDEFINED_METRACKER_ALERT_NAME = "ALERT_NAME";
	public static final String PREDEFINED_METRACKER_COUNT = "COUNT"; 
        
    public static final String USER_ID = "USER_ID";
    public static final String NOTIFID = "NOTIFID";
    public static final String NOTIFNAME = "NOTIFNAME";
    public static final String CLASS_NAME = "CLASS_NAME";
    
    public static final String AGENT_ID_COLUMN = "AGENT_ID"; 
    public static final String SLID_COLUMN = "SLID"; 
    /**
     * The values lack the SMS prefix of the constant names, so searching for the string finds
     * "PROVIDER_NAME" and "PROVIDER_ID".
     */
    public static final String SMS_PROVIDER_NAME = "PROVIDER_NAME"; 
    public static final String SMS_PROVIDER_ID = "PROVIDER_ID"; 
    public static final String MAIL_ID = "MAIL_ID"; 
    public static final String MAIL_SUBJECT = "MAIL_SUBJECT"; 
    public static final String THRESHOLD = "THRESHOLD";
    /**
     * Here the values add underscores that the names leave out.
     */
    public static final String SENDMAILTOADMINS = "SEND_MAIL_TO_ADMINS";
    public static final String SPECIFICMAILID = "SPECIFIC_MAIL_ID";
}
