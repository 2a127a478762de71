#!/bin/bash
# Starts the app as a user would: the stand-in server, then the app on the stand-in phone.
set -e
cd "$(dirname "$0")/.."
PORT=${RALRILOR_PORT:-7800}
mvn -q -B test-compile
java -cp target/classes standin.Server "$PORT" stubs/data/seed.txt &
SERVER=$!
trap 'kill $SERVER' EXIT
while ! (echo > /dev/tcp/127.0.0.1/$PORT) 2>/dev/null; do sleep 0.2; done
mvn -q -B surefire:test -Dtest=Phone -Dsurefire.failIfNoSpecifiedTests=false \
	-Dralrilor.server=127.0.0.1 -Dralrilor.port="$PORT" "$@"
