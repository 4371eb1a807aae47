#!/usr/bin/env bash
# Starts the app under Robolectric and plays SCRIPT (one step a line, see README); prints what the host sees.
set -euo pipefail
cd "$(dirname "$0")"
variant=; [ "${1:-}" = --dev ] && { variant=dev; shift; }
script=${1:+$(realpath "$1")}
mvn -B -q -Dstyle.color=never test-compile -DskipTests
# The run's JVM opens java.io as the tests' does (the media player reads a FileDescriptor's fd, as for the scanner's beep).
MAVEN_OPTS="${MAVEN_OPTS:-} --add-opens java.base/java.io=ALL-UNNAMED" \
  mvn -B -q -Dstyle.color=never exec:java -Dexec.mainClass=host.StartRun -Dexec.classpathScope=test \
  -Dhost.script="${script}" -Dvariant="${variant}" -Dexec.cleanupDaemonThreads=false -Drobolectric.usePreinstrumentedJars=false -Drobolectric.graphicsMode=NATIVE 2>&1 \
  | grep -E '^(activity|page|served|js|toast|dialog|result|shot|media|error|failed):' || true
