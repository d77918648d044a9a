#!/usr/bin/env bash
# Makes R.java (for the app, formmaster and every AAR package) and the resource APK that
# Robolectric reads, with Debian's aapt. Run by Maven from the app module.
set -euo pipefail
cd "$(dirname "$0")"
aars=../aars/target/aar
res=(-S ../src/main/res)
pkgs=me.ixnevia.formmaster
for d in "$aars"/*/; do
  [ -d "$d/res" ] && res+=(-S "$d/res")
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -n "$p" ] && pkgs="$pkgs:$p"
done
mkdir -p target/generated-sources/r target/test-classes/com/android/tools
aapt package -f -m --auto-add-overlay --non-constant-id -J target/generated-sources/r \
  -M ../src/main/AndroidManifest.xml "${res[@]}" -A ../src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$pkgs" -F target/app.apk
cat > target/test-classes/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$PWD/target/app.apk
android_merged_manifest=$(cd ../src/main && pwd)/AndroidManifest.xml
android_merged_assets=$(cd ../src/main && pwd)/assets
android_custom_package=com.garbenia.onlinechat
PROPS
