#!/bin/bash
# Called by the pom (generate-sources): unpacks the AARs that Maven copied to target/aar, puts their
# classes in target/classes, and has Debian's aapt make R (the app's, under com.neogls.prismandroid,
# and each AAR package's) and target/app.ap_, the resource apk that Robolectric loads.
set -e
cd "$(dirname "$0")"
t=target; res=(); pkgs=()
for a in $t/aar/*.aar; do
	d=$t/aar/$(basename "$a" .aar); rm -rf "$d"; unzip -qo "$a" -d "$d"
	[ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d $t/classes
	if [ -d "$d/res" ]; then
		# aapt v1 reads <item type="id"/>, not the <id/> shorthand
		find "$d/res" -path '*values*.xml' -exec sed -i 's/<id name="\([^"]*\)"\s*\/>/<item name="\1" type="id"\/>/g' {} +
		res+=(-S "$d/res"); pkgs+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml"))
	fi
done
mkdir -p $t/generated-sources/r
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
	-I /usr/share/android-framework-res/framework-res.apk --custom-package com.neogls.prismandroid \
	--extra-packages "$(IFS=:; echo "${pkgs[*]}")" -J $t/generated-sources/r -F $t/app.ap_
