-- Reports: graph settings of the predefined reports, report building blocks (SQL, columns,
-- column colours) and the SQL of each block in a report. Tables other areas may also add are
-- created only when missing.
CREATE TABLE ImpGraphProperties (
    RBBNAME VARCHAR(255) PRIMARY KEY,
    GRAPHTYPE VARCHAR(50),
    FIELDNAME VARCHAR(255),
    UNITS VARCHAR(20),
    GRAPH_CRITERIA VARCHAR(4000)
);

CREATE TABLE IF NOT EXISTS ReportBuildingBlockColumn (
    RBBNAME VARCHAR(255) NOT NULL REFERENCES ReportBuildingBlock (RBBNAME) ON DELETE CASCADE,
    COLUMNNAME VARCHAR(255) NOT NULL,
    HANDLER VARCHAR(255),
    URL VARCHAR(2000),
    TABLENAME VARCHAR(255),
    COLORCOLUMN VARCHAR(255),
    PRIMARY KEY (RBBNAME, COLUMNNAME)
);

CREATE TABLE IF NOT EXISTS ReportBuildingBlockColumnDefaults (
    RBBNAME VARCHAR(255) NOT NULL,
    COLUMNNAME VARCHAR(255) NOT NULL,
    VALUE VARCHAR(255) NOT NULL,
    COLOR VARCHAR(50),
    ORDERID BIGINT,
    PRIMARY KEY (RBBNAME, COLUMNNAME, VALUE),
    FOREIGN KEY (RBBNAME, COLUMNNAME) REFERENCES ReportBuildingBlockColumn (RBBNAME, COLUMNNAME) ON DELETE CASCADE
);

-- REPORTID is the report's (ReportConfig); GENSQL the block's SQL as generated for the report.
CREATE TABLE IF NOT EXISTS ReportConfigToRBBMapping (
    REPORTID BIGINT NOT NULL,
    RBBNAME VARCHAR(255) NOT NULL REFERENCES ReportBuildingBlock (RBBNAME) ON DELETE CASCADE,
    GENSQL TEXT,
    PRIMARY KEY (REPORTID, RBBNAME)
);

-- The groups of each report; the SQL of each block's parameters in a report (ReportConfigToRBBMapping
-- above holds the blocks' SQL). The keys to ReportConfig are added in 40-users-admin.sql, which
-- creates ReportConfig after this file.
CREATE TABLE IF NOT EXISTS ReportConfigToRBBGMapping (
    REPORTID BIGINT NOT NULL,
    RBBGID BIGINT NOT NULL REFERENCES ReportBuildingBlockGroup (RBBGID) ON DELETE CASCADE,
    PRIMARY KEY (REPORTID, RBBGID)
);

CREATE TABLE IF NOT EXISTS ReportConfigToRBBPMapping (
    REPORTID BIGINT NOT NULL,
    RBBNAME VARCHAR(255) NOT NULL REFERENCES ReportBuildingBlock (RBBNAME) ON DELETE CASCADE,
    PARAMSQL TEXT
);

-- A block's column values with their colour and order; its chart (GRAPHTYPE as cewolf names it:
-- pie, verticalbar, xy, ...; the x, y and series columns) and the drill-down links.
CREATE TABLE IF NOT EXISTS RBBColumnOptions (
    RBBNAME VARCHAR(255) NOT NULL,
    COLUMNNAME VARCHAR(255) NOT NULL,
    VALUE VARCHAR(255) NOT NULL,
    COLOR VARCHAR(50),
    ORDERID BIGINT,
    PRIMARY KEY (RBBNAME, COLUMNNAME, VALUE),
    FOREIGN KEY (RBBNAME, COLUMNNAME) REFERENCES ReportBuildingBlockColumn (RBBNAME, COLUMNNAME) ON DELETE CASCADE
);

CREATE TABLE IF NOT EXISTS RBBGraphOptions (
    RBBNAME VARCHAR(255) PRIMARY KEY REFERENCES ReportBuildingBlock (RBBNAME) ON DELETE CASCADE,
    GRAPHTYPE VARCHAR(50),
    XCOLUMN VARCHAR(255),
    YCOLUMN VARCHAR(255),
    MCOLUMN VARCHAR(255),
    XLABEL VARCHAR(255),
    YLABEL VARCHAR(255),
    LINKINGRBBNAME VARCHAR(255),
    LINKINGRBBGNAME VARCHAR(255)
);

