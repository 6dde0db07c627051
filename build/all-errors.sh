#!/usr/bin/env bash
# Compiles every file of src/main/java (ignoring build/excluded.txt) with stubs/ and the generated R classes:
# Kotlin first, then javac over the Java files. Prints the error count per folder, or, given a folder
# (relative to src/main/java, e.g. com/galvivo/auth), that folder's errors.
# Output goes to $ALL_OUT (default target/all), so several can run beside each other and the normal build.
set -uo pipefail
cd "$(dirname "$0")/.."
out=${ALL_OUT:-target/all}
mkdir -p "$out"
bd="$PWD/$out/build"
mvn -q -B -Dkotlin.compiler.daemon=false -Dbuild.dir="$bd" initialize dependency:build-classpath \
  -Dmdep.outputFile="$out/cp.txt" -Dmdep.includeScope=compile >/dev/null || exit 1
[ -s "$out/kotlinc-cp.txt" ] || mvn -q -B -f build/kotlinc-pom.xml dependency:build-classpath \
  -Dmdep.outputFile="$PWD/$out/kotlinc-cp.txt" >/dev/null || exit 1
aarjars=$(ls "$bd"/aars/*/classes.jar "$bd"/aars/*/libs/*.jar 2>/dev/null | grep -v '/monitor/' | tr '\n' ':')
cp="$(cat "$out/cp.txt"):$aarjars"
srcs=(src/main/java "$bd/generated-sources/aapt")
[ -d stubs ] && srcs+=(stubs)
rm -rf "$out/kt" "$out/java"; mkdir -p "$out/kt" "$out/java"
java -Xmx6g -Xss8m -cp "$(cat "$out/kotlinc-cp.txt")" org.jetbrains.kotlin.cli.jvm.K2JVMCompiler \
  -no-stdlib -no-reflect -jvm-target 17 -Xnullability-annotations=@android.annotation:warn -Xsuppress-version-warnings -nowarn -classpath "$cp" -d "$out/kt" "${srcs[@]}" \
  > "$out/kotlin.log" 2>&1
# javac sees the Kotlin classes of this run, or those of the normal build when this run's Kotlin failed
ktout="$out/kt"; [ -n "$(ls -A "$out/kt")" ] || ktout=target/classes
find "${srcs[@]}" -name '*.java' > "$out/java-files.txt"
javac -nowarn -Xmaxerrs 100000 -proc:none --release 17 -encoding UTF-8 -cp "$cp:$ktout" -d "$out/java" \
  @"$out/java-files.txt" > "$out/javac.log" 2>&1
{ grep -E '^[^ ]+\.kt:[0-9]+:[0-9]+: error:' "$out/kotlin.log"; grep -E '^[^ ]+\.java:[0-9]+: error:' "$out/javac.log"; } \
  | sed -E "s#^(src/main/java/|$bd/generated-sources/aapt/)##" > "$out/errors.txt"
if [ $# -gt 0 ]; then
  grep -E "^${1%/}/" "$out/errors.txt"
else
  grep -E 'error: (exception|java.lang)' "$out/kotlin.log" | head -3
  sed -E 's#/[^/]+:[0-9].*##' "$out/errors.txt" | sort | uniq -c | sort -k2
  echo "total: $(wc -l < "$out/errors.txt") errors (kotlin $(grep -c ': error:' "$out/kotlin.log"), javac $(grep -c ': error:' "$out/javac.log"))"
fi
