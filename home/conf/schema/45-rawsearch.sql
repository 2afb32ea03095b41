-- Raw log search: where raw log lines are (PathInfo), the display names of important report fields,
-- the raw search block, and the administrator's view of all devices (the search keeps a user's
-- logs to the hosts of the user's view).
-- PATHVALUE: a raw log file, or <zip file>#<entry>; a log's PATH_ID in the index is <PATHID>_<offset>.
CREATE TABLE PathInfo (
    PATHID BIGINT PRIMARY KEY,
    PATHVALUE VARCHAR(4000) NOT NULL
);

-- INDEXFIELDS and DISPLAYFIELDS: parallel colon-separated lists (field name, shown name).
CREATE TABLE IF NOT EXISTS ImportantReports (
    IMP_REPORTNAME VARCHAR(255) PRIMARY KEY,
    REPORTCRITERIA TEXT,
    GRAPH_FIELD VARCHAR(255),
    INDEXFIELDS TEXT,
    DISPLAYFIELDS TEXT
);

-- The raw search: the columns before "where:", then the criteria; "_|_|combined|" + Lucene query text.
INSERT INTO ReportBuildingBlock (RBBNAME, TITLE, DESCRIPTION, SQLSTRING, SQLTYPE, DISPLAYTYPE, JASPERNAME)
    VALUES ('RawLogSearch', 'Raw Log Search', 'The logs of the index that match a query', 'MESSAGE:where:_|_|combined|*', 4, 'TABLE',
    'report1_table.jasper') ON CONFLICT DO NOTHING;

INSERT INTO UserResourceView (VIEW_ID, USER_ID, VIEW_NAME, VIEW_RESOURCE, DEFAULT_VIEWID)
    VALUES (1, 1, 'All Devices', '1=1', 1) ON CONFLICT DO NOTHING;
INSERT INTO SeqGenState (SEQNAME, CURRENTBATCHEND) VALUES ('UserResourceView.VIEW_ID', 1) ON CONFLICT DO NOTHING;
