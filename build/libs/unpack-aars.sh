#!/bin/bash
# Unpacks each AAR into target/aars/<name> (res/ and the manifest, for aapt) and its classes into target/classes.
set -e
cd target
mkdir -p aars classes
for f in aar-files/*.aar; do
  d=aars/$(basename "$f" .aar)
  if [ -d "$d" ] && [ "$d" -nt "$f" ]; then continue; fi
  rm -rf "$d" && mkdir -p "$d" && (cd "$d" && jar xf "../../$f")
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -f "$j" ]; then (cd classes && jar xf "../$j" && rm -rf META-INF/MANIFEST.MF); fi
  done
done
