#!/usr/bin/env bash
# Puts the classes of the AAR dependencies on the class paths (main: target/classes, test-only:
# target/test-classes) and has aapt make R for this package and each AAR package, plus the resource
# apk that Robolectric reads.
set -euo pipefail
target=$1
base=$(cd "$target/.." && pwd)
unpack() { # aar dir, classes dir
  local aar=$1 out=$2 dir
  dir="$target/aar/$(basename "$aar" .aar)"
  rm -rf "$dir" && mkdir -p "$dir" "$out"
  unzip -q -o "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    # exit code 11: the jar holds nothing but META-INF
    [ -f "$jar" ] && { unzip -q -o "$jar" -x 'META-INF/*' -d "$out" || [ $? -eq 11 ]; }
  done
  return 0
}
res=() pkgs=()
for aar in "$target"/aars/main/*.aar; do
  unpack "$aar" "$target/classes"
  dir="$target/aar/$(basename "$aar" .aar)"
  if [ -s "$dir/R.txt" ] && [ -d "$dir/res" ]; then
    res+=(-S "$dir/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done
for aar in "$target"/aars/test/*.aar; do
  [ -f "$target/aars/main/$(basename "$aar")" ] || unpack "$aar" "$target/test-classes"
done
mkdir -p "$target/generated-sources/r" "$target/android"
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" \
  -I /usr/share/android-framework-res/framework-res.apk -S "$base/src/main/res" "${res[@]}" \
  -J "$target/generated-sources/r" -F "$target/android/resources.ap_" --extra-packages "$extra"
