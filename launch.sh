#!/bin/sh
# Starts the server from its installation directory, the project's root after "mvn package",
# with the options given (-dataDir, -httpPort, ...; -h lists them). JAVA_OPTS reaches the JVM.
# Crash reports go to CRASH_REPORT_URL, a receiver on this machine unless set otherwise.
cd "$(dirname "$0")" || exit 1
exec java $JAVA_OPTS -DcrashReportUrl="${CRASH_REPORT_URL:-http://127.0.0.1:5984/report}" -jar target/upnpserver.jar "$@"
