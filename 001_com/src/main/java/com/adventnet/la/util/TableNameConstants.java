/*
 * Holds database table names as compile-time String constants, so callers name a table through a
 * constant instead of a literal. Each value is the table name itself, and it often differs from
 * the constant's name, so a search for where a table is used should start from the value.
 */
package com.adventnet.la.util;

/**
 * Because each field is a static final String set from a literal, the compiler copies its value
 * into every class that uses it, so after changing a value all callers must be recompiled or they
 * keep the old name.
 */
public class TableNameConstants
{
	/**
	 * The DEVICE constants resolve to tables whose names start with Host; for example,
	 * DEVICE_GROUP is HostGroup and DEVICEGROUP_MAPPING is HostGroupMapping.
	 */
	public static final String DEVICE = "Hosts";
	public static final String DEVICEDETAILS="HostDetails";
	public static final String DEVICEGROUP_MAPPING="HostGroupMapping";
	public static final String DEVICE_GROUP="HostGroup";
	public static final String FORMAT_DETAILS = "FormatDetails";
	public static final String COLLECTORS="Collectors";
	public static final String AUDIT_POLICY_NAMES="AuditPolicyNames";
	public static final String AUDIT_POLICY_NAMES_TO_GROUP="AuditPolicyNamesToGroup";
	public static final String AUDIT_POLICY_GROUPS ="AuditPolicyGroups";
	/**
	 * Here and in the next two constants the names spell RRB while the values spell RBB; for
	 * example, AUDIT_POLICY_RRBS is AuditPolicyRBBs.
	 */
	public static final String AUDIT_POLICY_GROUPS_TO_RRB ="AuditPolicyGroupsToRBB";
	public static final String AUDIT_POLICY_RRBS="AuditPolicyRBBs";
	public static final String AUDIT_POLICY_RRBS_TO_CATEGORY="AuditPolicyRBBsToCategory";
	public static final String AUDIT_POLICY_CATEGORY="AuditPolicyCategory";
	public static final String AUDIT_POLICY_CATEGORY_TO_PRODUCT="AuditPolicyCategoryToProduct";
	public static final String INTERNAL_PRODUCT_REPORT_DETAILS="InternalProductReportDetails";
	public static final String ADS_PRODUCT_DETAILS="ADSProductDetails";
	public static final String INTERNAL_REPORTS_TO_VIEW_FIELDS="InternalReportsToViewFields";
	public static final String INTERNAL_REPORTS_TO_AGGREGATE_FIELDS="InternalReportsToAggregateFields";
	public static final String INTERNAL_REPORTS_TO_AVAILABLE_FIELDS="InternalReportsToAvailableFields";
	public static final String INTERNAL_PRODUCT_FIELDS="InternalProductFields";
	public static final String ADS_PRODUCTS="ADSProducts";
	public static final String REPORT_CONFIG="ReportConfig";
	public static final String REPORT_CONFIG_TO_FILTERS="ReportConfigToFilters";
	public static final String FILTERS="Filters";
	public static final String LAEXPRESSION="LAExpression";
	public static final String FILTER_TO_LAEXPRESSION="FilterToLAExpression";
	/**
	 * Several later values carry an ELA prefix that the constant name lacks, such as
	 * DATE_TIME_FORMATS as ELADateTimeFormats and COLLECTOR_DETAILS_TABLE as ELALogCollectors.
	 */
	public static final String DATE_TIME_FORMATS="ELADateTimeFormats";
	public static final String SYSTEM_CONFIGURATIONS="SystemConfigurations";
	public static final String LOGCOLLECTOR_CONFIGURATIONS="LogCollectorConfiguration";
	public static final String PRODUCT_CONFIGURATIONS="ProductConfigurations";
	public static final String ELA_UPGRADE_NOTIFICATION="ElaUpgradeNotification";
	public static final String CACHE_RECORD_NOTIFICATION="CacheRecordNotification";
	public static final String LOW_DISKSPACE_NOTIFICATION="LowDiskSpaceNotification";
	public static final String LOG_COLLECTOR_DOWN_NOTIFICATION="LogCollectorDownNotification";
	public static final String DATA_COLLECTION_STATUS="DataCollectionStatus";
	public static final String USER_RESOURCE_VIEW="UserResourceView";
	public static final String ELA_VIEW_GROUP_MAPPING="ELAViewGroupMapping";
	public static final String TABLE_EXPORT_SCHEDULES="ELATableExportSchedules";
	public static final String TABLE_EXPORT_SCHEDULE_CONFIGURATIONS="ELAExportScheduleConfigurations";
	/**
	 * The constant says REPORT_HISTORY while the table is ELATableExportScheduleHistory, which
	 * shares its stem with the two export schedule tables above.
	 */
	public static final String TABLE_SCHEDULE_REPORT_HISTORY="ELATableExportScheduleHistory";
    /**
     * REPORT_SCHEDULES resolves to ScheduledReports, a different table from the ELA table export
     * schedule tables above.
     */
    public static final String REPORT_SCHEDULES = "ScheduledReports";
    public static final String  USER_PERSONAL_DETAILS = "EventlogUsersPersonal";
    public static final String  COLLECTOR_DETAILS_TABLE = "ELALogCollectors";
    public static final String  COMMON_LOGSTORE_TABLE = "ELAConfiguredLogCollection";
    public static final String  CONFIGURED_FORMATS_TABLE = "ELAConfiguredLogFormats";
	public static final String  LOG_FORMAT_DETAILS_TABLE = "ELALogFormatDetails";
	public static final String  FIM_AGENTREQUEST = "FIM_AgentRequest";
	public static final String  FIM_AGENTTEMPLATEMAPPING = "FIM_AgentTemplateMapping";
	public static final String EVENTLOG_SEARCHES = "EventLogSearches";
	/**
	 * The three EVENTLOG_SEARCHES2 constants share the singular stem EventLogSearch2 in their
	 * values, while EVENTLOG_SEARCHES itself resolves to the plural EventLogSearches.
	 */
	public static final String EVENTLOG_SEARCHES2HOSTS = "EventLogSearch2Hosts";
	public static final String EVENTLOG_SEARCHES2HOSTGROUP = "EventLogSearch2HostGroup";
	public static final String EVENTLOG_SEARCHES2FIELDS = "EventLogSearch2Fields";
	public static final String ADS_PERSONALIZE_SETTINGS = "ADSPersonalizeSettings";
	public static final String ADS_PRODUCT_NOTIFICATION_SETTINGS = "ADSProductNotificationSettings";
	public static final String CENTRALIZED_ARCHIVE_CONFIGURATIONS = "CentralizedArchiveConfigurations";
	public static final String CENTRALIZED_ARCHIVE_SSH_CONFIGURATIONS = "CentralizedArchiveSSHConfigurations";
	public static final String DATA_MANAGEMENT_TIMING = "DataManagementTiming";
	public static final String ADS_LICENSE_EXPIRY = "ADSLicenseExpiration";
	public static final String ADS_DOWNTIME_SETTINGS = "ADSDownTimeSettings";
	public static final String NOTIFICATIONTYPE="NotificationType";
	/**
	 * Resolves to UserToNotificationType, without the alert wording in the constant's name.
	 */
	public static final String ALERT_NOTIFICATION_USER_TO_NOTIF_TYPE="UserToNotificationType";
	/**
	 * The CORRELATION constants resolve to tables prefixed Corr; for example,
	 * CORRELATION_RULE_INFO is CorrRuleInfo and CORRELATION_ACTION_CATEGORY is CorrActionCategory.
	 */
	public static final String CORRELATION_NOTIFICATION_MAPPING = "CorrNotificationMapping";
	public static final String CORRELATION_RULE_INFO = "CorrRuleInfo";
	public static final String CORRELATION_CONFIGURED_ACTIONS = "CorrConfiguredActions";
	public static final String CORRELATION_ACTION_INFO = "CorrActionInfo";
	public static final String CORRELATION_ACTION_CATEGORY = "CorrActionCategory";
	
}
