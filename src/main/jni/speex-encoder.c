/*
 * libspeex-encoder: natives of com.zalmemex.tblock.poa.codec.SpeexEncoder, on libspeex.
 * The sample rate picks the band (narrow up to 12.5 kHz, wide up to 25 kHz, else ultra-wide);
 * mode is the Speex quality (FrameModes.getMode), which gives the frame sizes of
 * FrameModes.getFrameBits. One call encodes one frame of 16-bit little-endian PCM.
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>
#include <speex/speex.h>
#include "pcm.h"

typedef struct {
	void *state;
	SpeexBits bits;
	int frameSize;          /* samples per frame */
	spx_int16_t *pcm;
} SpeexEnc;

static const SpeexMode *mode_for_rate(int rate)
{
	if (rate <= 12500)
		return speex_lib_get_mode(SPEEX_MODEID_NB);
	if (rate <= 25000)
		return speex_lib_get_mode(SPEEX_MODEID_WB);
	return speex_lib_get_mode(SPEEX_MODEID_UWB);
}

/* long prepareEncoder(EncoderConfig config, int sampleRate, int quality). */
JNIEXPORT jlong JNICALL
Java_com_zalmemex_tblock_poa_codec_SpeexEncoder_prepareEncoder(JNIEnv *env, jobject obj,
		jobject config, jint sampleRate, jint quality)
{
	SpeexEnc *enc = calloc(1, sizeof(SpeexEnc));
	spx_int32_t rate = sampleRate, q = quality;

	if (enc == NULL)
		return 0;
	enc->state = speex_encoder_init(mode_for_rate(sampleRate));
	if (enc->state == NULL) {
		free(enc);
		return 0;
	}
	speex_encoder_ctl(enc->state, SPEEX_SET_QUALITY, &q);
	speex_encoder_ctl(enc->state, SPEEX_SET_SAMPLING_RATE, &rate);
	speex_encoder_ctl(enc->state, SPEEX_GET_FRAME_SIZE, &enc->frameSize);
	enc->pcm = calloc(enc->frameSize, sizeof(spx_int16_t));
	speex_bits_init(&enc->bits);
	return (jlong) (intptr_t) enc;
}

JNIEXPORT jint JNICALL
Java_com_zalmemex_tblock_poa_codec_SpeexEncoder_releaseEncoder(JNIEnv *env, jobject obj, jlong handle)
{
	SpeexEnc *enc = (SpeexEnc *) (intptr_t) handle;

	if (enc == NULL)
		return -1;
	speex_bits_destroy(&enc->bits);
	speex_encoder_destroy(enc->state);
	free(enc->pcm);
	free(enc);
	return 0;
}

/*
 * int encode(byte[] pcmData, int pcmLength, byte[] speexData, int speexLength, long handle):
 * encodes the first frame of pcmData (a short input is padded with silence) and returns the
 * number of bytes written to speexData, or -1.
 */
JNIEXPORT jint JNICALL
Java_com_zalmemex_tblock_poa_codec_SpeexEncoder_encode(JNIEnv *env, jobject obj, jbyteArray pcmData,
		jint pcmLength, jbyteArray speexData, jint speexLength, jlong handle)
{
	SpeexEnc *enc = (SpeexEnc *) (intptr_t) handle;
	jbyte *in, *out;
	int i, n, written;

	if (enc == NULL || pcmData == NULL || speexData == NULL)
		return -1;
	if (pcmLength > (*env)->GetArrayLength(env, pcmData))
		pcmLength = (*env)->GetArrayLength(env, pcmData);
	if (speexLength > (*env)->GetArrayLength(env, speexData))
		speexLength = (*env)->GetArrayLength(env, speexData);

	in = (*env)->GetByteArrayElements(env, pcmData, NULL);
	if (in == NULL)
		return -1;
	n = pcmLength / 2;
	if (n > enc->frameSize)
		n = enc->frameSize;
	for (i = 0; i < n; i++)
		enc->pcm[i] = pcm_get(in, i);
	for (; i < enc->frameSize; i++)
		enc->pcm[i] = 0;
	(*env)->ReleaseByteArrayElements(env, pcmData, in, JNI_ABORT);

	speex_bits_reset(&enc->bits);
	speex_encode_int(enc->state, enc->pcm, &enc->bits);

	out = (*env)->GetByteArrayElements(env, speexData, NULL);
	if (out == NULL)
		return -1;
	written = speex_bits_write(&enc->bits, (char *) out, speexLength);
	(*env)->ReleaseByteArrayElements(env, speexData, out, 0);
	return written;
}
