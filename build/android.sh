#!/bin/sh
# Run by Maven (generate-sources): fetches the libraries in android-libs.txt, each without its
# transitive dependencies (their POMs name AARs as jars), unpacks their classes into target/classes,
# links the app's and the libraries' resources with aapt into R classes and target/resources.ap_,
# and writes the config that points Robolectric at them.
# Arguments: the mvn executable, the Kotlin version.
set -e
MVN=$1
T=$PWD/target
L=$T/libs
if [ ! "$L/done" -nt android-libs.txt ]; then
  rm -rf "$L" && mkdir -p "$L/aar" "$T/classes"
  { echo '<project><modelVersion>4.0.0</modelVersion><groupId>x</groupId><artifactId>libs</artifactId><version>1</version><dependencies>'
    sed 's/#.*//' android-libs.txt | awk -F: 'NF==4 { printf "<dependency><groupId>%s</groupId><artifactId>%s</artifactId><version>%s</version><type>%s</type><exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>\n", $1, $2, $3, $4 }'
    echo '</dependencies></project>'; } > "$L/pom.xml"
  "$MVN" -q -f "$L/pom.xml" dependency:copy-dependencies -DoutputDirectory="$L/files"
  "$MVN" -q -f "$L/pom.xml" dependency:copy -DoutputDirectory="$T" \
    -Dartifact=org.jetbrains.kotlin:kotlin-compose-compiler-plugin-embeddable:"$2"
  for f in "$L"/files/*.jar; do unzip -qo "$f" -d "$T/classes"; done
  for f in "$L"/files/*.aar; do
    d=$L/aar/$(basename "$f" .aar)
    unzip -qo "$f" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$T/classes"; done
    # aapt 10 does not know <id name=".."/> nor the API 31 attribute android:lStar.
    [ -d "$d/res" ] && find "$d/res" -path '*/values*/*.xml' -exec sed -i \
      -e 's/<id name="\([^"]*\)"\/>/<item name="\1" type="id"\/>/g' \
      -e 's/<attr name="android:lStar"\/>/<attr name="android_lStar" format="float"\/>/g' {} +
  done
  touch "$L/done"
fi
res="-S src/main/res"
pkgs=
for d in "$L"/aar/*; do
  [ -d "$d/res" ] && res="$res -S $d/res"
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)
  [ -n "$p" ] && pkgs="$pkgs:$p"
done
rm -rf "$T/gen" && mkdir -p "$T/gen"
aapt package -f -m --auto-add-overlay --non-constant-id -J "$T/gen" -F "$T/resources.ap_" \
  -M src/main/AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "${pkgs#:}" $res
javac -nowarn -d "$T/classes" $(find "$T/gen" -name '*.java')
mkdir -p "$T/test-classes/com/android/tools"
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=%s\n' \
  "$PWD/src/main/AndroidManifest.xml" "$T/resources.ap_" io.github.galvotra.ethernetplusplus \
  > "$T/test-classes/com/android/tools/test_config.properties"
