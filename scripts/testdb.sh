#!/usr/bin/env bash
# Readies the test databases on this machine (as root, no stdin, may run again):
# MariaDB from Debian's mariadb-server and the PostgreSQL 15 cluster "15 main", both on 127.0.0.1,
# each with database plugin_test and user plugin / password plugin (the tests' defaults).
set -euo pipefail
export DEBIAN_FRONTEND=noninteractive
if ! command -v mariadbd >/dev/null && ! [ -x /usr/sbin/mariadbd ]; then
	apt-get update
	apt-get install -y mariadb-server
fi
mariadb-admin ping >/dev/null 2>&1 || service mariadb start
mariadb -e "CREATE DATABASE IF NOT EXISTS plugin_test;
CREATE USER IF NOT EXISTS 'plugin'@'localhost' IDENTIFIED BY 'plugin';
CREATE USER IF NOT EXISTS 'plugin'@'127.0.0.1' IDENTIFIED BY 'plugin';
GRANT ALL ON plugin_test.* TO 'plugin'@'localhost';
GRANT ALL ON plugin_test.* TO 'plugin'@'127.0.0.1';"
pg_lsclusters -h 15 main | grep -q online || pg_ctlcluster 15 main start
cd /tmp
su postgres -c "psql -tAc \"SELECT 1 FROM pg_roles WHERE rolname='plugin'\"" | grep -q 1 ||
	su postgres -c "psql -c \"CREATE USER plugin PASSWORD 'plugin'\""
su postgres -c "psql -tAc \"SELECT 1 FROM pg_database WHERE datname='plugin_test'\"" | grep -q 1 ||
	su postgres -c "psql -c 'CREATE DATABASE plugin_test OWNER plugin'"
