#!/bin/bash
# Database details for the support file: writes logs/DBInfo.txt (psql and server versions, the
# tables) and copies troubleshooting/build.properties to logs/ (an empty one when there is none).
# Arguments: DBType host database isWinAuthType port user password
HOME_DIR=$(cd "$(dirname "$0")/.." && pwd)
LOGS="$HOME_DIR/logs"
mkdir -p "$LOGS"
OUT="$LOGS/DBInfo.txt"
{
    echo "Database type: $1, server: $2:$5, database: $3, user: $6"
    psql --version
    if [ "$1" = "postgres" ]; then
        PGPASSWORD="$7" psql -h "$2" -p "$5" -U "$6" -d "$3" -c "SELECT version()" -c '\dt'
    fi
} > "$OUT" 2>&1
if [ -f "$HOME_DIR/troubleshooting/build.properties" ]; then
    cp "$HOME_DIR/troubleshooting/build.properties" "$LOGS/build.properties"
else
    : > "$LOGS/build.properties"
fi
