#!/usr/bin/env bash
# Unpacks the AARs that maven-dependency-plugin copied to target/aars and links the app's and the
# libraries' resources with Debian's aapt into R sources and target/resources.ap_ (shared/DESIGN.md).
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
X=$T/aar-x
mkdir -p $T/classes $T/test-classes $T/generated-sources/r
if [ ! -f $X/.done ] || [ pom.xml -nt $X/.done ]; then
  rm -rf $X && mkdir -p $X
  for aar in $T/aars/all/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$X/$name
    unzip -qo "$aar" -d "$dir"
    out=$T/test-classes
    [ -f $T/aars/main/$name.aar ] && out=$T/classes
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -f "$jar" ] || continue
      unzip -qo "$jar" -d $out || [ $? -eq 11 ]
    done
    # aapt knows neither <id name="x"/> nor android:lStar.
    for values in "$dir"/res/values*/*.xml; do
      [ -f "$values" ] || continue
      sed -i -e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' \
             -e 's#<attr name="android:lStar"\s*/>##g' "$values"
    done
  done
  touch $X/.done
fi
res_args=()
packages=()
for dir in $X/*/; do
  [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  [ -n "$pkg" ] && packages+=("$pkg")
done
extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)
# The stand-in web files in stubs/assets are the app's assets (Robolectric reads them from the apk).
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res -A stubs/assets "${res_args[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J $T/generated-sources/r \
  --extra-packages "$extra" -F $T/resources.ap_
