#!/usr/bin/env bash
# Build step (run by Maven in generate-sources): unpacks the AARs that Maven copied to
# target/aars, puts their classes on the class path (target/classes), makes their resources
# readable by Debian's aapt 1 (tools/fixres.py), links them with the app's resources into
# target/resources.ap_, writes R.java for the app and each library package, and tells
# Robolectric where the linked resources, manifest and assets are.
set -euo pipefail
cd "$(dirname "$0")/.."
T=$PWD/target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf "$T/aar" "$T/generated-sources/r"
mkdir -p "$T/aar" "$T/classes" "$T/generated-sources/r" "$T/test-classes/com/android/tools"
res=() packages=()
for f in "$T"/aars/*.aar; do
  d=$T/aar/$(basename "$f" .aar)
  unzip -q -o "$f" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$j" ] && unzip -q -o "$j" -d "$T/classes" -x 'META-INF/*.MF' 'META-INF/*.SF' 'META-INF/*.RSA'
  done
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    res+=(-S "$d/res")
    packages+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
  fi
done
python3 tools/fixres.py "$FRAMEWORK" "$T"/aar/*/res
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml \
  -S src/main/res "${res[@]}" -A src/main/assets -I "$FRAMEWORK" \
  -F "$T/resources.ap_" -J "$T/generated-sources/r" --extra-packages "$extra"
python3 - "$T/generated-sources/r" "$T/aar/dropped-attrs" <<'PY'
import pathlib, re, sys
dropped = pathlib.Path(sys.argv[2]).read_text().split()
for f in pathlib.Path(sys.argv[1]).rglob("R.java"):
    t = f.read_text()
    for s, a, i in re.findall(r"public static final int (\w+?)_(%s) = (\d+);" % "|".join(dropped or ["-"]), t):
        if f" {s}_android_{a} " not in t:
            t = t.replace(f" {s}_{a} = {i};", f" {s}_{a} = {i};\n        public static final int {s}_android_{a} = {i};")
    f.write_text(t)
PY
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_custom_package=com.ixmerix.app
PROPS