-- A report's filters: named sets of expressions (LAExpression, 40-alerts.sql).
CREATE TABLE IF NOT EXISTS Filters (
    FILTERNAME VARCHAR(255) PRIMARY KEY
);

CREATE TABLE IF NOT EXISTS FilterToLAExpression (
    FILTERNAME VARCHAR(255) NOT NULL REFERENCES Filters (FILTERNAME) ON DELETE CASCADE,
    EXP_ID BIGINT NOT NULL REFERENCES LAExpression (EXP_ID) ON DELETE CASCADE,
    PRIMARY KEY (FILTERNAME, EXP_ID)
);

CREATE TABLE IF NOT EXISTS ReportConfigToFilters (
    REPORTID BIGINT NOT NULL,
    FILTERNAME VARCHAR(255) NOT NULL REFERENCES Filters (FILTERNAME) ON DELETE CASCADE,
    PRIMARY KEY (REPORTID, FILTERNAME)
);

CREATE TABLE IF NOT EXISTS Resources (
    RESOURCEID BIGINT PRIMARY KEY,
    RESOURCENAME VARCHAR(255),
    DISPLAYNAME VARCHAR(255),
    LOG_FORMAT VARCHAR(255),
    RESOURCETYPE VARCHAR(100)
);

CREATE TABLE IF NOT EXISTS ResourcesToReportConfig (
    REPORTID BIGINT NOT NULL,
    RESOURCEID BIGINT NOT NULL REFERENCES Resources (RESOURCEID) ON DELETE CASCADE,
    PRIMARY KEY (REPORTID, RESOURCEID)
);

