#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the AAR libraries onto the class path, compiles
# the app's and the libraries' resources with Debian's aapt into R classes and target/aapt/resources.ap_
# (which Robolectric loads), generates the CMYK tables into the assets, and rewrites Glide 3's
# references to the old support-library Fragment classes to androidx (tools/Jetify.java).
set -euo pipefail
base=$1 target=$2 pkg=$3 java=$4
aar=$target/aar res=$target/aapt/res
mkdir -p "$aar/exploded" "$res" "$target/classes" "$target/test-classes" "$target/generated-sources/r"

explode() { # $1 aar file, $2 classes dir
  local name dir
  name=$(basename "$1" .aar); dir=$aar/exploded/$name
  if [ ! -d "$dir" ] || [ "$1" -nt "$dir" ]; then
    rm -rf "$dir"; mkdir -p "$dir"; unzip -qo "$1" -d "$dir"
  fi
  for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
    [ -f "$jar" ] || continue
    unzip -qo "$jar" -d "$2" -x 'META-INF/*.SF' 'META-INF/*.RSA' 'META-INF/*.DSA' 2>/dev/null || true
  done
  rm -f "$2/module-info.class" "$2"/META-INF/versions/*/module-info.class
}

main_aars=$(tr ':' '\n' < "$aar/main.classpath" | grep -c . || true)
i=0
while IFS= read -r f || [ -n "$f" ]; do
  [ -n "$f" ] || continue
  i=$((i+1)); explode "$f" "$target/classes"
  name=$(basename "$f" .aar); src=$aar/exploded/$name/res
  dst=$res/$(printf %03d $i)-$name
  if [ -d "$src" ] && [ ! -d "$dst" ]; then
    cp -r "$src" "$dst"
    # aapt (Android 10) rejects format on android: attrs in styleables and aapt2's <id name> short form
    find "$dst" -name '*.xml' -path '*values*' -exec sed -i -E \
      -e 's#(<attr name="android:[A-Za-z]+") format="[^"]*"#\1#g' \
      -e 's#<attr format="[^"]*" (name="android:[A-Za-z]+")#<attr \1#g' \
      -e 's#<id name="([^"]+)"( */>|></id>)#<item type="id" name="\1"/>#g' {} +
  fi
done < <(tr ':' '\n' < "$aar/main.classpath")
for f in $(tr ':' '\n' < "$aar/test.classpath"); do
  grep -qxF "$f" <(tr ':' '\n' < "$aar/main.classpath") || explode "$f" "$target/test-classes"
done

# every @+id in app and library resources, declared up front (aapt v1 rejects forward @id references)
ids=$target/aapt/ids-res/values; mkdir -p "$ids"
{ echo '<?xml version="1.0" encoding="utf-8"?><resources>'
  grep -rhoE '@\+id/[A-Za-z0-9_]+' "$base/src/main/res" "$res" 2>/dev/null | sed 's#@+id/##' | sort -u |
    sed 's#.*#<item type="id" name="&"/>#'
  echo '</resources>'; } > "$ids/ids.xml"

# assets: the shipped ones plus the generated CMYK tables
assets=$target/aapt/assets; rm -rf "$assets"; mkdir -p "$assets"
[ -d "$base/src/main/assets" ] && cp -r "$base/src/main/assets/." "$assets/"
[ -f "$base/tools/CmykTables.java" ] && "$java" "$base/tools/CmykTables.java" "$assets/cmyk"

# R for the app and for each library package whose classes read their own R
extra=$(for d in "$aar"/exploded/*/; do
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -n "$p" ] && [ -d "$d/res" ] && [ -f "$d/classes.jar" ] || continue
  n=$(unzip -p "$d/classes.jar" '*.class' | grep -a -c "${p//.//}/R\\$" || true)
  [ "${n:-0}" -gt 0 ] && echo "$p"
done | sort -u | paste -sd: -)
sargs=(); for d in "$res"/*/; do sargs+=(-S "$d"); done
rm -rf "$target/generated-sources/r"; mkdir -p "$target/generated-sources/r"
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${sargs[@]}" -S "$target/aapt/ids-res" \
  -A "$assets" -I /usr/share/android-framework-res/framework-res.apk \
  -J "$target/generated-sources/r" --extra-packages "$extra" -F "$target/aapt/resources.ap_"

"$java" "$base/tools/Jetify.java" "$target/classes" "$target"/jetify-in/*.jar
