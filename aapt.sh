#!/bin/bash
# Run by the build: links src/main/res and src/main/assets with the resources of every AAR
# in target/aars (Debian's aapt), compiles the R classes, unpacks the AARs' classes into
# target/classes and tells Robolectric where the resource package and manifest lie.
set -e
cd target
rm -rf aar r && mkdir -p aar r classes/com/android/tools
res= pkgs=
for a in aars/*.aar; do
    d=aar/$(basename "$a" .aar)
    unzip -qo "$a" -d "$d"
    [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d classes
    [ -d "$d/res" ] && res="$res -S $d/res"
    pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")"
done
main=$(cd ../src/main && pwd)
aapt package -f --auto-add-overlay --extra-packages "${pkgs#:}" -M "$main/AndroidManifest.xml" -S "$main/res" -A "$main/assets" $res \
    -I /usr/share/android-framework-res/framework-res.apk -m -J r -F resources.ap_
javac -nowarn -d classes $(find r -name '*.java')
cat > classes/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$PWD/resources.ap_
android_merged_manifest=$main/AndroidManifest.xml
android_custom_package=com.global.gym.software
PROPS
