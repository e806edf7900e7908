#!/usr/bin/env bash
# Fetches the Android libraries of pom.xml beside this file and unpacks them into target/:
# target/android-libs.jar (every AAR's classes and the jars they bring, one jar for the app's
# build), target/res/<n> (each library's res), target/packages (their R packages) and
# target/src (the apklib's sources). Maven resolves all dependencies before any plugin runs,
# so this runs as a step of its own before the app's build. It does nothing once done.
set -euo pipefail
cd "$(dirname "$0")"
[ -f target/android-libs.jar ] && exit 0
rm -rf target
mvn -q -B dependency:copy-dependencies -Dmdep.prependGroupId=true -DoutputDirectory=target/deps
mkdir -p target/classes target/res target/src
packages=()
n=0
for lib in target/deps/*; do
    dir=target/unpacked/$(basename "$lib")
    mkdir -p "$dir"
    unzip -q -o "$lib" -d "$dir"
    case "$lib" in
        *.jar) cp -r "$dir"/. target/classes/ ;;
        *.aar|*.apklib)
            # an AAR's classes and the jars it ships; not the apklib's libs/, an old
            # support library that the AARs replace
            for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
                [ -f "$jar" ] && [[ "$lib" == *.aar ]] && unzip -q -o "$jar" -d target/classes
            done
            [ -d "$dir/src" ] && cp -r "$dir"/src/. target/src/
            if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
                n=$((n + 1))
                cp -r "$dir/res" "target/res/$n"
            fi
            # an R class for each library whose classes read one
            if [ -s "$dir/R.txt" ] || [ -d "$dir/src" ]; then
                packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
            fi ;;
    esac
done
rm -rf target/classes/META-INF
# ViewPagerIndicator's tab indicators don't compile against today's LinearLayout; the app uses
# only CirclePageIndicator, which needs none of them
rm -f target/src/com/viewpagerindicator/{IcsLinearLayout,IconPageIndicator,TabPageIndicator}.java
printf "%s\n" "${packages[@]}" | sort -u | paste -sd: > target/packages
jar cf target/android-libs.jar -C target/classes .
