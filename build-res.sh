#!/usr/bin/env bash
# Door Maven aangeroepen (generate-sources): pakt de AAR's uit target/aars uit, zet hun classes op
# het klassenpad en maakt met Debian's aapt R.java en de resource-apk (met assets) voor Robolectric.
set -euo pipefail
T=target
rm -rf $T/aar; mkdir -p $T/aar $T/classes $T/test-classes/com/android/tools $T/generated-sources/r
res=(); pkgs=()
for a in $T/aars/*.aar; do
  n=$(basename "$a" .aar); d=$T/aar/$n
  unzip -qo "$a" -d "$d"
  # Robolectrics eigen AAR's (androidx.test) alleen op het test-klassenpad.
  case $n in monitor-*|espresso-*) out=$T/test-classes ;; *) out=$T/classes ;; esac
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d $out
  if [ -d "$d/res" ]; then
    # aapt v1 kent <id name=…/> in values niet.
    { grep -rl '<id name=' "$d/res" || true; } | xargs -r sed -i 's/<id name=/<item type="id" name=/g'
    res+=(-S "$d/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
# Framework-resources van API 34 (resources.arsc en manifest uit android-all 14).
fw=$T/fw; mkdir -p $fw
[ -f $fw/resources.arsc ] || unzip -qo $T/fw-jar/android-all-*.jar resources.arsc AndroidManifest.xml -d $fw
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml \
  -S src/main/res "${res[@]}" -A src/main/assets -I $fw -J $T/generated-sources/r -F $T/resources.ap_ \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
cat > $T/test-classes/com/android/tools/test_config.properties <<P
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=nl.dalnemex.app
P
