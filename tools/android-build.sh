#!/usr/bin/env bash
# Called by exec-maven-plugin in generate-sources (see pom.xml).
# 1. explodes the AARs that maven-dependency-plugin copied to target/aar/{main,test}
# 2. unzips each AAR's classes.jar (and libs/*.jar) into target/classes (main AARs)
#    or target/test-classes (test-only AARs), so Kotlin, javac and Surefire see them
# 3. runs Debian's aapt on src/main/{AndroidManifest.xml,res,assets} + the AARs' res and assets:
#    R.java for com.renrovia and for every AAR package that has resources (R.txt not empty),
#    and target/aapt/resources.ap_ (binary resources + assets) for Robolectric.
#    The assets are src/main/assets plus the machine's CA bundle as cacert.pem, merged in target/assets.
set -euo pipefail
: "${BASEDIR:?}" "${BUILD_DIR:?}" "${GEN_DIR:?}"
AAPT=${AAPT:-aapt}
ANDROID_RES_APK=${ANDROID_RES_APK:-/usr/share/android-framework-res/framework-res.apk}
X="$BUILD_DIR/aar/exploded"
OUT="$BUILD_DIR/aapt"

command -v "$AAPT" >/dev/null || { echo "aapt not found: apt-get install -y aapt android-framework-res" >&2; exit 1; }
[ -f "$ANDROID_RES_APK" ] || { echo "$ANDROID_RES_APK missing: apt-get install -y android-framework-res" >&2; exit 1; }

CA_BUNDLE=${CA_BUNDLE:-/etc/ssl/certs/ca-certificates.crt}
[ -f "$CA_BUNDLE" ] || { echo "$CA_BUNDLE missing: apt-get install -y ca-certificates" >&2; exit 1; }

rm -rf "$X" "$GEN_DIR" "$OUT" "$BUILD_DIR/assets"
mkdir -p "$X" "$GEN_DIR" "$OUT" "$BUILD_DIR/classes" "$BUILD_DIR/test-classes"
cp -r "$BASEDIR/src/main/assets" "$BUILD_DIR/assets"
cp "$CA_BUNDLE" "$BUILD_DIR/assets/cacert.pem"

unjar() { # jar, dest (an empty jar makes unzip return 11: fine)
  unzip -q -o "$1" -d "$2" || [ $? -eq 11 ]
}

RES_ARGS=()
ASSET_ARGS=()
PKGS=()
for kind in main test; do
  [ -d "$BUILD_DIR/aar/$kind" ] || continue
  if [ $kind = main ]; then CLS="$BUILD_DIR/classes"; else CLS="$BUILD_DIR/test-classes"; fi
  for aar in $(ls "$BUILD_DIR/aar/$kind"/*.aar 2>/dev/null | sort); do
    d="$X/$kind/$(basename "$aar" .aar)"
    mkdir -p "$d"
    unzip -q -o "$aar" -d "$d"
    [ -f "$d/classes.jar" ] && unjar "$d/classes.jar" "$CLS"
    for j in "$d"/libs/*.jar; do [ -f "$j" ] && unjar "$j" "$CLS"; done
    [ $kind = main ] || continue
    if [ -d "$d/res" ] && [ -n "$(find "$d/res" -type f -print -quit)" ]; then
      # aapt (v1) does not know aapt2's <id name="x"/> shorthand
      { grep -rlE '<id name=' "$d/res" || true; } | xargs -r sed -i -E 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g'
      # androidx.core >= 1.7 declares <attr name="android:lStar"/> (API 31), unknown to the API 29
      # framework-res: declare it as an app attribute instead; the R field keeps its name
      # (ColorStateListItem_android_lStar). A library XML that *uses* android:lStar="..." still fails.
      { grep -rl 'name="android:lStar"' "$d/res" || true; } | xargs -r sed -i -E 's#<attr name="android:lStar"[[:space:]]*/>#<attr name="android_lStar" format="float"/>#g'
      RES_ARGS+=(-S "$d/res")
    fi
    [ -d "$d/assets" ] && ASSET_ARGS+=(-A "$d/assets")
    if [ -s "$d/R.txt" ]; then
      PKGS+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
    fi
  done
done

rm -f "$BUILD_DIR/classes/META-INF/MANIFEST.MF" "$BUILD_DIR/test-classes/META-INF/MANIFEST.MF"

EXTRA=$(IFS=:; echo "${PKGS[*]}")
"$AAPT" package -f -m --auto-add-overlay \
  -M "$BASEDIR/src/main/AndroidManifest.xml" \
  -S "$BASEDIR/src/main/res" "${RES_ARGS[@]}" \
  -A "$BUILD_DIR/assets" "${ASSET_ARGS[@]}" \
  -I "$ANDROID_RES_APK" \
  -J "$GEN_DIR" ${EXTRA:+--extra-packages "$EXTRA"} \
  --output-text-symbols "$OUT" \
  -F "$OUT/resources.ap_"
echo "android-build: res of $(( ${#RES_ARGS[@]} / 2 )) AARs linked; R.java for com.renrovia + ${#PKGS[@]} AAR packages; $OUT/resources.ap_"
