#!/usr/bin/env bash
# Build step (generate-sources): puts the AARs' classes on the class path, makes R and the resource
# package with Debian's aapt, merges the libraries' manifest entries, and writes Robolectric's
# test_config.properties.
set -euo pipefail
cd "$(dirname "$0")/.."
T=$PWD/target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r" "$T/aar"

res_args=(-S src/main/res)
packages=()
manifests=()
for aar in "$T"/aars/test/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$T/aar/$name
    if [ ! -d "$dir" ]; then
        unzip -q -o "$aar" -d "$dir"
        # aapt v1 does not read aapt2's <id name="x"/>
        [ -d "$dir/res" ] && grep -rlE '<id name=' "$dir/res" | xargs -r sed -i -E 's#<id name="([^"]*)" */>#<item type="id" name="\1"/>#g' || true
    fi
    if [ -f "$T/aars/main/$name.aar" ]; then out=$T/classes; else out=$T/test-classes; fi
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ ! -f "$jar" ] || unzip -q -o "$jar" -d "$out"
    done
    [ "$out" = "$T/classes" ] || continue
    manifests+=("$dir/AndroidManifest.xml")
    [ ! -d "$dir/res" ] || res_args+=(-S "$dir/res")
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    if [ -s "$dir/R.txt" ] && [ "$pkg" != androidx.cardview ]; then packages+=("$pkg"); fi
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res_args[@]}" -I "$FRAMEWORK" \
    --extra-packages "$extra" -J "$T/generated-sources/r" -F "$T/resources.ap_"
# the committed androidx/cardview/R.java is the only one of that package
rm -rf "$T/generated-sources/r/androidx/cardview"

python3 - "$T/AndroidManifest.xml" "${manifests[@]}" <<'EOF'
import re, sys
out, libs = sys.argv[1], sys.argv[2:]
app = open('src/main/AndroidManifest.xml').read()
entries = []
for path in libs:
    text = open(path).read().replace('${applicationId}', 'com.soltavo.you')
    entries += re.findall(r'<(?:provider|service|receiver|activity)\b.*?(?:/>|</(?:provider|service|receiver|activity)>)', text, re.S)
open(out, 'w').write(app.replace('</application>', '\n'.join(entries) + '\n</application>'))
EOF

cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$T/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=com.soltavo.you
EOF
