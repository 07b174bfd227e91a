#!/bin/bash
# Puts each AAR's classes on the class path (Robolectric's test AARs on the test class path) and
# makes R and the resources apk from src/main/res and the AARs' res with Debian's aapt.
set -e
t=$1
gen=$t/generated-sources/r
mkdir -p "$gen" "$t/classes" "$t/test-classes" "$t/aar"
res=(-S src/main/res)
pkgs=
for aar in "$t"/aars/*.aar; do
    name=$(basename "$aar" .aar)
    d=$t/aar/$name
    rm -rf "$d"
    unzip -qo "$aar" -d "$d"
    case $name in
        monitor-*|espresso-idling-resource-*) out=$t/test-classes ;;
        *) out=$t/classes ;;
    esac
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do
        if [ -f "$jar" ]; then unzip -qo "$jar" -d "$out"; fi
    done
    if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
        res+=(-S "$d/res")
        pkgs=$pkgs${pkgs:+:}$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    fi
done
aapt package -f -m --auto-add-overlay ${pkgs:+--extra-packages "$pkgs"} -J "$gen" \
    -M src/main/AndroidManifest.xml "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -F "$t/resources.ap_"
