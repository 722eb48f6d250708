#!/usr/bin/env bash
# Android resource step of the Maven build (no Gradle here): unpacks the AARs that
# maven-dependency-plugin copied into target/aars, compiles every res/ with Debian's aapt against
# framework-res.apk, and writes one R class per library package from the final ids.
# Usage: android-resources.sh BASEDIR TARGET CAPACITOR_MAIN
set -euo pipefail
base=$1 target=$2 capacitor=$3
framework=/usr/share/android-framework-res/framework-res.apk
unpacked=$target/aar stage=$target/aar-res gen=$target/generated-sources/r symbols=$target/r
rm -rf "$unpacked" "$stage" "$gen" "$symbols" "$target/assets"
mkdir -p "$unpacked" "$stage" "$gen" "$symbols" "$target/classes" "$target/test-classes" "$target/assets"

res_args=(-S "$base/src/main/res" -S "$capacitor/res")
libs=()
for aar in "$target"/aars/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$unpacked/$name
  mkdir -p "$dir"
  unzip -q -o "$aar" -d "$dir"
  # Test-only AARs (Robolectric's androidx.test) go on the test class path alone.
  case "$name" in
    androidx.test*) classes=$target/test-classes ;;
    *) classes=$target/classes ;;
  esac
  for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
    [ -f "$jar" ] || continue
    # Each jar's META-INF (manifest, module files) is left out: the jars would overwrite each other's.
    if unzip -Z1 "$jar" | grep -q '^META-INF/'; then unzip -q -o "$jar" -d "$classes" -x 'META-INF/*'
    else unzip -q -o "$jar" -d "$classes"; fi
  done
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    cp -r "$dir/res" "$stage/$name"
    # aapt1 reads <id name=".."/> only as an item, and knows no android:lStar (API 31).
    find "$stage/$name" -path '*/values*' -name '*.xml' -exec sed -i \
      -e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' \
      -e 's#<attr name="android:lStar"\s*/>#<attr name="android_lStar" format="float"/>#g' {} +
    # The platform splash attributes are newer than the framework aapt links against.
    find "$stage/$name" -path '*/values-v31*' -name '*.xml' -exec \
      perl -0pi -e 's#<item name="android:windowSplashScreen[^"]*">.*?</item>\s*##gs' {} +
    res_args+=(-S "$stage/$name")
  fi
  [ -f "$dir/R.txt" ] && libs+=("$dir")
done

cp -r "$capacitor/assets/." "$target/assets/"
cp -r "$base/src/main/assets/." "$target/assets/"

aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" "${res_args[@]}" \
  -A "$target/assets" -I "$framework" --extra-packages com.getcapacitor.android \
  -J "$gen" --output-text-symbols "$symbols" -F "$target/resources.ap_"

# AAR classes hold no R: one R per library package, with that library's fields at their final ids.
for dir in "${libs[@]}"; do
  pkg=$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
  case "$pkg" in app.solderex.mobile|com.getcapacitor.android) continue ;; esac
  [ -s "$dir/R.txt" ] || continue
  out=$gen/${pkg//.//}
  mkdir -p "$out"
  awk -v pkg="$pkg" '
    NR == FNR { v = ""; for (i = 4; i <= NF; i++) v = v (i > 4 ? " " : "") $i; val[$1 " " $2 " " $3] = v; next }
    ($1 " " $2 " " $3) in val {
      if (!($2 in body)) order[++n] = $2
      body[$2] = body[$2] "    public static final " $1 " " $3 " = " val[$1 " " $2 " " $3] ";\n"
    }
    END {
      print "package " pkg ";\n\npublic final class R {"
      for (i = 1; i <= n; i++) printf "  public static final class %s {\n%s  }\n", order[i], body[order[i]]
      print "}"
    }' "$symbols/R.txt" "$dir/R.txt" > "$out/R.java"
done

# Robolectric reads the merged manifest, the resource apk and the package from this file.
mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=app.solderex.mobile
EOF

# The account server stand-in's self-signed certificate for api.service.example, and a trust store
# holding it, which runs and tests name with -Djavax.net.ssl.trustStore.
certs=$target/stub-server
if [ ! -f "$certs/truststore.jks" ]; then
  mkdir -p "$certs"
  keytool -genkeypair -alias server -keyalg RSA -keysize 2048 -validity 3650 -dname CN=api.service.example \
    -ext SAN=dns:api.service.example -keystore "$certs/server.p12" -storetype PKCS12 -storepass changeit -noprompt
  keytool -exportcert -alias server -keystore "$certs/server.p12" -storepass changeit -file "$certs/server.cer"
  keytool -importcert -alias server -file "$certs/server.cer" -keystore "$certs/truststore.jks" -storetype JKS \
    -storepass changeit -noprompt
fi
