#!/bin/bash
# Unpacks the AARs that Maven copied to target/aar, puts their classes on the class path
# (target/classes), links their res/ with the app's through aapt v1 and writes R and the
# resource apk that Robolectric loads.  Args: basedir target framework-res.apk
set -e
base="$1"; target="$2"; include="$3"
x="$target/aar-x"; r="$target/generated-sources/r"
mkdir -p "$x" "$r" "$target/classes" "$target/test-classes/com/android/tools"
unpack() { if command -v unzip >/dev/null; then unzip -qo "$1" -d "$2"; else (cd "$2" && jar xf "$1"); fi; }
stamp="$x/.stamp"
if [ ! -f "$stamp" ] || [ -n "$(find "$target/aar" -newer "$stamp" -name '*.aar')" ]; then
  for aar in "$target"/aar/*.aar; do
    name=$(basename "$aar" .aar); d="$x/$name"
    rm -rf "$d"; mkdir -p "$d"; unpack "$aar" "$d"
    [ -f "$d/classes.jar" ] && unpack "$d/classes.jar" "$target/classes"
    for j in "$d"/libs/*.jar; do [ -f "$j" ] && unpack "$j" "$target/classes"; done
    if [ -d "$d/res" ]; then
      find "$d/res" -name '*.xml' -path '*values*' -exec sed -i -E \
        -e 's|<id name="([^"]*)"\s*/>|<item type="id" name="\1"/>|g' \
        -e 's|<attr format="[^"]*" name="android:|<attr name="android:|g' \
        -e 's|<dimen name="([^"]*)">([0-9.]+%)</dimen>|<item name="\1" type="dimen" format="fraction">\2</item>|g' {} +
      find "$d/res" -path '*layout*' -name '*.xml' -exec sed -i 's|"@id/|"@+id/|g' {} +
    fi
  done
  touch "$stamp"
fi
args=(); pk=()
for d in "$x"/*/; do
  [ -d "$d/res" ] && args+=(-S "$d/res")
  if [ -s "$d/R.txt" ]; then
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    [ -n "$p" ] && pk+=("$p")
  fi
done
extra=$(printf '%s\n' "${pk[@]}" | sort -u | paste -sd:)
assets=(); [ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" \
  -S "$base/src/main/res" "${args[@]}" "${assets[@]}" -I "$include" -J "$r" \
  -F "$target/resources.ap_" --extra-packages "$extra"
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\n' "$target/resources.ap_" \
  "$base/src/main/AndroidManifest.xml" > "$target/test-classes/com/android/tools/test_config.properties"
