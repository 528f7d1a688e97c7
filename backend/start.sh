#!/usr/bin/env bash
# Starts the Parse backend of My apps on this machine, in the foreground: installs what is missing
# (Debian's postgresql, the npm packages), brings PostgreSQL up with the backend's user and a fresh
# database, then runs server.js, which seeds it. Run as root.
set -euo pipefail
cd "$(dirname "$0")"

if ! command -v pg_ctlcluster >/dev/null || ! command -v npm >/dev/null; then
    apt-get update
    apt-get install -y postgresql npm
fi
[ -d node_modules/parse-server ] || npm ci --no-audit --no-fund

version=$(ls /usr/lib/postgresql | sort -n | tail -1)
pg_lsclusters -h | grep -q "^$version main" || pg_createcluster "$version" main
pg_ctlcluster "$version" main start 2>/dev/null || true
psql_admin() { runuser -u postgres -- psql -v ON_ERROR_STOP=1 -q "$@"; }
for _ in $(seq 50); do psql_admin -c 'SELECT 1' >/dev/null 2>&1 && break; sleep 0.2; done
psql_admin -tc "SELECT 1 FROM pg_roles WHERE rolname = 'fiveapps'" | grep -q 1 \
    || psql_admin -c "CREATE ROLE fiveapps LOGIN PASSWORD 'fiveapps'"
psql_admin -c "DROP DATABASE IF EXISTS fiveapps WITH (FORCE)"
psql_admin -c "CREATE DATABASE fiveapps OWNER fiveapps"
rm -rf files

exec node server.js
