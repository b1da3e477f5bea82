#!/bin/bash
# Builds and starts the review server stand-in (see README) on 127.0.0.1 in the foreground.
# usage: stubs/run.sh [--port N] [--data file.json]      (needs eclipse-host/setup.sh for Gson)
set -euo pipefail
here=$(dirname "$(realpath "$0")")
GSON=${ROOT:-/tmp/eclipse-host}/m2jars/gson-2.10.1.jar
rm -rf "$here/target/classes" && mkdir -p "$here/target/classes"
javac -nowarn -encoding UTF-8 -d "$here/target/classes" -cp "$GSON" $(find "$here/src/main/java" -name '*.java')
cp -r "$here/src/main/resources/." "$here/target/classes/"
exec java -cp "$here/target/classes:$GSON" stubserver.ReviewServer "$@"
