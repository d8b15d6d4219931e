#!/usr/bin/env bash
# Unpacks the AndroidX AARs on the class path and makes R with Debian's aapt.
# Argument: Maven's target directory.
set -eu
T="$1"
cd "$(dirname "$0")/.."
mkdir -p "$T/aars" "$T/classes" "$T/test-classes" "$T/generated-sources/r"
pkgs=""
res=()
unpack() { # list-file destination-of-classes want-res
  local list="$1" dest="$2" want="$3" aar name dir
  [ -f "$list" ] || return 0
  for aar in $(tr ':' ' ' < "$list"); do
    name=$(basename "$aar" .aar)
    dir="$T/aars/$name"
    if [ "$want" = main ] || ! grep -F "$aar" "$T/aars-main.txt" >/dev/null; then
      [ -d "$dir" ] || unzip -q -o "$aar" -d "$dir"
      [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$dest" -x 'META-INF/*' 2>/dev/null || true
    fi
    if [ "$want" = main ] && [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
      find "$dir/res" -name 'values*.xml' -exec sed -i -E 's#<id name="([^"]*)"\s*/>#<item name="\1" type="id"/>#g' {} +
      res+=(-S "$dir/res")
      pkgs="$pkgs:$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)"
    fi
  done
}
unpack "$T/aars-main.txt" "$T/classes" main
unpack "$T/aars-all.txt" "$T/test-classes" test
aapt package -f -m --auto-add-overlay --extra-packages "${pkgs#:}" \
  -J "$T/generated-sources/r" -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -F "$T/resources.ap_"
