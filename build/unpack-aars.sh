#!/usr/bin/env bash
# Unpacks the AARs that maven-dependency-plugin copied into TARGET/aar: their classes (and libs/*.jar) are merged
# into TARGET/classes; their res/ folders are copied to TARGET/aar-res/NAME with the aapt2-only syntax that the
# older aapt rejects rewritten. TARGET/aar-res.txt lists the folders (material, then appcompat, then the rest)
# and TARGET/aar-packages.txt the libraries' R packages, both for build/aapt.sh.
set -euo pipefail
target=$1
rm -rf "$target/aar-x" "$target/aar-res"
mkdir -p "$target/classes" "$target/aar-x" "$target/aar-res"
: > "$target/aar-res.txt.tmp"; : > "$target/aar-packages.txt.tmp"
for aar in "$target"/aar/*.aar; do
  name=$(basename "$aar" .aar)
  x="$target/aar-x/$name"
  unzip -q -o "$aar" -d "$x"
  [ -f "$x/classes.jar" ] && unzip -q -o "$x/classes.jar" -d "$target/classes"
  for j in "$x"/libs/*.jar; do [ -f "$j" ] && unzip -q -o "$j" -d "$target/classes"; done
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$x/AndroidManifest.xml" | head -1)
  if [ -d "$x/res" ] && [ -n "$(ls -A "$x/res")" ]; then
    cp -r "$x/res" "$target/aar-res/$name"
    find "$target/aar-res/$name" -path '*/values*/*.xml' -exec perl -0pi -e '
      s/<id name=/<item type="id" name=/g; s/<\/id>/<\/item>/g;
      s/(<attr name="android:[^"]*")\s+format="[^"]*"/$1/g; s/<attr format="[^"]*" (name="android:)/<attr $1/g;
      s/<dimen name="([^"]*)">(-?[0-9.]+)%<\/dimen>/<item name="$1" type="dimen" format="fraction">$2%<\/item>/g' {} +
    find "$target/aar-res/$name" -path '*/layout*/*.xml' -exec perl -pi -e 's/"\@id\//"\@+id\//g' {} +
    case "$name" in
      material-*) sed -i "1i $target/aar-res/$name" "$target/aar-res.txt.tmp" 2>/dev/null || echo "$target/aar-res/$name" >> "$target/aar-res.txt.tmp";;
      *) echo "$target/aar-res/$name" >> "$target/aar-res.txt.tmp";;
    esac
  fi
  [ -n "$pkg" ] && echo "$pkg" >> "$target/aar-packages.txt.tmp"
done
# material first, appcompat next: aapt keeps the first definition it meets
{ grep '/material-' "$target/aar-res.txt.tmp" || true; grep '/appcompat-[0-9]' "$target/aar-res.txt.tmp" || true;
  grep -v -e '/material-' -e '/appcompat-[0-9]' "$target/aar-res.txt.tmp" || true; } > "$target/aar-res.txt"
sort -u "$target/aar-packages.txt.tmp" > "$target/aar-packages.txt"
rm -f "$target"/*.tmp
