#!/bin/bash
# Starts a real Eclipse IDE with this plug-in installed, assembled from the bundles that pom.xml pins,
# on the workspace folder given. Run the README's build command first: it builds target/*.jar.
# The ext connection method is pointed at stubs/cvs-rsh through the preference pref_cvs_rsh.
# Usage: ./start-ide.sh WORKSPACE [more Eclipse arguments]
set -e
cd "$(dirname "$0")"
W=$(mkdir -p "$1" && cd "$1" && pwd); shift
E=$PWD/target/ide
rm -rf "$E"; mkdir -p "$E/plugins" "$E/configuration"
mvn -B -q dependency:copy-dependencies -DoutputDirectory="$E/jars"
for j in "$E"/jars/*.jar target/de.brilavex.cvstools-*.jar; do
  # Only bundles go into the IDE.
  unzip -p "$j" META-INF/MANIFEST.MF | grep -q '^Bundle-SymbolicName' && cp "$j" "$E/plugins/"
done
OSGI=$(ls "$E"/plugins/org.eclipse.osgi-3*.jar)
bundles=
for j in "$E"/plugins/*.jar; do
  case $(basename "$j") in
    org.eclipse.osgi-3*) continue;;
    org.eclipse.equinox.common-*|org.apache.felix.scr-*|org.eclipse.equinox.event-*) s=@2:start;;
    org.eclipse.core.runtime-*) s=@4:start;;
    *) s=;;
  esac
  bundles="$bundles,reference:file:$j$s"
done
cat > "$E/configuration/config.ini" <<EOC
osgi.bundles=${bundles#,}
osgi.bundles.defaultStartLevel=4
eclipse.application=org.eclipse.ui.ide.workbench
EOC
P=$W/.metadata/.plugins/org.eclipse.core.runtime/.settings
mkdir -p "$P"; touch "$P/org.eclipse.team.cvs.ui.prefs"
sed -i '/^pref_cvs_rsh=/d' "$P/org.eclipse.team.cvs.ui.prefs"
echo "pref_cvs_rsh=$PWD/stubs/cvs-rsh" >> "$P/org.eclipse.team.cvs.ui.prefs"
exec java -jar "$OSGI" -configuration "$E/configuration" -data "$W" -consoleLog -clean "$@"
