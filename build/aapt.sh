#!/usr/bin/env bash
# Resource step of the Maven build: unpacks the AARs that maven-dependency-plugin copied, puts
# their classes on the class path (target/classes), makes R for the app and for each AAR that has
# resources with Debian's aapt, and the resource package and test_config.properties that
# Robolectric loads.
set -euo pipefail
base=$1
target=$2
work=$target/aar
gen=$target/generated-sources/r
rm -rf "$work" "$gen"
mkdir -p "$work" "$gen" "$target/classes/com/android/tools"
res=(-S "$base/src/main/res")
packages=()
for aar in "$target"/aars/*.aar; do
    dir=$work/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$dir"
    if [ -f "$dir/classes.jar" ]; then
        unzip -qo "$dir/classes.jar" -d "$target/classes" -x 'META-INF/*'
    fi
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        # aapt1 reads ids declared as <item type="id" name="x"/>, not as <id name="x"/>.
        find "$dir/res" -path '*values*' -name '*.xml' \
            -exec sed -i -E 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
        res+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done
aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M "$base/src/main/AndroidManifest.xml" "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -J "$gen" -F "$target/resources.ap_"
cat > "$target/classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.alrofen.appsmanager
PROPS
