#!/usr/bin/env bash
# Maven runs this in generate-sources: it unpacks the AARs that maven-dependency-plugin copied to
# target/aar, links their resources with Capacitor's and the app's through Debian's aapt (which
# writes the libraries' R classes), and tells Robolectric where the linked app is.
set -euo pipefail
cd "$(dirname "$0")"
capacitor=node_modules/@capacitor/android/capacitor/src/main
# Capacitor's Android library comes from the npm registry (package.json).
if [ ! -d "$capacitor" ]; then npm ci --no-audit --no-fund >&2; fi
res=(-S src/main/res -S "$capacitor/res")
packages=com.getcapacitor.android
rm -rf target/aar-x target/generated-sources/r
mkdir -p target/aar-x target/classes target/aapt target/generated-sources/r target/test-classes/com/android/tools
for aar in target/aar/*.aar; do
  dir=target/aar-x/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$dir"
  # The AAR's classes go on the compile and test class path.
  if [ -f "$dir/classes.jar" ]; then unzip -qo "$dir/classes.jar" -d target/classes; fi
  packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")
  if [ -d "$dir/res" ]; then res+=(-S "$dir/res"); fi
done
# aapt1 reads neither <id name="x"/> nor the API 31 attribute android:lStar.
find target/aar-x -path '*/res/values*' -name '*.xml' -exec sed -i \
  -e 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' \
  -e 's|<attr name="android:lStar"\s*/>|<attr name="android_lStar" format="float"/>|g' {} +
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -A "$capacitor/assets" \
  -J target/generated-sources/r -F target/aapt/resources.ap_ --extra-packages "$packages"
# The committed R.java stays; res/values/public.xml gives its resources the same ids.
rm target/generated-sources/r/app/quanelor/R.java
here=$(pwd)
cat > target/test-classes/com/android/tools/test_config.properties <<EOF
android_merged_manifest=$here/src/main/AndroidManifest.xml
android_resource_apk=$here/target/aapt/resources.ap_
android_merged_assets=$here/$capacitor/assets
android_custom_package=app.quanelor
EOF
