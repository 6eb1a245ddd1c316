#!/bin/sh
# Builds the JNI libraries of the PTT voice path for the machine it runs on (x86 or Arm):
#   lib{speex-encoder,speex-decoder,tft,echoCanceller,amp}.so into the folder given as $1.
# Needs gcc, a JDK's jni.h, and Debian's libspeex-dev and libspeexdsp-dev.
set -e
out=${1:?usage: build.sh <output dir>}
src=$(cd "$(dirname "$0")" && pwd)
jdk=${JAVA_HOME:-}
if [ ! -f "$jdk/include/jni.h" ]; then
	jdk=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
fi
mkdir -p "$out"
cc() {
	name=$1; shift
	gcc -O2 -fPIC -shared -Wall -I"$jdk/include" -I"$jdk/include/linux" \
		-o "$out/lib$name.so" "$src/$name.c" "$@"
}
cc speex-encoder -lspeex
cc speex-decoder -lspeex
cc echoCanceller -lspeexdsp
cc tft -lm
cc amp -lm
