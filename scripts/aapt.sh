#!/usr/bin/env bash
# Run by Maven in generate-sources, after the AARs are copied to target/aars: puts each AAR's
# classes on the class path (androidx.test's for the tests only) and runs Debian's aapt over the
# app's and the AARs' resources, which makes R and target/frankfurt.ap_ for Robolectric.
set -euo pipefail
cd "$(dirname "$0")/.."
res=()
packages=()
for aar in target/aars/*.aar; do
  dir=${aar%.aar}
  rm -rf "$dir"
  unzip -qo "$aar" -d "$dir"
  case $aar in
    */androidx.test.*) out=target/test-classes ;;
    *) out=target/classes ;;
  esac
  mkdir -p "$out"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    # unzip exits 11 when the jar holds nothing but META-INF (support-v4).
    [ ! -f "$jar" ] || unzip -qqo "$jar" -x 'META-INF/*' -d "$out" || [ $? = 11 ]
  done
  [ ! -d "$dir/res" ] || res+=(-S "$dir/res")
  if [ -s "$dir/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")")
  fi
done
mkdir -p target/generated-sources/r
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
  -J target/generated-sources/r --extra-packages "$extra" -F target/frankfurt.ap_
