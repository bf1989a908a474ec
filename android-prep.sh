#!/bin/bash
# Called by Maven (exec-maven-plugin, phase generate-sources) right after maven-dependency-plugin
# copied the AARs to target/aar/{main,test}.  Needs: unzip, aapt + android-framework-res (Debian), javac.
#  1. classes.jar (+ libs/*.jar) of every AAR -> target/classes (main AARs) / target/test-classes (test AARs)
#  2. aapt: app res + every AAR's res -> target/resources.ap_ (the apk Robolectric loads) and R.java for
#     com.garnolia.fluentrevise and every library package (one resource table, so the IDs agree everywhere)
#  3. javac the R classes into target/classes
#  4. write target/test-classes/com/android/tools/test_config.properties (how Robolectric finds manifest+apk)
set -euo pipefail
cd "$(dirname "$0")"
T=target
FW=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
X=$T/aar/x
# Robolectric takes the app's components from the manifest compiled INTO the resource apk, so test-only
# components (e.g. androidx.activity.ComponentActivity for createComposeRule) go in src/test/AndroidManifest.xml
MANIFEST=src/main/AndroidManifest.xml
if [ -f src/test/AndroidManifest.xml ]; then MANIFEST=src/test/AndroidManifest.xml; fi
rm -rf "$X" $T/generated-sources/r $T/classes $T/test-classes
mkdir -p "$X" $T/generated-sources/r $T/classes $T/test-classes

res_args=() pkgs=()
for kind in main test; do
  dest=$T/classes; [ $kind = test ] && dest=$T/test-classes
  for aar in $T/aar/$kind/*.aar; do
    d=$X/$(basename "$aar" .aar)
    unzip -qq -o "$aar" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      if [ -f "$j" ]; then unzip -qq -o "$j" -d $dest; fi
    done
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
    if [ -d "$d/res" ]; then
      # aapt 1 (Android 10) predates the <id name=".."/> shorthand and android:lStar (API 31)
      find "$d/res" -name '*.xml' -path '*/values*' -exec sed -i -E \
        -e 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
        -e '/<attr name="android:lStar"[[:space:]]*\/>/d' {} +
      res_args+=(-S "$d/res")
    fi
  done
done

aapt package -f -m --auto-add-overlay \
  -M $MANIFEST -S src/main/res "${res_args[@]}" -I "$FW" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -J $T/generated-sources/r -F $T/resources.ap_

# androidx.core reads R.styleable.ColorStateListItem_android_lStar (dropped above): alias it to app:lStar
find $T/generated-sources/r -name R.java -exec sed -i -E \
  's/(public static final int ColorStateListItem_lStar ?= ?([0-9]+);)/\1 public static final int ColorStateListItem_android_lStar=\2;/' {} +

javac -nowarn -encoding UTF-8 --release 11 -d $T/classes $(find $T/generated-sources/r -name R.java)

mkdir -p $T/test-classes/com/android/tools
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/$MANIFEST
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $MANIFEST | head -1)
PROPS
