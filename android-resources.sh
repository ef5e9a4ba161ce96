#!/usr/bin/env bash
# Unpacks the AARs (classes into target/classes) and makes each app's resources and R with Debian's
# aapt: the app R joins the main compile, the libraries' R are compiled per app into
# target/apps/<app>/classes beside Robolectric's test_config.properties.
set -euo pipefail
cd "$(dirname "$0")"
t=target
mkdir -p $t/classes $t/generated-sources/r
res=() packages=()
for aar in $t/aar/*.aar; do
  d=$t/aar-unpacked/$(basename "$aar" .aar)
  rm -rf "$d" && mkdir -p "$d" && unzip -qo "$aar" -d "$d"
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d $t/classes
  done
  [ -d "$d/res" ] && res+=(-S "$d/res")
  [ -s "$d/R.txt" ] && packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")")
done
for app in dlvideo film tools; do
  out=$t/apps/$app
  rm -rf "$out" && mkdir -p "$out/gen" "$out/classes/com/android/tools"
  own=(); [ -d src/$app/res ] && own=(-S src/$app/res)
  aapt package -f -m --auto-add-overlay -M src/$app/AndroidManifest.xml "${own[@]}" -S src/main/res "${res[@]}" \
    -A src/$app/assets -I /usr/share/android-framework-res/framework-res.apk -J "$out/gen" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" -F "$out/resources.ap_"
  mkdir -p $t/generated-sources/r/com/almevo/$app
  mv "$out/gen/com/almevo/$app/R.java" $t/generated-sources/r/com/almevo/$app/
  javac -nowarn -d "$out/classes" $(find "$out/gen" -name R.java)
  printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.almevo.%s\n' \
    "$PWD/src/$app/AndroidManifest.xml" "$PWD/$out/resources.ap_" $app > "$out/classes/com/android/tools/test_config.properties"
done
