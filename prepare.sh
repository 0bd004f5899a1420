#!/bin/bash
# Unpacks the AARs, makes R with aapt and tells Robolectric where the resources are.
set -e
cd target
[ "$1" = c ] && exec cp -r kc/. classes
mkdir -p classes test-classes/com/android/tools gen aarx
res= pk=
for a in aar/*.aar; do
  d=aarx/$(basename $a .aar) o=classes
  unzip -qo $a -d $d
  case $d in aarx/androidx.test*) o=test-classes;; esac
  [ -f $d/classes.jar ] && unzip -qo $d/classes.jar -d $o
  [ -d $d/res ] && res="$res -S $d/res"
  [ -f $d/R.txt ] && pk=$pk:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml)
done
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res $res -I /usr/share/android-framework-res/framework-res.apk -J gen --extra-packages ${pk#:} -F app.ap_
javac -d classes $(find gen -name R.java)
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\n' $PWD/../src/main/AndroidManifest.xml $PWD/app.ap_ >test-classes/com/android/tools/test_config.properties
