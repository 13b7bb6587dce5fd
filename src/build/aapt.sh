#!/usr/bin/env bash
# Run by pom.xml in generate-sources, with Capacitor's src/main as its argument: unpacks the AARs
# that maven-dependency-plugin copied to target/aar, puts their classes into target/classes (so
# they are on the compile and test class path), and links the app's, Capacitor's and the AARs' res
# and assets with Debian's aapt into target/resources.ap_, with R classes for Capacitor and every
# AAR package.
set -euo pipefail
cap=$1
res=(-S src/main/res -S "$cap/res")
packages=com.getcapacitor.android
mkdir -p target/classes target/assets target/generated-sources/r
for aar in target/aar/*.aar; do
    dir=${aar%.aar}
    rm -rf "$dir"
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d target/classes
    done
    [ -d "$dir/res" ] || continue
    # aapt v1 knows neither the <id name="x"/> shorthand nor API 31's android:lStar.
    find "$dir/res" -name '*.xml' -exec sed -i -e 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' \
        -e '/<attr name="android:lStar"\s*\/>/d' {} +
    res+=(-S "$dir/res")
    packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
done
cp -r "$cap/assets/." target/assets/
[ -d src/main/assets ] && cp -r src/main/assets/. target/assets/
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml "${res[@]}" \
    -A target/assets -I /usr/share/android-framework-res/framework-res.apk \
    -J target/generated-sources/r -F target/resources.ap_ --extra-packages "$packages"
# The app's R is the checked-in src/main/java/eu/pelrelor/lectileo/R.java.
rm target/generated-sources/r/eu/pelrelor/lectileo/R.java
