#!/bin/bash
# Unpacks the support-library AARs that Maven copied to target/aar, puts their classes on the
# class path (target/classes) and makes R for the app and every library package with Debian's
# aapt, plus the resource package Robolectric reads.
set -e
base="$1"
framework="$2"
target="$base/target"
mkdir -p "$target/classes" "$target/test-classes" "$target/generated-sources/r" "$target/aar-unpacked"
resdirs=()
packages=()
for aar in "$target"/aar/*.aar; do
	name=$(basename "$aar" .aar)
	dir="$target/aar-unpacked/$name"
	if [ ! -d "$dir" ]; then
		mkdir -p "$dir"
		unzip -q -o "$aar" -d "$dir"
	fi
	if [ -f "$dir/classes.jar" ]; then
		unzip -q -o "$dir/classes.jar" -d "$target/classes"
	fi
	if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
		resdirs+=(-S "$dir/res")
		packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
	fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
	-M "$base/src/main/AndroidManifest.xml" \
	-S "$base/src/main/res" "${resdirs[@]}" \
	-A "$base/src/main/assets" \
	-I "$framework" \
	-J "$target/generated-sources/r" \
	--extra-packages "$extra" \
	-F "$target/resources.ap_"
mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.mivorio.dev704580.app771072
PROPS
