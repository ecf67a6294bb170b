#!/usr/bin/env bash
# Builds the resources with Debian's aapt (v1): unpacks the AARs that Maven copied to target/aar,
# rewrites their res where aapt v1 rejects it, links target/res.apk, and compiles the libraries'
# R classes and the AARs' classes into target/classes.
set -euo pipefail
out=target/aar
gen=target/r
rm -rf "$gen" && mkdir -p "$gen" target/classes
args=() packages=()
for aar in "$out"/*.aar; do
  dir=${aar%.aar}
  rm -rf "$dir" && unzip -qo "$aar" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d target/classes
  [ -d "$dir/res" ] || continue
  rm -rf "$dir"/res/*-v3[1-6]
  find "$dir/res" -name '*.xml' | xargs -r perl -0pi -e '
    BEGIN { local $/; for (glob "'"$dir"'/res/values/*.xml") { open my $v, $_; %m = (%m, <$v> =~ /<macro name="([^"]+)">([^<]*)<\/macro>/g) } }
    s/\@macro\/([\w.]+)/$m{$1}/g;
    s/ *<macro name=[^\n]*\n//g;
    s/<id name=/<item type="id" name=/g;
    s/<dimen name="([^"]+)">([^<]*%)<\/dimen>/<item type="dimen" format="fraction" name="$1">$2<\/item>/g;
    s/"\@id\//"\@+id\//g;
    s/<attr format="[^"]*" name="android:/<attr name="android:/g;
    s/<attr name="android:lStar"\/>/<attr name="android_lStar" format="float"\/>/g;
    '
  args+=(-S "$dir/res")
  packages+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
done
aapt p -f --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${args[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -F target/res.apk -J "$gen" -m \
  --extra-packages "$(IFS=:; echo "${packages[*]}")"
# The app's own R is the handwritten src/main/java/net/renvezo/speakersoundtools/R.java.
rm "$gen"/net/renvezo/speakersoundtools/R.java
javac -nowarn -d target/classes $(find "$gen" -name R.java)
