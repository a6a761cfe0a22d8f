#!/usr/bin/env bash
# Some androidx POMs name an Android library (an AAR) without <type>aar</type>, so Maven also asks
# for a jar that the registry doesn't have. This gives each such name an empty jar in the local
# repository (the AAR's classes reach the class path through build/aapt.sh), until all resolve.
set -uo pipefail
cd "$(dirname "$0")/.."
empty=$(mktemp -d)/empty.jar
(cd "$(dirname "$empty")" && mkdir -p e && jar cf empty.jar -C e .)
for round in $(seq 1 10); do
  out=$(mvn -B -q dependency:resolve -Dclassifier= 2>&1)
  missing=$(echo "$out" | sed -n 's/.*could not be resolved: \(.*\)/\1/p' | head -1 | sed 's/: .*//; s/,//g')
  [ -z "$missing" ] && { echo "$out" | grep -q ERROR && { echo "$out" | tail -20; exit 1; }; exit 0; }
  for c in $missing; do
    IFS=: read -r g a t v <<< "$c"
    mvn -B -q dependency:get -Dtransitive=false -Dartifact="$g:$a:$v:aar" >/dev/null 2>&1 || { echo "no aar for $c" >&2; exit 1; }
    mvn -B -q install:install-file -Dfile="$empty" -DgroupId="$g" -DartifactId="$a" -Dversion="$v" -Dpackaging=jar -DgeneratePom=false >/dev/null || exit 1
  done
done
exit 1
