#!/bin/sh
# Stand-in for the update program a managed server runs for a patch from the admin server
# (SUMClient runs "sh <working folder>/sum.sh <console> UP|NC|DOWN [version]"): it records its
# arguments in logs/sum.log.
cd "$(dirname "$0")" && mkdir -p logs && echo "$(date '+%Y-%m-%d %H:%M:%S') $*" >> logs/sum.log
