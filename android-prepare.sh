#!/usr/bin/env bash
# Called by Maven (generate-sources). Unpacks the AARs that dependency:copy-dependencies put in
# target/aar, puts their classes in target/classes, builds R and target/resources.ap_ (the
# resources and the tests' assets, for Robolectric) with Debian's aapt, and compiles the native
# engine's stand-in into target/native/libnative-lib.so.
# $1: the JDK whose JNI headers the stand-in is compiled against.
set -euo pipefail
cd "$(dirname "$0")"

resources=(-S src/main/res)
packages=()
for aar in target/aar/*.aar; do
    dir="${aar%.aar}"
    rm -rf "$dir" && mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d target/classes
    if [ -d "$dir/res" ]; then
        resources+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done

mkdir -p target/generated-sources/r
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${resources[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -J target/generated-sources/r \
    -A src/test/assets -F target/resources.ap_ --extra-packages "$(IFS=:; echo "${packages[*]}")"

mkdir -p target/native
gcc -shared -fPIC -O2 -I"$1/include" -I"$1/include/linux" -o target/native/libnative-lib.so stubs/native/native-lib.c
