/*
 * libg711-decoder: natives of com.zalmemex.tblock.poa.codec.G711Decoder, plain C (g711.h).
 * configure takes {mode, 0, sampleRate, channels, bitsPerSample}: mode 1001 A-law (PCMA),
 * 1002 mu-law (PCMU). Each encoded byte becomes one 16-bit little-endian sample.
 * getStreamInfo: [0] sample rate, [1] channels, [2] PCM bytes of the last decode, [3] mode.
 * G711Decoder keeps the handle in an int, so it is a slot number (handles.h).
 */
#include <jni.h>
#include <stdlib.h>
#include "g711.h"
#include "handles.h"
#include "pcm.h"

typedef struct {
	int mode;
	int sampleRate;
	int channels;
	int lastBytes;
} G711Dec;

/* int initialize(): the handle, -1 on failure. A-law until configured. */
JNIEXPORT jint JNICALL
Java_com_zalmemex_tblock_poa_codec_G711Decoder_initialize(JNIEnv *env, jobject obj)
{
	G711Dec *dec = calloc(1, sizeof(G711Dec));
	int h;

	if (dec == NULL)
		return -1;
	dec->mode = G711_ALAW;
	dec->sampleRate = 8000;
	dec->channels = 1;
	h = handle_put(dec);
	if (h < 0)
		free(dec);
	return h;
}

/* int configure(byte[] conf, int[] intConfig, int size, int handle): 0, or -1 for an unknown mode. */
JNIEXPORT jint JNICALL
Java_com_zalmemex_tblock_poa_codec_G711Decoder_configure(JNIEnv *env, jobject obj, jbyteArray conf,
		jintArray intConfig, jint size, jint handle)
{
	G711Dec *dec = handle_get(handle);
	jint c[4];

	if (dec == NULL || intConfig == NULL || size < 4 || (*env)->GetArrayLength(env, intConfig) < 4)
		return -1;
	(*env)->GetIntArrayRegion(env, intConfig, 0, 4, c);
	if (c[0] != G711_ALAW && c[0] != G711_ULAW)
		return -1;
	dec->mode = c[0];
	if (c[2] > 0)
		dec->sampleRate = c[2];
	if (c[3] > 0)
		dec->channels = c[3];
	return 0;
}

JNIEXPORT jint JNICALL
Java_com_zalmemex_tblock_poa_codec_G711Decoder_uninitialize(JNIEnv *env, jobject obj, jint handle)
{
	G711Dec *dec = handle_take(handle);

	if (dec == NULL)
		return -1;
	free(dec);
	return 0;
}

JNIEXPORT jint JNICALL
Java_com_zalmemex_tblock_poa_codec_G711Decoder_getStreamInfo(JNIEnv *env, jobject obj,
		jintArray info, jint size, jint handle)
{
	G711Dec *dec = handle_get(handle);
	jint v[4];

	if (dec == NULL || info == NULL)
		return -1;
	v[0] = dec->sampleRate;
	v[1] = dec->channels;
	v[2] = dec->lastBytes;
	v[3] = dec->mode;
	if (size > 4)
		size = 4;
	if (size > (*env)->GetArrayLength(env, info))
		size = (*env)->GetArrayLength(env, info);
	(*env)->SetIntArrayRegion(env, info, 0, size, v);
	return 0;
}

/*
 * int decode(byte[] input, int input_offset, int input_size, byte[] output, int output_size,
 * int handle): the PCM bytes written, or -1.
 */
JNIEXPORT jint JNICALL
Java_com_zalmemex_tblock_poa_codec_G711Decoder_decode(JNIEnv *env, jobject obj, jbyteArray input,
		jint offset, jint inSize, jbyteArray output, jint outSize, jint handle)
{
	G711Dec *dec = handle_get(handle);
	jbyte *in, *out;
	int i, n;

	if (dec == NULL || input == NULL || output == NULL || offset < 0 || inSize < 0
			|| offset + inSize > (*env)->GetArrayLength(env, input))
		return -1;
	if (outSize > (*env)->GetArrayLength(env, output))
		outSize = (*env)->GetArrayLength(env, output);
	n = inSize < outSize / 2 ? inSize : outSize / 2;
	in = (*env)->GetByteArrayElements(env, input, NULL);
	out = (*env)->GetByteArrayElements(env, output, NULL);
	if (in == NULL || out == NULL) {
		if (in != NULL)
			(*env)->ReleaseByteArrayElements(env, input, in, JNI_ABORT);
		return -1;
	}
	for (i = 0; i < n; i++) {
		uint8_t b = (uint8_t) in[offset + i];

		pcm_put(out, i, dec->mode == G711_ULAW ? g711_ulaw_decode(b) : g711_alaw_decode(b));
	}
	(*env)->ReleaseByteArrayElements(env, input, in, JNI_ABORT);
	(*env)->ReleaseByteArrayElements(env, output, out, 0);
	dec->lastBytes = n * 2;
	return n * 2;
}
