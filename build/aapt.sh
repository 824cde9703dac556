#!/usr/bin/env bash
# Unpacks the AARs that Maven copied into target/aars (classes into the class folders, test-only
# ones into test-classes), then runs Debian's aapt once: R for the app and for every library
# package, and the resources apk that Robolectric reads.
set -e
T=target
FRAMEWORK_RES=/usr/share/android-framework-res/framework-res.apk
rm -rf $T/aars/x
mkdir -p $T/aars/x $T/classes $T/test-classes $T/generated-sources/r
res=()
pkgs=()
for scope in main test; do
    out=$T/classes
    [ $scope = test ] && out=$T/test-classes
    for aar in $(find $T/aars/$scope -name '*.aar' | sort); do
        d=$T/aars/x/$(basename "$aar" .aar)
        mkdir -p "$d"
        unzip -qo "$aar" -d "$d"
        for j in "$d"/classes.jar "$d"/libs/*.jar; do
            if [ -f "$j" ]; then unzip -qo "$j" -d $out -x 'META-INF/*'; fi
        done
        [ $scope = main ] || continue
        if [ -d "$d/res" ]; then
            # aapt v1 rejects the <id name="x"/> shorthand of newer libraries.
            find "$d/res" -path '*/values*' -name '*.xml' \
                -exec sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
            res+=(-S "$d/res")
        fi
        pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
    done
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I $FRAMEWORK_RES \
    -S src/main/res "${res[@]}" -J $T/generated-sources/r \
    --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -F $T/resources.ap_
