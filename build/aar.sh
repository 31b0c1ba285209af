#!/bin/sh
# Unpacks the AARs that Maven copied into target/aar: their classes (and libs/*.jar) go into target/classes, their
# res/ folders and manifest packages go to one aapt call, which writes R for the app and every
# library package (target/gen) and the resource table Robolectric reads (target/resources.ap_).
set -e
base=$1
frameworkRes=$2
target=$base/target
rm -rf "$target/aar-x" "$target/gen"
mkdir -p "$target/aar-x" "$target/classes" "$target/gen" "$target/test-classes/com/android/tools"
resArgs=""
packages=""
for aar in "$target"/aar/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$target/aar-x/$name
    mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    if [ -f "$dir/classes.jar" ]; then
        unzip -q -o "$dir/classes.jar" -d "$target/classes" -x 'META-INF/*'
    fi
    for jar in "$dir"/libs/*.jar; do
        if [ -f "$jar" ]; then unzip -q -o "$jar" -d "$target/classes" -x 'META-INF/*'; fi
    done
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        resArgs="$resArgs -S $dir/res"
        pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
        packages="$packages${packages:+:}$pkg"
    fi
done
aapt package -f -m --auto-add-overlay --extra-packages "$packages" -J "$target/gen" \
    -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" ${EXTRA_RES:+-S $EXTRA_RES} $resArgs \
    -I "$frameworkRes" -F "$target/resources.ap_"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_custom_package=daltatra.lanmeLio.namespace
PROPS
