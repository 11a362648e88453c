#!/usr/bin/env bash
# Called by Maven in generate-sources. Unpacks the AARs that maven-dependency-plugin copied into
# target/aar, puts their classes on the class path (target/classes, or target/test-classes for
# test-only ones), makes their resources readable for Debian's aapt (v1), links the app's and the
# libraries' resources into target/resources.apk with R sources for every package, and tells
# Robolectric where they are.
set -euo pipefail
root=$(cd "$(dirname "$0")/.." && pwd)
t="${1:-$root/target}"
framework=/usr/share/android-framework-res/framework-res.apk
command -v aapt >/dev/null && [ -f "$framework" ] || {
  echo "aapt.sh: needs Debian's aapt and android-framework-res (apt-get install -y aapt android-framework-res)" >&2; exit 1; }

mkdir -p "$t/classes" "$t/test-classes" "$t/lib-res" "$t/generated-sources/aapt"
res_args=(); packages=()
for kind in main test; do
  dest="$t/classes"; [ "$kind" = test ] && dest="$t/test-classes"
  for dir in "$t/aar/$kind"/*/; do
    [ -d "$dir" ] || continue
    aar=$(ls "$dir"*.aar 2>/dev/null | head -n 1) || true
    [ -n "$aar" ] || continue
    x="$dir/x"
    if [ ! -d "$x" ]; then
      mkdir -p "$x" && unzip -q -o "$aar" -d "$x"
      for jar in "$x/classes.jar" "$x"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -d "$dest"
      done
    fi
    [ "$kind" = main ] && [ -d "$x/res" ] && [ -n "$(ls -A "$x/res")" ] || continue
    name=$(basename "$dir")
    fixed="$t/lib-res/$name"
    if [ ! -d "$fixed" ]; then
      cp -r "$x/res" "$fixed"
      # aapt v1 reads neither <id name=...> nor a format on an android: attribute
      find "$fixed" -name '*.xml' -path '*/values*' -exec sed -i -E \
        -e 's/<id name=/<item type="id" name=/g' \
        -e 's/<attr format="[^"]*" name="android:/<attr name="android:/g' \
        -e 's/<attr name="(android:[^"]*)" format="[^"]*"/<attr name="\1"/g' {} +
    fi
    res_args+=(-S "$fixed")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$x/AndroidManifest.xml" | head -n 1)")
  done
done

# aapt v1 can't forward-reference ids: declare every @+id up front
ids="$t/aapt-ids/values"; mkdir -p "$ids"
{
  echo '<?xml version="1.0" encoding="utf-8"?>'; echo '<resources>'
  grep -rhoE '@\+id/[A-Za-z0-9_.]+' "$root/src/main/res" "$t/lib-res" 2>/dev/null | sed 's/@+id\///' | sort -u |
    while read -r id; do echo "  <item type=\"id\" name=\"$id\"/>"; done
  echo '</resources>'
} > "$ids/ids.xml"

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
  -M "$root/src/main/AndroidManifest.xml" -I "$framework" \
  -S "$root/src/main/res" "${res_args[@]}" -S "$t/aapt-ids" \
  --extra-packages "$extra" \
  -J "$t/generated-sources/aapt" -F "$t/resources.apk"

mkdir -p "$t/test-classes/com/android/tools"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.apk
android_custom_package=net.galdero.dev.raystoryboard
PROPS
