#!/usr/bin/env bash
# Makes R.java (for the app, formmaster and every AAR package) and the resource APK that
# Robolectric reads, with Debian's aapt. Run by Maven from the app module. Binary files stay out
# of git, so the placeholder images and the icon fonts (copies of DejaVu Sans) are made here.
set -euo pipefail
cd "$(dirname "$0")"
aars=../aars/target/aar
gen=target/generated-res
assets=target/generated-assets
python3 placeholders.py "$gen"
mkdir -p "$assets/fonts"
for f in fa-light-300 fa-solid-900 fa-brands-400; do
  cp /usr/share/fonts/truetype/dejavu/DejaVuSans.ttf "$assets/fonts/$f.ttf"
done
res=(-S ../src/main/res -S "$gen")
pkgs=me.ixnevia.formmaster
for d in "$aars"/*/; do
  [ -d "$d/res" ] && res+=(-S "$d/res")
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -n "$p" ] && pkgs="$pkgs:$p"
done
mkdir -p target/generated-sources/r target/test-classes/com/android/tools
aapt package -f -m --auto-add-overlay --non-constant-id -J target/generated-sources/r \
  -M ../src/main/AndroidManifest.xml "${res[@]}" -A "$assets" \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$pkgs" -F target/app.apk
cat > target/test-classes/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$PWD/target/app.apk
android_merged_manifest=$(cd ../src/main && pwd)/AndroidManifest.xml
android_merged_assets=$PWD/$assets
android_custom_package=com.garbenia.onlinechat
PROPS
