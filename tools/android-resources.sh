#!/usr/bin/env bash
# Android build step for a plain-Maven build (no Gradle, no Android SDK).
# Run by exec-maven-plugin in generate-sources, after maven-dependency-plugin
# has copied the AAR dependencies to $OUT/aar/main (compile+runtime scope)
# and $OUT/aar/all (every scope, test included).
#
#  1. unpacks every AAR into $OUT/libs/<name>/
#  2. puts the AARs' classes.jar (and libs/*.jar) on Maven's class paths by
#     extracting them into target/classes (main AARs) and
#     target/test-classes (test-only AARs, e.g. androidx.test:monitor)
#  3. fixes library resources that Debian's aapt (v1) cannot read
#  4. compiles app + library resources with aapt into $OUT/resources.ap_
#  5. writes R.java for the library packages (not for the app package: its
#     R.java is checked in) into $GEN
#  6. writes com/android/tools/test_config.properties for Robolectric
#
# Arguments (all required): BASEDIR BUILD_DIR APP_PACKAGE MIN_SDK TARGET_SDK
set -euo pipefail

BASEDIR=$1
BUILD=$2
APP_PACKAGE=$3
MIN_SDK=$4
TARGET_SDK=$5

OUT=$BUILD/android
GEN=$BUILD/generated-sources/aapt
TEST_CONFIG_DIR=$OUT/test-config
FRAMEWORK_RES=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
SRC_MANIFEST=$BASEDIR/src/main/AndroidManifest.xml
SRC_RES=$BASEDIR/src/main/res
SRC_ASSETS=$BASEDIR/src/main/assets
STAMP=$OUT/.done

command -v aapt >/dev/null || { echo "aapt not found: apt-get install aapt android-framework-res" >&2; exit 1; }
[ -f "$FRAMEWORK_RES" ] || { echo "$FRAMEWORK_RES not found: apt-get install android-framework-res" >&2; exit 1; }
command -v unzip >/dev/null || { echo "unzip not found: apt-get install unzip" >&2; exit 1; }

