#!/usr/bin/env bash
# Turns the AARs Maven copied into target/aar/{main,all} into something javac/kotlinc/Robolectric can use:
#  - classes.jar (+ libs/*.jar) of main-scope AARs unzipped into target/classes,
#    of test-only AARs into target/test-classes (Maven never puts an .aar on a class path);
#  - res/ of every AAR linked by Debian's aapt into target/aapt/resources.ap_,
#    with R.java for the app package and every library package that has an R.txt;
#  - Robolectric's com/android/tools/test_config.properties pointing at those files.
set -euo pipefail
BASE=$1; BUILD=$2; FWRES=$3
command -v aapt >/dev/null && [ -f "$FWRES" ] || {
  echo "android-prep: needs Debian's aapt and $FWRES (apt-get install aapt android-framework-res)" >&2; exit 1; }
APP_PKG=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$BASE/src/main/AndroidManifest.xml" | head -1)
AAR=$BUILD/aar; X=$AAR/x; OUT=$BUILD/aapt; GEN=$BUILD/generated-sources/aapt
STAMP=$OUT/stamp
# skip when nothing changed (AAR set, manifest, this script)
sig=$( (ls -l "$AAR"/all "$AAR"/main; find "$BASE/src/main/AndroidManifest.xml" "$0" -type f -printf '%p %s %T@\n' | sort) | md5sum | cut -d' ' -f1)
if [ -f "$STAMP" ] && [ "$(cat "$STAMP")" = "$sig" ] && [ -f "$OUT/resources.ap_" ] && [ -d "$GEN" ] \
   && [ -d "$BUILD/classes/androidx" ] && [ -f "$BUILD/test-classes/com/android/tools/test_config.properties" ]; then
  echo "android-prep: up to date"; exit 0
fi
rm -rf "$X" "$OUT" "$GEN"; mkdir -p "$X" "$OUT/res" "$GEN" "$BUILD/classes" "$BUILD/test-classes"

# aapt (v1) cannot read some aapt2-era syntax found in current AARs; rewrite the copies
fixup_res() {
  find "$1" -path '*/values*/*.xml' -print0 | xargs -0 -r sed -i -E \
    -e 's#<id name="([^"]*)"[[:space:]]*/>#<item name="\1" type="id"/>#g' \
    -e 's#<id name="([^"]*)"[[:space:]]*>[[:space:]]*</id>#<item name="\1" type="id"/>#g' \
    -e '/<attr name="android:lStar"[[:space:]]*\/>/d'
  # android:lStar (API 31) is unknown to framework-res.apk of API 29
  { grep -rlZ 'android:lStar=' "$1" || true; } | xargs -0 -r sed -i -E 's/android:lStar="[^"]*"//g'
}
SARGS=()
PKGS=()
for f in "$AAR"/all/*.aar; do
  n=$(basename "$f" .aar)
  unzip -q -o "$f" -d "$X/$n"
  if [ -f "$AAR/main/$n.aar" ]; then dest=$BUILD/classes; else dest=$BUILD/test-classes; fi
  for j in "$X/$n/classes.jar" "$X/$n"/libs/*.jar; do
    [ -f "$j" ] && unzip -qq -o "$j" -d "$dest"
  done
  if [ -d "$X/$n/res" ] && [ -n "$(ls -A "$X/$n/res")" ]; then
    cp -r "$X/$n/res" "$OUT/res/$n"
    fixup_res "$OUT/res/$n"
    SARGS+=(-S "$OUT/res/$n")
  fi
  if [ -s "$X/$n/R.txt" ]; then
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$X/$n/AndroidManifest.xml" | head -1)
    [ -n "$p" ] && [ "$p" != "$APP_PKG" ] && PKGS+=("$p")
  fi
done

cp "$BASE/src/main/AndroidManifest.xml" "$OUT/AndroidManifest.xml"
EXTRA=$(printf '%s\n' "${PKGS[@]}" | sort -u | paste -sd: -)
# --auto-add-overlay lets later -S dirs add new names;
# --extra-packages writes the same R.java again for every library package.
aapt package -f -m --auto-add-overlay \
  -M "$OUT/AndroidManifest.xml" -I "$FWRES" "${SARGS[@]}" \
  -J "$GEN" --extra-packages "$EXTRA" -F "$OUT/resources.ap_"

# Robolectric 4.18.1 (DefaultManifestFactory) reads only these three keys
mkdir -p "$BUILD/test-classes/com/android/tools"
cat > "$BUILD/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$OUT/AndroidManifest.xml
android_resource_apk=$OUT/resources.ap_
android_custom_package=$APP_PKG
PROPS
echo "$sig" > "$STAMP"
echo "android-prep: R for $APP_PKG + ${#PKGS[@]} library packages, $(( ${#SARGS[@]} / 2 )) res dirs"
