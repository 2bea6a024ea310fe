#!/usr/bin/env bash
# Android steps of the Maven build (generate-sources), run by maven-antrun-plugin:
# 1. each AAR (AndroidX, ACRA, the test monitor) unpacked; their classes.jar merged into one folder
#    that javac and the tests put on the class path;
# 2. Debian's aapt links src/main/res, the assets and the AARs' res/ into com.obrivik.tripmaster.R (plus the
#    AARs' own R classes) and the resource package that Robolectric loads (target/app.ap_, named in
#    target/robolectric-config/com/android/tools/test_config.properties);
# 3. gcc builds src/main/c into the native library libGPSLibrary.so.
# Arguments: basedir, build dir, framework-res.apk, R source dir, BUILDPRODUCT, java.home.
set -euo pipefail
shopt -s nullglob
base=$1 out=$2 framework=$3 rdir=$4 product=$5 jhome=$6
aars=$out/aars classes=$out/aar-classes
mkdir -p "$aars" "$classes" "$rdir" "$out/native"
for a in "$out"/aar-files/*.aar; do
  d=$aars/$(basename "$a" .aar)
  [ "$d/.unpacked" -nt "$a" ] && continue
  rm -rf "$d" && mkdir -p "$d" && (cd "$d" && jar xf "$a")
  if [ -f "$d/classes.jar" ]; then (cd "$classes" && jar xf "$d/classes.jar"); fi
  touch "$d/.unpacked"
done

manifest=$base/src/main/AndroidManifest.xml
if [ -f "$manifest" ]; then
  args=(-S "$base/src/main/res") pkgs=()
  for r in "$aars"/*/res; do
    if [ -n "$(ls -A "$r")" ]; then
      args+=(-S "$r")
      pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$(dirname "$r")/AndroidManifest.xml" | head -1)")
    fi
  done
  [ -d "$base/src/main/assets" ] && args+=(-A "$base/src/main/assets")
  aapt package -f -m --auto-add-overlay --no-version-vectors -M "$manifest" "${args[@]}" \
    -I "$framework" -J "$rdir" --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -F "$out/app.ap_"
  cfg=$out/robolectric-config/com/android/tools
  mkdir -p "$cfg"
  printf '%s\n' "android_resource_apk=$out/app.ap_" "android_merged_manifest=$manifest" \
    "android_merged_assets=$base/src/main/assets" "android_custom_package=com.obrivik.tripmaster" \
    > "$cfg/test_config.properties"
else
  echo "android-build: no AndroidManifest.xml, resource step skipped"
fi

c=("$base"/src/main/c/*.c)
if [ ${#c[@]} -gt 0 ]; then
  gcc -std=c11 -D_GNU_SOURCE -O2 -Wall -shared -fPIC -DBUILDPRODUCT="$product" \
    -I"$jhome/include" -I"$jhome/include/linux" -I/usr/include/lua5.4 "${c[@]}" -o "$out/native/libGPSLibrary.so" -lm -lpthread -lz -llua5.4 -lavformat -lavcodec -lswscale -lavutil
fi
