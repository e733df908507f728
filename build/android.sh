#!/usr/bin/env bash
# Maven's step for the Android parts: unpacks each AAR that the build copied under target/aar,
# puts its classes on the class path (target/classes; test-only AARs in target/test-classes), and
# links the app's resources with the AARs' through Debian's aapt, which writes R for the app and
# for each library package, and the resource APK that Robolectric loads (target/resources.ap_).
# Usage: build/android.sh <framework-res.apk>
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
mkdir -p $t/classes $t/test-classes $t/generated-sources/r
res=() pkgs=()
for aar in $t/aar/main/*.aar $t/aar/test/*.aar; do
    name=$(basename "$aar" .aar)
    out=$t/classes
    case $aar in */test/*) [ -e "$t/aar/main/$name.aar" ] && continue; out=$t/test-classes;; esac
    dir=$t/aar/unpacked/$name
    rm -rf "$dir"; mkdir -p "$dir"; unzip -qo "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$out"
    [ "$out" = $t/classes ] || continue
    if [ -d "$dir/res" ]; then
        # aapt 1 reads neither <id name=".."/>, nor a format on an android: attr, nor @id/ before its @+id/
        find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
            -e 's/<id name="([^"]*)" *\/>/<item type="id" name="\1"\/>/g' \
            -e 's/<attr format="[^"]*" name="(android:[^"]*)"/<attr name="\1"/g' {} +
        find "$dir/res" -path '*/layout*' -name '*.xml' -exec sed -i 's/"@id\//"@+id\//g' {} +
        res+=(-S "$dir/res")
    fi
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    # these two keep the R.java that src/main/java holds, with its numbers
    case $pkg in ""|androidx.cardview|androidx.lifecycle.viewmodel.savedstate) ;; *) pkgs+=("$pkg");; esac
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I "$1" -J $t/generated-sources/r -F $t/resources.ap_ --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
