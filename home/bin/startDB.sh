#!/bin/bash
# Starts the local PostgreSQL (Debian's package) and creates the database and user of
# conf/database_params.conf when they are missing. The superuser postgres gets the password
# "postgres", which the database tools use to create databases.
set -e
BIN=$(cd "$(dirname "$0")" && pwd)
HOME_DIR=$(dirname "$BIN")
ROOT=$(dirname "$HOME_DIR")
TARGET=${TARGET:-$ROOT/target}
CONF="$HOME_DIR/conf/database_params.conf"

as_postgres() {
    if [ "$(id -un)" = postgres ]; then "$@"; else runuser -u postgres -- "$@"; fi
}

read -r VERSION CLUSTER PORT STATUS _ < <(pg_lsclusters -h | head -1)
if [ -z "$VERSION" ]; then
    VERSION=$(ls /usr/lib/postgresql | sort -n | tail -1)
    CLUSTER=main
    pg_createcluster "$VERSION" "$CLUSTER"
    STATUS=down
fi
if [ "$STATUS" != online ]; then
    pg_ctlcluster "$VERSION" "$CLUSTER" start
fi

if [ ! -f "$TARGET/classpath.txt" ]; then
    echo "Build first (mvn -B -DskipTests package): $TARGET/classpath.txt is missing" >&2
    exit 1
fi
value() { grep "^$1=" "$CONF" | head -1 | cut -d= -f2-; }
URL=$(value url)
DB=$(echo "$URL" | sed -E 's#^jdbc:postgresql://[^/]+/([^?]+).*#\1#')
DB_USER=$(value username)
PASSWORD=$(java -cp "$TARGET/classes:$(cat "$TARGET/classpath.txt")" com.zoho.framework.utils.crypto.CryptoUtil decrypt "$(value password)" 2>/dev/null || value password)

as_postgres psql -q -v ON_ERROR_STOP=1 -v user="$DB_USER" -v pass="$PASSWORD" -v db="$DB" <<'SQL'
ALTER USER postgres PASSWORD 'postgres';
SELECT NOT EXISTS (SELECT 1 FROM pg_roles WHERE rolname = :'user') AS create_user \gset
\if :create_user
CREATE USER :"user" WITH LOGIN;
\endif
ALTER USER :"user" WITH PASSWORD :'pass';
SELECT NOT EXISTS (SELECT 1 FROM pg_database WHERE datname = :'db') AS create_db \gset
\if :create_db
CREATE DATABASE :"db" OWNER :"user";
\endif
-- The collector conversion turns foreign key checks off for its transaction (PostgreSQL 15 and later).
SELECT current_setting('server_version_num')::int >= 150000 AS grant_set \gset
\if :grant_set
GRANT SET ON PARAMETER session_replication_role TO :"user";
\endif
SQL
echo "Database $DB is running on port $PORT"
