#!/usr/bin/env bash
# Run by the build (pom.xml) after Maven has copied the AARs to target/aars: puts each AAR's classes
# on the class path (test-only AARs on the test class path) and runs Debian's aapt once over the
# app's and the libraries' resources. It writes the libraries' R classes (the app keeps its own
# R.java, whose ids res/values/public.xml pins) and target/resources.ap_, which Robolectric loads.
set -euo pipefail
t=target; gen=$t/generated-sources/r; work=$t/aar-res
rm -rf "$work" "$gen"; mkdir -p "$work" "$gen" $t/classes $t/test-classes
dirs=(); packages=()
for aar in $t/aars/all/*.aar; do
  name=$(basename "$aar" .aar); dir=$work/$name
  unzip -qo "$aar" -d "$dir"
  dest=$t/test-classes; [ -f "$t/aars/main/$name.aar" ] && dest=$t/classes
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do [ -f "$jar" ] && unzip -qo "$jar" -d "$dest"; done
  if [ -d "$dir/res" ]; then
    # Debian's aapt reads neither the short <id name="x"/> form nor android:lStar (API 31).
    find "$dir/res" -path '*values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]+)" */>#<item name="\1" type="id"/>#g; /android:lStar/d' {} +
    dirs+=(-S "$dir/res")
  fi
  [ -s "$dir/R.txt" ] && packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
done
aapt package -f --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml -S src/main/res "${dirs[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd:)" -m -J "$gen" -F $t/resources.ap_
rm -f "$gen/ru/syvirel/app/R.java"
