#!/usr/bin/env bash
# Takes the classes and resources out of the AARs that Maven copied into target/aar, then runs Debian's aapt:
# the app's R (and the AARs' own R classes) into target/generated-sources/r, and the resource package that
# Robolectric loads into target/resources.ap_ (assets included).
# Usage: build/aapt.sh <framework-res.apk>
set -e
cd "$(dirname "$0")/.."
top=$PWD
res=(); pkgs=()
cd target/aar
for a in *.aar; do
  d="${a%.aar}"; mkdir -p "$d"; unzip -qo "$a" -d "$d"
  case "$d" in androidx.test.*) out=test-classes ;; *) out=classes ;; esac
  if [ -f "$d/classes.jar" ]; then mkdir -p "../$out"; unzip -qo "$d/classes.jar" -d "../$out" -x 'META-INF/*'; fi
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    res+=(-S "$PWD/$d/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
cd "$top"
mkdir -p target/generated-sources/r
assets=(); [ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m --auto-add-overlay -J target/generated-sources/r \
  -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" "${assets[@]}" \
  -I "$1" -F target/resources.ap_
