#!/bin/sh
# Run by exec-maven-plugin in generate-sources, after maven-dependency-plugin copied every AAR to target/aar/.
# 1) AAR classes.jar contents -> target/classes (so they are on the compile and test class path)
# 2) aapt v1: one resource apk (app + all AAR res) and R.java for the app and every library package
# 3) com/android/tools/test_config.properties on the test class path, for Robolectric's binary resources
set -eu
B=$PWD/target
rm -rf "$B/r"; mkdir -p "$B/r" "$B/classes" "$B/test-classes/com/android/tools"
res=""; pkgs=""
for a in "$B"/aar/*.aar; do
  d="${a%.aar}"
  unzip -qo "$a" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$B/classes"
  [ -d "$d/res" ] && res="$res -S $d/res"
  pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"
done
# aapt v1 does not know the <id name=".."/> short form that newer AARs use
find "$B/aar" -path '*/res/values*' -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/' {} +
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $res -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "${pkgs#:}" -J "$B/r" -F "$B/resources.ap_"
cat > "$B/test-classes/com/android/tools/test_config.properties" <<P
android_resource_apk=$B/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.ixtetra.ClientDeployment
P
