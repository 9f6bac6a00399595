#!/bin/bash
# Build step: unpacks the AAR dependencies, puts their classes in target/classes, links all
# resources with one aapt run, compiles R and tells Robolectric where the resources are.
set -e
cd target
rm -rf aar gen
mkdir -p aar gen classes/com/android/tools
S=() P=()
for f in aars/*.aar; do
  d=aar/$(basename "$f" .aar)
  unzip -qo "$f" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d classes
  [ -d "$d/res" ] || continue
  find "$d"/res -path "*/values*.xml" -exec sed -i 's/<id name=/<item type="id" name=/' {} +
  S+=(-S "$d/res")
  [ -s "$d/R.txt" ] && P+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")")
done
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res "${S[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J gen -F app.apk --extra-packages "$(IFS=:; echo "${P[*]}")"
javac -nowarn -d classes $(find gen -name R.java)
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=com.syrirel.korean\n' \
  "$PWD/app.apk" "$PWD/../src/main/AndroidManifest.xml" > classes/com/android/tools/test_config.properties
