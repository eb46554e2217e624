#!/usr/bin/env bash
# Build step (run by the pom): unpacks the AARs, makes R and the resource package with Debian's
# aapt, and tells Robolectric where they are.
# Arguments: AAR folder, folder for the AARs' classes, framework-res.apk, target folder.
set -euo pipefail
aars=$1 classes=$2 framework=$3 target=$4
root=$(cd "$(dirname "$0")" && pwd)
mkdir -p "$classes" "$target/generated-sources/r" "$target/assets" "$target/test-classes/com/android/tools"
res=() packages=com.evnovio.kp6869:com.evnovio.ble
for aar in "$aars"/*.aar; do
    dir=${aar%.aar}
    rm -rf "$dir" && unzip -q -o "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -d "$classes"
    done
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        res+=(-S "$dir/res")
        packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    fi
done
aapt package -f -m --auto-add-overlay -M "$root/src/main/AndroidManifest.xml" -S "$root/src/main/res" "${res[@]}" \
    -I "$framework" --extra-packages "$packages" -J "$target/generated-sources/r" -F "$target/resources.ap_"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/resources.ap_
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_merged_assets=$target/assets
android_custom_package=com.evnovio.kp686c
PROPS
