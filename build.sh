#!/usr/bin/env bash
# The build steps Maven cannot do, run by the pom before compiling: install Capacitor from npm,
# put each AAR's classes on the class path and link every resource into one apk with aapt.
set -euo pipefail
cd "$(dirname "$0")"
[ -d node_modules/@capacitor/android ] || npm ci --no-audit --no-fund
T=target CAP=node_modules/@capacitor/android/capacitor/src/main
FW=/usr/share/android-framework-res/framework-res.apk
rm -rf $T/aar $T/gen $T/lstar
mkdir -p $T/aar $T/gen $T/lstar/res/values $T/classes/com/android/tools
RES=(-S src/main/res -S $CAP/res) PKGS=com.getcapacitor.android
for aar in $T/aars/*.aar; do
  d=$T/aar/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$d"
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do
    [ ! -f "$jar" ] || unzip -qo "$jar" -d $T/classes
  done
  if [ -d "$d/res" ]; then
    # aapt v1 does not know <id name="x"/>.
    find "$d/res" -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
    RES+=(-S "$d/res")
  fi
  PKGS+=:$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | cut -d'"' -f2)
done
# androidx.core names android:lStar (API 31), which the API 29 framework-res lacks.
echo '<resources><attr name="lStar" format="float"/><public type="attr" name="lStar" id="0x01010647"/></resources>' \
  > $T/lstar/res/values/attrs.xml
echo '<manifest package="android"/>' > $T/lstar/AndroidManifest.xml
aapt package -f -x -M $T/lstar/AndroidManifest.xml -S $T/lstar/res -F $T/lstar/lstar.apk
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${RES[@]}" -A $CAP/assets \
  -I $FW -I $T/lstar/lstar.apk --extra-packages "$PKGS" -J $T/gen -F $T/resources.apk \
  2> >(grep -v "ResourceType W" >&2)
# The checked-in R.java is the app's R.
rm $T/gen/com/lordanor/app/R.java
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=com.lordanor.app\n' \
  "$PWD/$T/resources.apk" "$PWD/src/main/AndroidManifest.xml" > $T/classes/com/android/tools/test_config.properties
