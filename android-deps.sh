#!/usr/bin/env bash
# Run by Maven in generate-sources. Puts the AARs' classes in target/classes, and compiles their
# resources with Debian's aapt into an APK and R classes for the Robolectric tests.
set -euo pipefail
cd "$(dirname "$0")/target"
rm -rf aar-res && mkdir -p aar-res classes test-classes/com/android/tools gen
res=() packages=()
for aar in aars/*.aar; do
    name=$(basename "$aar" .aar)
    unzip -qo "$aar" classes.jar -d "aar-res/$name" 2>/dev/null && unzip -qo "aar-res/$name/classes.jar" -x 'META-INF/*' -d classes
    unzip -qo "$aar" 'res/*' AndroidManifest.xml -d "aar-res/$name" 2>/dev/null || true
    if [ -d "aar-res/$name/res" ]; then
        # aapt 10 rejects the short form <id name=...> that lifecycle and savedstate use.
        find "aar-res/$name/res" -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
        res+=(-S "aar-res/$name/res")
        packages+=("$(grep -o 'package="[^"]*"' "aar-res/$name/AndroidManifest.xml" | cut -d'"' -f2)")
    fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M ../src/test/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" \
    --extra-packages "$extra" -F resources.apk -J gen
javac -nowarn -d test-classes $(find gen -name R.java)
echo "android_resource_apk=$PWD/resources.apk" > test-classes/com/android/tools/test_config.properties
