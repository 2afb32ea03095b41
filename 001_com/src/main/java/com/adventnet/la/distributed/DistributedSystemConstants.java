/*
 * Holds the constants shared by the distributed-system package: limits, status codes, file and
 * directory paths, property keys, servlet parameter names and numeric request codes, response
 * header names, and database table and column names. The nested classes only group related values.
 * They hold no state and no logic, except that status codes are derived from enum ordinals and
 * paths are built from the server.home system property when each nested class is first
 * initialized. Code in this package reads these values; for example, the filter compares the
 * process parameter with Servlet.REGISTER_SERVLET and writes StatusCode header names when a
 * request fails.
 */
package com.adventnet.la.distributed;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.concurrent.TimeUnit;

public class DistributedSystemConstants
{

	public static class Limits
	{
		public static final long ENTERPRISE_START_COUNT = 1000000000L;

		static final int SCHEDULE_TIME_INTERVAL = 300;

		static final long RE_SYNC_DELAY = 30;

		static final TimeUnit TIMEUNIT = TimeUnit.SECONDS;

		static final long CRUNCHER_POINTER_INITIAL_VALUE = 0;

		static final SimpleDateFormat SIMPLE_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

		/**
		 * Public, unlike most limits in this class, so it is visible outside the package; the
		 * value caps PPM transfer retries at 3.
		 */
		public static final int PPM_TRANSFER_RETRY_MAX = 3;
	}

	/**
	 * The ordinals of these constants are the integer codes in DataCollectionStatus, so the
	 * declaration order is the numbering: inserting, removing or reordering a constant changes
	 * every derived code.
	 */
	enum DataCollectionStatusImage
	{
		DATA_COLLECTION_RED_COLOR_CLOSE,
		DATA_COLLECTION_STATUS_GREEN_COLOR_CHECKMARK,
		DATA_COLLECTION_STATUS_STOPPED,
		DATA_COLLECTION_STATUS_GREEN_COLOR_PROGRESS_BAR,
		DATA_COLLECTION_STATUS_ARROW_DOWN,
		DATA_COLLECTION_STATUS_RED_COLOR_PROGRESS_BAR
	}

	public static class DataCollectionStatus
	{
		/**
		 * The derived values are FAILED 0, SUCCESS 1, STOPPED 2, IN_PROGRESS 3, BUILD_MISMATCH 4
		 * and PATCH_IN_PROGRESS 5.
		 */
		static final int FAILED = DataCollectionStatusImage.DATA_COLLECTION_RED_COLOR_CLOSE.ordinal();
		static final int SUCCESS = DataCollectionStatusImage.DATA_COLLECTION_STATUS_GREEN_COLOR_CHECKMARK.ordinal();
		static final int STOPPED = DataCollectionStatusImage.DATA_COLLECTION_STATUS_STOPPED.ordinal();
		static final int IN_PROGRESS = DataCollectionStatusImage.DATA_COLLECTION_STATUS_GREEN_COLOR_PROGRESS_BAR.ordinal();
		public static final int BUILD_MISMATCH = DataCollectionStatusImage.DATA_COLLECTION_STATUS_ARROW_DOWN.ordinal();
		public static final int PATCH_IN_PROGRESS = DataCollectionStatusImage.DATA_COLLECTION_STATUS_RED_COLOR_PROGRESS_BAR.ordinal();
		/**
		 * Built from the same ARROW_DOWN constant as BUILD_MISMATCH, so both equal 4 and a status
		 * value alone cannot tell them apart.
		 */
		public static final int MS_PPM_COPY_FAILED = DataCollectionStatusImage.DATA_COLLECTION_STATUS_ARROW_DOWN.ordinal();
	}

	static class Strings
	{
		static final String DUPLICATE_KEY_STRING = "duplicate key";
		static final String FOREIGN_KEY_STRING = "foreign key";

		/**
		 * DistributedSystemProperties.LOGGER is obtained under this name, so every class logging
		 * through that field shares one logger.
		 */
		static final String DISTRIBUTED_LOGGER_NAME = "Distributed";
		static final String DISTRIBUTED_SERVLET_URL = "/servlet/distributed";
	}

	public static class Directories
	{
		/**
		 * Read once when Directories is first initialized, which also happens when a Files path
		 * that refers to it is first used. Later changes to the property are not seen, and if
		 * server.home is unset every path below starts with the text "null".
		 */
		static final String SERVER_HOME = System.getProperty("server.home");

		static final String SERVER_TMP = SERVER_HOME + File.separator + "server" + File.separator + "tmp";
		static final String SERVER_TROUBLESHOOTING = SERVER_HOME + File.separator + "troubleshooting";
		public static final String PATCH_FOLDER = SERVER_HOME + File.separator + "Patch";
	}

