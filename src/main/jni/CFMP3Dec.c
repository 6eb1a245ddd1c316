/*
 * libCFMP3Dec: natives of com.zalmemex.tblock.poa.codec.CFMP3Dec, on libmpg123 in feed mode.
 * decode takes every input byte it is given (mpg123 keeps what does not yet make a whole frame)
 * and returns that count; the PCM it wrote, 16-bit little-endian and interleaved, is
 * getStreamInfo's [2]. What does not fit in the output comes out on the next call.
 * getStreamInfo: [0] sample rate, [1] channels, [2] PCM bytes of the last decode, [3] bits per
 * sample (0 until the first frame has been seen).
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <mpg123.h>

typedef struct {
	mpg123_handle *mh;
	long rate;
	int channels;
	int lastBytes;
} Mp3Dec;

/* long initialize(): the handle, -1 on failure. */
JNIEXPORT jlong JNICALL
Java_com_zalmemex_tblock_poa_codec_CFMP3Dec_initialize(JNIEnv *env, jobject obj)
{
	const long *rates;
	size_t nrates, i;
	Mp3Dec *dec;
	int err;

	if (mpg123_init() != MPG123_OK)
		return -1;
	dec = calloc(1, sizeof(Mp3Dec));
	if (dec == NULL)
		return -1;
	dec->mh = mpg123_new(NULL, &err);
	if (dec->mh == NULL || mpg123_open_feed(dec->mh) != MPG123_OK) {
		if (dec->mh != NULL)
			mpg123_delete(dec->mh);
		free(dec);
		return -1;
	}
	/* 16-bit signed output at every rate, mono or stereo as the stream is */
	mpg123_format_none(dec->mh);
	mpg123_rates(&rates, &nrates);
	for (i = 0; i < nrates; i++)
		mpg123_format(dec->mh, rates[i], MPG123_MONO | MPG123_STEREO, MPG123_ENC_SIGNED_16);
	return (jlong) (intptr_t) dec;
}

/* int configure(byte[] config, int[] intConfig, int intConfigSize, long handle): MP3 needs none. */
JNIEXPORT jint JNICALL
Java_com_zalmemex_tblock_poa_codec_CFMP3Dec_configure(JNIEnv *env, jobject obj, jbyteArray config,
		jintArray intConfig, jint size, jlong handle)
{
	return handle == 0 || handle == -1 ? -1 : 0;
}

JNIEXPORT jint JNICALL
Java_com_zalmemex_tblock_poa_codec_CFMP3Dec_uninitialize(JNIEnv *env, jobject obj, jlong handle)
{
	Mp3Dec *dec = (Mp3Dec *) (intptr_t) handle;

	if (dec == NULL || handle == -1)
		return -1;
	mpg123_delete(dec->mh);
	free(dec);
	return 0;
}

JNIEXPORT jint JNICALL
Java_com_zalmemex_tblock_poa_codec_CFMP3Dec_getStreamInfo(JNIEnv *env, jobject obj, jintArray info,
		jint size, jlong handle)
{
	Mp3Dec *dec = (Mp3Dec *) (intptr_t) handle;
	jint v[4];

	if (dec == NULL || handle == -1 || info == NULL)
		return -1;
	v[0] = (jint) dec->rate;
	v[1] = dec->channels;
	v[2] = dec->lastBytes;
	v[3] = dec->rate > 0 ? 16 : 0;
	if (size > 4)
		size = 4;
	if (size > (*env)->GetArrayLength(env, info))
		size = (*env)->GetArrayLength(env, info);
	(*env)->SetIntArrayRegion(env, info, 0, size, v);
	return 0;
}

/* Feeds len bytes and fills out; returns len, or -1 on a decoding error. */
static int feed(Mp3Dec *dec, const unsigned char *in, int len, unsigned char *out, int outSize)
{
	size_t done;
	int ret, total = 0, enc;

	ret = mpg123_decode(dec->mh, in, len, out, outSize, &done);
	for (;;) {
		total += (int) done;
		if (ret == MPG123_NEW_FORMAT)
			mpg123_getformat(dec->mh, &dec->rate, &dec->channels, &enc);
		else if (ret != MPG123_OK)
			break;
		if (total >= outSize)
			break;
		ret = mpg123_decode(dec->mh, NULL, 0, out + total, outSize - total, &done);
	}
	dec->lastBytes = total;
	return ret == MPG123_ERR ? -1 : len;
}

/* int decode(byte[] input, int inputLength, byte[] output, int outputSize, long handle) */
JNIEXPORT jint JNICALL
Java_com_zalmemex_tblock_poa_codec_CFMP3Dec_decode(JNIEnv *env, jobject obj, jbyteArray input,
		jint inputLength, jbyteArray output, jint outputSize, jlong handle)
{
	Mp3Dec *dec = (Mp3Dec *) (intptr_t) handle;
	jbyte *in, *out;
	int ret;

	if (dec == NULL || handle == -1 || input == NULL || output == NULL || inputLength < 0
			|| inputLength > (*env)->GetArrayLength(env, input))
		return -1;
	if (outputSize > (*env)->GetArrayLength(env, output))
		outputSize = (*env)->GetArrayLength(env, output);
	in = (*env)->GetByteArrayElements(env, input, NULL);
	out = (*env)->GetByteArrayElements(env, output, NULL);
	if (in == NULL || out == NULL) {
		if (in != NULL)
			(*env)->ReleaseByteArrayElements(env, input, in, JNI_ABORT);
		return -1;
	}
	ret = feed(dec, (unsigned char *) in, inputLength, (unsigned char *) out, outputSize);
	(*env)->ReleaseByteArrayElements(env, input, in, JNI_ABORT);
	(*env)->ReleaseByteArrayElements(env, output, out, 0);
	return ret;
}

/*
 * int decode_with_bytebuffer(ByteBuffer input, int inputOffset, int inputLength,
 * ByteBuffer output, int outputSize, long handle): the same on direct buffers.
 */
JNIEXPORT jint JNICALL
Java_com_zalmemex_tblock_poa_codec_CFMP3Dec_decode_1with_1bytebuffer(JNIEnv *env, jobject obj,
		jobject input, jint inputOffset, jint inputLength, jobject output, jint outputSize,
		jlong handle)
{
	Mp3Dec *dec = (Mp3Dec *) (intptr_t) handle;
	unsigned char *in, *out;

	if (dec == NULL || handle == -1 || input == NULL || output == NULL)
		return -1;
	in = (*env)->GetDirectBufferAddress(env, input);
	out = (*env)->GetDirectBufferAddress(env, output);
	if (in == NULL || out == NULL || inputOffset < 0 || inputLength < 0
			|| inputOffset + inputLength > (*env)->GetDirectBufferCapacity(env, input))
		return -1;
	if (outputSize > (*env)->GetDirectBufferCapacity(env, output))
		outputSize = (int) (*env)->GetDirectBufferCapacity(env, output);
	return feed(dec, in + inputOffset, inputLength, out, outputSize);
}
