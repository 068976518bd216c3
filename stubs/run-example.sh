#!/usr/bin/env bash
# Starts the stand-in servers of StandInServer.java on port 8765 (where the app's manifest settings
# point) and runs the README's example (src/test/.../AppExample.java) against them.
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -B -q dependency:build-classpath -Dmdep.outputFile=target/classpath.txt -Dmdep.includeScope=runtime
java -cp "$(cat target/classpath.txt)" stubs/StandInServer.java "${1:-stubs/settings.properties}" 8765 &
stub=$!
trap 'kill $stub' EXIT
for _ in $(seq 100); do (echo > /dev/tcp/localhost/8765) 2>/dev/null && break; sleep 0.2; done
mvn -B test -Dtest=AppExample