	public static class Files
	{
		public static final class Enterprise
		{
			/**
			 * DistributedSystemProperties treats the mere existence of this file as the sign of a
			 * distributed system and reads the keys below from it.
			 */
			public static final String PATH = Directories.SERVER_HOME + File.separator + "enterprise.txt";
			public static final String START_ID = "server.startidrange";
			public static final String SERVER_TYPE = "server.type";
			/**
			 * The server.type value in the enterprise file must be one of these two codes; any
			 * other value, including a missing key, makes DistributedSystemProperties throw
			 * InvalidEnterpriseFile.
			 */
			static final String ADMIN_SERVER_CODE = "AS";
			static final String MANAGED_SERVER_CODE = "DS";
			static final String ADMIN_SERVER_PROTOCOL = "adminserver.webserver.protocol";
			static final String ADMIN_SERVER_HOSTNAME = "adminserver.hostname";
			static final String ADMIN_SERVER_PORT = "adminserver.webserver.port";
			static final String WEB_SERVER_PORT = "webserver.port";
			static final String IS_CONVERTED = "isConverted";
			static final String PROXY_CONFIG = "proxy.host";
			static final String WEB_SERVER_PROTOCOL = "webserver.protocol";
			static final String COLLECTOR_IP = "CollectorIP";
			static final String CONTEXT = "context";

		}

		public static final class Build
		{
			public static final String PATH = Directories.SERVER_TROUBLESHOOTING + File.separator + "build.properties";
			static final String STARTED_AT = "Started_At";
			public static final String BUILD_VERSION = "buildversion";
			public static final String BUILD_NUMBER = "buildnumber";
		}
	}

	static class Lists
	{
		static final String[] CLEANABLE_TABLE_NAMES = { "HostGroup", "Hosts", "AppResources", "SyslogServers", "IISConfiguredSites", "ELAImportLogConfigurations", "SQLServerDetails" };
	}

	/**
	 * These are request parameter names and numeric codes for the distributed servlet. The process
	 * parameter carries one of the short codes 1 to 6, and the filter lets REGISTER_SERVLET (6)
	 * through without a handshake check.
	 */
	public static class Servlet
	{
		static final String PROCESS = "process";
		static final String BUILD_NUMBER = "buildNumber";
		static final String SYNC_TOO = "syncToo";
		static final String START_ID = "startID";
		static final String SYNC_TYPE = "syncType";
		static final String WEB_SERVER_PORT = "webServer.port";
		static final String IS_CONVERTED = "isConverted";
		static final String PROXY_CONFIG = "proxyConfig";
		static final String USE_HTTPS = "useHttps";
		static final String DB_TYPE = "dbType";
		static final String HOST_NAME = "hostName";

		static final short PROCESS_SYNC_DATA = 1;
		static final short SYNC_NOW = 2;
		static final short REMOVE_SCHEDULE = 3;
		static final short RESET_SYNCED_STATE = 4;
		static final short RESET_SESSION = 5;
		static final short REGISTER_SERVLET = 6;

		static final short SYNC_TYPE_INCREMENTAL = 1;
		static final short SYNC_TYPE_FULL = 2;
	}

	/**
	 * STATUS_CODE and EXCEPTION_MESSAGE are used as HTTP response header names; on a failed check
	 * the filter writes HANDSHAKE_KEY_MISMATCH (9) as text in STATUS_CODE, together with the
	 * exception message.
	 */
	static class StatusCode
	{
		static final String STATUS_CODE = "STATUS_CODE";
		static final String EXCEPTION_MESSAGE = "EXCEPTION_MESSAGE";
		static final String NO_EXCEPTION_MESSAGE = "NO_EXCEPTION";

		static final short NO_STATUS_MESSAGE = 0;
		static final short SYNC_SUCCEEDED = 1;
		static final short SYNC_FAILED = 2;
		static final short ANOTHER_MANAGED_SERVER_SYNC_IN_PROCESS = 3;
		static final short SAME_MANAGED_SERVER_SYNC_IN_PROCESS = 4;
		static final short MANAGED_SERVER_NOT_FOUND = 5;
		static final short DUPLICATE_KEY_ERROR = 6;
		static final short FOREIGN_KEY_ERROR = 7;
		static final short BUILD_MISMATCH = 8;
		static final short HANDSHAKE_KEY_MISMATCH = 9;
	}

	static class ServletResponse
	{
		static final String SERVLET_RESPONSE = "SERVLET_RESPONSE";

		/**
		 * Here, as in ScheduleResponse and ResetResponse, success is 1 and failure is 2.
		 */
		static final short SUCCESS = 1;
		static final short FAILURE = 2;
	}

	static class ScheduleResponse
	{
		static final String SCHEDULE_RESPONSE = "SCHEDULE_RESPONSE";

		static final short SUCCESS = 1;
		static final short FAILURE = 2;
	}

	static class ResetResponse
	{
		static final String RESET_RESPONSE = "RESET_RESPONSE";

