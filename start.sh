#!/bin/bash
# Installs and lays out the Eclipse 4.26 IDE (eclipse-host/setup.sh), builds the plug-ins, starts
# the review server stand-in on http://127.0.0.1:8811/ and starts the Eclipse IDE workbench with
# the three bundles on the user's display ($DISPLAY). The workspace is $WORKSPACE
# (default ~/collaborator-workspace).
set -euo pipefail
cd "$(dirname "$(realpath "$0")")"
H=${ROOT:-/tmp/eclipse-host}
bash eclipse-host/setup.sh
mvn -B -q -Dstyle.color=never -DskipTests package
bash stubs/run.sh --port 8811 --https-port 8812 > stubs/server.log 2>&1 &
STUB=$!
trap 'kill $STUB 2>/dev/null || true' EXIT
RUN=$(mktemp -d /tmp/collaborator-run.XXXXXX)
mkdir -p "$RUN/configuration"
cp "$H/eclipse/configuration/config.ini" "$RUN/configuration/config.ini"
extra=""
for j in 001_collaborator/target/com.welvitro.collaborator-*.jar 002_standalone/target/com.welvitro.collaborator.standalone-*.jar \
         003_welvitro/target/com.welvitro.collaborator.ui-*.jar; do
  extra="$extra,reference:file:$(realpath "$j")"
done
sed -i "1s|^osgi.bundles=|osgi.bundles=${extra#,},|" "$RUN/configuration/config.ini"
java -jar "$H/eclipse/plugins/org.eclipse.equinox.launcher_1.6.400.jar" \
  -application org.eclipse.ui.ide.workbench -data "${WORKSPACE:-$HOME/collaborator-workspace}" \
  -configuration "$RUN/configuration" -consoleLog -nosplash "$@"
