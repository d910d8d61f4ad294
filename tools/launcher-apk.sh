#!/usr/bin/env bash
# The launcher as signed APKs, for the phone app to ship (no Android SDK here):
#   tools/launcher-apk.sh <001_app dir> <android-all jar>
# D8 dexes target/classes and the runtime jars; aapt packs the resources (once as
# ru.talvenor.launcher -> launcher.apk, once renamed to com.ts.launcher -> launcher-cn.apk);
# zipalign and apksigner finish each with a key that the build makes.
set -euo pipefail
mod=$(cd "$1" && pwd)
lib=$2
out=$mod/target
fw=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
rm -rf "$out/dex" && mkdir -p "$out/dex"
(cd "$out/classes" && jar cf "$out/dex-input.jar" .)
java -cp "$out"/tools/r8-*.jar com.android.tools.r8.D8 --release --min-api 26 --lib "$lib" \
  --output "$out/dex" "$out/dex-input.jar" "$out"/jars/*.jar
key=$out/launcher.keystore
[ -f "$key" ] || keytool -genkeypair -keystore "$key" -storepass launcher -keypass launcher \
  -alias launcher -keyalg RSA -keysize 2048 -validity 10000 -dname "CN=launcher" >/dev/null 2>&1
res=(-S "$mod/src/main/res")
for d in "$out"/aar/*/res; do [ -n "$(ls -A "$d")" ] && res+=(-S "$d"); done
for name in launcher launcher-cn; do
  rename=()
  [ "$name" = launcher-cn ] && rename=(--rename-manifest-package com.ts.launcher)
  aapt package -f --auto-add-overlay -M "$mod/src/main/AndroidManifest.xml" -I "$fw" "${res[@]}" \
    "${rename[@]}" -F "$out/$name.unsigned"
  (cd "$out/dex" && aapt add -k "$out/$name.unsigned" classes*.dex >/dev/null)
  zipalign -f -p 4 "$out/$name.unsigned" "$out/$name.aligned"
  apksigner sign --ks "$key" --ks-pass pass:launcher --min-sdk-version 26 --out "$out/$name.apk" "$out/$name.aligned"
  rm -f "$out/$name.unsigned" "$out/$name.aligned" "$out/$name.apk.idsig"
done
