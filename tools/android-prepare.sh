#!/usr/bin/env bash
# Run by pom.xml at generate-sources, after dependency:copy has put each AAR in target/aar/NAME/ (test-only
# ones in target/aar-test/NAME/). Makes, under target/android/:
#   aar-classes.jar, aar-test-classes.jar  every AAR's classes.jar and libs/*.jar, merged (compile/test path)
#   r/          R.java for cl.safedipro.guardia and for each AAR package, from one aapt run
#   resources.ap_  the linked resources of the app and every AAR, which Robolectric loads through
#   test-config/com/android/tools/test_config.properties
# Debian's aapt links against /usr/share/android-framework-res/framework-res.apk; two things in the AARs'
# compiled values it can't read are rewritten in a copy: <id name=…/> tags and the android:lStar attribute.
set -euo pipefail
target=$(cd "$1" && pwd)
root=$(cd "$(dirname "$0")/.." && pwd)
out=$target/android
framework=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
mkdir -p "$out"

merge_jars() { # merge_jars DEST AARDIR
  [ -f "$1" ] && return 0
  local tmp=$out/merge-$(basename "$1" .jar)
  rm -rf "$tmp"; mkdir -p "$tmp"
  for aar in "$2"/*/*.aar; do
    (cd "$(dirname "$aar")" && unzip -qo "$(basename "$aar")" 'classes.jar' 'libs/*.jar' 'res/*' AndroidManifest.xml R.txt 2>/dev/null || true)
  done
  for jar in "$2"/*/classes.jar "$2"/*/libs/*.jar; do
    [ -f "$jar" ] && (cd "$tmp" && unzip -qo "$jar" -x 'META-INF/*.SF' 'META-INF/*.RSA' 'META-INF/*.DSA' 'META-INF/MANIFEST.MF' 'module-info.class')
  done
  (cd "$tmp" && jar cf "$1" .)
  rm -rf "$tmp"
}
merge_jars "$out/aar-classes.jar" "$target/aar"
merge_jars "$out/aar-test-classes.jar" "$target/aar-test"

# resources: copies of the AARs' res/ that aapt can read, then one aapt run for R.java and the APK
rm -rf "$out/res" "$out/r"; mkdir -p "$out/res" "$out/r"
res_args=() packages=()
for dir in "$target"/aar/*/ "$target"/aar-test/*/; do
  name=$(basename "$(dirname "$dir")")-$(basename "$dir")
  if [ -d "$dir/res" ]; then
    cp -r "$dir/res" "$out/res/$name"
    res_args+=(-S "$out/res/$name")
  fi
  if [ -s "$dir/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
find "$out/res" -path '*/values*/*.xml' -exec sed -i -E \
  -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' -e '/<attr name="android:lStar"\s*\/>/d' {} +
extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd:)
aapt package -f -m --auto-add-overlay \
  -M "$root/src/main/AndroidManifest.xml" -S "$root/src/main/res" "${res_args[@]}" \
  -I "$framework" --extra-packages "$extra" -J "$out/r" -F "$out/resources.ap_"

mkdir -p "$out/test-config/com/android/tools"
cat > "$out/test-config/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$out/resources.ap_
android_custom_package=cl.safedipro.guardia
PROPS