# Up to date? (same AARs, no newer app resource, manifest, asset or script)
if [ -f "$STAMP" ] && [ -f "$BUILD/classes/.aar-classes" ] && [ -f "$OUT/resources.ap_" ] \
   && [ -z "$(find "$OUT/aar" "$SRC_MANIFEST" "$SRC_RES" "$SRC_ASSETS" "$BASEDIR/tools" "$BASEDIR/src/main/java/${APP_PACKAGE//.//}/R.java" -newer "$STAMP" 2>/dev/null | head -1)" ] \
   && cmp -s "$OUT/aar.list" <(ls "$OUT/aar/main" "$OUT/aar/all" 2>/dev/null); then
  exit 0
fi

rm -rf "$OUT/libs" "$OUT/gen" "$GEN" "$TEST_CONFIG_DIR" "$OUT"/resources*.ap_ "$STAMP"
mkdir -p "$OUT/libs" "$OUT/gen" "$GEN" "$TEST_CONFIG_DIR/com/android/tools" "$BUILD/classes" "$BUILD/test-classes"

# --- 1 + 2: unpack AARs, extract their classes ---------------------------------
unpack() { # $1 = aar file, $2 = classes destination
  local aar=$1 dest=$2 name dir jar
  name=$(basename "$aar" .aar)
  dir=$OUT/libs/$name
  mkdir -p "$dir"
  unzip -q -o "$aar" -d "$dir"
  for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
    # Keep META-INF/*.kotlin_module: Kotlin needs it to see top-level functions
    # (isVisible, doAfterTextChanged, lifecycleScope, ...).
    [ -f "$jar" ] && unzip -q -o "$jar" -d "$dest"
  done
  rm -f "$dest/META-INF/MANIFEST.MF"
  return 0
}
for aar in "$OUT"/aar/main/*.aar; do [ -f "$aar" ] && unpack "$aar" "$BUILD/classes"; done
# aar/all holds the AARs of every scope; those not in aar/main are test-only
# (androidx.test:monitor from Robolectric, espresso-idling-resource).
for aar in "$OUT"/aar/all/*.aar; do
  [ -f "$aar" ] && [ ! -f "$OUT/aar/main/$(basename "$aar")" ] && unpack "$aar" "$BUILD/test-classes"
done
touch "$BUILD/classes/.aar-classes"

# --- 3: make library resources readable by aapt v1 -------------------------------
# aapt2 shorthand <id name="x"/> is unknown to aapt v1.
ID_FILES=$(grep -rlE '<id name=' "$OUT"/libs/*/res 2>/dev/null || true)
if [ -n "$ID_FILES" ]; then
  sed -i -E 's#<id name="([^"]+)"[[:space:]]*/>#<item name="\1" type="id"/>#g' $ID_FILES
fi

# android:localeConfig (API 33) is set in the app's manifest, and
# android:lStar (API 31) is referenced by androidx.core >= 1.7 (styleable
# ColorStateListItem) but missing from the API 29 framework-res.apk.  Give aapt a
# second, tiny "android" package that declares it with its real id 0x01010647
# (android.R.attr.lStar); aapt merges both -I packages, so the styleable
# array gets the real id and the index field ColorStateListItem_android_lStar.
SUPPL=$OUT/framework-supplement
mkdir -p "$SUPPL/res/values"
cat > "$SUPPL/AndroidManifest.xml" <<'EOF'
<?xml version="1.0" encoding="utf-8"?>
<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android" />
EOF
cat > "$SUPPL/res/values/attrs.xml" <<'EOF'
<?xml version="1.0" encoding="utf-8"?>
<resources>
    <attr name="lStar" format="float" />
    <public type="attr" name="lStar" id="0x01010647" />
    <attr name="localeConfig" format="reference" />
    <public type="attr" name="localeConfig" id="0x0101065b" />
</resources>
EOF
aapt package -f -x -M "$SUPPL/AndroidManifest.xml" -S "$SUPPL/res" -F "$SUPPL/framework-supplement.apk"

# --- manifest: add package / uses-sdk when missing (Gradle-style manifests) ----
MANIFEST=$OUT/AndroidManifest.xml
# Gradle's manifest placeholder, as the build would fill it.
sed "s/\${applicationId}/$APP_PACKAGE/g" "$SRC_MANIFEST" > "$MANIFEST"
if ! grep -q 'package="' "$MANIFEST"; then
  sed -i -E "0,/<manifest[[:space:]]/s//<manifest package=\"$APP_PACKAGE\" /" "$MANIFEST"
fi
if ! grep -q '<uses-sdk' "$MANIFEST"; then
  perl -0pi -e "s#(<manifest\\b[^>]*>)#\$1\n    <uses-sdk android:minSdkVersion=\"$MIN_SDK\" android:targetSdkVersion=\"$TARGET_SDK\" />#" "$MANIFEST"
fi

# --- fixed ids: res/values*/public.xml -------------------------------------------
# aapt v1 honours <public type= name= id=> (ids declared in values, not @+id),
# but type id 0x01 must be attr ("First type is not attr!"), whereas aapt2
# (Gradle) sorts types by name, so a checked-in R.java has e.g. anim = 0x01.
# Then: build with that type and attr exchanged in a staged public.xml, and
# exchange them back in the compiled package and the generated R classes.
JAVA=${JAVA_HOME:+$JAVA_HOME/bin/}java
APP_RES=$OUT/app-res
rm -rf "$APP_RES"
[ -d "$SRC_RES" ] && cp -r "$SRC_RES" "$APP_RES"
# Pin every resource that the checked-in R.java names and res defines to R.java's id
# (ids of type "id" are declared too: aapt v1 pins only ids declared in values).
if [ -d "$APP_RES" ]; then
  perl -e '
    my ($r, $res) = @ARGV; my (%have, $type);
    for my $f (glob("$res/values*/*.xml")) {
      open my $h, "<", $f or die; local $/; my $x = <$h>;
      while ($x =~ /<(string-array|integer-array|string|color|array|style|plurals|dimen)\s+name="([^"]+)"/g) {
        my ($k, $nm) = ($1, $2); my $t = $k =~ /array/ ? "array" : $k; (my $n = $nm) =~ tr/./_/; $have{"$t/$n"} = $nm }
    }
    for my $f (glob("$res/*/*")) { $f =~ m{/(\w+)(?:-[^/]*)?/([^/.]+)\.[^/]+$} and $have{"$1/$2"} = $2 }
    open my $h, "<", $r or die;
    print "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n";
    while (<$h>) {
      $type = $1 if /class (\w+) \{/;
      next unless /int (\w+) = (\d+);/;
      my ($n, $id) = ($1, sprintf("0x%08x", $2));
      print "    <item type=\"id\" name=\"$n\" />\n" if $type eq "id";
      my $name = $type eq "id" ? $n : $have{"$type/$n"};
      print "    <public type=\"$type\" name=\"$name\" id=\"$id\" />\n" if defined $name;
    }
    print "</resources>\n";
  ' "$BASEDIR/src/main/java/${APP_PACKAGE//.//}/R.java" "$APP_RES" > "$APP_RES/values/public.xml"
fi
SWAP=""
PUBLIC_FILES=$(grep -lE '<public[[:space:]]' "$APP_RES"/values*/*.xml 2>/dev/null || true)
if [ -n "$PUBLIC_FILES" ]; then
  PINS=$(perl -ne 'while (/<public\b([^>]*)>/g) { my $a=$1; my ($t)=$a=~/type="([^"]+)"/; my ($i)=$a=~/id="0x7f([0-9a-fA-F]{2})/; print "$t ".lc($i)."\n" if $t && defined $i }' $PUBLIC_FILES | sort -u)
  FIRST=$(awk '$2=="01" && $1!="attr" {print $1}' <<<"$PINS" | head -1)
  if [ -n "$FIRST" ]; then
    X=$(awk '$1=="attr" {print $2}' <<<"$PINS" | head -1)
    if [ -z "$X" ]; then
      for i in $(seq 2 255); do
        h=$(printf '%02x' "$i")
        awk -v h="$h" '$2==h {found=1} END {exit !found}' <<<"$PINS" || { X=$h; break; }
      done
    fi
    SWAP="01 $X"
    "$JAVA" "$BASEDIR/tools/SwapResTypeIds.java" text $PUBLIC_FILES -- $SWAP
  fi
fi

# --- 4 + 5: aapt --------------------------------------------------------------
RES_ARGS=()
[ -d "$APP_RES" ] && RES_ARGS+=(-S "$APP_RES")
EXTRA_PACKAGES=()
for dir in "$OUT"/libs/*/; do
  dir=${dir%/}
  [ -d "$dir/res" ] && RES_ARGS+=(-S "$dir/res")
  # R classes are needed for every library that has resource symbols.
  if [ -s "$dir/R.txt" ]; then
    pkg=$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    [ -n "$pkg" ] && [ "$pkg" != "$APP_PACKAGE" ] && EXTRA_PACKAGES+=("$pkg")
  fi
done
ASSET_ARGS=()
[ -d "$SRC_ASSETS" ] && ASSET_ARGS+=(-A "$SRC_ASSETS")
EXTRA=$(printf '%s\n' "${EXTRA_PACKAGES[@]}" | sort -u | paste -sd: -)

set +e
aapt package -f -m --auto-add-overlay \
  -M "$MANIFEST" "${RES_ARGS[@]}" "${ASSET_ARGS[@]}" \
  -I "$FRAMEWORK_RES" -I "$SUPPL/framework-supplement.apk" \
  --min-sdk-version "$MIN_SDK" --target-sdk-version "$TARGET_SDK" \
  --extra-packages "$EXTRA" \
  -J "$OUT/gen" --output-text-symbols "$OUT" \
  -F "$OUT/resources.ap_" > "$OUT/aapt.log" 2>&1
rc=$?
set -e
# The merged "android" packages make aapt log harmless 'ResourceType W' lines.
grep -v 'ResourceType W' "$OUT/aapt.log" >&2 || true
[ $rc -eq 0 ] || { echo "aapt failed ($rc)" >&2; exit $rc; }

if [ -n "$SWAP" ]; then
  mv "$OUT/resources.ap_" "$OUT/resources-aapt.ap_"
  "$JAVA" "$BASEDIR/tools/SwapResTypeIds.java" apk "$OUT/resources-aapt.ap_" "$OUT/resources.ap_" $SWAP
  "$JAVA" "$BASEDIR/tools/SwapResTypeIds.java" text "$OUT/R.txt" $(find "$OUT/gen" -name R.java) -- $SWAP
fi

# Library R classes only: the app's R.java is checked in under src/main/java.
cp -r "$OUT/gen/." "$GEN/"
rm -f "$GEN/${APP_PACKAGE//.//}/R.java"

# --- 6: Robolectric (binary resources) ------------------------------------------
mkdir -p "$OUT/assets"
[ -d "$SRC_ASSETS" ] && cp -r "$SRC_ASSETS/." "$OUT/assets/"
cat > "$TEST_CONFIG_DIR/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$MANIFEST
android_merged_assets=$OUT/assets
android_resource_apk=$OUT/resources.ap_
android_custom_package=$APP_PACKAGE
EOF

ls "$OUT/aar/main" "$OUT/aar/all" 2>/dev/null > "$OUT/aar.list"
touch "$STAMP"
