#!/usr/bin/env bash
# Unpacks the AARs that maven-dependency-plugin copied into target/aars/<main|test> onto the class
# path, and (for main) runs Debian's aapt: R for the app and every library, and the resources apk
# that Robolectric reads through com/android/tools/test_config.properties.
set -euo pipefail
cd "$(dirname "$0")"
kind=$1
target=target
if [ "$kind" = main ]; then classes=$target/classes; else classes=$target/test-classes; fi
unpacked=$target/aars/unpacked-$kind
rm -rf "$unpacked"
mkdir -p "$unpacked" "$classes"

log=$target/aars/$kind.log
# Runs a command, printing its output less the lines that match the pattern $1
filtered() {
    local pattern=$1 status=0
    shift
    "$@" > "$log" 2>&1 || status=$?
    grep -v -e "$pattern" "$log" || true
    return $status
}

unzip_quiet() {
    # exit 11: nothing matched the exclusion
    filtered "excluded filename not matched" unzip -qo "$@" || [ $? -eq 11 ]
}

for aar in "$target/aars/$kind"/*.aar; do
    dir=$unpacked/$(basename "$aar" .aar)
    unzip_quiet "$aar" -d "$dir"
    if [ -f "$dir/classes.jar" ]; then
        unzip_quiet "$dir/classes.jar" -d "$classes" -x 'META-INF/*'
    fi
done

[ "$kind" = main ] || exit 0

resources=(-S src/main/res)
packages=()
for dir in "$unpacked"/*; do
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        resources+=(-S "$dir/res")
    fi
    if [ -s "$dir/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done

generated=$target/generated-sources/r
mkdir -p "$generated"
apk=$target/resources.ap_
filtered "has no default translation\|flavor watch-v20" aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml "${resources[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -J "$generated" -F "$apk"

mkdir -p $target/test-classes/com/android/tools
echo "android_resource_apk=$(pwd)/$apk" > $target/test-classes/com/android/tools/test_config.properties
