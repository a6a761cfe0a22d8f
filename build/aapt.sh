#!/usr/bin/env bash
# Build step run by Maven (generate-sources): puts the AARs' classes on the class path
# (target/classes), compiles src/main/res with the AARs' resources into target/mira.apk with
# Debian's aapt, writes the libraries' R classes, and fails when aapt's ids differ from R.java.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FW=/usr/share/android-framework-res/framework-res.apk
mkdir -p $T/classes $T/generated-sources/aapt
rm -rf $T/aapt-r && mkdir -p $T/aapt-r
rm -rf $T/aar
for f in $T/aar-files/*.aar; do
  d=$T/aar/$(basename "$f" .aar); mkdir -p "$d"
  unzip -qo "$f" 'classes.jar' 'libs/*' 'res/*' AndroidManifest.xml -d "$d" 2>/dev/null || true
  # aapt2's short <id name=".."/> is aapt's <item type="id" name=".."/>
  [ -d "$d/res" ] && find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]*)"( */>|></id>)#<item type="id" name="\1"/>#g' {} +
  # attributes newer than Debian's framework-res (API 29) are dropped
  [ -d "$d/res" ] && find "$d/res" -name '*.xml' -exec sed -i -E '/<attr name="android:(lStar)"[^>]*\/>/d; s# android:lStar="[^"]*"##g' {} +
done
for j in $T/aar/*/classes.jar $T/aar/*/libs/*.jar; do
  [ -f "$j" ] && unzip -qo "$j" -d $T/classes
done
args=(); pkgs=()
for d in $T/aar/*/; do
  [ -f "$d/AndroidManifest.xml" ] || continue
  p=$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
  [ -n "$p" ] && pkgs+=("$p")
  [ -d "$d/res" ] && args+=(-S "$d/res")
done
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd:)
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml -S src/main/res "${args[@]}" \
  -A src/main/assets -I $FW --extra-packages "$extra" -J $T/aapt-r -F $T/mira.apk
(cd $T/aapt-r && find . -name R.java ! -path ./com/veltenex/mira/R.java -exec cp --parents {} ../generated-sources/aapt/ \;)
# every id that R.java names must be aapt's
grep -o 'int [A-Za-z_0-9]* = 0x[0-9a-f]*' src/main/java/com/veltenex/mira/R.java | while read -r _ name _ id; do
  grep -q "int $name=$id;" $T/aapt-r/com/veltenex/mira/R.java || { echo "aapt gave $name another id than R.java's $id" >&2; exit 1; }
done
mkdir -p $T/test-classes/com/android/tools
cat > $T/test-classes/com/android/tools/test_config.properties <<EOT
android_resource_apk=$PWD/$T/mira.apk
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.veltenex.mira
EOT
