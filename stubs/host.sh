#!/usr/bin/env bash
# Runs the host example (stand-in for the platform): stubs/host.sh dataFile service|class method '[jsonArgs]'
set -e
cd "$(dirname "$0")/.."
mvn -q compile dependency:build-classpath -Dmdep.outputFile=target/cp.txt
exec java -cp "target/classes:$(cat target/cp.txt)" kd.bos.host.HostExample "$@"
