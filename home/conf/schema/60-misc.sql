-- Cloud control (the cloud-service repository), the traffic totals the auto-DNS thread reads
-- and the data-management setting. Tables other
-- areas may also add are created only when missing.
-- START_IP and END_IP hold the addresses as numbers (text); DISPLAY_START/END as typed.
CREATE TABLE CloudRepository (
    SERVICE_NAME VARCHAR(255) PRIMARY KEY,
    SERVICE_DOMAIN VARCHAR(255),
    SERVICE_CATEGORY VARCHAR(255),
    DISPLAY_START VARCHAR(100),
    DISPLAY_END VARCHAR(100),
    START_IP VARCHAR(20),
    END_IP VARCHAR(20),
    USER_MODIFIED BOOLEAN DEFAULT FALSE,
    SHOW_SERVICE BOOLEAN DEFAULT TRUE,
    ADD_DATE VARCHAR(20)
);

-- Bytes per source and destination address each hour.
CREATE TABLE IF NOT EXISTS User_Vs_Protocol_Hr (
    HOUR TIMESTAMP,
    SRC VARCHAR(100),
    DEST VARCHAR(100),
    TOTAL_BYTES BIGINT
);

INSERT INTO ReportBuildingBlockGroup (RBBGID, RBBGNAME, TITLE, DESCRIPTION, REPORTTYPE)
    VALUES (1901, 'CloudControl-Dashboard', 'Cloud Control Dashboard', 'The cloud usage widgets', 'CloudControl') ON CONFLICT DO NOTHING;
INSERT INTO SeqGenState (SEQNAME, CURRENTBATCHEND) VALUES ('ReportBuildingBlockGroup.RBBGID', 1901)
    ON CONFLICT (SEQNAME) DO UPDATE SET CURRENTBATCHEND = GREATEST(SeqGenState.CURRENTBATCHEND, 1901);
INSERT INTO SystemConfigurations (CONF_NAME, CONF_VALUE) VALUES ('userAuditRetention', '90') ON CONFLICT DO NOTHING;