		static final short SUCCESS = 1;
		static final short FAILURE = 2;
	}

	static class HttpResponseCodes
	{
		static final int OK = 200;
		static final int REQUEST_TIMEOUT = 408;
	}

	static class RegisterResponse
	{
		static final String REGISTER_RESPONSE = "REGISTER_RESPONSE";

		static final short SUCCESS = 1;
		/**
		 * Unlike the other response groups, where FAILURE is 2, failure here is 0.
		 */
		static final short FAILURE = 0;
	}

	public enum RequestFrom
	{
		DISTRIBUTED_STARTUP, // Source has come from DistributedStartup class
		DISTRIBUTED_SERVLET, // Source has come from DistributedSystemServletHandler class
		DISTRIBUTED_SYNC_RUNNER, // Source has come from DistributedSystemSyncRunner class
		DISTRIBUTED_MS_DELETION, // Source has come from while resetcollector of managed server is happening
		DISTRIBUTED_MS_RPTR;      // Source came from reporter in managed server
	}

	public static class Tables
	{
		public static final String ALL_COLUMNS = "*";

		public static class Collectors
		{
			static final String COLLECTORS = "Collectors";
			static final String START_ID = "START_ID";
			static final String CID = "CID";
			static final String COLLECTOR_STATUS = "COLLECTOR_STATUS";
		}

		public static class DataCollectionStatus
		{
			static final String DATA_COLLECTION_STATUS = "DataCollectionStatus";
			static final String CID = "CID";
			static final String COLLECTION_TIME = "COLLECTION_TIME";
			static final String COLLECTION_STATUS = "COLLECTION_STATUS";
			static final String ERROR_DESCRIPTION = "ERROR_DESCRIPTION";
			/**
			 * A size limit of 250 tied to the ERROR_DESCRIPTION column.
			 */
			static final int ERROR_DESCRIPTION_MAX_SIZE = 250;
		}

		public static class HostDetails
		{
			static final String HOST_DETAILS = "HostDetails";
			static final String HOST_ID = "HOST_ID";
			static final String IS_SYNCED = "ISSYNCED";
		}

		public static class DeleteUpdateQueries
		{
			static final String DELETE_UPDATE_QUERIES = "DeleteUpdateQueries";
			static final String ID = "ID";
			static final String TYPE = "TYPE";
			static final String QUERY = "QUERY";

			/**
			 * The three TYPE codes are 1, 2 and 3; only the first two are public.
			 */
			public static final int TYPE_UPDATE = 1;
			public static final int TYPE_DELETE = 2;
			static final int TYPE_UPDATE_DELETE = 3;

		}

		public static class ASTableSyncInfo
		{
			static final String AS_TABLE_SYNC_INFO = "ASTableSyncInfo";
			static final String TABLE_NAME = "TABLE_NAME";
			static final String COLUMN_NAME = "COLUMN_NAME";
			static final String START_ID_COLUMN = "START_ID_COLUMN";
			static final String SYNC_ORDER = "SYNC_ORDER";
			static final String CRUNCHER_POINTER = "CRUNCHER_POINTER";

		}

		public static class SysArchivedFiles
		{
			static final String SYS_ARCHIVED_FILES = "SysArchivedFiles";
		}

		public static class SystemConfigurations
		{
			static final String SYSTEM_CONFIGURATIONS = "SystemConfigurations";
			static final String CONF_NAME = "CONF_NAME";
			static final String CONF_VALUE = "CONF_VALUE";
			static final String CENTRAL_ARCHIVE_STATUS = "centralArchiveStatus";
			/**
			 * Same text as Files.Enterprise.SERVER_TYPE, so both constants name the same key.
			 */
			static final String SERVER_TYPE = "server.type";
		}

		public static class SeqGenState
		{
			public SeqGenState()
			{

			}
			public static final String SEQ_GEN_STATE = "SeqGenState";
			public static final String SEQ_NAME = "SEQNAME";
			public static final String CURRENT_BATCH_END = "CURRENTBATCHEND";
			/**
			 * Same text as Files.Enterprise.START_ID, so both constants name the same property.
			 */
			public static final String SERVER_START_ID_RANGE = "server.startidrange";
		}

		public static class CollectorsPPMList
		{
			/**
			 * The table name differs from the nested class name, so queries must use this string.
			 */
			public static final String COLLECTORS_PPM_LIST = "ManagedServerPPMList";
			public static final String CID = "CID";
			public static final String PPM_NAME = "PPM_NAME";
			public static final String DATE_SENT = "DATE_SENT";
		}
		
		public static class TablesToConvert
		{
			public static final String TABLES_TO_CONVERT = "TablesToConvert";
			public static final String TABLE_NAME = "TABLE_NAME";
			public static final String COLUMN_NAME = "COLUMN_NAME";
		}
	}
}
