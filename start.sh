#!/usr/bin/env bash
# Starts the app on the Robolectric host (stubs/host/host/Start.java): plugin calls in, one JSON
# object a line on standard input; the bridge's replies out, one a line.
set -euo pipefail
cd "$(dirname "$0")"
mvn -q -B test-compile >&2
exec java -Drobolectric.usePreinstrumentedJars=false --add-opens java.base/java.io=ALL-UNNAMED \
  -cp "target/test-classes:target/classes:$(cat target/classpath)" host.Start
