#!/usr/bin/env bash
# Run by Maven in generate-sources: $1 is target/, $2 Android's framework-res.apk.
# Unpacks each AAR's classes (main ones into target/classes, test ones into target/test-classes),
# runs aapt over the app's and the AARs' resources, tells Robolectric where the app is and makes
# the key pair of the test mail server and a trust store with its certificate.
set -e
t=$1
rm -rf "$t/aar/x" "$t/generated-sources/r"
mkdir -p "$t/classes" "$t/test-classes/com/android/tools" "$t/generated-sources/r"
res=(); pkgs=()
for kind in main test; do
  out=$t/classes
  if [ $kind = test ]; then out=$t/test-classes; fi
  for a in "$t"/aar/$kind/*.aar; do
    d=$t/aar/x/$(basename "$a" .aar)
    mkdir -p "$d"; unzip -qo "$a" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      if [ -e "$j" ]; then unzip -qo "$j" -d "$out" -x 'META-INF/*'; fi
    done
    if [ $kind = main ]; then
      if [ -d "$d/res" ]; then res+=(-S "$d/res"); fi
      pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
    fi
  done
done
aapt package -f -m --auto-add-overlay --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" -I "$2" \
  -J "$t/generated-sources/r" -F "$t/resources.ap_"
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=%s\n' \
  "$PWD/src/main/AndroidManifest.xml" "$t/resources.ap_" eu.dravidex.attachmentbackup.app \
  > "$t/test-classes/com/android/tools/test_config.properties"
if [ ! -e "$t/truststore.p12" ]; then
  keytool -genkeypair -alias greenmail -keyalg RSA -keysize 2048 -validity 3650 -dname CN=127.0.0.1 \
    -ext SAN=ip:127.0.0.1 -storetype PKCS12 -keystore "$t/greenmail.p12" -storepass changeit -keypass changeit
  keytool -exportcert -alias greenmail -keystore "$t/greenmail.p12" -storepass changeit -file "$t/greenmail.cer"
  keytool -importcert -noprompt -alias greenmail -file "$t/greenmail.cer" -storetype PKCS12 \
    -keystore "$t/truststore.p12" -storepass changeit
fi
