#!/usr/bin/env bash
# Puts the AARs' classes on the class path, packages all resources and assets with Debian's aapt
# into target/app.apk with R classes for Capacitor and each AAR, and points Robolectric at them.
set -euo pipefail
cap=$1
t=target
rm -rf $t/aar-x $t/generated-sources/r $t/assets
mkdir -p $t/aar-x $t/classes $t/test-classes/com/android/tools $t/generated-sources/r $t/assets
res=()
pkgs=()
for a in $t/aar/*.aar; do
  d=$t/aar-x/$(basename "$a" .aar)
  unzip -qo "$a" -d "$d"
  case $a in */monitor-* | */espresso-*) out=$t/test-classes ;; *) out=$t/classes ;; esac
  [ ! -f "$d/classes.jar" ] || unzip -qo "$d/classes.jar" -d "$out"
  if [ -d "$d/res" ]; then
    find "$d/res" -name '*.xml' -exec sed -i 's/<id name="\([^"]*\)"/<item type="id" name="\1"/g' {} +
    res+=(-S "$d/res")
  fi
  pkgs+=($(sed -n 's/.* package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml"))
done
cp -r src/main/assets/. "$cap/assets/." $t/assets
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res -S "$cap/res" "${res[@]}" \
  -A $t/assets -I /usr/share/android-framework-res/framework-res.apk -F $t/app.apk \
  -J $t/generated-sources/r --custom-package com.getcapacitor.android --extra-packages "$extra"
printf '%s\n' "android_merged_manifest=$PWD/src/main/AndroidManifest.xml" "android_resource_apk=$PWD/$t/app.apk" \
  android_custom_package=com.cylatec.app > $t/test-classes/com/android/tools/test_config.properties
