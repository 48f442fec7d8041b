#!/usr/bin/env bash
# Builds the MIDlet and starts it in MicroEmulator at 240x320 (under Xvfb when there is no display).
set -e
cd "$(dirname "$0")"
mvn -B -q package -DskipTests
ME=~/.m2/repository/org/microemu/microemulator/2.0.4/microemulator-2.0.4.jar
if [ -z "$DISPLAY" ]; then
  command -v Xvfb >/dev/null || { apt-get update -qq && apt-get install -y -qq xvfb >/dev/null; }
  Xvfb :99 -screen 0 640x480x24 & export DISPLAY=:99; sleep 1
fi
exec java -Duser.home="$PWD/target/home" -cp "$ME:target/program-1.0.jar" org.microemu.app.Main \
  --resizableDevice 240 320 GMIDlet --propertiesjad Program.jad "$@"
