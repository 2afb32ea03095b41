-- Dashboard: configured log collection (the FIM host filter), applications and SQL Server instances (the
-- access map), the administrator's device view.
CREATE TABLE ELAConfiguredLogCollection (
    FORMAT_CONFIG_ID BIGINT PRIMARY KEY
);

-- FORMAT_IDENTITY: the kind of log format, e.g. FIM.
CREATE TABLE IF NOT EXISTS ELALogFormatDetails (
    FORMAT_ID BIGINT PRIMARY KEY,
    FORMAT_IDENTITY VARCHAR(255)
);

-- DEVICE_ID: the HOST_ID of the host the format is collected from.
CREATE TABLE IF NOT EXISTS ELAConfiguredLogFormats (
    FORMAT_CONFIG_ID BIGINT NOT NULL REFERENCES ELAConfiguredLogCollection (FORMAT_CONFIG_ID) ON DELETE CASCADE,
    DEVICE_ID BIGINT NOT NULL,
    FORMAT_ID BIGINT NOT NULL,
    PRIMARY KEY (FORMAT_CONFIG_ID, DEVICE_ID, FORMAT_ID)
);

CREATE TABLE IF NOT EXISTS AppResources (
    APPID BIGINT PRIMARY KEY,
    HOSTID BIGINT REFERENCES Hosts (HOST_ID) ON DELETE CASCADE,
    FORMATID BIGINT
);

-- APPID: the AppResources row of the instance.
CREATE TABLE IF NOT EXISTS SQLServerDetails (
    SERVER_ID BIGINT PRIMARY KEY,
    APPID BIGINT
);

INSERT INTO UserResourceView (VIEW_ID, USER_ID, VIEW_NAME, VIEW_RESOURCE, DEFAULT_VIEWID)
    VALUES (1, 1, 'All Devices', '1=1', 1) ON CONFLICT DO NOTHING;
INSERT INTO SeqGenState (SEQNAME, CURRENTBATCHEND) VALUES ('UserResourceView.VIEW_ID', 1) ON CONFLICT DO NOTHING;
