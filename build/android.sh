#!/usr/bin/env bash
# Android part of the Maven build: unpacks the classes of every AAR that maven-dependency-plugin
# copied to <target>/aar, and makes R for the library and for every AAR that has resources,
# plus the resource APK that Robolectric loads, with Debian's aapt.
# Usage: build/android.sh <target dir> <framework-res.apk>
set -euo pipefail
target=$1
framework=$2
base=$(cd "$(dirname "$0")/.." && pwd)
classes=$target/aar-classes
res=$target/aar-res
rm -rf "$classes" "$res" "$target/generated-sources/r"
mkdir -p "$classes" "$res" "$target/generated-sources/r" "$target/android-test-config/com/android/tools"

overlays=()
packages=()
tmp=$(mktemp -d)
trap 'rm -rf "$tmp"' EXIT
while IFS= read -r aar; do
  name=$(echo "${aar#$target/aar/}" | tr '/' '_')
  rm -rf "$tmp"/*
  unzip -q -o "$aar" -d "$tmp"
  for jar in "$tmp"/classes.jar "$tmp"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d "$classes"
  done
  if [ -d "$tmp/res" ] && [ -n "$(ls -A "$tmp/res")" ]; then
    # AndroidX 1.0.0 holds the support 28.0.0 resources under new packages: its R is made from
    # theirs, as aapt refuses the same attributes twice.
    case "$name" in
      androidx_*) ;;
      *) mv "$tmp/res" "$res/$name"; overlays+=(-S "$res/$name") ;;
    esac
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$tmp/AndroidManifest.xml" | head -n 1)")
  fi
done < <(find "$target/aar" -name '*.aar' | sort)

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
  -M "$base/src/main/AndroidManifest.xml" \
  -S "$base/src/main/res" "${overlays[@]}" \
  -I "$framework" \
  -J "$target/generated-sources/r" \
  -F "$target/resources.ap_" \
  --extra-packages "$extra"

cat > "$target/android-test-config/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.lanmezo.universal
PROPS
