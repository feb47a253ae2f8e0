#!/usr/bin/env bash
# Run by the build from target/: puts each AAR's jars on the class paths (Maven puts no AAR there),
# packages res/ with Debian's aapt and tells Robolectric where the manifest and resources are.
# Arguments: the project's root, then the framework-res.apk that aapt links against.
set -eu
root=$1
framework=$2

unpack() {
  mkdir -p "$2" work
  for aar in "$1"/*.aar; do
    rm -rf work/*
    (cd work && unzip -q -o "$OLDPWD/$aar" classes.jar 'libs/*.jar' 2>/dev/null || true)
    for jar in work/classes.jar work/libs/*.jar; do
      if [ -f "$jar" ]; then (cd "$2" && jar xf "$OLDPWD/$jar"); fi
    done
  done
  rm -rf work
}

unpack aar/main classes
unpack aar/test test-classes
aapt package -f -M "$root/src/main/AndroidManifest.xml" -S "$root/src/main/res" -I "$framework" -F resources.ap_
mkdir -p test-classes/com/android/tools
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.velronix.simrelay\n' \
  "$root/src/main/AndroidManifest.xml" "$PWD/resources.ap_" > test-classes/com/android/tools/test_config.properties
