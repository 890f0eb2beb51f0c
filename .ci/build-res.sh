#!/usr/bin/env bash
# Run by Maven (generate-sources) from the module dir, after copy-dependencies put the AARs in
# target/aar: puts each AAR's classes.jar into target/classes and compiles the app's and the AARs'
# resources with aapt 1 into target/generated-sources/r (R for se.diggi.unified and for each AAR
# package) and target/unified.apk (Robolectric's binary resources, see test_config.properties).
set -euo pipefail
t=target
rm -rf "$t/aar/x" "$t/generated-sources/r"
mkdir -p "$t/classes" "$t/generated-sources/r"
res=() pkgs=()
[ -d src/main/res ] && res+=(-S src/main/res)
for aar in "$t"/aar/*.aar; do
    d="$t/aar/x/$(basename "$aar" .aar)"
    mkdir -p "$d" && unzip -qo "$aar" -d "$d"
    [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$t/classes"
    pkgs+=("$(grep -o ' package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
    if [ -d "$d/res" ]; then
        # aapt 1 knows no <id name=…/>
        find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
        res+=(-S "$d/res")
    fi
done
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd:)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$extra" \
    -J "$t/generated-sources/r" -F "$t/unified.apk"
