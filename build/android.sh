#!/bin/sh
# Maven cannot resolve androidx AARs transitively, so this fetches the flat list in
# android-libraries.txt without transitives, unzips their classes into target/classes, and makes
# the R classes and target/app.apk (read by Robolectric) with Debian's aapt.
set -e
T=target/android
mkdir -p $T target/classes
if [ ! -f $T/fetched ] || [ build/android-libraries.txt -nt $T/fetched ]; then
  { echo '<project><modelVersion>4.0.0</modelVersion><groupId>x</groupId><artifactId>x</artifactId><version>1</version><dependencies>'
    while IFS=: read g a v t; do
      echo "<dependency><groupId>$g</groupId><artifactId>$a</artifactId><version>$v</version><type>${t:-aar}</type><exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>"
    done < build/android-libraries.txt
    echo '</dependencies></project>'; } > $T/pom.xml
  rm -rf $T/lib $T/aar
  mvn -B -q -f $T/pom.xml dependency:copy-dependencies -DoutputDirectory="$PWD/$T/lib"
  for f in $T/lib/*.jar; do unzip -qo "$f" -d target/classes; done
  for f in $T/lib/*.aar; do
    d=$T/aar/$(basename "$f" .aar)
    mkdir -p "$d" && unzip -qo "$f" -d "$d"
    [ ! -f "$d/classes.jar" ] || unzip -qo "$d/classes.jar" -d target/classes
    [ ! -f "$d/res/values/values.xml" ] || sed -i -e 's/<id /<item type="id" /g' -e 's#<attr name="android:lStar"/>##' "$d/res/values/values.xml"
  done
  touch $T/fetched
fi
res=""; packages=""
for d in $T/aar/*; do
  [ ! -d "$d/res" ] || res="$res -S $d/res"
  [ ! -s "$d/R.txt" ] || packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")"
done
rm -rf $T/r && mkdir -p $T/r
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml $res -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk -J $T/r -F target/app.apk --extra-packages "${packages#:}"
javac -nowarn -d target/classes $(find $T/r -name R.java)
