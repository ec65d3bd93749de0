#!/usr/bin/env bash
# Build step that Maven runs before compiling (see pom.xml): unpacks the AARs that
# maven-dependency-plugin copied to target/aar, puts their classes on the class path, and packages
# the manifest, the project's res, Capacitor's res and assets and each AAR's res with Debian's aapt
# into R sources and a resource apk, which Robolectric finds through test_config.properties.
set -euo pipefail
cd "$(dirname "$0")"
capacitor=$1
framework=/usr/share/android-framework-res/framework-res.apk
out=$PWD/target
rm -rf "$out/aar/unpacked" "$out/generated-sources/r" "$out/assets"
mkdir -p "$out/classes" "$out/test-classes/com/android/tools" "$out/generated-sources/r" "$out/assets"

resources=(-S src/main/res -S "$capacitor/res")
packages=com.getcapacitor.android
for aar in "$out"/aar/main/*.aar "$out"/aar/test/*.aar; do
    name=$(basename "$aar" .aar)
    scope=$(basename "$(dirname "$aar")")
    [ "$scope" = test ] && [ -f "$out/aar/main/$name.aar" ] && continue
    dir=$out/aar/unpacked/$name
    mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
    classes=$out/classes
    [ "$scope" = test ] && classes=$out/test-classes
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$classes"
    [ "$scope" = test ] && continue
    if [ -d "$dir/res" ]; then
        # aapt rejects the <id name="…"/> shorthand.
        find "$dir/res" -name '*.xml' -exec sed -i -E 's#<id name="([^"]*)" */>#<item type="id" name="\1"/>#g' {} +
        resources+=(-S "$dir/res")
    fi
    packages+=:$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
done

cp -r "$capacitor/assets/." src/main/assets/. "$out/assets/"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${resources[@]}" -A "$out/assets" \
    -I "$framework" -J "$out/generated-sources/r" -F "$out/resources.ap_" --extra-packages "$packages"

cat > "$out/test-classes/com/android/tools/test_config.properties" <<PROPERTIES
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$out/resources.ap_
PROPERTIES
