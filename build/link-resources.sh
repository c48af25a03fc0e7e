#!/usr/bin/env bash
# Puts every AAR's classes into target/classes and links src/main/res with the AARs' resources
# (Debian's aapt) into R classes and target/resources.ap_, which Robolectric loads for the tests.
set -euo pipefail
out=target
rm -rf "$out/aar" "$out/gen"
mkdir -p "$out/aar" "$out/gen" "$out/classes" "$out/test-classes/com/android/tools"
res=(-S src/main/res)
packages=()
for aar in "$out"/aars/*.aar; do
    dir="$out/aar/$(basename "$aar" .aar)"
    unzip -qo "$aar" -d "$dir"
    if [ -f "$dir/classes.jar" ]; then unzip -qo "$dir/classes.jar" -d "$out/classes" -x 'META-INF/*'; fi
    if [ -d "$dir/res" ]; then
        # aapt 1 knows only the older form of an id declaration.
        find "$dir/res" -path '*/values*' -name '*.xml' \
            -exec sed -i -E 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
        res+=(-S "$dir/res")
    fi
    packages+=("$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -I /usr/share/android-framework-res/framework-res.apk -J "$out/gen" -F "$out/resources.ap_"
javac -nowarn -d "$out/classes" $(find "$out/gen" -name R.java)
cat > "$out/test-classes/com/android/tools/test_config.properties" <<PROPERTIES
android_resource_apk=$PWD/$out/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.lannolio.helper
PROPERTIES
