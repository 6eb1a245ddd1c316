#!/usr/bin/env bash
# Starts the program: builds it, starts the stand-in PTT server (stubs/pttserver) on 127.0.0.1 with its
# sample data unless one already answers, and runs the app under Robolectric from its launcher activity.
# usage: ./start.sh [--no-build] USER PASSWORD [SERVER] [SECONDS]
#        ./start.sh [--no-build] --activity CLASS [SECONDS]   (a screen nothing in the app opens, by explicit intent)
# Screens are saved under target/screens; each screen's visible text is printed.
set -euo pipefail
cd "$(dirname "$0")"
build=1
if [ "${1:-}" = "--no-build" ]; then build=0; shift; fi
props=()
if [ "${1:-}" = "--activity" ]; then
  props+=("-Dapp.activity=$2" "-Dapp.seconds=${3:-30}")
else
  props+=("-Dapp.user=${1:?user id}" "-Dapp.password=${2:?password}" "-Dapp.server=${3:-127.0.0.1}" "-Dapp.seconds=${4:-60}")
fi
if [ $build = 1 ]; then mvn -B -q -DskipTests test-compile; fi
if ! (exec 3<>/dev/tcp/127.0.0.1/18080) 2>/dev/null; then
  java -cp target/classes com.zalmemex.stub.ptt.PttStandInServer --http-port 18080 --rtsp-port 8554 > target/pttserver.log 2>&1 &
  server=$!
  trap 'kill $server' EXIT
  sleep 1
fi
mvn -B -q -o surefire:test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false "${props[@]}"
