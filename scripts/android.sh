#!/usr/bin/env bash
# Does for Maven what the Android Gradle plugin would: unpacks the AARs that
# maven-dependency-plugin copied to target/aar-main and target/aar-test, and links the
# resources with Debian's aapt (packages aapt and android-framework-res).
#   main: library classes into target/classes, resources into target/resources.ap_ and
#         the libraries' R classes into target/generated-sources/r.
#   test: the test-only libraries' classes into target/test-classes, and Robolectric's
#         test_config.properties.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
framework=/usr/share/android-framework-res/framework-res.apk

# Unpacks one AAR into $t/aar/NAME, then its classes and bundled jars into $2.
unpack() {
  local aar=$1 out=$2 d
  d=$t/aar/$(basename "$aar" .aar)
  rm -rf "$d"; mkdir -p "$d" "$out"
  unzip -qo "$aar" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    # META-INF stays: Kotlin finds top-level functions through its *.kotlin_module files.
    [ -f "$j" ] && unzip -qo "$j" -d "$out"
  done
  return 0
}

if [ "$1" = main ]; then
  rm -rf $t/aar-res $t/generated-sources/r; mkdir -p $t/aar-res $t/generated-sources/r
  res=() packages=()
  for aar in $t/aar-main/*.aar; do
    unpack "$aar" $t/classes
    d=$t/aar/$(basename "$aar" .aar)
    if [ -d "$d/res" ]; then
      # aapt v1 does not know the shorthand <id name="x"/> nor android:lStar (API 31).
      cp -r "$d/res" "$t/aar-res/$(basename "$d")"
      find "$t/aar-res/$(basename "$d")" -name '*.xml' -exec sed -i -E \
        -e 's#<id name="([^"]*)"\s*/>#<item name="\1" type="id"/>#g' \
        -e 's#<attr name="android:lStar"\s*/>#<attr name="android_lStar" format="float"/>#g' {} +
      res+=(-S "$t/aar-res/$(basename "$d")")
    fi
    # Libraries with resources need their R class at run time.
    if [ -s "$d/R.txt" ]; then
      packages+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
    fi
  done
  extra=$(IFS=:; echo "${packages[*]}")
  aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I "$framework" -F $t/resources.ap_ -J $t/generated-sources/r --extra-packages "$extra"
  # The app's own R.java is committed with fixed ids: aapt's copy goes aside.
  mv $t/generated-sources/r/de/weldavio/u515/R.java $t/R.java.aapt
else
  for aar in $t/aar-test/*.aar; do
    [ -f "$t/aar-main/$(basename "$aar")" ] || unpack "$aar" $t/test-classes
  done
  mkdir -p $t/test-classes/com/android/tools
  cat > $t/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/resources.ap_
android_custom_package=de.weldavio.u515
PROPS
fi
