#!/usr/bin/env bash
# Build step run by Maven (generate-sources): puts the classes of the AARs that Maven copied into
# target/aar/{main,test} on the class path, and makes R and the resource table with Debian's aapt
# from the app's manifest and resources and those of the AARs.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
mkdir -p "$T/classes" "$T/test-classes" "$T/generated-sources/r" "$T/aar-res"
for scope in main test; do
  dest=$T/classes; [ $scope = test ] && dest=$T/test-classes
  for aar in "$T"/aar/$scope/*.aar; do
    [ -e "$aar" ] || continue
    name=$(basename "$aar" .aar)
    [ $scope = test ] && [ -e "$T/aar/main/$name.aar" ] && continue
    x=$T/aar-x/$name
    if [ ! -d "$x" ]; then
      mkdir -p "$x" && unzip -q -o "$aar" -d "$x"
      for j in "$x"/classes.jar "$x"/libs/*.jar; do
        [ -e "$j" ] && unzip -q -o "$j" -d "$dest" -x 'META-INF/MANIFEST.MF' 'META-INF/*.SF' 'META-INF/*.RSA' 'META-INF/*.DSA' >/dev/null
      done
    fi
  done
done
# AAR resources: only those of the main scope, rewritten for aapt 1.
res_args=(); pkgs=()
for x in "$T"/aar-x/*; do
  [ -e "$T/aar/main/$(basename "$x").aar" ] || continue
  if [ -d "$x/res" ] && [ -n "$(ls -A "$x/res")" ]; then
    r=$T/aar-res/$(basename "$x")
    if [ ! -d "$r" ]; then
      cp -r "$x/res" "$r"
      find "$r" -name '*.xml' -path '*/values*' -print0 | xargs -0 -r sed -i -E \
        -e 's#<id name="([^"]*)"[^/]*/>#<item type="id" name="\1"/>#g' \
        -e '/<attr name="android:lStar"\/>/d' \
        -e 's#<dimen name="([^"]*)">([0-9.-]+)</dimen>#<item type="dimen" format="float" name="\1">\2</item>#g'
    fi
    res_args+=(-S "$r")
  fi
  if [ -s "$x/R.txt" ]; then
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$x/AndroidManifest.xml" | head -1)")
  fi
done
extra=$(IFS=:; echo "${pkgs[*]:-}")
mkdir -p src/main/assets
aapt_args=(--auto-add-overlay --no-version-vectors -S src/main/res "${res_args[@]}" -S tools/aapt-compat \
  -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk)
aapt package -f -m "${aapt_args[@]}" -M src/main/AndroidManifest.xml \
  -J "$T/generated-sources/r" -F "$T/resources.ap_" ${extra:+--extra-packages "$extra"}
# The dev build: the same app as jp.co.burgerkingjapan.dev. Its manifest's package is renamed before aapt, as
# Android's manifest merger writes the application id (the providers' authorities too), so the resource table has that package too (aapt's
# --rename-manifest-package keeps the old one there, and the app's getIdentifier(..., packageName) finds
# nothing). R stays in jp.co.burgerkingjapan, with the same ids.
mkdir -p "$T/dev"
sed 's/"jp\.co\.burgerkingjapan\([."]\)/"jp.co.burgerkingjapan.dev\1/g' src/main/AndroidManifest.xml > "$T/dev/AndroidManifest.xml"
aapt package -f "${aapt_args[@]}" -M "$T/dev/AndroidManifest.xml" -F "$T/resources-dev.ap_"
# core >= 1.7 reads ColorStateListItem_android_lStar, which aapt 1 can't make.
grep -rl 'ColorStateListItem_lStar' "$T/generated-sources/r" | while read -r f; do
  grep -q 'ColorStateListItem_android_lStar' "$f" || sed -i -E \
    's#^(\s*)public static (final )?int ColorStateListItem_lStar\s*=\s*([0-9]+);#&\n\1public static \2int ColorStateListItem_android_lStar=\3;#' "$f"
done
