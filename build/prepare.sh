#!/usr/bin/env bash
# Run by Maven in generate-sources: unpacks the support-library AARs (classes into target/classes,
# resources for aapt), generates R with Debian's aapt, and builds the native library.
# Arguments: framework-res.apk, java.home.
set -euo pipefail
cd "$(dirname "$0")/.."
FRAMEWORK=$1
JAVA_HOME_DIR=$2
T=target
mkdir -p $T/classes $T/test-classes $T/generated-sources/r $T/native $T/aar-unpacked
res_args=()
packages=()
for aar in $T/aar/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$T/aar-unpacked/$name
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir"
    (cd "$dir" && jar xf "../../../$aar")
    [ -f "$dir/classes.jar" ] && (cd $T/classes && jar xf "../../$dir/classes.jar")
  fi
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res_args+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
for aar in $T/test-aar/*.aar; do
  [ -f "$aar" ] || continue
  dir=$T/aar-unpacked/test-$(basename "$aar" .aar)
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir"
    (cd "$dir" && jar xf "../../../$aar")
    [ -f "$dir/classes.jar" ] && (cd $T/test-classes && jar xf "../../$dir/classes.jar")
  fi
done
extra=$(IFS=:; echo "zalvirex.api:${packages[*]}")
assets=(); [ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" "${assets[@]}" \
  -I "$FRAMEWORK" -J $T/generated-sources/r -F $T/resources.ap_ --extra-packages "$extra"
q() { printf '"%s"' "$1"; }
gcc -shared -fPIC -I"$JAVA_HOME_DIR/include" -I"$JAVA_HOME_DIR/include/linux" \
  -DAPP_TEAM="$(q "$STUB_TEAM")" -DAPP_URL="$(q "$STUB_URL")" -DAPP_KEY="$(q "$STUB_KEY")" \
  -DAPP_ADSURL="$(q "$STUB_ADSURL")" -DAPP_ADSKEY="$(q "$STUB_ADSKEY")" \
  src/main/native/ufolinks-lib.c -o $T/native/libufolinks-lib.so
