#!/bin/sh
# Run by Maven in generate-sources: unzips the AARs that it copied, puts their classes on the
# class path (test-scope ones on the tests'), makes R and the resource apk with aapt, and
# tells Robolectric where the manifest and that apk are.
set -e
t=target
rm -rf $t/aar-x $t/gen
mkdir -p $t/aar-x $t/gen $t/classes $t/test-classes/com/android/tools
res="-S src/main/res"
pkgs=""
for a in $t/aar/*.aar $t/aar-test/*.aar; do
  d=$t/aar-x/$(basename $a .aar)
  [ -e $d ] && continue
  unzip -qo $a -d $d
  case $a in */aar-test/*) out=$t/test-classes ;; *) out=$t/classes ;; esac
  for j in $d/classes.jar $d/libs/*.jar; do [ -f $j ] && unzip -qo $j -d $out; done
  if [ -n "$(ls -A $d/res 2>/dev/null)" ]; then
    res="$res -S $d/res"
    pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml | head -n 1)"
  fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml $res \
  -I /usr/share/android-framework-res/framework-res.apk -J $t/gen -F $t/resources.ap_ \
  --extra-packages "${pkgs#:}"
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\n' \
  "$PWD/src/main/AndroidManifest.xml" "$PWD/$t/resources.ap_" > $t/test-classes/com/android/tools/test_config.properties
