#!/usr/bin/env bash
# Unpacks each AAR into target/aar/<name>/ (res and manifest for aapt) and its classes.jar into
# target/classes, which this module's jar then carries.
set -euo pipefail
cd "$(dirname "$0")/target"
mkdir -p classes
for f in aar-files/*.aar; do
  d=aar/$(basename "$f" .aar)
  rm -rf "$d"; mkdir -p "$d"
  unzip -q -o "$f" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -q -o "$d/classes.jar" -d classes -x 'META-INF/*'
  # Debian's aapt rejects <id name="..."/> in values.
  [ -f "$d/res/values/values.xml" ] && sed -i -E 's#<id name=("[^"]*")\s*/>#<item type="id" name=\1/>#g' "$d/res/values/values.xml"
done
exit 0
