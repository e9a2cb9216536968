#!/usr/bin/env bash
# Called by Maven at generate-sources. Puts the classes of the AARs that Maven copied on the class
# paths, runs Debian's aapt for R (app and library packages) and the resource APK that Robolectric
# reads, and makes the stand-in shop server's TLS certificate and the trust store that names it.
set -euo pipefail
cd "$(dirname "$0")/.."
target=$1
framework=/usr/share/android-framework-res/framework-res.apk
gen=$target/generated-sources/r
mkdir -p "$gen" "$target/classes" "$target/test-classes"
res_args=() packages=()
for aar in "$target"/aars/*/*.aar; do
    scope=$(basename "$(dirname "$aar")")
    out=$target/aars/unpacked/$(basename "$aar" .aar)
    classes=$target/classes
    [ "$scope" = test ] && classes=$target/test-classes
    mkdir -p "$out"
    unzip -oq "$aar" -d "$out"
    for jar in "$out"/classes.jar "$out"/libs/*.jar; do
        [ -f "$jar" ] && unzip -oq "$jar" -d "$classes"
    done
    [ -d "$out/res" ] && res_args+=(-S "$out/res")
    package=$(grep -o 'package="[^"]*"' "$out/AndroidManifest.xml" | cut -d'"' -f2)
    [ "$package" != androidx.cardview ] && packages+=("$package")
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$framework" \
    -S src/main/res "${res_args[@]}" --extra-packages "$extra" -J "$gen" -F "$target/resources.ap_"

if [ ! -f "$target/shop-trust.p12" ]; then
    keytool -genkeypair -alias shop -keyalg RSA -keysize 2048 -validity 3650 -dname CN=orders.example \
        -ext SAN=dns:orders.example,dns:payments.example,dns:shop-api.example \
        -keystore "$target/shop.p12" -storetype PKCS12 -storepass changeit -keypass changeit
    keytool -exportcert -alias shop -keystore "$target/shop.p12" -storepass changeit -file "$target/shop.cer"
    keytool -importcert -noprompt -alias shop -file "$target/shop.cer" \
        -keystore "$target/shop-trust.p12" -storetype PKCS12 -storepass changeit
fi
