#!/bin/bash
# Restores the database from a backup (RestoreDialog): "-c <backup file>" on the console, else a window opens.
# Run with the server stopped, after a build (mvn -B -DskipTests package).
TOOLS=$(cd "$(dirname "$0")" && pwd)
HOME_DIR=$(dirname "$TOOLS")
TARGET=${TARGET:-$(dirname "$HOME_DIR")/target}
cd "$HOME_DIR"
exec java -Dserver.home="$HOME_DIR" -cp "$TARGET/classes:$(cat "$TARGET/classpath.txt")" com.adventnet.la.tools.RestoreDialog "$@"
