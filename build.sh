#!/usr/bin/env bash
# Builds the app and runs its tests under Robolectric.
#   ./build.sh          prepare, then `mvn test` (all tests)
#   ./build.sh start    prepare, then start the app (launcher activity) and write target/start/screen.png and texts.txt
#   ./build.sh compile  prepare, then compile only
#   ./build.sh cloudserver [DIR] [PORT]  compile, then run the local Dropbox/Drive replacement (stubs/java/cloudserver)
#   ./build.sh prepare  only the preparation steps below
# Preparation (Maven can't put an AAR on a class path, and aapt must make R before javac runs):
#   1. fetch the AARs named in deps/pom.xml, unzip their classes into build/deps/android-libs.jar
#   2. aapt: R.java for the app and every library package, and the resource APK that Robolectric reads
#   3. the JNI library WrapperLAME (stubs/native) against Debian's libmp3lame
#   4. build/src: the sources that are built (src/main/java and stubs/java, less build-excludes.txt)
set -euo pipefail
cd "$(dirname "$0")"
ROOT=$PWD
B=$(realpath -m "${BUILD_DIR:-$ROOT/build}")   # BUILD_DIR: another folder for a second build beside this one
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk

prepare() {
  mkdir -p "$B"
  if [ "$B" != "$ROOT/build" ] && [ -f "$ROOT/build/deps/android-libs.jar" ] && [ ! -e "$B/deps" ]; then
    ln -s "$ROOT/build/deps" "$B/deps"
  fi
  mkdir -p "$B/deps"
  if [ ! -f "$B/deps/android-libs.jar" ] || [ deps/pom.xml -nt "$B/deps/android-libs.jar" ]; then
    rm -rf "$B/deps"; mkdir -p "$B/deps/x" "$B/deps/classes"
    mvn -q -f deps/pom.xml dependency:copy-dependencies -DoutputDirectory="$B/deps/aar"
    for aar in "$B"/deps/aar/*.aar; do
      n=$(basename "$aar" .aar)
      unzip -q -o "$aar" -d "$B/deps/x/$n"
      # aapt v1 does not know the <id name=".."/> tag
      if [ -d "$B/deps/x/$n/res/values" ]; then
        sed -i 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' "$B"/deps/x/"$n"/res/values/*.xml
      fi
      (cd "$B/deps/classes" && unzip -q -o "$B/deps/x/$n/classes.jar" && rm -f META-INF/MANIFEST.MF)
    done
    (cd "$B/deps/classes" && jar cf "$B/deps/android-libs.jar" .)
  fi

  # resources: R classes and the resource APK
  local res=() pkgs=()
  for d in "$B"/deps/x/*; do
    [ -d "$d/res" ] && res+=(-S "$d/res")
    if [ -s "$d/R.txt" ]; then
      pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
    fi
  done
  rm -rf "$B/gen"; mkdir -p "$B/gen"
  aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I "$FRAMEWORK" -J "$B/gen" -F "$B/app.ap_" --extra-packages "$(IFS=:; echo "${pkgs[*]}")"

  # the native LAME wrapper
  mkdir -p "$B/native"
  local jdk; jdk=$(dirname "$(dirname "$(readlink -f "$(which javac)")")")
  gcc -shared -fPIC -O2 -I"$jdk/include" -I"$jdk/include/linux" stubs/native/WrapperLAME.c \
    -lmp3lame -o "$B/native/libWrapperLAME.so"

  # the built sources: symlinks, less the files that stay out of the build
  rm -rf "$B/src"; mkdir -p "$B/src"
  for top in src/main/java stubs/java; do
    (cd "$top" && find . -type f \( -name '*.java' -o -name '*.kt' \)) | sed 's|^\./||' | while read -r f; do
      p="$top/$f"
      if match_excluded "$p"; then continue; fi
      mkdir -p "$B/src/$(dirname "$f")"
      ln -sf "$ROOT/$p" "$B/src/$f"
    done
  done

  # Robolectric reads the resource APK and manifest from the test class path
  mkdir -p "$B/test-config/com/android/tools"
  printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.audioRec\n' \
    "$ROOT/src/main/AndroidManifest.xml" "$B/app.ap_" > "$B/test-config/com/android/tools/test_config.properties"
}

# true when the path matches a line of build-excludes.txt (a file, or a folder ending in /)
match_excluded() {
  local p=$1 line
  while read -r line; do
    case "$line" in ''|'#'*) continue ;; */) [[ $p == "$line"* ]] && return 0 ;; *) [[ $p == "$line" ]] && return 0 ;; esac
  done < build-excludes.txt
  return 1
}

prepare
MVN=(mvn -B --no-transfer-progress -Dstyle.color=never -Dbuild.dir="$B" -Dtarget.dir="$B/target")
case "${1:-test}" in
  prepare) ;;
  compile) "${MVN[@]}" -q compile ;;
  test) "${MVN[@]}" test ;;
  start) "${MVN[@]}" test -Dtest=AppStartTest -Dsurefire.failIfNoSpecifiedTests=false ;;
  cloudserver)
    "${MVN[@]}" -q compile dependency:build-classpath -Dmdep.outputFile="$B/classpath.txt"
    java -cp "$B/target/classes:$(cat "$B/classpath.txt")" cloudserver.LocalCloudServer "${2:-$B/cloud}" "${3:-8089}" ;;
esac
