/*
 * libCFMP3Enc: natives of com.zalmemex.tblock.poa.codec.CFMP3Enc, on LAME.
 * configure takes {0, 0, sampleRate, channels, bitsPerSample, bitrate in bit/s};
 * getEncoderConfiguration gives back the same layout with [3] set to the PCM bytes of one MP3
 * frame (576 or 1152 samples per channel), which is what one encode call consumes: CFMP3Enc
 * buffers its 320-byte chunks and drops that many bytes after each successful call. With less
 * than a frame buffered encode returns -1 and CFMP3Enc keeps the bytes for the next call.
 * The output is plain MPEG audio frames without a Xing/LAME tag; a call may return 0 bytes
 * while LAME fills its bit reservoir.
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <lame/lame.h>
#include "pcm.h"

typedef struct {
	lame_global_flags *lame;
	int sampleRate;
	int channels;
	int bitrate;
	int frameSamples;       /* samples per channel in one MP3 frame */
	short *pcm;
} Mp3Enc;

/* long initialize(): the handle, -1 on failure. */
JNIEXPORT jlong JNICALL
Java_com_zalmemex_tblock_poa_codec_CFMP3Enc_initialize(JNIEnv *env, jobject obj)
{
	Mp3Enc *enc = calloc(1, sizeof(Mp3Enc));

	if (enc == NULL)
		return -1;
	enc->lame = lame_init();
	if (enc->lame == NULL) {
		free(enc);
		return -1;
	}
	return (jlong) (intptr_t) enc;
}

/* int configure(int[] conf, int confSize, long handle): 0, or -1 for settings LAME refuses. */
JNIEXPORT jint JNICALL
Java_com_zalmemex_tblock_poa_codec_CFMP3Enc_configure(JNIEnv *env, jobject obj, jintArray conf,
		jint confSize, jlong handle)
{
	Mp3Enc *enc = (Mp3Enc *) (intptr_t) handle;
	jint c[6];

	if (enc == NULL || conf == NULL || confSize < 6 || (*env)->GetArrayLength(env, conf) < 6)
		return -1;
	(*env)->GetIntArrayRegion(env, conf, 0, 6, c);
	if (c[2] <= 0 || c[3] < 1 || c[3] > 2 || (c[4] != 0 && c[4] != 16))
		return -1;
	enc->sampleRate = c[2];
	enc->channels = c[3];
	enc->bitrate = c[5] > 0 ? c[5] : 16384;
	lame_set_in_samplerate(enc->lame, enc->sampleRate);
	lame_set_out_samplerate(enc->lame, enc->sampleRate);
	lame_set_num_channels(enc->lame, enc->channels);
	lame_set_mode(enc->lame, enc->channels == 1 ? MONO : JOINT_STEREO);
	lame_set_brate(enc->lame, enc->bitrate / 1000 > 0 ? enc->bitrate / 1000 : 8);
	lame_set_bWriteVbrTag(enc->lame, 0);
	if (lame_init_params(enc->lame) < 0)
		return -1;
	enc->frameSamples = lame_get_framesize(enc->lame);
	free(enc->pcm);
	enc->pcm = calloc(enc->frameSamples * enc->channels, sizeof(short));
	return enc->pcm == NULL ? -1 : 0;
}

/* int getEncoderConfiguration(int[] configInput, int confSize, long handle) */
JNIEXPORT jint JNICALL
Java_com_zalmemex_tblock_poa_codec_CFMP3Enc_getEncoderConfiguration(JNIEnv *env, jobject obj,
		jintArray out, jint size, jlong handle)
{
	Mp3Enc *enc = (Mp3Enc *) (intptr_t) handle;
	jint c[6];

	if (enc == NULL || enc->pcm == NULL || out == NULL)
		return -1;
	c[0] = 0;
	c[1] = 0;
	c[2] = enc->sampleRate;
	c[3] = enc->frameSamples * enc->channels * 2;
	c[4] = 16;
	c[5] = enc->bitrate;
	if (size > 6)
		size = 6;
	if (size > (*env)->GetArrayLength(env, out))
		size = (*env)->GetArrayLength(env, out);
	(*env)->SetIntArrayRegion(env, out, 0, size, c);
	return 0;
}

/* int getDecoderConfiguration(byte[] conf, int confSize, long handle): MP3 needs none, so 0 bytes. */
JNIEXPORT jint JNICALL
Java_com_zalmemex_tblock_poa_codec_CFMP3Enc_getDecoderConfiguration(JNIEnv *env, jobject obj,
		jbyteArray conf, jint size, jlong handle)
{
	return handle == 0 || handle == -1 ? -1 : 0;
}

/*
 * int encode(byte[] input, int inputSize, byte[] output, int outputSize, long handle): encodes
 * the first frame of input and returns the MP3 bytes written, or -1 (also when input holds less
 * than a frame).
 */
JNIEXPORT jint JNICALL
Java_com_zalmemex_tblock_poa_codec_CFMP3Enc_encode(JNIEnv *env, jobject obj, jbyteArray input,
		jint inputSize, jbyteArray output, jint outputSize, jlong handle)
{
	Mp3Enc *enc = (Mp3Enc *) (intptr_t) handle;
	int frameBytes, i, n;
	jbyte *in;
	unsigned char *mp3;

	if (enc == NULL || enc->pcm == NULL || input == NULL || output == NULL)
		return -1;
	frameBytes = enc->frameSamples * enc->channels * 2;
	if (inputSize < frameBytes || (*env)->GetArrayLength(env, input) < frameBytes)
		return -1;
	if (outputSize > (*env)->GetArrayLength(env, output))
		outputSize = (*env)->GetArrayLength(env, output);
	in = (*env)->GetByteArrayElements(env, input, NULL);
	if (in == NULL)
		return -1;
	for (i = 0; i < enc->frameSamples * enc->channels; i++)
		enc->pcm[i] = pcm_get(in, i);
	(*env)->ReleaseByteArrayElements(env, input, in, JNI_ABORT);

	mp3 = malloc(outputSize > 0 ? outputSize : 1);
	if (mp3 == NULL)
		return -1;
	if (enc->channels == 1)
		n = lame_encode_buffer(enc->lame, enc->pcm, NULL, enc->frameSamples, mp3, outputSize);
	else
		n = lame_encode_buffer_interleaved(enc->lame, enc->pcm, enc->frameSamples, mp3, outputSize);
	if (n > 0)
		(*env)->SetByteArrayRegion(env, output, 0, n, (jbyte *) mp3);
	free(mp3);
	return n < 0 ? -1 : n;
}

JNIEXPORT jint JNICALL
Java_com_zalmemex_tblock_poa_codec_CFMP3Enc_uninitialize(JNIEnv *env, jobject obj, jlong handle)
{
	Mp3Enc *enc = (Mp3Enc *) (intptr_t) handle;

	if (enc == NULL || handle == -1)
		return -1;
	lame_close(enc->lame);
	free(enc->pcm);
	free(enc);
	return 0;
}
