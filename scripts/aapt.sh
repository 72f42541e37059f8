#!/bin/bash
# Puts the AARs that Maven copied to target/aars onto the class path (their classes.jar and libs/*.jar
# unpacked into target/classes), merges their res/ with the app's through Debian's aapt, and compiles R.
set -e
cd "$(dirname "$0")/.."
T=target
FW=/usr/share/android-framework-res/framework-res.apk
[ -f "$FW" ] || { echo "aapt.sh: needs 'apt-get install -y aapt android-framework-res'" >&2; exit 1; }
mkdir -p $T/classes $T/r
# A new pom may bring other versions: start the unpacked copies anew.
if [ ! -f $T/aar/.stamp ] || [ pom.xml -nt $T/aar/.stamp ]; then
    rm -rf $T/aar $T/resources.ap_
    mkdir -p $T/aar
    for a in $T/aars/*.aar; do
        d=$T/aar/$(basename "$a" .aar)
        mkdir -p "$d" && unzip -qo "$a" -d "$d"
        for j in "$d"/classes.jar "$d"/libs/*.jar; do
            [ -f "$j" ] && unzip -qo "$j" -d $T/classes -x 'META-INF/*'
        done
        if [ -d "$d/res" ]; then
            # aapt 1 reads what aapt2 was given: patch the text it rejects.
            rm -rf "$d"/res/*-v3? "$d"/res/*-v3?-*
            find "$d/res" -name '*.xml' -print0 | xargs -0 -r sed -i -E \
                -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
                -e 's#(<attr name="android:[^"]*") format="[^"]*"#\1#g' \
                -e 's#<attr format="[^"]*" (name="android:[^"]*")#<attr \1#g' \
                -e 's#<dimen name="([^"]*)">([0-9.]+%)</dimen>#<item type="dimen" format="fraction" name="\1">\2</item>#g'
            find "$d/res" -path '*/layout*' -name '*.xml' -print0 | xargs -0 -r sed -i -e 's#"@id/#"@+id/#g'
        fi
    done
    touch $T/aar/.stamp
fi
# Run aapt when the app's resources, manifest or the libraries changed.
if [ -f $T/resources.ap_ ] && [ -z "$(find src/main/res src/main/AndroidManifest.xml $T/aar/.stamp -newer $T/resources.ap_ 2>/dev/null | head -1)" ]; then
    exit 0
fi
S=(-S src/main/res)
P=()
for d in $(ls -d $T/aar/*/ | sort); do
    [ -d "$d/res" ] && S+=(-S "$d/res")
    if [ -s "$d/R.txt" ]; then
        pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
        P+=("$pkg")
    fi
done
rm -rf $T/r && mkdir -p $T/r
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I $FW "${S[@]}" \
    --extra-packages "$(printf '%s\n' "${P[@]}" | sort -u | paste -sd:)" -J $T/r -F $T/resources.ap_.tmp
find $T/r -name R.java > $T/r-files.txt
javac -nowarn -J-Xmx2g -encoding UTF-8 -d $T/classes @$T/r-files.txt
mv $T/resources.ap_.tmp $T/resources.ap_
# R's ids are constants inlined into the app's classes: make them compile anew.
rm -rf $T/maven-status $T/test-classes
for f in $(find src/main/java stubs/java -name '*.java' 2>/dev/null); do
    b=$T/classes/${f#*/java/}; b=${b%.java}
    rm -f "$b.class" "$b"\$*.class
done
