/*
 * libechoCanceller: natives of com.zalmemex.tblock.media.core.EchoCanceller, on libspeexdsp's
 * acoustic echo canceller. Frames are 16-bit little-endian mono PCM of frameSize samples; a
 * capture buffer of several frames is cancelled frame by frame, and a shorter echo reference is
 * padded with silence.
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>
#include <speex/speex_echo.h>
#include "pcm.h"

typedef struct {
	SpeexEchoState *echo;
	int frameSize;          /* samples per frame */
	spx_int16_t *rec, *play, *out;
} Aec;

/* long prepare(int bufferSize, int echoTailSize, int sampleRate): frame and tail in samples. */
JNIEXPORT jlong JNICALL
Java_com_zalmemex_tblock_media_core_EchoCanceller_prepare(JNIEnv *env, jobject obj, jint frameSize,
		jint tailSize, jint sampleRate)
{
	Aec *aec;
	int rate = sampleRate;

	if (frameSize <= 0 || tailSize <= 0)
		return 0;
	aec = calloc(1, sizeof(Aec));
	if (aec == NULL)
		return 0;
	aec->echo = speex_echo_state_init(frameSize, tailSize);
	if (aec->echo == NULL) {
		free(aec);
		return 0;
	}
	speex_echo_ctl(aec->echo, SPEEX_ECHO_SET_SAMPLING_RATE, &rate);
	aec->frameSize = frameSize;
	aec->rec = calloc(frameSize, sizeof(spx_int16_t));
	aec->play = calloc(frameSize, sizeof(spx_int16_t));
	aec->out = calloc(frameSize, sizeof(spx_int16_t));
	return (jlong) (intptr_t) aec;
}

JNIEXPORT jint JNICALL
Java_com_zalmemex_tblock_media_core_EchoCanceller_release(JNIEnv *env, jobject obj, jlong handle)
{
	Aec *aec = (Aec *) (intptr_t) handle;

	if (aec == NULL)
		return -1;
	speex_echo_state_destroy(aec->echo);
	free(aec->rec);
	free(aec->play);
	free(aec->out);
	free(aec);
	return 0;
}

static void load_frame(spx_int16_t *dst, const jbyte *src, int srcSamples, int from, int n)
{
	int i;

	for (i = 0; i < n; i++)
		dst[i] = from + i < srcSamples ? pcm_get(src, from + i) : 0;
}

/*
 * Cancels the echo in a capture buffer. With play it uses that far-end buffer as the reference
 * (speex_echo_cancellation), else the frames queued by setEchoFrame (speex_echo_capture). Bytes
 * past the last whole frame are copied unchanged. Returns a new array of the input's length.
 */
static jbyteArray process(JNIEnv *env, Aec *aec, jbyteArray input, jbyteArray play)
{
	jsize inLen, playSamples = 0;
	jbyte *in, *pl = NULL, *out;
	jbyteArray result;
	int f, i, n;

	if (input == NULL)
		return NULL;
	inLen = (*env)->GetArrayLength(env, input);
	result = (*env)->NewByteArray(env, inLen);
	if (result == NULL)
		return NULL;
	in = (*env)->GetByteArrayElements(env, input, NULL);
	out = (*env)->GetByteArrayElements(env, result, NULL);
	if (play != NULL) {
		playSamples = (*env)->GetArrayLength(env, play) / 2;
		pl = (*env)->GetByteArrayElements(env, play, NULL);
	}
	memcpy(out, in, inLen);
	if (aec != NULL) {
		n = aec->frameSize;
		for (f = 0; (f + 1) * n <= inLen / 2; f++) {
			load_frame(aec->rec, in, inLen / 2, f * n, n);
			if (pl != NULL) {
				load_frame(aec->play, pl, playSamples, f * n, n);
				speex_echo_cancellation(aec->echo, aec->rec, aec->play, aec->out);
			} else {
				speex_echo_capture(aec->echo, aec->rec, aec->out);
			}
			for (i = 0; i < n; i++)
				pcm_put(out, f * n + i, aec->out[i]);
		}
	}
	if (pl != NULL)
		(*env)->ReleaseByteArrayElements(env, play, pl, JNI_ABORT);
	(*env)->ReleaseByteArrayElements(env, result, out, 0);
	(*env)->ReleaseByteArrayElements(env, input, in, JNI_ABORT);
	return result;
}

/* byte[] cancel2(byte[] inputBuffer, byte[] playloopBuffer, long handle) */
JNIEXPORT jbyteArray JNICALL
Java_com_zalmemex_tblock_media_core_EchoCanceller_cancel2(JNIEnv *env, jobject obj, jbyteArray input,
		jbyteArray play, jlong handle)
{
	Aec *aec = (Aec *) (intptr_t) handle;
	jbyteArray silence = NULL;

	/* a missing reference means the far end was silent */
	if (play == NULL && aec != NULL)
		silence = (*env)->NewByteArray(env, aec->frameSize * 2);
	return process(env, aec, input, play != NULL ? play : silence);
}

/* byte[] cancel(byte[] framebuffer, long handle): reference from setEchoFrame */
JNIEXPORT jbyteArray JNICALL
Java_com_zalmemex_tblock_media_core_EchoCanceller_cancel(JNIEnv *env, jobject obj, jbyteArray input,
		jlong handle)
{
	return process(env, (Aec *) (intptr_t) handle, input, NULL);
}

/* int setEchoFrame(byte[] buffer, long handle): queues played frames as the echo reference. */
JNIEXPORT jint JNICALL
Java_com_zalmemex_tblock_media_core_EchoCanceller_setEchoFrame(JNIEnv *env, jobject obj,
		jbyteArray buffer, jlong handle)
{
	Aec *aec = (Aec *) (intptr_t) handle;
	jsize samples;
	jbyte *b;
	int f;

	if (aec == NULL || buffer == NULL)
		return -1;
	samples = (*env)->GetArrayLength(env, buffer) / 2;
	b = (*env)->GetByteArrayElements(env, buffer, NULL);
	if (b == NULL)
		return -1;
	for (f = 0; f * aec->frameSize < samples; f++) {
		load_frame(aec->play, b, samples, f * aec->frameSize, aec->frameSize);
		speex_echo_playback(aec->echo, aec->play);
	}
	(*env)->ReleaseByteArrayElements(env, buffer, b, JNI_ABORT);
	return f;
}
