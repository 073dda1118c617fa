#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aar, compiles all resources with aapt v1 (the given
# R.java files keep their ids) and writes the test config that Robolectric reads.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
rm -rf $t/aars $t/res-gen $t/generated-sources/r
mkdir -p $t/aars $t/res-gen/values $t/generated-sources/r $t/classes $t/test-classes/com/android/tools

unpack() { # aar, classes dir
  local d=$t/aars/$(basename "$1" .aar)
  unzip -q -o "$1" -d "$d"
  case "$d" in # SmartRefreshLayout is built against the support library: move it to androidx.
    */refresh-*) java -cp "$JARJAR_CP" org.pantsbuild.jarjar.Main process build/jetifier.rules "$d/classes.jar" "$d/jetified.jar"
                 mv "$d/jetified.jar" "$d/classes.jar" ;;
  esac
  for j in "$d/classes.jar" "$d"/libs/*.jar; do
    [ -f "$j" ] && unzip -q -o "$j" -d "$2"
  done
  rm -f "$2/META-INF/MANIFEST.MF"
}
for a in $t/aar/main/*.aar; do unpack "$a" $t/classes; done
for a in $t/aar/test/*.aar; do [ -f $t/aar/main/$(basename "$a") ] || unpack "$a" $t/test-classes; done

res=() resdirs=() packages=()
for a in $t/aar/main/*.aar; do
  d=$t/aars/$(basename "$a" .aar)
  if [ -d "$d/res" ]; then
    # aapt v1 refuses aapt2-only syntax in library values.
    find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
      -e 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g' \
      -e 's#<attr name="(android:[^"]*)" format="[^"]*"#<attr name="\1"#g' {} +
    res+=(-S "$d/res") resdirs+=("$d/res")
  fi
  if [ -s "$d/R.txt" ]; then
    pkg=$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
    [ "$pkg" = androidx.cardview ] || packages+=("$pkg")
  fi
done

java build/PublicIds.java $t/res-gen/values/public.xml src/main/res "${resdirs[@]}" $(find src/main/java -name R.java)

aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S src/main/res -S $t/res-gen "${res[@]}" \
  -J $t/generated-sources/r --extra-packages "$(IFS=:; echo "${packages[*]}")" -F $t/resources.ap_
rm -f $t/generated-sources/r/com/ixravo/app/R.java

cat > $t/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/resources.ap_
android_custom_package=com.ixravo.app
PROPS
