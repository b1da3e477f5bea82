#!/bin/bash
# Builds and starts the review server stand-in (see README) on 127.0.0.1 in the foreground.
# usage: stubs/run.sh [--port N] [--https-port N] [--data file.json] [--test-control]   (needs eclipse-host/setup.sh for Gson)
# With --https-port it also serves HTTPS, with a self-signed certificate made at each start.
set -euo pipefail
here=$(dirname "$(realpath "$0")")
GSON=${ROOT:-/tmp/eclipse-host}/m2jars/gson-2.10.1.jar
rm -rf "$here/target/classes" && mkdir -p "$here/target/classes"
javac -nowarn -encoding UTF-8 -d "$here/target/classes" -cp "$GSON" $(find "$here/src/main/java" -name '*.java')
cp -r "$here/src/main/resources/." "$here/target/classes/"
keystore="$here/target/keystore-$$.p12"
keytool -genkeypair -keystore "$keystore" -storetype PKCS12 -storepass changeit -keyalg RSA -keysize 2048 \
  -alias server -dname "CN=127.0.0.1" -ext "SAN=ip:127.0.0.1" -validity 2 >/dev/null 2>&1
exec java -cp "$here/target/classes:$GSON" stubserver.ReviewServer --keystore "$keystore" "$@"
