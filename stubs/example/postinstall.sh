#!/bin/sh
# Post-install script of the example installer: writes the file named by $1.
mkdir -p "$(dirname "$1")"
echo "post-install script ran at $(date)" > "$1"
