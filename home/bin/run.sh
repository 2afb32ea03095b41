#!/bin/bash
# Starts the server. Build first (mvn -B verify, or mvn -B -DskipTests package) so that
# target/classes and target/classpath.txt exist.
BIN=$(cd "$(dirname "$0")" && pwd)
HOME_DIR=$(dirname "$BIN")
ROOT=$(dirname "$HOME_DIR")
TARGET=${TARGET:-$ROOT/target}
cd "$HOME_DIR"
exec java $JAVA_OPTS -Dserver.home="$HOME_DIR" -Djava.library.path="$HOME_DIR/lib/native" -cp "$TARGET/classes:$(cat "$TARGET/classpath.txt")" com.adventnet.mfw.Starter "$@"
