#!/usr/bin/env bash
# Build helper of Mapa Hodů (from the shared build recipe). Run by Maven (exec-maven-plugin, generate-sources) after maven-dependency-plugin copied the AARs
# to target/aar/main (compile/runtime scope) and target/aar/test (test scope). Usage: android-res.sh <app package>
set -euo pipefail; shopt -s nullglob
PKG=$1 T=target A=target/aar
mkdir -p $T/classes $T/test-classes/com/android/tools && rm -rf $T/r-gen $A/x && mkdir $T/r-gen
S=() P=()
for f in $A/main/*.aar $A/test/*.aar; do
  d=$A/x/$(basename $f .aar) && mkdir -p $d && unzip -qo $f -d $d
  # 1. AAR classes (classes.jar, libs/*.jar) onto the class paths (main AARs -> target/classes, test-only AARs -> target/test-classes)
  [[ $f == $A/main/* ]] && out=$T/classes || out=$T/test-classes
  for j in $d/classes.jar $d/libs/*.jar; do [ ! -f $j ] || unzip -qo $j -d $out; done
  P+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml | head -1))
  [ -d $d/res ] || continue
  S+=(-S $d/res)
  # aapt v1 does not know aapt2's <id name=".."/>; Debian's framework-res (API 29) lacks android:lStar (API 31)
  find $d/res -path '*/values*/*.xml' -exec sed -i -e 's#<id name=#<item type="id" name=#g' -e '/"android:lStar"/d' {} +
done
# 2. R classes for the app and every library package, and the compiled resources (resources.ap_)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -A src/main/assets "${S[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J $T/r-gen -F $T/resources.ap_ \
  --extra-packages "$(IFS=:; echo "${P[*]}")"
javac -nowarn -d $T/classes $(find $T/r-gen -name R.java)
# 3. Robolectric (binary resources mode) finds the manifest and resources through this file
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_merged_assets=$PWD/src/main/assets
android_custom_package=$PKG
PROPS
