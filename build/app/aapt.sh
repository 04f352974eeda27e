#!/bin/bash
# Makes R.java (the app's package and each library's) and target/resources.ap_ with Debian's aapt (v1)
# from src/main/res and the res/ of each unpacked AAR. aapt v1 rejects aapt2's <id name="x"/> in values and core 1.8's API 31 android:lStar.
set -e
root=../..
aars=../libs/target/aars
out=target
mkdir -p $out/lib-res $out/generated-sources/r
args=() pkgs=()
for d in $aars/*/; do
  n=$(basename "$d")
  [ -f "$d/AndroidManifest.xml" ] || continue
  pkgs+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
  [ -d "$d/res" ] || continue
  if [ ! -d $out/lib-res/$n ]; then
    cp -r "$d/res" $out/lib-res/$n
    find $out/lib-res/$n -path '*values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' {} +
    find $out/lib-res/$n -path '*values*' -name '*.xml' -exec sed -i '/<attr name="android:lStar"\/>/d' {} +
  fi
  args+=(-S $out/lib-res/$n)
done
[ -d $root/src/main/assets ] && args+=(-A $root/src/main/assets)
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay --non-constant-id \
  -I /usr/share/android-framework-res/framework-res.apk \
  -M $root/src/main/AndroidManifest.xml -S $root/src/main/res "${args[@]}" \
  --extra-packages "$extra" -J $out/generated-sources/r -F $out/resources.ap_
