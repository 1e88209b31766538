#!/usr/bin/env bash
# Unpacks the AARs that Maven copied into target/aars, puts their classes on the class path and
# makes the resource apk and every R class with Debian's aapt. Run by Maven from the project root.
set -euo pipefail
t=target
mkdir -p $t/classes $t/aar $t/generated-sources/aapt $t/android/res/values
res=() packages=()
for aar in $t/aars/*.aar; do
  dir=$t/aar/$(basename "$aar" .aar)
  if [ ! -d "$dir" ]; then
    unzip -q -o "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d $t/classes -x 'META-INF/*'
    # aapt v1 does not read <id name="..."/>.
    [ -d "$dir/res" ] && find "$dir/res" -path '*values*' -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
  fi
  [ -d "$dir/res" ] && res+=(-S "$dir/res")
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
done
# Framework attributes newer than the API 29 framework-res that aapt knows, with their API 35 ids.
echo '<manifest package="android"/>' > $t/android/AndroidManifest.xml
cat > $t/android/res/values/public.xml <<'XML'
<resources>
  <attr name="lStar" format="float"/>
  <attr name="dataExtractionRules" format="reference"/>
  <public type="attr" name="lStar" id="0x01010647"/>
  <public type="attr" name="dataExtractionRules" id="0x0101063e"/>
</resources>
XML
aapt package -f -x -M $t/android/AndroidManifest.xml -S $t/android/res \
  -I /usr/share/android-framework-res/framework-res.apk -F $t/android.apk
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -I $t/android.apk -F $t/resources.ap_ \
  -J $t/generated-sources/aapt --extra-packages "$(IFS=:; echo "${packages[*]}")"
# The given R.java keeps the app's ids.
rm -f $t/generated-sources/aapt/com/miberex/reader/R.java
# The stand-in server's certificate for catalog.example and collector.example, also the trust store.
[ -f $t/stand-in.p12 ] || keytool -genkeypair -alias stand-in -keyalg RSA -validity 3650 \
  -dname CN=catalog.example -ext SAN=dns:catalog.example,dns:collector.example \
  -storetype PKCS12 -keystore $t/stand-in.p12 -storepass stand-in -keypass stand-in >/dev/null 2>&1