-- The last run of each report schedule (TASKNAME: the schedule's task); PERFORMED_AT as
-- yyyy-MM-dd HH:mm:ss.
CREATE TABLE IF NOT EXISTS SystemStatus (
    USER_ID BIGINT,
    REPORT_ID BIGINT,
    TASKNAME VARCHAR(255),
    MODULE_NAME VARCHAR(100),
    OPERATION_NAME VARCHAR(255),
    PERFORMED_AT VARCHAR(50),
    STATUS BOOLEAN,
    ERRORS TEXT
);

-- The SMTP server of the report mails (one row; PORT as text).
CREATE TABLE ADSConnectionSecurity (
    CONNECTION_SECURITY_ID BIGINT PRIMARY KEY,
    NAME VARCHAR(20) NOT NULL UNIQUE
);

CREATE TABLE ADSMailSettings (
    SERVER_NAME VARCHAR(255) PRIMARY KEY,
    PORT VARCHAR(10),
    USER_NAME VARCHAR(255),
    PASSWORD VARCHAR(255),
    FROM_MAIL_ID VARCHAR(255),
    CONNECTION_SECURITY_ID BIGINT REFERENCES ADSConnectionSecurity (CONNECTION_SECURITY_ID)
);

-- Compliance report schedules: the window (EXPORT_TIME_TYPE, the codes of TaskDetails.REPORT_CRITERIA),
-- the JSON of hours and weekdays, and each export's file.
CREATE TABLE IF NOT EXISTS ELATableExportSchedules (
    EXPORT_ID BIGINT PRIMARY KEY,
    EXPORT_TIME_TYPE INTEGER,
    SCHEDULE_DISPLAY_NAME VARCHAR(255)
);

CREATE TABLE IF NOT EXISTS ScheduledReports (
    REPORT_ID BIGINT NOT NULL,
    EXPORT_ID BIGINT NOT NULL REFERENCES ELATableExportSchedules (EXPORT_ID) ON DELETE CASCADE,
    PRIMARY KEY (REPORT_ID, EXPORT_ID)
);

CREATE TABLE IF NOT EXISTS ELAExportScheduleConfigurations (
    EXPORT_ID BIGINT PRIMARY KEY REFERENCES ELATableExportSchedules (EXPORT_ID) ON DELETE CASCADE,
    ADDITIONAL_PARAMS_STR TEXT
);

CREATE TABLE IF NOT EXISTS ELATableExportScheduleHistory (
    EXPORT_ID BIGINT NOT NULL REFERENCES ELATableExportSchedules (EXPORT_ID) ON DELETE CASCADE,
    EXPORT_START_TIME BIGINT,
    EXPORT_END_TIME BIGINT,
    DOWNLOAD_PATH VARCHAR(2000)
);

-- The exporter class and method of each report format.
CREATE TABLE EventlogReportExporter (
    EXPORT_TYPE VARCHAR(20) PRIMARY KEY,
    EXPORT_CLASS VARCHAR(255) NOT NULL,
    EXPORT_METHOD VARCHAR(100) NOT NULL
);

INSERT INTO ADSConnectionSecurity (CONNECTION_SECURITY_ID, NAME) VALUES (1, 'none'), (2, 'ssl'), (3, 'tls');
INSERT INTO SeqGenState (SEQNAME, CURRENTBATCHEND) VALUES ('ADSConnectionSecurity.CONNECTION_SECURITY_ID', 3);
INSERT INTO EventlogReportExporter (EXPORT_TYPE, EXPORT_CLASS, EXPORT_METHOD) VALUES
    ('pdf', 'com.adventnet.la.Reports.ReportExporterList', 'exportJasperPDF'),
    ('html', 'com.adventnet.la.Reports.ReportExporterList', 'exportJasperHtml'),
    ('csv', 'com.adventnet.la.Reports.ReportExporterList', 'processJasperExporter'),
    ('xls', 'com.adventnet.la.Reports.ReportExporterList', 'processJasperExporter'),
    ('xml', 'com.adventnet.la.Reports.ReportExporterList', 'processJasperExporter');

-- The example report's group and blocks (the report itself: 40-users-admin.sql): the hosts and how
-- many host groups each is in, as a table and a pie; its _Total block sums them.
INSERT INTO ReportBuildingBlockGroup (RBBGID, RBBGNAME, TITLE, DESCRIPTION, REPORTTYPE)
    VALUES (1, 'HostsOverview', 'Hosts overview', 'The hosts and their host groups', 'SYSLOG') ON CONFLICT DO NOTHING;
INSERT INTO ReportBuildingBlock (RBBNAME, RBBGID, ORDERID, TITLE, DESCRIPTION, SQLSTRING, SQLTYPE, JASPERNAME, JASPER_CSV, DISPLAYTYPE)
    VALUES ('HostGroupCount', 1, 1, 'Hosts and their groups', 'The hosts and how many host groups each is in',
    'SELECT Hosts.HOST_NAME AS "Host", COUNT(HostGroupMapping.GROUPID) AS "Groups" FROM Hosts LEFT JOIN HostGroupMapping ON HostGroupMapping.HOSTID = Hosts.HOST_ID GROUP BY Hosts.HOST_NAME ORDER BY Hosts.HOST_NAME',
    1, 'report2_table.jasper', 'report2_table.jasper', 'GRAPH'),
    ('HostGroupCount_Total', 1, 2, 'Total', 'The number of host group memberships',
    'SELECT ''Total'' AS "Host", COUNT(HostGroupMapping.GROUPID) AS "Groups" FROM Hosts LEFT JOIN HostGroupMapping ON HostGroupMapping.HOSTID = Hosts.HOST_ID',
    1, NULL, NULL, 'TABLE') ON CONFLICT DO NOTHING;
INSERT INTO RBBGraphOptions (RBBNAME, GRAPHTYPE, XCOLUMN, YCOLUMN, XLABEL, YLABEL)
    VALUES ('HostGroupCount', 'pie', 'Host', 'Groups', 'Host', 'Groups');
INSERT INTO SeqGenState (SEQNAME, CURRENTBATCHEND) VALUES ('ReportBuildingBlockGroup.RBBGID', 1)
    ON CONFLICT (SEQNAME) DO UPDATE SET CURRENTBATCHEND = GREATEST(SeqGenState.CURRENTBATCHEND, 1);
