#!/bin/sh
# Installs MariaDB where it is missing, starts it, creates database mgp with user mgp/mgp on
# localhost and loads the schemas. Safe to run again.
set -e
cd "$(dirname "$0")"
if [ ! -x /usr/sbin/mariadbd ]; then
    apt-get update
    DEBIAN_FRONTEND=noninteractive apt-get install -y mariadb-server
fi
service mariadb start
mariadb -e "CREATE DATABASE IF NOT EXISTS mgp;
CREATE USER IF NOT EXISTS 'mgp'@'localhost' IDENTIFIED BY 'mgp';
GRANT ALL ON mgp.* TO 'mgp'@'localhost';"
mariadb mgp < 001_mgp/src/main/resources/schema.sql
mariadb mgp < example/schema.sql
