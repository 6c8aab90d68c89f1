#!/bin/sh
# The start command: builds the program and runs it under Robolectric, the host
# (com.lanvino.start.Start). Writes a screenshot of the first screen (argument, default
# target/start-screen.png) and prints the visible screen's name.
set -e
cd "$(dirname "$0")"
export JAVA_HOME="${JAVA_HOME:-/usr/lib/jvm/temurin-25-jdk-amd64}"
mvn -q test-compile dependency:build-classpath -Dmdep.outputFile=target/start.cp -Dmdep.includeScope=test
exec "$JAVA_HOME/bin/java" -Drobolectric.usePreinstrumentedJars=false --add-opens=java.base/java.io=ALL-UNNAMED \
    -cp "target/test-classes:target/classes:$(cat target/start.cp)" com.lanvino.start.Start "$@"
