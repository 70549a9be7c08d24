#!/usr/bin/env bash
# Build step run by pom.xml (generate-sources): unpacks the AARs that Maven copied,
# puts their classes on the class path and has Debian's aapt make R and the compiled
# resources from src/main/res and the AARs' res, as Gradle would on a phone build.
# Usage: android-prepare.sh <build dir> <classes dir> <test classes dir>
set -euo pipefail
build=$1 classes=$2 testclasses=$3
base=$(cd "$(dirname "$0")/.." && pwd)
framework=/usr/share/android-framework-res/framework-res.apk
command -v aapt >/dev/null && [ -f "$framework" ] || {
  echo "aapt and android-framework-res are needed: apt-get install aapt android-framework-res" >&2; exit 1; }
mkdir -p "$classes" "$testclasses" "$build/generated-sources/r"
res=() packages=com.ralsafen.abble
for scope in main test; do
  out=$classes; [ $scope = test ] && out=$testclasses
  for aar in "$build"/aars/$scope/*.aar; do
    [ -e "$aar" ] || continue
    dir=$build/aar/$(basename "$aar" .aar)
    if [ ! -f "$dir/.done" ]; then
      rm -rf "$dir"; mkdir -p "$dir"
      unzip -q -o "$aar" -d "$dir"
      if [ -f "$dir/classes.jar" ]; then
        unzip -q -o "$dir/classes.jar" -d "$out"
        rm -rf "$out/module-info.class" "$out/META-INF"
      fi
      touch "$dir/.done"
    fi
    if [ $scope = main ]; then
      [ -d "$dir/res" ] && res+=(-S "$dir/res")
      [ -d "$dir/assets" ] && res+=(-A "$dir/assets")
      packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    fi
  done
done
aapt package -f -m -J "$build/generated-sources/r" -M "$base/src/main/AndroidManifest.xml" \
  -S "$base/src/main/res" -A "$base/src/main/assets" "${res[@]}" --auto-add-overlay \
  --extra-packages "$packages" -I "$framework" -F "$build/xforce.ap_"
