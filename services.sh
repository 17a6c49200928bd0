#!/usr/bin/env bash
# Installs what is missing, starts PostgreSQL and Redis on this machine, (re)creates the database
# bosdao with its user and schema, and starts the AI-platform auth stand-in. Safe to run twice.
set -euo pipefail
cd "$(dirname "$0")"

AI_PORT=18080
AI_APPID=bosdao-app
AI_PRIVATEKEY=bosdao-private-key

missing=()
command -v pg_ctlcluster >/dev/null || missing+=(postgresql)
command -v redis-server >/dev/null || missing+=(redis-server)
if [ ${#missing[@]} -gt 0 ]; then
    apt-get update
    DEBIAN_FRONTEND=noninteractive apt-get install -y "${missing[@]}"
fi

# PostgreSQL
read -r ver cluster < <(pg_lsclusters --no-header | awk 'NR==1 {print $1, $2}')
pg_ctlcluster "$ver" "$cluster" status >/dev/null 2>&1 || pg_ctlcluster "$ver" "$cluster" start
for _ in $(seq 1 30); do pg_isready -q -h localhost && break; sleep 1; done
psql_admin() { runuser -u postgres -- psql -v ON_ERROR_STOP=1 -q "$@"; }
psql_admin -c "DROP DATABASE IF EXISTS bosdao"
psql_admin -c "DROP ROLE IF EXISTS bosdao"
psql_admin -c "CREATE ROLE bosdao LOGIN PASSWORD 'bosdao'"
psql_admin -c "CREATE DATABASE bosdao OWNER bosdao"
PGPASSWORD=bosdao psql -v ON_ERROR_STOP=1 -q -h localhost -U bosdao -d bosdao -f src/main/resources/schema.sql

# Redis
redis-cli -h localhost ping >/dev/null 2>&1 || redis-server --bind 127.0.0.1 --port 6379 --save "" --appendonly no --daemonize yes
for _ in $(seq 1 30); do redis-cli -h localhost ping >/dev/null 2>&1 && break; sleep 1; done

# AI-platform auth stand-in
port_open() { (echo >"/dev/tcp/localhost/$AI_PORT") 2>/dev/null; }
pkill -f 'stubs/AiAuthServer.java' || true
for _ in $(seq 1 30); do port_open || break; sleep 1; done
nohup java stubs/AiAuthServer.java "$AI_PORT" "$AI_APPID" "$AI_PRIVATEKEY" >/tmp/ai-auth-server.log 2>&1 &
for _ in $(seq 1 30); do port_open && break; sleep 1; done
echo "services ready"
