#!/bin/bash
# One-time: installs Debian's Eclipse 4.26 platform packages + OSGi bundles and libraries from Maven Central,
# and lays out $ROOT/eclipse/{plugins,configuration/config.ini} (default /tmp/eclipse-host). Idempotent.
set -euo pipefail
ROOT=${ROOT:-/tmp/eclipse-host}; export ROOT; mkdir -p "$ROOT"; cp "$(dirname "$(realpath "$0")")"/{bundles.list,layout.py} "$ROOT"/
cd "$ROOT"
export DEBIAN_FRONTEND=noninteractive
[ -n "$(find /var/lib/apt/lists -name '*Packages*' -print -quit)" ] || apt-get update -q
apt-get install -y -q --no-install-recommends \
  libeclipse-ui-ide-application-java libeclipse-ui-navigator-resources-java libeclipse-e4-ui-swt-gtk-java \
  libeclipse-ui-themes-java libeclipse-ui-browser-java libeclipse-emf-ecore-change-java libequinox-launcher-java libequinox-event-java \
  libfelix-scr-java libbatik-java libjna-platform-java libcommons-jxpath-java libservlet-api-java \
  libswt-gtk-4-java libswt-cairo-gtk-4-jni libswt-webkit-gtk-4-jni \
  xvfb xauth xdg-utils imagemagick bc >/dev/null
# OSGi bundles that Debian lacks (Debian's osgi.cmpn.jar / bcpg.jar / bcprov.jar are not OSGi bundles),
# and the libraries the plug-ins import
mkdir -p m2jars
for a in org.osgi:org.osgi.service.event:1.4.1 org.osgi:org.osgi.service.prefs:1.1.2 \
         org.osgi:org.osgi.util.promise:1.2.0 org.osgi:org.osgi.util.function:1.2.0 \
         org.bouncycastle:bcpg-jdk18on:1.72 org.bouncycastle:bcprov-jdk18on:1.72 \
         commons-lang:commons-lang:2.6 commons-io:commons-io:2.11.0 commons-logging:commons-logging:1.2 \
         com.google.guava:guava:31.1-jre com.google.guava:failureaccess:1.0.1 com.google.code.gson:gson:2.10.1; do
  IFS=: read -r g n v <<<"$a"
  [ -f "m2jars/$n-$v.jar" ] || mvn -q -B -Dstyle.color=never dependency:copy -Dartifact="$a" -DoutputDirectory=m2jars >>mvn.log 2>&1 || { cat mvn.log; exit 1; }
done
python3 layout.py
