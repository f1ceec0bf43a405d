#!/usr/bin/env bash
# Unpacks the AARs onto the class path and runs aapt: R.java for the app's packages and the resources Robolectric loads.
set -euo pipefail; shopt -s nullglob
B=$1; O=$2; FW=/usr/share/android-framework-res/framework-res.apk; M=$B/src/main/AndroidManifest.xml
pkg() { sed -n 's/.*package="\([^"]*\)".*/\1/p' "$1" | head -1; }
aars=("$O"/aar-files/*.aar); [ ${#aars[@]} -gt 0 ] || { echo "no AAR: run via mvn" >&2; exit 1; }
rm -rf "$O/aar" "$O/generated-sources/r"; mkdir -p "$O/aar" "$O/generated-sources/r" "$O/test-classes/com/android/tools"
res=(); pkgs=${3:-}
for a in "${aars[@]}"; do
  d=$O/aar/$(basename "$a" .aar); unzip -qo "$a" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do unzip -qo "$j" -d "$O/classes"; done
  pkgs+=:$(pkg "$d/AndroidManifest.xml")
  [ -n "$(ls -A "$d/res" 2>/dev/null)" ] || continue
  find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -e 's/<id /<item type="id" /g' -e 's#</id>#</item>#g' \
    -e 's#<attr name="android:lStar"/>#<attr name="android_lStar" format="float"/>#g' {} +
  res+=(-S "$d/res")
done
rm -rf "$O/classes/META-INF/MANIFEST.MF" "$O/aar-files"   # no stale AAR next build
assets=(); [ -d "$B/src/main/assets" ] && assets=(-A "$B/src/main/assets")
aapt package -f -m --auto-add-overlay -M "$M" -S "$B/src/main/res" "${res[@]}" "${assets[@]}" -I "$FW" \
  --extra-packages "${pkgs#:}" -J "$O/generated-sources/r" -F "$O/resources.apk"
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=%s\n' \
  "$M" "$O/resources.apk" "$(pkg "$M")" > "$O/test-classes/com/android/tools/test_config.properties"
