#!/usr/bin/env bash
# generate-sources step (run by exec-maven-plugin):
#  - unpacks every AAR that maven-dependency-plugin copied to target/aar-files
#    (classes.jar + libs/*.jar contents go straight into target/classes, so they are on the
#    compile and test classpaths without system-scope tricks)
#  - merges Capacitor's assets with the app's assets
#  - packages manifest + app res + Capacitor res + every AAR's res with aapt v1 into
#    target/resources.ap_ and writes R.java for Capacitor and each AAR package
#    (no R.java for com.solsavia.seller: the app keeps its hand-written one).
set -euo pipefail
base=$1        # ${project.basedir}
target=$2      # ${project.build.directory}
cap=$3         # node_modules/@capacitor/android/capacitor
framework=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}

aars=$target/aar; classes=$target/classes; gen=$target/generated-sources/aapt; assets=$target/merged-assets
rm -rf "$aars" "$gen" "$assets"
mkdir -p "$aars" "$classes" "$gen" "$assets"

res=(-S "$base/src/main/res" -S "$cap/src/main/res")   # first match wins: app, then Capacitor, then AARs
pkgs=()
for aar in "$target"/aar-files/*.aar; do
  dir=$aars/$(basename "$aar" .aar)
  unzip -q -o "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -q -o "$jar" -d "$classes" -x 'META-INF/*' || [ $? -eq 11 ]; fi  # 11: no META-INF to exclude
  done
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    # AARs are compiled by aapt2, which writes <id name="x"/>; aapt v1 only reads <item type="id" name="x"/>
    find "$dir/res" -path '*/values*/*.xml' -exec sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
    # android:lStar (API 31) is unknown to the API 29 framework-res.apk: drop it (R fields patched below)
    find "$dir/res" -path '*/values*/*.xml' -exec sed -i '/<attr name="android:lStar"\/>/d' {} +
    res+=(-S "$dir/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done

cp -R "$cap/src/main/assets/." "$assets/"
[ -d "$base/src/main/assets" ] && cp -R "$base/src/main/assets/." "$assets/"

extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f --auto-add-overlay --no-version-vectors \
  -M "$base/src/main/AndroidManifest.xml" \
  "${res[@]}" \
  -A "$assets" \
  -I "$framework" \
  -F "$target/resources.ap_" \
  -J "$gen" -m \
  --custom-package com.getcapacitor.android \
  --extra-packages "$extra"

# androidx.core's precompiled classes read R.styleable.ColorStateListItem_android_lStar: alias it to
# the library's own lStar attribute (same meaning, app namespace) in every generated R.java.
find "$gen" -name R.java -exec sed -i -E \
  's#^([[:space:]]*)public static final int ColorStateListItem_lStar = ([0-9]+);#&\n\1public static final int ColorStateListItem_android_lStar = \2;#' {} +
