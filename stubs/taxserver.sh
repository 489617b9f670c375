#!/usr/bin/env bash
# Starts the tax-server stand-in on 127.0.0.1 (port argument, default 8089).
set -e
cd "$(dirname "$0")/.."
mvn -q compile dependency:build-classpath -Dmdep.outputFile=target/cp.txt
exec java -Djava.awt.headless=true -cp "target/classes:$(cat target/cp.txt)" taxserver.TaxServer "$@"
