#!/usr/bin/env bash
# Turns the AARs Maven copied to target/aar-files into things javac/kotlinc/Robolectric can use:
#  - classes.jar (+ libs/*.jar) of every AAR unzipped into target/classes (so they are on every class path)
#  - res/ of every AAR patched for aapt1 and linked with the app's res by Debian's aapt (v1)
#    against framework-res.apk (API 29) -> R.java for the app + every library package, resources.ap_
#  - target/test-classes/com/android/tools/test_config.properties for Robolectric
#  - target/native/libkeys.so from src/main/cpp/keys.c, holding the server address (4th argument) in base64
# usage: android-res.sh <basedir> <app.package> <java.home> <server address>
set -euo pipefail
B=$(cd "${1:?basedir}" && pwd); APP_PKG=${2:?package}; JHOME=${3:-}; SERVER=${4:-}
T=$B/target; AARS=$T/aars; OUT=$T/android
FRAMEWORK=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
command -v aapt >/dev/null || { echo "aapt missing: apt-get install -y aapt android-framework-res" >&2; exit 1; }
[ -f "$FRAMEWORK" ] || { echo "$FRAMEWORK missing: apt-get install -y android-framework-res" >&2; exit 1; }

rm -rf "$AARS" "$OUT" "$T/generated-sources/r" "$T/generated-sources/r-libs"
mkdir -p "$AARS" "$OUT" "$T/classes" "$T/generated-sources/r" "$T/generated-sources/r-libs"

# 1. unpack AARs, put their classes in target/classes
for f in "$T"/aar-files/*.aar; do
  n=$(basename "$f" .aar); d=$AARS/$n
  mkdir -p "$d"; unzip -qo "$f" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$T/classes"
  for j in "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$T/classes"; done
done

# 2. patch aapt2-era resource XML so aapt1 accepts it
#    <id name="x"/>                       -> <item type="id" name="x"/>
#    <attr format=".." name="android:x"/> -> <attr name="android:x"/> (aapt1: "already been defined")
#    ="@id/x" in layouts etc. (forward refs) -> ="@+id/x"
find "$AARS" -path '*/res/values*/*.xml' -exec sed -i -E \
  -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
  -e 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g' {} +
find "$AARS" -path '*/res/*/*.xml' ! -path '*/res/values*' -exec sed -i 's#="@id/#="@+id/#g' {} +

# 3. -S order = overlay priority (left wins): app, material, appcompat, then the rest
RES=(-S "$B/src/main/res")
for n in material appcompat; do for d in "$AARS/$n"-[0-9]*/res; do [ -d "$d" ] && RES+=(-S "$d"); done; done
for d in "$AARS"/*/; do
  n=$(basename "$d"); case "$n" in material-[0-9]*|appcompat-[0-9]*) continue;; esac
  [ -d "$d/res" ] && RES+=(-S "$d/res")
done
PKGS=""
for d in "$AARS"/*/; do
  [ -s "$d/R.txt" ] || continue   # library that has/uses resources -> its classes reference <pkg>.R
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -n "$p" ] && PKGS="$PKGS:$p"
done
ASSETS=(); [ -d "$B/src/main/assets" ] && ASSETS=(-A "$B/src/main/assets")

set -x
aapt package -f -m --auto-add-overlay --non-constant-id \
  -M "$B/src/main/AndroidManifest.xml" \
  -I "$FRAMEWORK" \
  "${RES[@]}" "${ASSETS[@]}" \
  --custom-package "$APP_PKG" --extra-packages "${PKGS#:}" \
  -J "$T/generated-sources/r" \
  -F "$OUT/resources.ap_"
set +x
cp "$B/src/main/AndroidManifest.xml" "$OUT/AndroidManifest.xml"

# library R.java files go to r-libs (javac only); app R stays in r (kotlinc + javac)
APP_DIR=${APP_PKG//.//}
( cd "$T/generated-sources/r" && find . -name R.java ! -path "./$APP_DIR/R.java" ) | while read -r f; do
  mkdir -p "$T/generated-sources/r-libs/$(dirname "$f")"; mv "$T/generated-sources/r/$f" "$T/generated-sources/r-libs/$f"
done

# 4. Robolectric "build system API" config (keys read by org.robolectric.internal.DefaultManifestFactory 4.18.1)
mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$OUT/AndroidManifest.xml
android_resource_apk=$OUT/resources.ap_
android_custom_package=$APP_PKG
PROPS

# 5. the native library keys
mkdir -p "$T/native"
gcc -shared -fPIC -I"$JHOME/include" -I"$JHOME/include/linux" -DMAINCONFIG="\"$(printf %s "$SERVER" | base64 -w0)\"" \
  "$B/src/main/cpp/keys.c" -o "$T/native/libkeys.so"
