#!/usr/bin/env bash
# Run by Maven (generate-sources) after the AARs and the org.apache.http slice are copied into
# target/: puts the AARs' classes on the class paths, makes R and the resource apk with aapt, and
# writes the test config through which Robolectric finds the app's manifest and resources.
set -euo pipefail
cd "$(dirname "$0")/.."
top=$(pwd)
t=$top/target
mkdir -p "$t/classes" "$t/test-classes/com/android/tools" "$t/generated-sources/r" "$t/assets"

res_args=() packages=()
unpack() { # $1: folder of AARs, $2: class folder
  for aar in "$1"/*.aar; do
    [ -e "$aar" ] || continue
    dir=$t/aar/$(basename "$aar" .aar)
    rm -rf "$dir" && mkdir -p "$dir" && unzip -q -o "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      if [ -e "$jar" ]; then unzip -q -o "$jar" -d "$2"; fi
    done
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
      res_args+=(-S "$dir/res")
      packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
  done
}
unpack "$t/aars/main" "$t/classes"
unpack "$t/aars/test" "$t/test-classes"

# org.apache.http, commons logging/codec and AndroidHttpClient from android-all 4.4, less the
# classes that android-all 15 still has.
unzip -q -o "$t/slice/android-all-4.4.jar" 'org/apache/http/*' 'org/apache/commons/logging/*' \
  'org/apache/commons/codec/*' 'android/net/http/AndroidHttpClient*' \
  'com/android/internal/http/HttpDateTime*' -d "$t/classes"
h=$t/classes/org/apache/http
rm -rf "$h"/conn/ssl "$h"/conn/ConnectTimeoutException.class \
  "$h"/conn/scheme/{HostNameResolver,LayeredSocketFactory,SocketFactory}.class \
  "$h"/params/{CoreConnectionPNames,HttpConnectionParams,HttpParams}.class

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
  -A "$t/assets" -I /usr/share/android-framework-res/framework-res.apk \
  ${extra:+--extra-packages "$extra"} -J "$t/generated-sources/r" -F "$t/resources.ap_"

cat > "$t/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$top/src/main/AndroidManifest.xml
android_merged_assets=$t/assets
android_resource_apk=$t/resources.ap_
android_custom_package=com.brarebex.modogame
EOF
