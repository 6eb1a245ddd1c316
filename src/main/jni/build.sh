#!/bin/sh
# Builds the JNI libraries for the machine it runs on (x86 or Arm) into the folder given as $1:
#   the PTT voice path: lib{speex-encoder,speex-decoder,tft,echoCanceller,amp}.so;
#   the other codecs: lib{amr,aac,ilbc}-{encoder,decoder}.so, libCFMP3Enc.so, libCFMP3Dec.so,
#   libmp3-encoder.so, libg711-{encoder,decoder}.so, lib{H264,mpeg4}-{encoder,decoder}.so,
#   libresizng.so, and the stand-ins libnative-audio-{record,track}.so;
#   and, under the names H264Decoder/H264Encoder load before their own library, links to the
#   machine's libx264, libavutil and libavcodec.
# Needs gcc, a JDK's jni.h, and Debian's libspeex-dev, libspeexdsp-dev, libopencore-amrnb-dev,
# libavcodec-dev, libavutil-dev, libx264-dev, libmp3lame-dev and libmpg123-dev.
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
	ccfrom "$name" "$name" "$@"
}
# ccfrom NAME SOURCE LIBS...: builds libNAME.so from SOURCE.c
ccfrom() {
	name=$1; file=$2; shift 2
	gcc -O2 -fPIC -shared -Wall -I"$jdk/include" -I"$jdk/include/linux" \
		-o "$out/lib$name.so" "$src/$file.c" "$@"
}
# provide NAME LIB: libNAME.so as a link to the machine's LIB (e.g. libx264.so)
provide() {
	ln -sf "$(readlink -f "$(gcc -print-file-name="$2")")" "$out/lib$1.so"
}
cc speex-encoder -lspeex
cc speex-decoder -lspeex
cc echoCanceller -lspeexdsp
cc tft -lm
cc amp -lm
cc amr-encoder -lopencore-amrnb
cc amr-decoder -lopencore-amrnb
cc aac-encoder -lavcodec -lavutil
cc aac-decoder -lavcodec -lavutil
cc ilbc-decoder -lavcodec -lavutil
cc ilbc-encoder
cc CFMP3Enc -lmp3lame
cc mp3-encoder -lmp3lame
cc CFMP3Dec -lmpg123
cc g711-encoder
cc g711-decoder
# VideoDecoder's and VideoEncoder's natives serve both codecs (see the sources' heads)
ccfrom H264-decoder video-decoder -lavcodec -lavutil
ccfrom mpeg4-decoder video-decoder -lavcodec -lavutil
ccfrom H264-encoder video-encoder -lx264 -lavcodec -lavutil
ccfrom mpeg4-encoder video-encoder -lx264 -lavcodec -lavutil
provide x264-140 libx264.so
provide avutil-52 libavutil.so
provide avcodec-55 libavcodec.so
cc resizng
cc native-audio-record -lpthread
cc native-audio-track
