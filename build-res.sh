#!/bin/sh
# Links the app's resources with the AppCompat AARs' (Debian's aapt) and puts the AARs' classes on the class path.
set -e
rm -rf target/aar target/gen && mkdir -p target/aar target/gen target/classes
res="-S src/main/res"; pkgs=""
for aar in $(tr ':' ' ' < target/aars); do
  d=target/aar/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d target/classes
  [ -d "$d/res" ] && res="$res -S $d/res"
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)
  pkgs="$pkgs${pkgs:+:}$pkg"
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml $res \
  -I /usr/share/android-framework-res/framework-res.apk -J target/gen -F target/app.apk --extra-packages "$pkgs"
javac -nowarn -d target/classes $(find target/gen -name R.java)
