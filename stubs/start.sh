#!/usr/bin/env bash
# Starts the app under Robolectric (its host here) against stubs/server.py on a free port.
# Arguments go to the server (see its --help); TICKS=N delivers N time ticks after the start.
set -e
cd "$(dirname "$0")/.."
mkdir -p target && rm -f target/server.out
python3 stubs/server.py 0 "$@" > target/server.out &
server=$!
trap 'kill $server' EXIT
while [ ! -s target/server.out ]; do sleep 0.1; done
mvn -B -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false -Drobolectric.logging=stdout -Dticks="${TICKS:-0}" \
    -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort="$(head -n 1 target/server.out)"
