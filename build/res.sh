#!/usr/bin/env bash
# Joins the libraries' AARs to the build (Maven puts no AAR on a class path) and makes R with
# Debian's aapt: classes.jar of each AAR into target/classes, its res beside the app's res,
# R.java into target/generated-sources/r, the packaged resources into target/resources.ap_,
# and the keys Robolectric reads into target/test-classes.
set -euo pipefail
cd "$(dirname "$0")/.."
T=$PWD/target
mkdir -p "$T/classes" "$T/generated-sources/r" "$T/test-classes/com/android/tools" "$T/ids/values"

resdirs=() packages=() ids=""
for aar in "$T"/aar/*.aar; do
  name=$(basename "$aar" .aar) dir="$T/aar/$name"
  if [ ! -d "$dir" ]; then
    unzip -qo "$aar" -d "$dir"
    unzip -qo "$dir/classes.jar" -d "$T/classes"
    if [ -d "$dir/res" ]; then
      # forms of aapt2's era that aapt (1) cannot read
      find "$dir/res" -maxdepth 1 -type d -regex '.*-v\(3[0-9]\|[4-9][0-9]\)' -exec rm -rf {} +
      find "$dir/res" -path '*/values*/*.xml' -exec sed -i -E \
        -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
        -e 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g' \
        -e 's#<dimen name="([^"]*)">([0-9.]+%)</dimen>#<item type="dimen" format="fraction" name="\1">\2</item>#g' {} +
    fi
  fi
  [ "$name" = support-compat ] && continue
  if [ -d "$dir/res" ] || [ -s "$dir/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
  [ -d "$dir/res" ] || continue
  case "$name" in
    material) resdirs=("$dir/res" "${resdirs[@]}") ;;
    core) ;;
    *) resdirs+=("$dir/res") ;;
  esac
  ids+=$(grep -rhoE '@\+?id/[A-Za-z0-9_]+' "$dir/res" | sed -E 's#@\+?id/##' || true)$'\n'
done
resdirs+=("$T/aar/core/res")

# every id the libraries' layouts use, declared once
{ echo '<resources>'
  sort -u <<<"$ids" | sed '/^$/d; s#.*#  <item type="id" name="&"/>#'
  echo '</resources>'; } > "$T/ids/values/ids.xml"

args=()
for d in "${resdirs[@]}"; do args+=(-S "$d"); done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml -S src/main/res -S "$T/ids" "${args[@]}" -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$T/generated-sources/r" -F "$T/resources.ap_" \
  --custom-package tennis.inout.inout --extra-packages "$extra"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=tennis.inout.inout
EOF
