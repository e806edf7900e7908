#!/usr/bin/env bash
# Usage: aapt.sh [build directory, by default target]
# Links src/main/res with the libraries' res (unpack.sh) by Debian's aapt: com.altevo.panama.R and
# the libraries' R classes go to generated-sources/r, the packed resources and manifest to
# resources.ap_, and the test_config.properties that tells Robolectric where they are to
# robolectric/, all in the build directory. The build runs it before compiling.
set -euo pipefail
cd "$(dirname "$0")/.."
libs=android-libs/target
out=${1:-target}
rm -rf "$out/generated-sources/r"
mkdir -p "$out/generated-sources/r" "$out/robolectric/com/android/tools"
res=(-S src/main/res)
for dir in "$libs"/res/*; do res+=(-S "$dir"); done
aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M src/main/AndroidManifest.xml "${res[@]}" -A src/main/assets \
    -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "$(cat "$libs/packages")" \
    -J "$out/generated-sources/r" -F "$out/resources.ap_"
cat > "$out/robolectric/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$(realpath "$out")/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_custom_package=com.altevo.panama
PROPS
