#!/usr/bin/env bash
# Called by the pom (generate-sources), from the project root: unpacks each AAR that
# maven-dependency-plugin copied to target/aar, then makes R (app, AAR and library packages)
# and the resource apk that Robolectric loads, with Debian's aapt.
set -e
rm -rf target/aar-x
for a in $(cd target/aar && find . -name '*.aar'); do
  mkdir -p "target/aar-x/${a%.aar}"
  unzip -qo "target/aar/$a" -d "target/aar-x/${a%.aar}"
done
res="-S src/main/res"
[ -d stubs/res ] && res="$res -S stubs/res"
pkgs="com.telratix.loopdmodules:com.paging.listview"
for m in $(find target/aar-x -name AndroidManifest.xml -not -path '*/androidx/test/*' | sort); do
  d=$(dirname "$m")
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    res="$res -S $d/res"
    pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$m" | head -1)"
  fi
done
mkdir -p target/generated-sources/r
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml $res \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J target/generated-sources/r --extra-packages "$pkgs" -F target/resources.ap_
