#!/usr/bin/env bash
# Android resources for one app module, with Debian's aapt (no Android SDK here).
#   tools/android-res.sh <module dir>
# Unpacks the AARs that `dependency:copy-dependencies` left in target/aars: their classes go to
# target/classes (so javac, kotlinc and the tests see them), their res after the app's own res.
# Writes R classes for the app and each library package into target/generated-sources/r, the
# linked resource package target/resources.ap_, and test_config.properties for Robolectric.
set -euo pipefail
mod=$(cd "$1" && pwd)
out=$mod/target
fw=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
rm -rf "$out/aar" "$out/generated-sources/r" "$out/assets"
mkdir -p "$out/aar" "$out/generated-sources/r" "$out/classes" "$out/test-classes/com/android/tools" "$out/assets"

res=(-S "$mod/src/main/res")
pkgs=()
for a in "$out"/aars/*.aar; do
  d=$out/aar/$(basename "$a" .aar)
  unzip -qo "$a" -d "$d"
  for j in "$d/classes.jar" "$d"/libs/*.jar; do
    [ -f "$j" ] && unzip -qo "$j" -d "$out/classes" -x 'META-INF/MANIFEST.MF' 2>/dev/null || true
  done
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    # aapt v1: no forward id references, no format on redefined android: attrs, no <id/> shorthand
    find "$d/res" -path '*/layout*/*.xml' -exec sed -i 's/"@id\//"@+id\//g' {} +
    find "$d/res" -path '*/values*/*.xml' -exec sed -i \
      -e 's/\(<attr[^>]*name="android:[^"]*"[^>]*\) format="[^"]*"/\1/g' \
      -e 's/\(<attr[^>]*\) format="[^"]*"\([^>]*name="android:[^"]*"\)/\1\2/g' \
      -e 's/<id name="\([^"]*\)"\s*\/>/<item type="id" name="\1"\/>/g' {} +
    res+=(-S "$d/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
  fi
done

for a in "$out"/test-aars/*.aar; do
  [ -f "$a" ] && unzip -p "$a" classes.jar > "$out/test.jar" && unzip -qo "$out/test.jar" -d "$out/test-classes" -x 'META-INF/*' 2>/dev/null || true
done
rm -f "$out/test.jar"

[ -d "$mod/src/main/assets" ] && cp -r "$mod/src/main/assets/." "$out/assets/"
for f in "${@:2}"; do
  if [ -f "$f" ]; then cp "$f" "$out/assets/"; else echo "warning: $f is not built" >&2; fi
done

extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M "$mod/src/main/AndroidManifest.xml" -I "$fw" \
  "${res[@]}" -A "$out/assets" ${extra:+--extra-packages "$extra"} \
  -J "$out/generated-sources/r" -F "$out/resources.ap_"

# an R class that the module keeps in its sources (with its own pinned ids) wins over aapt's
(cd "$out/generated-sources/r" && find . -name R.java) | while read -r f; do
  if [ -f "$mod/src/main/java/$f" ]; then rm "$out/generated-sources/r/$f"; fi
done

printf "android_resource_apk=%s\nandroid_merged_manifest=%s\n" "$out/resources.ap_" "$mod/src/main/AndroidManifest.xml" \
  > "$out/test-classes/com/android/tools/test_config.properties"
