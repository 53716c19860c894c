#!/usr/bin/env bash
# Stand-in for the EMS and ITSM database servers: this machine's PostgreSQL (Debian's cluster).
# Idempotent: installs PostgreSQL when missing, starts the cluster, gives the user configured in
# configuration.yml its password, creates the ems and itsm databases and loads their DDL.
set -euo pipefail
cd "$(dirname "$0")/.."
DB_USER=postgres
DB_PASSWORD=postgres

if ! ls /usr/lib/postgresql/*/bin/postgres >/dev/null 2>&1; then
    apt-get update
    DEBIAN_FRONTEND=noninteractive apt-get install -y postgresql
fi
version=$(ls /usr/lib/postgresql | sort -n | tail -n 1)
pg_lsclusters -h | grep -q "^$version main" || pg_createcluster "$version" main
pg_lsclusters -h | grep -q "^$version main .* online" || pg_ctlcluster "$version" main start

psql_as_postgres() { runuser -u postgres -- psql -v ON_ERROR_STOP=1 -q "$@"; }
psql_as_postgres -v user="$DB_USER" -v pw="$DB_PASSWORD" <<'SQL'
ALTER ROLE :"user" WITH LOGIN PASSWORD :'pw';
SQL
for db in ems itsm; do
    psql_as_postgres -tAc "SELECT 1 FROM pg_database WHERE datname = '$db'" | grep -q 1 \
        || psql_as_postgres -c "CREATE DATABASE $db OWNER $DB_USER"
done
psql_as_postgres -d ems -f stubs/ems_event.sql
psql_as_postgres -d itsm -f if_ems_event.sql
echo "PostgreSQL ready: databases ems and itsm on port $(pg_lsclusters -h | awk -v v="$version" '$1==v && $2=="main" {print $3}')"
