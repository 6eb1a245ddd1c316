/*
 * libg711-encoder: natives of com.zalmemex.tblock.poa.codec.G711Encoder, plain C (g711.h).
 * configure takes {mode, 0, sampleRate, channels, bitsPerSample, bitrate}: mode 1001 A-law
 * (PCMA), 1002 mu-law (PCMU). Each 16-bit little-endian sample becomes one byte.
 * getEncoderConfiguration gives back the same layout with [3] set to the PCM bytes of one 20 ms
 * frame at 8 kHz mono (320), the chunk G711Encoder asks its capturer for.
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include "g711.h"
#include "pcm.h"

typedef struct {
	int mode;
	int sampleRate;
	int channels;
} G711Enc;

/* long initialize(): the handle, -1 on failure. A-law until configured. */
JNIEXPORT jlong JNICALL
Java_com_zalmemex_tblock_poa_codec_G711Encoder_initialize(JNIEnv *env, jobject obj)
{
	G711Enc *enc = calloc(1, sizeof(G711Enc));

	if (enc == NULL)
		return -1;
	enc->mode = G711_ALAW;
	enc->sampleRate = 8000;
	enc->channels = 1;
	return (jlong) (intptr_t) enc;
}

/* int configure(int[] conf, int confSize, long handle): 0, or -1 for an unknown mode. */
JNIEXPORT jint JNICALL
Java_com_zalmemex_tblock_poa_codec_G711Encoder_configure(JNIEnv *env, jobject obj, jintArray conf,
		jint size, jlong handle)
{
	G711Enc *enc = (G711Enc *) (intptr_t) handle;
	jint c[4];

	if (enc == NULL || handle == -1 || conf == NULL || size < 4 || (*env)->GetArrayLength(env, conf) < 4)
		return -1;
	(*env)->GetIntArrayRegion(env, conf, 0, 4, c);
	if (c[0] != G711_ALAW && c[0] != G711_ULAW)
		return -1;
	enc->mode = c[0];
	if (c[2] > 0)
		enc->sampleRate = c[2];
	if (c[3] > 0)
		enc->channels = c[3];
	return 0;
}

JNIEXPORT jint JNICALL
Java_com_zalmemex_tblock_poa_codec_G711Encoder_getEncoderConfiguration(JNIEnv *env, jobject obj,
		jintArray out, jint size, jlong handle)
{
	G711Enc *enc = (G711Enc *) (intptr_t) handle;
	jint c[6];

	if (enc == NULL || handle == -1 || out == NULL)
		return -1;
	c[0] = enc->mode;
	c[1] = 0;
	c[2] = enc->sampleRate;
	c[3] = 320;
	c[4] = 16;
	c[5] = enc->sampleRate * enc->channels * 8;
	if (size > 6)
		size = 6;
	if (size > (*env)->GetArrayLength(env, out))
		size = (*env)->GetArrayLength(env, out);
	(*env)->SetIntArrayRegion(env, out, 0, size, c);
	return 0;
}

/* int getDecoderConfiguration(byte[] conf, int confSize, long handle): G.711 needs none, so 0 bytes. */
JNIEXPORT jint JNICALL
Java_com_zalmemex_tblock_poa_codec_G711Encoder_getDecoderConfiguration(JNIEnv *env, jobject obj,
		jbyteArray conf, jint size, jlong handle)
{
	return handle == 0 || handle == -1 ? -1 : 0;
}

/* int encode(byte[] input, int inputSize, byte[] output, int outputSize, long handle): bytes or -1. */
JNIEXPORT jint JNICALL
Java_com_zalmemex_tblock_poa_codec_G711Encoder_encode(JNIEnv *env, jobject obj, jbyteArray input,
		jint inSize, jbyteArray output, jint outSize, jlong handle)
{
	G711Enc *enc = (G711Enc *) (intptr_t) handle;
	jbyte *in, *out;
	int i, n;

	if (enc == NULL || handle == -1 || input == NULL || output == NULL || inSize < 0)
		return -1;
	if (inSize > (*env)->GetArrayLength(env, input))
		inSize = (*env)->GetArrayLength(env, input);
	if (outSize > (*env)->GetArrayLength(env, output))
		outSize = (*env)->GetArrayLength(env, output);
	n = inSize / 2 < outSize ? inSize / 2 : outSize;
	in = (*env)->GetByteArrayElements(env, input, NULL);
	out = (*env)->GetByteArrayElements(env, output, NULL);
	if (in == NULL || out == NULL) {
		if (in != NULL)
			(*env)->ReleaseByteArrayElements(env, input, in, JNI_ABORT);
		return -1;
	}
	for (i = 0; i < n; i++) {
		int16_t s = pcm_get(in, i);

		out[i] = (jbyte) (enc->mode == G711_ULAW ? g711_ulaw_encode(s) : g711_alaw_encode(s));
	}
	(*env)->ReleaseByteArrayElements(env, input, in, JNI_ABORT);
	(*env)->ReleaseByteArrayElements(env, output, out, 0);
	return n;
}

JNIEXPORT jint JNICALL
Java_com_zalmemex_tblock_poa_codec_G711Encoder_uninitialize(JNIEnv *env, jobject obj, jlong handle)
{
	if (handle == 0 || handle == -1)
		return -1;
	free((void *) (intptr_t) handle);
	return 0;
}
