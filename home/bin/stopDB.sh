#!/bin/bash
# Stops the local PostgreSQL cluster that startDB.sh started.
read -r VERSION CLUSTER _ < <(pg_lsclusters -h | head -1)
pg_ctlcluster "$VERSION" "$CLUSTER" stop
