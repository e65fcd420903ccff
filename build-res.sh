#!/usr/bin/env bash
# Unpacks the AARs onto the class path and makes R.java and the resource apk with Debian's aapt (shared recipe).
set -e
cd "$(dirname "$0")"
T=${1:-target}
mkdir -p $T/aar $T/classes $T/test-classes/com/android/tools $T/generated-sources/r
S_LIST=() PKGS=()
for a in $T/aars/*.aar; do
  d=$T/aar/$(basename "$a" .aar)
  if [ ! -d "$d" ]; then
    mkdir -p "$d" && unzip -qo "$a" -d "$d"
    [ -d "$d/res" ] && find "$d/res" -path '*/values*/*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
    for j in "$d/classes.jar" "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d $T/classes -x 'META-INF/*' 2>/dev/null; done
  fi
  [ -d "$d/res" ] && S_LIST+=(-S "$d/res")
  if [ -s "$d/R.txt" ]; then
    PKGS+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
EXTRA=$(IFS=:; echo "${PKGS[*]}")
aapt package -f -m --auto-add-overlay -I /usr/share/android-framework-res/framework-res.apk \
  -M src/main/AndroidManifest.xml -S src/main/res "${S_LIST[@]}" -A src/main/assets \
  --extra-packages "$EXTRA" -J $T/generated-sources/r -F $T/resources.ap_
echo "android_resource_apk=$(cd $T && pwd)/resources.ap_" > $T/test-classes/com/android/tools/test_config.properties
