#!/usr/bin/env bash
# Runs in Maven's generate-sources phase. Unpacks the AARs that Maven copied to target/aar (their
# classes into target/classes; test-scope ones into target/test-libs, which surefire adds to the
# class path, since in target/test-classes it would take their classes for tests), links the app's
# and the AARs' resources with Debian's aapt, writes the R classes of the app and of each library, and
# writes Robolectric's test_config.properties.
set -euo pipefail
root=$(cd "$(dirname "$0")/.." && pwd)
t=$root/target
framework=/usr/share/android-framework-res/framework-res.apk

rm -rf "$t/test-libs" "$t/aar-unpacked" "$t/aar-res" "$t/assets" "$t/aapt" "$t/generated-sources/r"
mkdir -p "$t/classes" "$t/test-libs" "$t/test-classes/com/android/tools" "$t/aar-unpacked" "$t/assets" "$t/aapt" \
         "$t/generated-sources/r" "$t/jetified"

for scope_dir in "$t"/aar/*/; do
  scope=$(basename "$scope_dir")
  dest=$t/classes
  [ "$scope" = test ] && dest=$t/test-libs
  for aar in "$scope_dir"*.aar; do
    [ -f "$aar" ] || continue
    name=$(basename "$aar" .aar)
    u=$t/aar-unpacked/$scope/$name
    mkdir -p "$u"
    unzip -q -o "$aar" -d "$u"
    if [ "$name" = library-3.4.0 ] && [ -f "$u/classes.jar" ]; then
      # The sliding panel is built on the old support library: the Jetifier moves it to androidx.
      jetified=$t/jetified/$name-classes.jar
      if [ ! -f "$jetified" ]; then
        mvn -q -B -f "$root/scripts/jetifier/pom.xml" dependency:build-classpath \
            -Dmdep.outputFile="$t/jetified/classpath.txt"
        java -cp "$(cat "$t/jetified/classpath.txt")" "$root/scripts/jetifier/Jetify.java" \
            "$u/classes.jar" "$jetified"
      fi
      cp "$jetified" "$u/classes.jar"
    fi
    for jar in "$u/classes.jar" "$u"/libs/*.jar; do
      [ -f "$jar" ] && unzip -q -o "$jar" -d "$dest"
    done
    if [ "$scope" != test ] && [ -d "$u/assets" ]; then cp -r "$u/assets/." "$t/assets/"; fi
  done
done
[ -d "$root/src/main/assets" ] && cp -r "$root/src/main/assets/." "$t/assets/"

# aapt (v1) wants some rewrites of resources written for aapt2; writes the -S list.
python3 "$root/scripts/android_res.py" prepare "$t" > "$t/aapt/res-dirs.txt"
res_args=(-S "$root/src/main/res")
while read -r d; do res_args+=(-S "$d"); done < "$t/aapt/res-dirs.txt"

aapt package -f -m --auto-add-overlay --no-crunch \
  -M "$root/src/main/AndroidManifest.xml" "${res_args[@]}" -A "$t/assets" \
  -I "$framework" -J "$t/generated-sources/r" \
  --output-text-symbols "$t/aapt" -F "$t/aapt/resources.ap_"

# One R class per library package, with the values aapt gave in the app's R.txt.
python3 "$root/scripts/android_res.py" rclasses "$t"

cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$t/aapt/resources.ap_
android_custom_package=com.dalrenor.tata
PROPS
echo "prepare-android: done"
