#!/bin/bash
# Builds everything and runs the tests inside the Eclipse workbench under Xvfb, against the review
# server stand-in, which this script starts on 127.0.0.1:18811 (HTTPS on 18812), with its test-only
# operations (--test-control), and stops afterwards.
set -euo pipefail
cd "$(dirname "$(realpath "$0")")"
bash eclipse-host/setup.sh
bash stubs/run.sh --port 18811 --https-port 18812 --test-control > stubs/test-server.log 2>&1 &
STUB=$!
trap 'kill $STUB 2>/dev/null || true' EXIT
for i in $(seq 1 60); do
  grep -q listening stubs/test-server.log 2>/dev/null && break
  kill -0 $STUB 2>/dev/null || { cat stubs/test-server.log; exit 1; }
  sleep 1
done
xvfb-run -a -s "-screen 0 1280x1024x24" mvn -B -Dstyle.color=never verify "$@"
