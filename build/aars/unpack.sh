#!/usr/bin/env bash
# Unpacks each AAR that maven-dependency-plugin copied into target/aar-files: its folder under
# target/aar/<name>/ (res and manifest, for aapt), its classes into target/classes.
set -euo pipefail
cd "$(dirname "$0")/target"
rm -rf aar && mkdir -p aar classes
for f in aar-files/*.aar; do
    name=$(basename "$f" .aar)
    unzip -qo "$f" -d "aar/$name"
    for jar in "aar/$name/classes.jar" "aar/$name"/libs/*.jar; do
        if [ -f "$jar" ]; then
            unzip -qo "$jar" -d classes -x "META-INF/*"
            # Kotlin finds an AAR's top-level functions (e.g. core-ktx's extensions) through its module file
            unzip -qo "$jar" "META-INF/*.kotlin_module" -d classes 2>/dev/null || true
        fi
    done
done
