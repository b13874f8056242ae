#!/usr/bin/env bash
# Links the app's resources with the AARs' resources through Debian's aapt, writes the R classes,
# puts each AAR's classes on the class path and writes Robolectric's test_config.properties.
# Called by Maven (generate-sources) with the project's base directory as $1.
set -euo pipefail
base=${1:-$(pwd)}
target=$base/target
aars=$target/aar
gen=$target/generated-sources/r
classes=$target/classes
frame=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$gen" "$classes"

for f in "$target"/aar-files/*.aar; do
  d=$aars/$(basename "$f" .aar)
  [ -d "$d" ] && continue
  case $(basename "$f") in
    # Built on the old support library: rewritten to AndroidX by Android's Jetifier, as Android's build does.
    appintro-*) java -cp "$target/jetifier/*" "$base/build/Jetify.java" "$f" "$target/jetified.aar"
                f=$target/jetified.aar ;;
  esac
  mkdir -p "$d" && (cd "$d" && unzip -qo "$f")
done

res_args=()
packages=()
for dir in "$aars"/*/; do
  dir=${dir%/}
  if [ -f "$dir/classes.jar" ] && [ ! -f "$dir/.unpacked" ]; then
    (cd "$classes" && unzip -qo "$dir/classes.jar" -x 'META-INF/*')
    for lib in "$dir"/libs/*.jar; do
      [ -f "$lib" ] && (cd "$classes" && unzip -qo "$lib" -x 'META-INF/*')
    done
    touch "$dir/.unpacked"
  fi
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    # This aapt rejects <id name="x"/> in values files.
    grep -rl '<id name=' "$dir/res" 2>/dev/null | xargs -r sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' || true
    res_args+=(-S "$dir/res")
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    [ -n "$pkg" ] && packages+=("$pkg")
  fi
done

# R packages that the code imports besides the manifest's.
packages+=(com.dalvorio.discuss com.dalvorio.seekbooks com.dalvorio.baseapplication com.dalvorio.wwtools
           butterknife com.bun.miitmdid com.qq.e)
extra=$(IFS=:; echo "${packages[*]}")

# This aapt refuses asset names that are not ASCII (e.g. 关于优化阅读.htm, titles/居中.html): it skips them, and they
# are added to the package after it.
export ANDROID_AAPT_IGNORE='!.svn:!.git:!.ds_store:!*.scc:.*:<dir>_*:!CVS:!thumbs.db:!picasa.ini:!*~:关于*:居*'
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res_args[@]}" \
  -A "$base/src/main/assets" -I "$frame" -J "$gen" -F "$target/resources.ap_" \
  --extra-packages "$extra"
(cd "$base/src/main/assets" && LC_ALL=C find . -type f -name '*[! -~]*' -print0 | xargs -0 -r python3 -c \
  'import sys, zipfile; z = zipfile.ZipFile(sys.argv[1], "a"); [z.write(f, "assets/" + f[2:]) for f in sys.argv[2:]]' "$target/resources.ap_")

mkdir -p "$classes/com/android/tools"
cat > "$classes/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$target/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_assets=$base/src/main/assets
android_custom_package=com.xueyue.shuban
EOF
