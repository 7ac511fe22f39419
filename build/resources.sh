#!/usr/bin/env bash
# Makes R.java (the app's and each library's) and the resource package Robolectric loads,
# with Debian's aapt, from src/main/res and the unpacked AARs; puts the AARs' classes on the
# class path by unpacking them into target/classes.
set -euo pipefail
framework="$1"
cd "$(dirname "$0")/.."
t=target
mkdir -p $t/classes $t/generated-sources/r $t/aar-res $t/test-classes/com/android/tools
res=(-S src/main/res)
packages=()
for aar in $t/aar/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$t/aar/$name/
  [ -d "$dir" ] || unzip -qo "$aar" -d "$dir"
  for jar in "$dir"classes.jar "$dir"libs/*.jar; do
    [ -f "$jar" ] && (cd $t/classes && unzip -qo "../../$jar")
  done
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    # aapt reads <id name="x"/> in values files only as <item type="id" name="x"/>, takes no
    # format on a framework attr in a styleable, and no forward @id/ in a layout.
    rm -rf "$t/aar-res/$name" && cp -r "$dir/res" "$t/aar-res/$name"
    find "$t/aar-res/$name" -path '*values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g; s#<attr format="[^"]*" name="android:#<attr name="android:#g' {} +
    find "$t/aar-res/$name" -path '*layout*' -name '*.xml' -exec sed -i -E 's#"@id/#"@+id/#g' {} +
    res+=(-S "$t/aar-res/$name")
    pkg=$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    # androidx.cardview's R is a source file of the app (its ids pinned in public.xml).
    [ -n "$pkg" ] && [ "$pkg" != androidx.cardview ] && packages+=("$pkg")
  fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
  -I "$framework" -J $t/generated-sources/r -F $t/resources.ap_ ${extra:+--extra-packages "$extra"}
assets=""
[ -d src/main/assets ] && assets="android_merged_assets=$PWD/src/main/assets"
cat > $t/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/resources.ap_
android_custom_package=io.valralor.android
$assets
PROPS
