#!/usr/bin/env bash
# Links the app's res/ with the libraries' (unpacked by build/unpack-aars.sh) using Debian's aapt:
# writes the R classes (tv.ip.school.box.R, tv.ip.permission.R and each library's) and the resource APK,
# and the test_config.properties through which Robolectric finds both.
set -euo pipefail
root=$1 target=$2 libs=$3 framework=$4
mkdir -p "$target/generated-sources/r" "$target/test-classes/com/android/tools"
args=()
while read -r dir; do args+=(-S "$dir"); done < "$libs/aar-res.txt"
[ -d "$root/src/main/assets" ] && args+=(-A "$root/src/main/assets")
packages=$(paste -sd: "$libs/aar-packages.txt"):tv.ip.permission
aapt package -f -m --auto-add-overlay --no-crunch -M "$root/src/main/AndroidManifest.xml" -S "$root/src/main/res" "${args[@]}" \
  -I "$framework" -J "$target/generated-sources/r" -F "$target/resources.ap_" --extra-packages "$packages"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=tv.ip.school.box
PROPS
