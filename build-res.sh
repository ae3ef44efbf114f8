#!/usr/bin/env bash
# Unpacks the AARs that Maven copied into target/aars, puts their classes into target/classes,
# and runs aapt over the app's and the AARs' resources (R for the app, rd.nalib and every AAR package).
# Usage: build-res.sh <target dir> <framework-res.apk>
set -e
base=$(pwd); target=$1; framework=$2
classes="$target/classes"; rdir="$target/generated-sources/r"; cfg="$target/test-classes/com/android/tools"
mkdir -p "$classes" "$rdir" "$cfg"
res=(); pkgs=rd.nalib
cd "$target/aars"
for a in *.aar support-compat.classes-only; do
    d="${a%.aar}.d"
    [ -d "$d" ] || unzip -qo "$a" -d "$d"
    [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$classes" -x 'META-INF/*'
    if [ "$a" != support-compat.classes-only ] && [ -d "$d/res" ]; then
        res+=(-S "$PWD/$d/res")
        pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"
    fi
done
cd "$base"
assets=(); [ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" "${assets[@]}" \
    -I "$framework" -J "$rdir" -F "$target/resources.ap_" --extra-packages "$pkgs"
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.britevan.oni\n' \
    "$base/src/main/AndroidManifest.xml" "$target/resources.ap_" > "$cfg/test_config.properties"
