#!/usr/bin/env bash
# Starts a local PostgreSQL server for the mapper and the pivot tools and loads the i2b2 schema
# (i2b2-schema.sql beside this script). Installs PostgreSQL from Debian's packages when it is
# missing. Safe to run again: a running server is left running and the schema load skips what exists.
# The server runs as the postgres OS user, with its data in $RENVEDEX_PGDATA (default
# /var/tmp/renvedex-pgdata), on localhost port 54329: database i2b2, role renvedex.
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
port=54329
data=${RENVEDEX_PGDATA:-/var/tmp/renvedex-pgdata}

if ! ls /usr/lib/postgresql/*/bin/pg_ctl >/dev/null 2>&1; then
  apt-get update -q && DEBIAN_FRONTEND=noninteractive apt-get install -y -q postgresql
fi
bin=$(ls -d /usr/lib/postgresql/*/bin | sort -V | tail -n 1)
as_postgres() { if [ "$(id -un)" = postgres ]; then "$@"; else runuser -u postgres -- "$@"; fi; }

if [ ! -f "$data/PG_VERSION" ]; then
  mkdir -p "$data" && chown postgres "$data" && chmod 700 "$data"
  as_postgres "$bin/initdb" -D "$data" -U postgres -A trust >/dev/null
fi
if ! as_postgres "$bin/pg_ctl" -D "$data" status >/dev/null 2>&1; then
  as_postgres "$bin/pg_ctl" -D "$data" -w -l "$data/server.log" \
    -o "-p $port -k /tmp -c listen_addresses=localhost -c max_connections=300" start >/dev/null
fi

psql_pg() { as_postgres psql -h /tmp -p "$port" -U postgres -v ON_ERROR_STOP=1 -q "$@"; }
psql_pg -d postgres -c "DO \$\$ BEGIN IF NOT EXISTS (SELECT FROM pg_roles WHERE rolname = 'renvedex')
  THEN CREATE ROLE renvedex LOGIN PASSWORD 'renvedex'; END IF; END \$\$;"
if [ -z "$(psql_pg -d postgres -tAc "SELECT 1 FROM pg_database WHERE datname = 'i2b2'")" ]; then
  psql_pg -d postgres -c "CREATE DATABASE i2b2 OWNER renvedex"
fi
PGOPTIONS="-c client_min_messages=warning" psql -h localhost -p "$port" -U renvedex -d i2b2 -v ON_ERROR_STOP=1 -q -f "$here/i2b2-schema.sql"
echo "PostgreSQL ready: localhost:$port, database i2b2, role renvedex"
