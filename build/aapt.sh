#!/usr/bin/env bash
# Runs Debian's aapt on the app's resources and the AARs' res/ (unpacked by maven-dependency-plugin):
# writes R into yo.app, every package the code imports R from and every library package, and the
# compiled resources that Robolectric loads; takes classes.jar and res/ out of each AAR and puts the AARs' classes on the class path (target/classes).
set -euo pipefail
base=$1
target=$2
aars=$target/aar
# when the build's AARs change (another version), all of them are taken out anew, with R and the class path
aar_list=$(cd "$target/aar-files" && ls)
if [ "$aar_list" != "$(cat "$target/aar-files.txt" 2>/dev/null)" ]; then
    rm -rf "$aars" "$target/aar-classes.done" "$target/aapt.stamp"
    echo "$aar_list" > "$target/aar-files.txt"
fi
for aar in "$target"/aar-files/*.aar; do
    dir=$aars/$(basename "$aar" .aar)
    if [ ! -d "$dir" ]; then
        mkdir -p "$dir"
        unzip -qo "$aar" 'classes.jar' 'libs/*' 'res/*' 'AndroidManifest.xml' -d "$dir" 2>/dev/null || true
        # aapt2 writes <id name=".."/>, which aapt reads as <item type="id" name=".."/>
        find "$dir" -path '*/res/values*' -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
        # aapt reads a format on a framework attribute's use as a new definition of it
        find "$dir" -path '*/res/values*' -name '*.xml' -exec sed -i 's/<attr format="[a-z|]*" name="android:/<attr name="android:/g' {} +
        # aapt takes a fraction only in an item that says so
        find "$dir" -path '*/res/values*' -name '*.xml' -exec sed -i 's|<dimen name="\([^"]*\)">\([0-9.]*%\)</dimen>|<item format="fraction" name="\1" type="dimen">\2</item>|g' {} +
        # Android 12's resources (material's Material3 dynamic colours) name Android 12's system
        # colours, which Android 10's framework-res lacks
        rm -rf "$dir"/res/*-v31
        # aapt finds no id that its layout uses before it defines it (aapt2 does)
        find "$dir" -path '*/res/layout*' -name '*.xml' -exec sed -i 's/"@id\//"@+id\//g' {} +
    fi
done
fw=/usr/share/android-framework-res/framework-res.apk
app_pkgs="app:app.res:app.services:app.ui.weather:landscape:landscapeui:locationsearch:res:va:weather:weatherui"

res_args=(-S "$base/src/main/res")
pkgs=$app_pkgs
for dir in "$aars"/*/; do
    [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ] && res_args+=(-S "$dir/res")
    if [ -f "$dir/AndroidManifest.xml" ]; then
        p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
        [ -n "$p" ] && pkgs="$pkgs:$p"
    fi
done
assets=()
[ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")

stamp=$target/aapt.stamp
if [ ! -f "$stamp" ] || [ -n "$(find "$base/src/main/res" "$base/src/main/AndroidManifest.xml" ${assets[@]:+"$base/src/main/assets"} -newer "$stamp" 2>/dev/null | head -1)" ]; then
    rm -rf "$target/generated-sources/r"
    mkdir -p "$target/generated-sources/r"
    aapt package -f -m --auto-add-overlay --no-version-vectors \
        -M "$base/src/main/AndroidManifest.xml" "${res_args[@]}" "${assets[@]}" \
        -I "$fw" -J "$target/generated-sources/r" -F "$target/resources.ap_" \
        --extra-packages "$pkgs"
    # every R that aapt writes is the same but for its package: yo.app.R keeps the fields, the others
    # name its classes as their supertypes (the JVM finds a static field in a supertype too)
    main_r=$target/generated-sources/r/yo/app/R.java
    sed -i 's/public static final class \([a-z_]*\) {/public static class \1 {/' "$main_r"
    classes=$(sed -n 's/^    public static class \([a-z_]*\) {/\1/p' "$main_r")
    find "$target/generated-sources/r" -name R.java ! -path "$main_r" | while read -r r; do
        pkg=$(sed -n 's/^package \(.*\);/\1/p' "$r")
        { echo "package $pkg;"; echo "public final class R {"
          for c in $classes; do echo "    public static final class $c extends yo.app.R.$c {}"; done
          echo "}"; } > "$r"
    done
    touch "$stamp"
fi

# the AARs' classes.jar (and libs/*.jar) on the class path of kotlinc, javac and the tests; the
# output folder starts from them anew each build, so no class of an earlier build stays behind
if [ ! -f "$target/aar-classes.done" ]; then
    rm -rf "$target/aar-classes"
    mkdir -p "$target/aar-classes"
    find "$aars" -name '*.jar' | while read -r jar; do
        unzip -qo "$jar" -x 'META-INF/MANIFEST.MF' 'META-INF/*.SF' 'META-INF/*.RSA' 'META-INF/*.version' -d "$target/aar-classes"
    done
    touch "$target/aar-classes.done"
fi
rm -rf "$target/classes"
cp -al "$target/aar-classes" "$target/classes"

# the build's list: build/sources/*.txt name the folders and files (below src/main/java, or below
# stubs/java where the entry starts with stubs/) that compile; their files are linked into
# target/src/main/java, which kotlinc and javac compile
rm -rf "$target/src"
mkdir -p "$target/src/main/java"
cat "$base"/build/sources/*.txt | sed 's/#.*//; s/[[:space:]]*$//' | grep -v '^$' | while read -r entry; do
    root=$base/src/main/java
    case "$entry" in stubs/*) root=$base/stubs/java; entry=${entry#stubs/} ;; esac
    (cd "$root" && find "$entry" -type f \( -name '*.kt' -o -name '*.java' \)) | while read -r file; do
        mkdir -p "$target/src/main/java/$(dirname "$file")"
        ln -sf "$root/$file" "$target/src/main/java/$file"
    done
done

# Robolectric reads the compiled resources from this file on the test class path
mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_resources=$base/src/main/res
android_merged_assets=$base/src/main/assets
android_resource_apk=$target/resources.ap_
android_custom_package=yo.app
PROPS
