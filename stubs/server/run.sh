#!/bin/sh
# Stand-in for the app's backend, live-tracking socket, media store and Google Maps web services
# (see com/altevo/stubserver/StubServer.java). Compiles the stand-in on its own and starts it on
# 127.0.0.1. Usage: stubs/server/run.sh [httpPort] [socketPort]   (defaults 8090 and 8000; 0 = free port)
set -e
here=$(cd "$(dirname "$0")" && pwd)
gson="${GSON_JAR:-$HOME/.m2/repository/com/google/code/gson/gson/2.6.2/gson-2.6.2.jar}"
out="${STUB_SERVER_CLASSES:-${TMPDIR:-/tmp}/stub-server-classes}"
mkdir -p "$out"
javac -d "$out" -cp "$gson" $(find "$here" -name '*.java')
exec java -cp "$out:$gson" com.altevo.stubserver.StubServer "$@"
