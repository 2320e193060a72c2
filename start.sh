#!/usr/bin/env bash
# Starts the mod in the stand-in host (stubs/), run/ as the game folder; "test" runs the tests instead.
# Without a display (always for tests) it starts Xvfb :77 at a 2.0 scale (Xft.dpi 192) and :78 at 1.0.
set -e
cd "$(dirname "$0")"
if [ "$1" = test ] || [ -z "$DISPLAY" ]; then
  Xvfb :77 -screen 0 1280x1024x24 -noreset >/dev/null 2>&1 &
  Xvfb :78 -screen 0 1280x1024x24 -noreset >/dev/null 2>&1 &
  trap 'kill $(jobs -p)' EXIT
  export DISPLAY=:77 PLAIN_DISPLAY=:78
  for i in $(seq 50); do xprop -root >/dev/null 2>&1 && break; sleep 0.1; done
  xprop -root -f RESOURCE_MANAGER 8s -set RESOURCE_MANAGER 'Xft.dpi: 192'
fi
if [ "$1" = test ]; then
  mvn -B verify
else
  mvn -B -q compile dependency:build-classpath -Dmdep.includeScope=runtime -Dmdep.outputFile=target/classpath.txt
  mkdir -p run && cd run
  java -Dstubs.onOsx=true -cp ../target/classes:"$(cat ../target/classpath.txt)" net.neoforged.fml.loading.StandInLoader
fi
