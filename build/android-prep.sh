#!/bin/bash
# Puts the Android libraries on the class path and makes R for Robolectric:
# unzips the AARs (classes.jar into target/classes, test-only AARs into target/test-classes),
# takes ViewPagerIndicator's PageIndicator and TitlePageIndicator sources from its apklib,
# runs Debian's aapt over src/main/res and the libraries' res, and writes test_config.properties.
# Usage: build/android-prep.sh <app package> <own library packages, colon separated>
set -e
APP_PACKAGE="$1"
OWN_PACKAGES="$2"
P="$(pwd)"
T="$P/target"
X="$T/android/exploded"
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$X" "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r" "$T/android/apklib-src"

unpack() # <archive> <classes dir>
{
    local name dir
    name="$(basename "$1")"
    dir="$X/$name"
    rm -rf "$dir" && mkdir -p "$dir"
    unzip -qq -o "$1" -d "$dir"
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
        [ -f "$jar" ] || continue
        unzip -qq -o "$jar" -x 'META-INF/*' -d "$2" || [ $? -eq 11 ]
    done
}

for aar in "$T"/android/deps-main/*.aar; do
    unpack "$aar" "$T/classes"
done
for aar in "$T"/android/deps-test/*.aar; do
    [ -f "$T/android/deps-main/$(basename "$aar")" ] || unpack "$aar" "$T/test-classes"
done

APKLIB="$T/android/deps-main/com.viewpagerindicator.library.apklib"
rm -rf "$X/$(basename "$APKLIB")" && mkdir -p "$X/$(basename "$APKLIB")"
unzip -qq -o "$APKLIB" -d "$X/$(basename "$APKLIB")"
mkdir -p "$T/android/apklib-src/com/viewpagerindicator"
cp "$X/$(basename "$APKLIB")"/src/com/viewpagerindicator/{PageIndicator,TitlePageIndicator}.java "$T/android/apklib-src/com/viewpagerindicator/"

RES=(-S "$P/src/main/res")
PACKAGES="$OWN_PACKAGES"
for dir in "$X"/*; do
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        RES+=(-S "$dir/res")
    fi
    if [ -f "$dir/AndroidManifest.xml" ]; then
        pkg="$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)"
        [ -n "$pkg" ] && PACKAGES="$PACKAGES:$pkg"
    fi
done
ASSETS=()
[ -d "$P/src/main/assets" ] && ASSETS=(-A "$P/src/main/assets")

aapt package -f -m --auto-add-overlay \
    -M "$P/src/main/AndroidManifest.xml" \
    "${RES[@]}" "${ASSETS[@]}" \
    -I "$FRAMEWORK" \
    -J "$T/generated-sources/r" \
    -F "$T/android/resources.ap_" \
    --extra-packages "$PACKAGES"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$P/src/main/AndroidManifest.xml
android_merged_assets=$P/src/main/assets
android_resource_apk=$T/android/resources.ap_
android_custom_package=$APP_PACKAGE
EOF
