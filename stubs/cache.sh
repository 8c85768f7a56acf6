#!/usr/bin/env bash
# Stand-in do InterSystems Cache: instala e inicia o PostgreSQL 15 (cluster 15/main), cria o usuario e o
# banco "cache" quando faltam e carrega stubs/cache.sql. Pode rodar mais de uma vez. Roda como root.
set -e
cd "$(dirname "$0")"
if ! command -v pg_ctlcluster >/dev/null || [ ! -d /usr/lib/postgresql/15 ]; then
	apt-get update && DEBIAN_FRONTEND=noninteractive apt-get install -y postgresql-15
fi
pg_ctlcluster 15 main status >/dev/null || pg_ctlcluster 15 main start
sql() { su postgres -c "psql -qtAc \"$1\""; }
[ "$(sql "SELECT 1 FROM pg_roles WHERE rolname = 'cache'")" = 1 ] || sql "CREATE ROLE cache LOGIN PASSWORD 'cache'"
[ "$(sql "SELECT 1 FROM pg_database WHERE datname = 'cache'")" = 1 ] || sql "CREATE DATABASE cache OWNER cache"
PGPASSWORD=cache PGOPTIONS="-c client_min_messages=warning" psql -q -h localhost -U cache -d cache -v ON_ERROR_STOP=1 -f cache.sql
