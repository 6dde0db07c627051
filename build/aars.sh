#!/usr/bin/env bash
# Explodes the AARs that maven-dependency-plugin copied into target/aars, puts their classes on the class paths
# (target/classes, excluded from the jar; androidx.test:monitor into target/test-classes), and compiles and links
# the AARs' resources with the project's own (src/main/res, src/main/AndroidManifest.xml) by Debian's aapt2.
# Run by Maven (phase initialize) with the project's base directory as the working directory.
set -euo pipefail
target=${1:-target}
aars=$target/aars
aapt2=/usr/lib/android-sdk/build-tools/debian/aapt2
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p $target/classes $target/test-classes $target/flat $target/generated-sources/aapt

for aar in $aars/*.aar; do
  d=${aar%.aar}
  if [ ! -d "$d" ] || [ "$aar" -nt "$d" ]; then
    rm -rf "$d"; mkdir -p "$d"; unzip -q -o "$aar" -d "$d"
    # aapt2 here reads framework resources only up to API 29: android:lStar (API 31) becomes a local attr
    find "$d/res" -path '*/values*/*.xml' -exec sed -i 's|<attr name="android:lStar"/>|<attr name="android_lStar" format="float"/>|' {} + 2>/dev/null || true
    into=$target/classes; [ "$(basename "$d")" = monitor ] && into=$target/test-classes
    for j in "$d/classes.jar" "$d"/libs/*.jar; do
      [ -f "$j" ] && unzip -q -o "$j" -x 'META-INF/*' -d "$into"
    done
  fi
done

# the AARs' Kotlin module files, so that Kotlin sees their top-level and extension functions
for j in $aars/*/classes.jar $aars/*/libs/*.jar; do
  case "$j" in */monitor/*) continue;; esac
  unzip -q -o "$j" 'META-INF/*.kotlin_module' -d $target/classes 2>/dev/null || true
done

# resources: every AAR with a non-empty res/, then the project's own
links=(); pkgs=()
for d in $aars/*/; do
  d=${d%/}; n=$(basename "$d")
  [ "$n" = monitor ] && continue
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    [ "$target/flat/$n.zip" -nt "$d" ] || $aapt2 compile --dir "$d/res" -o "$target/flat/$n.zip"
    links+=("$target/flat/$n.zip")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
own=()
if [ -d src/main/res ]; then
  $aapt2 compile --dir src/main/res -o $target/flat/own.zip
  own=(-R $target/flat/own.zip)
fi
extra=$(IFS=:; echo "${pkgs[*]}")
# the app R goes to the one package whose R no file holds; the checked-in R.java files stay as they are
$aapt2 link -I $framework --manifest src/main/AndroidManifest.xml -o $target/resources.ap_ \
  --java $target/generated-sources/aapt --auto-add-overlay --custom-package com.galvivo.iapv4.repayment \
  --extra-packages "$extra" "${links[@]}" "${own[@]}"
