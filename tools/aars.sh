#!/bin/sh
# Maven puts no AAR on the class path: unpack each one that copy-dependencies left in target/aar-files,
# put its classes into target/classes, and compile the app's resources with theirs into R and target/resources.ap_
set -e
cd "$(dirname "$0")/.."
rm -rf target/aars target/r && mkdir -p target/aars target/classes target/r
res= pkgs=
for aar in target/aar-files/*.aar; do
    dir=target/aars/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d target/classes
    done
    [ -d "$dir/res" ] && res="$res -S $dir/res"
    pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)"
done
rm -rf target/aar-files
# Debian's aapt is v1: rewrite what newer tools wrote and it rejects
find target/aars -path '*/res/values*' -name '*.xml' | xargs sed -i -e 's/<id name=/<item type="id" name=/g' \
    -e 's/<attr format="[a-z|]*" name="\(android:[A-Za-z]*\)"/<attr name="\1"/g'
find target/aars -path '*/res/*' ! -path '*/res/values*' -name '*.xml' | xargs sed -i 's/"@id\//"@+id\//g'
aapt package -f -m -M src/main/AndroidManifest.xml -S src/main/res $res -A src/main/assets --auto-add-overlay \
    --extra-packages "${pkgs#:}" -I /usr/share/android-framework-res/framework-res.apk -J target/r -F target/resources.ap_
