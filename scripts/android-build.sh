#!/usr/bin/env bash
# Unpacks the AARs that maven-dependency-plugin copied, compiles the app's resources with theirs into R
# and a resource APK (Debian's aapt), and writes Robolectric's test_config.properties.
set -euo pipefail
target=$1
aars=$target/aars
res_args=()
mkdir -p "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r"
for aar in "$aars"/*.aar; do
  dir=${aar%.aar}
  rm -rf "$dir" && mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
  # androidx.test comes with Robolectric: a test library, not the app's.
  case $(basename "$dir") in androidx.test.*) out=$target/test-classes ;; *) out=$target/classes ;; esac
  [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$out" -x 'META-INF/*'
  [ -d "$dir/res" ] && [ "$out" = "$target/classes" ] && res_args+=(-S "$dir/res")
done
[ -d src/main/assets ] && res_args+=(-A src/main/assets)
aapt package -f -m -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk --auto-add-overlay \
  --extra-packages android.support.v7.appcompat:android.support.compat:android.support.coordinatorlayout \
  -J "$target/generated-sources/r" -F "$target/resources.apk"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/resources.apk
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=fr.dallavio.swap
PROPS
