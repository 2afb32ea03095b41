/*
 * Holds public string constants whose values name database tables, grouped by area: hosts and
 * formats, audit policies, internal reports, report filters, configuration and notifications,
 * export schedules, log collection and searches, settings, and correlation rules. Callers use
 * these constants instead of literals so each table name is spelled in one place.
 */
package com.adventnet.la.util;

public class TableNameConstants {

	/**
	 * These are compile-time constants, so their values are copied into referencing classes;
	 * changing a value needs those classes recompiled. Constant names say Device while the values
	 * say Host, and code reaches the table by the value.
	 */
	public static final String DEVICE = "Hosts";
	public static final String DEVICEDETAILS = "HostDetails";
	public static final String DEVICEGROUP_MAPPING = "HostGroupMapping";
	public static final String DEVICE_GROUP = "HostGroup";
	public static final String FORMAT_DETAILS = "FormatDetails";

	public static final String COMMON_NODE_INFO_TABLE = "ELANetworkNodeInfo";
	public static final String COLLECTORS = "Collectors";
	
	/**
	 * Each name pairs with a To table, forming a chain from policy names to groups, to RBBs, to
	 * category, and on to product.
	 */
	public static final String AUDIT_POLICY_NAMES = "AuditPolicyNames";
	public static final String AUDIT_POLICY_NAMES_TO_GROUP = "AuditPolicyNamesToGroup";
	
	public static final String AUDIT_POLICY_GROUPS = "AuditPolicyGroups";
	public static final String AUDIT_POLICY_GROUPS_TO_RRB = "AuditPolicyGroupsToRBB";
	
	public static final String AUDIT_POLICY_RRBS = "AuditPolicyRBBs";
	public static final String AUDIT_POLICY_RRBS_TO_CATEGORY = "AuditPolicyRBBsToCategory";
	
	public static final String AUDIT_POLICY_CATEGORY = "AuditPolicyCategory";
	public static final String AUDIT_POLICY_CATEGORY_TO_PRODUCT = "AuditPolicyCategoryToProduct";

	/**
	 * Report definitions link to view, aggregate and available fields through the three
	 * InternalReportsTo tables.
	 */
	public static final String INTERNAL_PRODUCT_REPORT_DETAILS = "InternalProductReportDetails";

	public static final String ADS_PRODUCT_DETAILS = "ADSProductDetails";
	public static final String INTERNAL_REPORTS_TO_VIEW_FIELDS = "InternalReportsToViewFields";
	public static final String INTERNAL_REPORTS_TO_AGGREGATE_FIELDS ="InternalReportsToAggregateFields";
	public static final String INTERNAL_REPORTS_TO_AVAILABLE_FIELDS ="InternalReportsToAvailableFields";
	public static final String INTERNAL_PRODUCT_FIELDS="InternalProductFields";
	public static final String ADS_PRODUCTS = "ADSProducts";

	/**
	 * A report configuration links to filters, and each filter to expressions, through the two
	 * mapping tables here.
	 */
	public static final String REPORT_CONFIG = "ReportConfig";
	public static final String REPORT_CONFIG_TO_FILTERS = "ReportConfigToFilters";
	public static final String FILTERS = "Filters";
	public static final String LAEXPRESSION = "LAExpression";
	public static final String FILTER_TO_LAEXPRESSION = "FilterToLAExpression";

	public static final String DATE_TIME_FORMATS = "ELADateTimeFormats";

	/**
	 * The notification tables store per-kind settings such as upgrade, cache record, low disk
	 * space and collector down.
	 */
	public static final String SYSTEM_CONFIGURATIONS = "SystemConfigurations";
	public static final String LOGCOLLECTOR_CONFIGURATIONS = "LogCollectorConfiguration";
	public static final String PRODUCT_CONFIGURATIONS = "ProductConfigurations";
	public static final String ELA_UPGRADE_NOTIFICATION = "ElaUpgradeNotification";
	public static final String CACHE_RECORD_NOTIFICATION = "CacheRecordNotification";
	public static final String LOW_DISKSPACE_NOTIFICATION = "LowDiskSpaceNotification";
	public static final String LOG_COLLECTOR_DOWN_NOTIFICATION = "LogCollectorDownNotification";

	public static final String DATA_COLLECTION_STATUS = "DataCollectionStatus";
	
	public static final String USER_RESOURCE_VIEW = "UserResourceView" ;
	public static final String ELA_VIEW_GROUP_MAPPING = "ELAViewGroupMapping";

	/**
	 * Export schedules, their configurations and the history of runs sit in three separate tables.
	 */
	public static final String TABLE_EXPORT_SCHEDULES = "ELATableExportSchedules";
	public static final String TABLE_EXPORT_SCHEDULE_CONFIGURATIONS = "ELAExportScheduleConfigurations";
	public static final String TABLE_SCHEDULE_REPORT_HISTORY = "ELATableExportScheduleHistory";
	
	public static final String REPORT_SCHEDULES ="ScheduledReports";

	public static final String USER_PERSONAL_DETAILS ="EventlogUsersPersonal";
	public static final String COLLECTOR_DETAILS_TABLE = "ELALogCollectors";
	public static final String COMMON_LOGSTORE_TABLE = "ELAConfiguredLogCollection";
	public static final String CONFIGURED_FORMATS_TABLE = "ELAConfiguredLogFormats";
	public static final String LOG_FORMAT_DETAILS_TABLE = "ELALogFormatDetails";
	public static final String FIM_AGENTREQUEST = "FIM_AgentRequest";
	public static final String FIM_AGENTTEMPLATEMAPPING = "FIM_AgentTemplateMapping";
	public static final String EVENTLOG_SEARCHES = "EventLogSearches";
	/**
	 * A saved search links to hosts, host groups and fields through these three mapping tables.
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
	
	/**
	 * UserToNotificationType maps users to the kinds held in NotificationType.
	 */
	public static final String NOTIFICATIONTYPE = "NotificationType";
	public static final String ALERT_NOTIFICATION_USER_TO_NOTIF_TYPE = "UserToNotificationType";
	public static final String SPECIAL_ALERTS_VALIDATOR = "SpecialAlertFieldDetails";
	
	/**
	 * Correlation rule data is split across rule info, configured actions, action info, action
	 * category and notification mapping tables.
	 */
	public static final String CORRELATION_NOTIFICATION_MAPPING = "CorrNotificationMapping";
	public static final String CORRELATION_RULE_INFO = "CorrRuleInfo";
	public static final String CORRELATION_CONFIGURED_ACTIONS = "CorrConfiguredActions";
	public static final String CORRELATION_ACTION_INFO = "CorrActionInfo";
	public static final String CORRELATION_ACTION_CATEGORY = "CorrActionCategory";
}
