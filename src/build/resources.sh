#!/usr/bin/env bash
# Unpacks the AARs that Maven copied into target/, puts their classes into the build's classes
# (androidx.test:monitor into the test classes), and links the app's resources with theirs through
# Debian's aapt into target/app-resources.apk, which Robolectric loads. aapt writes R.java for the
# libraries only: the app's, coordinatorlayout's and recyclerview's R.java are committed.
set -e
framework=$1
t=$PWD/target
rm -rf "$t/aars" "$t/aapt-r" "$t/generated-sources/aapt"
mkdir -p "$t/aapt-r" "$t/generated-sources/aapt" "$t/classes" "$t/test-classes"
unpack() {
  for a in "$t/$1"/*.aar; do
    d=$t/aars/$(basename "$a" .aar); mkdir -p "$d"; (cd "$d" && jar xf "$a")
    if [ -f "$d/classes.jar" ]; then (cd "$t/$2" && jar xf "$d/classes.jar"); fi
  done
}
unpack test-aar-files test-classes
rm -rf "$t/aars"
unpack aar-files classes
res=(); pkgs=
for d in "$t"/aars/*/; do
  if [ -d "$d/res" ]; then res+=(-S "$d/res"); fi
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)
  # An R class only for a library that has resources (a non-empty R.txt), each package once.
  case $p in androidx.coordinatorlayout|androidx.recyclerview|'') ;; *) [ -s "$d/R.txt" ] && [[ ":$pkgs:" != *":$p:"* ]] && pkgs=$pkgs:$p ;; esac
done
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I "$framework" -F "$t/app-resources.apk" -J "$t/aapt-r" --extra-packages "${pkgs#:}"
rm -rf "$t/aapt-r/com/melvora" "$t/aapt-r/androidx/coordinatorlayout" "$t/aapt-r/androidx/recyclerview"
cp -r "$t/aapt-r/." "$t/generated-sources/aapt/"
