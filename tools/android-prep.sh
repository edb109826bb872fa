#!/bin/bash
# Called by exec-maven-plugin (phase generate-sources): android-prep.sh <basedir> <build dir>
# 1. unpacks every AAR that maven-dependency-plugin listed in <build dir>/aar-{main,test}.txt,
#    putting classes.jar + libs/*.jar on the class path (main AARs -> classes, test-only -> test-classes);
# 2. runs aapt on src/main (manifest, res, assets) + every main AAR's res: resources.ap_ and R.java
#    for the app package and for each library package (--extra-packages);
# 3. writes com/android/tools/test_config.properties, which Robolectric reads (binary resources).
set -euo pipefail
base=$1 out=$2
fw=/usr/share/android-framework-res/framework-res.apk
manifest=$base/src/main/AndroidManifest.xml
if ! command -v aapt >/dev/null || [ ! -f "$fw" ]; then
  echo "android-prep: run 'apt-get install aapt android-framework-res' first" >&2; exit 1
fi
pkg_of() { sed -n '/package="/{s/.*package="\([^"]*\)".*/\1/p;q}' "$1"; }

aars=$out/aar gen=$out/generated-sources/r
rm -rf "$aars" "$gen"
mkdir -p "$aars" "$gen" "$out/classes" "$out/test-classes/com/android/tools"
main=$(tr ':' '\n' < "$out/aar-main.txt")
res=(-S "$base/src/main/res") pkgs=()
for aar in $(tr ':' '\n' < "$out/aar-test.txt"); do       # Maven's order: dependents first
  d=$aars/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$d"
  dest=$out/test-classes
  if grep -qxF "$aar" <<<"$main"; then dest=$out/classes; fi
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -f "$j" ]; then unzip -qo "$j" -d "$dest"; fi
  done
  if [ "$dest" = "$out/classes" ] && [ -n "$(ls -A "$d/res" 2>/dev/null)" ]; then
    res+=(-S "$d/res"); pkgs+=("$(pkg_of "$d/AndroidManifest.xml")")
  fi
done

app=$(pkg_of "$manifest")
extra=$(printf '%s\n' "${pkgs[@]}" | { grep -vxF "$app" || true; } | sort -u | paste -sd: -)
assets=(); if [ -d "$base/src/main/assets" ]; then assets=(-A "$base/src/main/assets"); fi
aapt package -f -m --auto-add-overlay -M "$manifest" -I "$fw" "${res[@]}" "${assets[@]}" \
  -J "$gen" ${extra:+--extra-packages "$extra"} -F "$out/resources.ap_"

cat > "$out/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$manifest
android_resource_apk=$out/resources.ap_
android_custom_package=$app
EOF
echo "android-prep: ${#pkgs[@]} AAR res dirs, R for $app:$extra"
