#!/bin/bash
# Build step for the Android parts Maven lacks (see the pom): the staged source copy, the AARs'
# classes on the class path, and aapt's R classes and resource table for Robolectric.
# Arguments: the app package, the extra R packages (':'-separated), the sources left out.
set -euo pipefail
cd "$(dirname "$0")/../.."
app_package=$1 extra_packages=$2 excluded=$3
target=target

rm -rf $target/staged-src
cp -r src/main/java $target/staged-src
for path in $excluded; do rm -rf $target/staged-src/$path; done

mkdir -p $target/classes $target/aar-unpacked
res_dirs=() aar_res=() packages=() unpacked=
for aar in $target/aars/*.aar; do
    dir=$target/aar-unpacked/$(basename "$aar" .aar)
    if [ ! -e "$dir/.done" ]; then
        rm -rf "$dir" && mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            [ -e "$jar" ] && unzip -qo "$jar" -d $target/classes -x 'META-INF/MANIFEST.MF'
        done
        touch "$dir/.done"
        unpacked=yes
    fi
    [ -d "$dir/res" ] && res_dirs+=(-S "$dir/res") aar_res+=("$dir/res")
    package=$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
    [ -n "$package" ] && packages+=("$package")
done

[ -n "$unpacked" ] && python3 src/build/aar_res.py "${aar_res[@]}"
extra=$(IFS=:; echo "${packages[*]}"):$extra_packages
mkdir -p $target/generated-sources/r $target/test-classes/com/android/tools
aapt package -f -m --auto-add-overlay --extra-packages "$extra" \
    -M src/main/AndroidManifest.xml -S src/main/res "${res_dirs[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J $target/generated-sources/r -F $target/resources.ap_
# android:lStar (API 31) is unknown to this aapt and was dropped from the AARs' styleables; code
# that reads it gets the library's own lStar attribute in its place.
find $target/generated-sources/r -name R.java -exec sed -i \
    's/^\( *public static \(final \)\?int ColorStateListItem\)_lStar\( *=.*\)$/&\n\1_android_lStar\3/' {} +
cat > $target/test-classes/com/android/tools/test_config.properties <<PROPERTIES
android_resource_apk=$PWD/$target/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=$app_package
PROPERTIES
