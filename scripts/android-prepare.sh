#!/usr/bin/env bash
# Run by Maven at generate-sources (see pom.xml). Maven puts no AAR on a class path, so this
# unpacks the AARs that copy-dependencies left in target/aars into target/classes, links the app's
# resources with theirs through Debian's aapt (R.java keeps its ids through res/values/public.xml),
# and tells Robolectric where the manifest and the linked resources are.
set -euo pipefail
cd "$(dirname "$0")/.."

TARGET="$PWD/target"
UNPACKED="$TARGET/aar-unpacked"
GEN="$TARGET/generated-sources/aapt"
FRAMEWORK_RES=/usr/share/android-framework-res/framework-res.apk

rm -rf "$UNPACKED" "$GEN"
mkdir -p "$UNPACKED" "$GEN" "$TARGET/classes" "$TARGET/test-classes/com/android/tools"

res_args=()
packages=()
for aar in "$TARGET"/aars/*.aar; do
    dir="$UNPACKED/$(basename "$aar" .aar)"
    unzip -q -o "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$TARGET/classes"
    for jar in "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -d "$TARGET/classes"
    done
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        # aapt 1 does not know aapt2's <id name="x"/>.
        find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
        res_args+=(-S "$dir/res")
    fi
    if { [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; } || [ -s "$dir/R.txt" ]; then
        pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
        [ -n "$pkg" ] && packages+=("$pkg")
    fi
done

extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml \
    -I "$FRAMEWORK_RES" \
    -S src/main/res "${res_args[@]}" \
    --extra-packages "$extra" \
    -J "$GEN" \
    -F "$TARGET/resources.ap_"

# The committed R.java stands for the app's own package.
rm -f "$GEN/com/dorlatra/shell/R.java"

cat > "$TARGET/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$TARGET/resources.ap_
android_custom_package=com.dorlatra.shell
EOF
