#!/usr/bin/env bash
# A step of the Maven build (generate-sources): unpacks the AARs in target/aar (their classes go
# into target/classes), makes R and the resources apk with aapt, writes Robolectric's test config
# and builds the native library libbeha.so with gcc. $1 is the JDK whose jni.h it uses.
set -euo pipefail
t=target
res=()
for aar in $t/aar/*.aar; do
    d=${aar%.aar}
    rm -rf "$d" && unzip -qo "$aar" -d "$d"
    [ ! -f "$d/classes.jar" ] || unzip -qo "$d/classes.jar" -d $t/classes
    [ ! -d "$d/res" ] || res+=(-S "$d/res")
done
mkdir -p $t/generated-sources/r $t/test-classes/com/android/tools $t/native
aapt package -f -m --auto-add-overlay \
    --extra-packages android.support.v7.appcompat:android.support.compat:android.support.coordinatorlayout \
    -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" -A src/main/assets \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J $t/generated-sources/r -F $t/resources.ap_
cat > $t/test-classes/com/android/tools/test_config.properties <<CONFIG
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/resources.ap_
android_custom_package=com.bradevia.s200client
CONFIG
gcc -shared -fPIC -O2 -Wall -Werror -I"$1/include" -I"$1/include/linux" \
    src/main/c/beha.c -o $t/native/libbeha.so -lpthread
