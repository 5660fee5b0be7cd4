#!/bin/bash
# Unpacks the AARs Maven copied, makes their resources readable by Debian's aapt (API 29 era),
# and runs aapt: R classes for each library package and the resource apk Robolectric loads.
# Usage: build/aapt.sh TARGET_DIR
set -e
t=$1; aar=$t/aar; fw=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$aar" "$t/classes"
for f in "$t"/aars/*.aar; do
  d=$aar/$(basename "$f" .aar)
  [ -d "$d" ] && continue
  unzip -qo "$f" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$t/classes"
  [ -d "$d/res" ] || continue
  find "$d/res" -maxdepth 1 -type d -name "*-v3[0-9]*" -exec rm -rf {} +
  grep -rlZ "layout_constraint" "$d/res" --include="*.xml" | xargs -0r rm -f  # ConstraintLayout layouts (unused)
  # attributes newer than framework-res, <id>/<macro> tags that aapt 1 does not know
  m=$d/res/values/values.xml
  if [ -f "$m" ] && grep -q '<macro ' "$m"; then
    sed -n 's/.*<macro name="\([^"]*\)">\(.*\)<\/macro>.*/s|@macro\/\1\\([<"]\\)|\2\\1|g/p' "$m" > "$d/macros.sed"
    for i in 1 2 3; do find "$d/res" -name '*.xml' -exec sed -i -f "$d/macros.sed" {} +; done
  fi
  find "$d/res" -name '*.xml' -exec sed -i -E \
    -e 's/\s*android:lStar="[^"]*"//g; /<attr name="android:lStar"\/>/d; /<macro /d' \
    -e 's/>([0-9.]+)%<\/dimen>/>\1dp<\/dimen>/' \
    -e 's/="@id\//="@+id\//g' \
    -e 's/<id name="([^"]*)"\s*\/>/<item type="id" name="\1"\/>/g' {} +
done
res=""; pk=""
for d in "$aar"/*/; do
  [ -d "$d/res" ] || continue
  res="$res -S $d/res"
  pk="$pk:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"
done
mkdir -p "$t/generated-sources/r"
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml \
  -S src/main/res $res -I $fw -J "$t/generated-sources/r" --extra-packages "${pk#:}" -F "$t/app.ap_"
# the app's R.java is hand-written; public.xml keeps aapt's ids equal to it
rm -f "$t/generated-sources/r/hu/melnelix/app/R.java"
# framework-res has no android:lStar (API 31), but androidx.core reads that styleable index: point
# it at the library's own lStar attribute
find "$t/generated-sources/r" -name R.java -exec sed -i -E \
  's/^(\s*public static (final )?int ColorStateListItem_)lStar(\s*=\s*[0-9]+;)/&\n\1android_lStar\3/' {} +
