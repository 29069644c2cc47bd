#!/usr/bin/env bash
# Starts a MariaDB server for the tests and the example: 127.0.0.1, port 3306 (fixed in DbType),
# user root, password $DB_PASS (default "backend"), data in $MARIADB_DIR (default
# /tmp/backend-mariadb). Installs Debian's mariadb-server when missing; does nothing when the
# server already answers. The server's pid goes to $MARIADB_DIR/mariadbd.pid.
set -e
dir=${MARIADB_DIR:-/tmp/backend-mariadb}
pass=${DB_PASS:-backend}
ping() { mariadb-admin --no-defaults -h127.0.0.1 -P3306 -uroot -p"$pass" ping >/dev/null 2>&1; }
command -v mariadb-admin >/dev/null && ping && exit 0
if ! command -v mariadbd >/dev/null; then
    apt-get update -q
    DEBIAN_FRONTEND=noninteractive apt-get install -y -q mariadb-server
    # the package may start a server of its own on port 3306
    service mariadb stop >/dev/null 2>&1 || true
fi
mkdir -p "$dir"
if [ ! -d "$dir/data/mysql" ]; then
    mariadb-install-db --no-defaults --user=root --datadir="$dir/data" --auth-root-authentication-method=normal >"$dir/install.log"
fi
mariadbd --no-defaults --user=root --datadir="$dir/data" --socket="$dir/mariadbd.sock" \
    --pid-file="$dir/mariadbd.pid" --bind-address=127.0.0.1 --port=3306 >"$dir/mariadbd.log" 2>&1 &
for _ in $(seq 60); do
    if mariadb-admin --no-defaults --socket="$dir/mariadbd.sock" -uroot ping >/dev/null 2>&1; then
        mariadb --no-defaults --socket="$dir/mariadbd.sock" -uroot -e \
            "alter user root@localhost identified by '$pass'; create user if not exists root@'127.0.0.1' identified by '$pass'; grant all on *.* to root@'127.0.0.1' with grant option;" 2>/dev/null || true
        ping && exit 0
    fi
    sleep 1
done
echo "MariaDB did not start, see $dir/mariadbd.log" >&2
exit 1
