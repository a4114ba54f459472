#!/bin/bash
# Unpacks the AAR dependencies onto the class path and runs aapt: R.java and the resource apk.
# Called by Maven (maven-antrun-plugin, generate-sources) with the build directory.
set -e
T="$1"
mkdir -p "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r"
RES=()
PKGS=()
XRES=()
XPKGS=()
for aar in "$T"/aars/*.aar; do
	d="${aar%.aar}"
	if [ ! -d "$d" ]; then
		mkdir -p "$d"
		unzip -q -o "$aar" -d "$d"
	fi
	case "$(basename "$d")" in androidx.test*) out="$T/test-classes" ;; *) out="$T/classes" ;; esac
	for jar in "$d"/classes.jar "$d"/libs/*.jar; do
		[ -f "$jar" ] && { unzip -q -o "$jar" -x "META-INF/*" -d "$out" || [ $? -eq 11 ]; }
	done
	if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
		pkg="$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"
		# androidx repeats the support library's attributes in other formats: its R classes come
		# from a run of their own, and only the support library's resources go into the apk
		case "$pkg" in
			androidx.*) XRES+=(-S "$d/res"); XPKGS+=("$pkg") ;;
			*) RES+=(-S "$d/res"); PKGS+=("$pkg") ;;
		esac
	fi
done
EXTRA=$(IFS=:; echo "${PKGS[*]}")
aapt package -f -m --auto-add-overlay -J "$T/generated-sources/r" -M src/main/AndroidManifest.xml \
	-S src/main/res "${RES[@]}" ${EXTRA:+--extra-packages "$EXTRA"} \
	-I /usr/share/android-framework-res/framework-res.apk -F "$T/resources.ap_"
if [ ${#XPKGS[@]} -gt 0 ]; then
	rm -rf "$T/aapt-androidx"
	mkdir -p "$T/aapt-androidx"
	echo '<manifest package="r.androidx" />' > "$T/aapt-androidx/AndroidManifest.xml"
	aapt package -f -m --auto-add-overlay -J "$T/aapt-androidx" -M "$T/aapt-androidx/AndroidManifest.xml" \
		"${XRES[@]}" --extra-packages "$(IFS=:; echo "${XPKGS[*]}")" \
		-I /usr/share/android-framework-res/framework-res.apk
	cp -r "$T/aapt-androidx/androidx" "$T/generated-sources/r/"
fi
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
PROPS
