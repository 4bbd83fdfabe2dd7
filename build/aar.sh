#!/usr/bin/env bash
# Run by Maven (exec-maven-plugin) in generate-sources. Maven puts no AAR on a class path, so this
# unpacks the AARs that maven-dependency-plugin copied to target/aar: their classes go to
# target/classes (test AARs to target/test-classes). Then Debian's aapt links the app's resources
# with theirs into R classes and target/resources.ap_, which Robolectric reads through
# com/android/tools/test_config.properties.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
rm -rf "$t/aar/x"
mkdir -p "$t/aar/x" "$t/classes" "$t/test-classes/com/android/tools" "$t/generated-sources/r"
res=()
pkgs=()
unpack() { # $1 the AAR, $2 where its classes go
    local d="$t/aar/x/$(basename "$1" .aar)"
    unzip -qo "$1" -d "$d"
    if [ -f "$d/classes.jar" ]; then unzip -qo "$d/classes.jar" -d "$2"; fi
}
for aar in "$t"/aar/main/*.aar; do
    unpack "$aar" "$t/classes"
    d="$t/aar/x/$(basename "$aar" .aar)"
    if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then res+=(-S "$d/res"); fi
    if [ -s "$d/R.txt" ]; then
        pkgs+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
    fi
done
for aar in "$t"/aar/test/*.aar; do
    if [ ! -f "$t/aar/main/$(basename "$aar")" ]; then unpack "$aar" "$t/test-classes"; fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
    -J "$t/generated-sources/r" --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -F "$t/resources.ap_"
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.jalrozo.member\n' \
    "$PWD/src/main/AndroidManifest.xml" "$PWD/$t/resources.ap_" \
    > "$t/test-classes/com/android/tools/test_config.properties"
