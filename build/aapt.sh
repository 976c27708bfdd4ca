#!/usr/bin/env bash
# Unpacks every AAR that Maven copied to target/aars, puts their classes into target/classes, then makes R for the
# app and each library, and the resource package Robolectric reads, with Debian's aapt.
set -euo pipefail
cd "$(dirname "$0")/.."
top=$(pwd)
mkdir -p target/classes target/generated-sources/r target/test-classes/com/android/tools
res=() pkgs=()
for file in target/aars/*.aar; do
    aar=${file%.aar}
    [ -d "$aar" ] || (mkdir -p "$aar" && cd "$aar" && jar xf "$top/$file")
    [ -f "$aar/classes.jar" ] && (cd target/classes && jar xf "$top/$aar/classes.jar")
    [ -d "$aar/res" ] && res+=(-S "$aar/res")
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -1)
    [ -n "$pkg" ] && pkgs+=("$pkg")
done
rm -rf target/classes/META-INF
# A stand-in under stubs/java replaces the served class of the same name, with its inner classes.
for src in $(cd stubs/java && find . -name '*.java'); do
    rm -f "target/classes/${src%.java}.class" "target/classes/${src%.java}"\$*.class
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
    -J target/generated-sources/r --extra-packages "$extra" -F target/app.ap_
cat > target/test-classes/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$top/target/app.ap_
android_merged_manifest=$top/src/main/AndroidManifest.xml
android_custom_package=com.dalteno.android
PROPS
