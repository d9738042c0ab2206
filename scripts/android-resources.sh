#!/usr/bin/env bash
# Build step (run by Maven in generate-sources): unpacks the androidx AARs that Maven copied into
# target/aars, puts their classes on the class paths, and runs Debian's aapt over the app's and the
# libraries' resources. It writes the libraries' R classes, the resources apk that Robolectric loads,
# and the class-path file through which Robolectric finds them. The app's own R stays the committed
# src/main/java/com/misano/app/R.java: the step fails when aapt gives any of its resources another id.
set -euo pipefail
cd "$(dirname "$0")/.."
target=target
framework=/usr/share/android-framework-res/framework-res.apk
command -v aapt >/dev/null || { echo "aapt is missing: apt-get install aapt android-framework-res" >&2; exit 1; }
[ -f "$framework" ] || { echo "$framework is missing: apt-get install android-framework-res" >&2; exit 1; }

# 1. Classes: each AAR's classes.jar and libs/*.jar, unzipped onto the main or the test class path.
unpack() { # $1 = aar folder, $2 = class output folder
    mkdir -p "$2"
    for aar in "$1"/*.aar; do
        [ -e "$aar" ] || continue
        local dir="$target/aar/$(basename "$aar" .aar)"
        if [ ! -d "$dir" ] || [ "$aar" -nt "$dir" ]; then
            rm -rf "$dir" && mkdir -p "$dir" && unzip -qq -o "$aar" -d "$dir"
        fi
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            if [ -f "$jar" ]; then unzip -qq -o "$jar" -d "$2"; fi
        done
        echo "$dir"
    done
    rm -rf "$2/module-info.class" "$2/META-INF/versions"
}
main_dirs=$(unpack "$target/aars/main" "$target/classes")
unpack "$target/aars/test" "$target/test-classes" >/dev/null

# 2. Library resources, with the two forms that aapt v1 rejects mended in a copy:
#    <id name="x"/> becomes <item type="id" name="x"/>; android:lStar (API 31) is unknown to API 29's framework.
rm -rf "$target/aar-res" && mkdir -p "$target/aar-res"
res_args=(-S src/main/res)
packages=()
for dir in $main_dirs; do
    name=$(basename "$dir")
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        cp -r "$dir/res" "$target/aar-res/$name"
        { grep -rl --include="*.xml" -e "<id name=" -e "android:lStar" "$target/aar-res/$name" || true; } | while read -r f; do
            sed -i -e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' \
                   -e '/<attr name="android:lStar"\s*\/>/d' -e 's# android:lStar="[^"]*"##g' "$f"
        done
        res_args+=(-S "$target/aar-res/$name")
    fi
    if [ -s "$dir/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done
extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)

gen="$target/generated-sources/r"
rm -rf "$gen" && mkdir -p "$gen" "$target/aapt"
assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml "${res_args[@]}" \
    -I "$framework" -J "$gen" --extra-packages "$extra" "${assets[@]}" \
    -F "$target/aapt/resources.apk" --output-text-symbols "$target/aapt"

# 3. One app R: the committed one. Each of its ids must be the one in the resources apk.
generated="$gen/com/misano/app/R.java"
python3 - "$generated" src/main/java/com/misano/app/R.java <<'PY'
import re, sys
def ids(path):
    out, kind = {}, None
    for line in open(path):
        m = re.search(r'class (\w+)', line)
        if m: kind = m.group(1)
        m = re.search(r'int (\w+)\s*=\s*(0x[0-9a-fA-F]+)', line)
        if m and kind: out[kind + "." + m.group(1)] = int(m.group(2), 16)
    return out
made, committed = ids(sys.argv[1]), ids(sys.argv[2])
bad = [f"{k}: R.java {v:#x}, apk {made.get(k, 0):#x}" for k, v in committed.items() if made.get(k) != v]
if bad:
    sys.exit("resource ids differ from src/main/java/com/misano/app/R.java:\n" + "\n".join(bad))
PY
rm "$generated"

# androidx.core reads ColorStateListItem_android_lStar, whose attribute was dropped above:
# point it at the library's own lStar attribute in the same styleable.
core_r="$gen/androidx/core/R.java"
if [ -f "$core_r" ] && ! grep -q 'ColorStateListItem_android_lStar' "$core_r"; then
    sed -i 's#\(\s*\)public static \(final \)\?int ColorStateListItem_lStar\s*=\s*\([0-9]*\);#&\n\1public static \2int ColorStateListItem_android_lStar = \3;#' "$core_r"
fi

# 4. The class-path file through which Robolectric finds the manifest and the resources apk.
mkdir -p "$target/classes/com/android/tools"
cat > "$target/classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$target/aapt/resources.apk
android_custom_package=com.misano.app
EOF
