#!/usr/bin/env bash
# Before compiling: links the part of src/main/java that build/sources/*.list name into target/listed-src,
# then runs Debian's aapt over src/main/res and the AARs' res folders: R in the app's package, in each
# package that files import R from and in each AAR's package, the resource package, and the test
# config through which Robolectric finds them.
set -euo pipefail
app=$(cd "$(dirname "$0")" && pwd)
root=$(cd "$app/../.." && pwd)
t="$app/target"

# build/sources/<area>.list: a file or folder under src/main/java a line; "!path" leaves a file or folder out
rm -rf "$t/listed-src" && mkdir -p "$t/listed-src"
cd "$root/src/main/java"
cat "$root"/build/sources/*.list > "$t/sources.list"
grep -v '^!' "$t/sources.list" | grep -v '^\s*\(#\|$\)' | xargs -r find | grep -E '\.(kt|java)$' | sort -u > "$t/listed.txt"
{ grep '^!' "$t/sources.list" || true; } | cut -c2- | while read -r out; do
    grep -v -e "^$out\$" -e "^$out/" "$t/listed.txt" > "$t/listed.tmp" || true
    mv "$t/listed.tmp" "$t/listed.txt"
done
while read -r f; do
    mkdir -p "$t/listed-src/$(dirname "$f")"
    ln -s "$root/src/main/java/$f" "$t/listed-src/$f"
done < "$t/listed.txt"

# aapt v1 takes no <id name="x"/> in values: the AARs' res folders are copied and that form rewritten
# R goes into every package that a source file imports it from, and into each AAR's package
mapfile -t pkgs < <(grep -rhoE '^import [A-Za-z0-9_.]+\.R$' "$root/src/main/java" | sed 's/^import //; s/\.R$//' | sort -u)
res=(-S "$root/src/main/res")
rm -rf "$t/aar-res" && mkdir -p "$t/aar-res"
for d in "$root"/build/aars/target/aar/*/; do
    name=$(basename "$d")
    [ "$name" = support-fragment ] || [ "$name" = support-compat ] && continue
    pkgs+=("$(tr '\n' ' ' < "$d/AndroidManifest.xml" | sed -n 's/.*package="\([^"]*\)".*/\1/p')")
    if [ -d "$d/res" ]; then
        cp -r "$d/res" "$t/aar-res/$name"
        grep -rl '<id name=' "$t/aar-res/$name" | xargs -r sed -i 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' || true
        res+=(-S "$t/aar-res/$name")
    fi
done
assets=()
[ -d "$root/src/main/assets" ] && assets=(-A "$root/src/main/assets")
rm -rf "$t/generated-sources/r" && mkdir -p "$t/generated-sources/r"
aapt package -f -m --auto-add-overlay -M "$root/src/main/AndroidManifest.xml" "${res[@]}" "${assets[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -J "$t/generated-sources/r" -F "$t/resources.ap_" \
    --extra-packages "$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd:)"

mkdir -p "$t/test-config/com/android/tools"
cat > "$t/test-config/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$t/resources.ap_
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_merged_assets=$root/src/main/assets
PROPS
