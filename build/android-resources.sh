#!/usr/bin/env bash
# Unzips the AARs that maven-dependency-plugin copied: their classes go to target/classes (main) or
# target/test-classes (test only), their res and the app's go through aapt, which makes R for the
# app and every AAR package and the resource apk that Robolectric loads.
set -euo pipefail
target=$1
android=$target/android
res_args=(-S src/main/res)
packages=()
unpack() {  # unpack <aar folder> <classes folder>
  mkdir -p "$2"
  for aar in "$1"/*.aar; do
    [ -e "$aar" ] || continue
    name=$(basename "$aar" .aar)
    [ "$1" = "$android/aar/test" ] && [ -e "$android/aar/main/$name.aar" ] && continue
    dir=$1/$name
    rm -rf "$dir" && mkdir -p "$dir" && unzip -q -o "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -e "$jar" ] && unzip -q -o "$jar" -d "$2"
    done
    [ "$2" = "$target/classes" ] || continue
    [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  done
}
unpack "$android/aar/main" "$target/classes"
unpack "$android/aar/test" "$target/test-classes"
mkdir -p "$target/generated-sources/r" "$android/assets"
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk "${res_args[@]}" \
  -J "$target/generated-sources/r" --extra-packages "$extra" -F "$android/resources.ap_"
