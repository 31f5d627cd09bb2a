#!/usr/bin/env bash
# Unpacks the aar dependencies (classes onto the main or test classpath, res for aapt), then has
# aapt build R and the resources apk that Robolectric loads through test_config.properties; makes
# the TLS key of the stand-in server (stubs/server), which the tests' JVM trusts.
set -euo pipefail
target=$1
root=$(cd "$(dirname "$0")/.." && pwd)
aars=$target/aars
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r" "$aars/x"

res_args=()
packages=()
for aar in "$aars"/all/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$aars/x/$name
    if [ ! -d "$dir" ]; then
        mkdir -p "$dir"
        unzip -q -o "$aar" -d "$dir"
    fi
    classes=$target/test-classes
    if [ -f "$aars/main/$name.aar" ]; then
        classes=$target/classes
        if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
            res_args+=(-S "$dir/res")
            packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
        fi
    fi
    if [ -f "$dir/classes.jar" ]; then
        unzip -q -o "$dir/classes.jar" -d "$classes"
    fi
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
    -M "$root/src/main/AndroidManifest.xml" \
    -S "$root/src/main/res" "${res_args[@]}" \
    -I "$framework" \
    -J "$target/generated-sources/r" \
    --extra-packages "$extra" \
    -F "$target/resources.ap_"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/resources.ap_
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_custom_package=com.bratador.wccptms
PROPS

if [ ! -f "$target/stubserver.p12" ]; then
    keytool -genkeypair -keystore "$target/stubserver.p12" -storetype PKCS12 -storepass stubserver \
        -alias stubserver -keyalg RSA -keysize 2048 -validity 3650 -dname CN=app.example \
        -ext SAN=dns:app.example,dns:app-server.example,dns:portal.example,dns:updates.example
fi
