#!/usr/bin/env bash
# Run by the build (mvn generate-sources): unpacks the AARs that the dependency plugin copied into
# target/aar (the app's) and target/test-aar (Robolectric's), links all resources with Debian's aapt2
# into the APK that Robolectric loads, and writes the library R classes and Robolectric's test config.
set -euo pipefail
t=target
cap=node_modules/@capacitor/android/capacitor/src/main
fw=/usr/share/android-framework-res/framework-res.apk
mkdir -p $t/aar-x $t/flat $t/classes $t/test-classes/com/android/tools $t/generated-sources/r
flats=()
for aar in $t/aar/*.aar $t/test-aar/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$t/aar-x/$name
  rm -rf "$dir" && unzip -qo "$aar" -d "$dir"
  out=$t/classes
  [[ $aar == $t/test-aar/* ]] && out=$t/test-classes
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d $out -x 'META-INF/*'
  done
  if [ -d "$dir/res" ] && [[ $aar == $t/aar/* ]]; then
    aapt2 compile --dir "$dir/res" -o $t/flat/$name.flata
    flats+=(-R $t/flat/$name.flata)
  fi
done
aapt2 compile --dir $cap/res -o $t/flat/capacitor.flata
aapt2 compile --dir src/main/res -o $t/flat/app.flata

# android:attr/lStar, which the API 29 framework lacks (see stubs/lstar).
aapt2 compile stubs/lstar/values/attrs.xml -o $t/flat
aapt2 link -o $t/lstar.apk --manifest stubs/lstar/AndroidManifest.xml $t/flat/values_attrs.arsc.flat

# The ids that the committed R.java gives, kept in the APK (style names take dots there).
awk '/static final class/ { type = $5 }
     /public static int/ { name = $4; if (type == "style") gsub("_", ".", name)
                           print "com.fentelin.xuehu:" type "/" name " = " substr($6, 1, 10) }' \
  src/main/java/com/fentelin/xuehu/R.java > $t/stable-ids.txt

aapt2 link -o $t/resources.ap_ --manifest src/main/AndroidManifest.xml -I $fw -I $t/lstar.apk \
  -A $cap/assets -A src/main/assets --auto-add-overlay "${flats[@]}" \
  -R $t/flat/capacitor.flata -R $t/flat/app.flata --stable-ids $t/stable-ids.txt --non-final-ids \
  --java $t/generated-sources/r --custom-package com.getcapacitor.android \
  --extra-packages androidx.activity:androidx.appcompat:androidx.appcompat.resources:androidx.coordinatorlayout:androidx.core:androidx.fragment:androidx.lifecycle.runtime:androidx.lifecycle.viewmodel:androidx.savedstate:androidx.startup

cat > $t/test-classes/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$PWD/$t/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.fentelin.xuehu
PROPS
