/*
 * libspeex-decoder: natives of com.zalmemex.tblock.poa.codec.SpeexDecoder, on libspeex.
 * The band comes from the Speex header when one is given, else from the sample rate (narrow up
 * to 12.5 kHz, wide up to 25 kHz, else ultra-wide). One call decodes one frame to 16-bit
 * little-endian PCM.
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>
#include <speex/speex.h>
#include <speex/speex_header.h>
#include "pcm.h"

typedef struct {
	void *state;
	SpeexBits bits;
	int frameSize;          /* samples per frame */
	spx_int16_t *pcm;
} SpeexDec;

/*
 * long prepareDecoder(byte[] speexHeader, long headerSize, long audioSampleRate, byte enhance):
 * returns the handle, 0 on failure. enhance turns the perceptual enhancer on or off.
 */
JNIEXPORT jlong JNICALL
Java_com_zalmemex_tblock_poa_codec_SpeexDecoder_prepareDecoder(JNIEnv *env, jobject obj,
		jbyteArray header, jlong headerSize, jlong sampleRate, jbyte enhance)
{
	SpeexDec *dec;
	spx_int32_t rate = (spx_int32_t) sampleRate, enh = enhance ? 1 : 0;
	int modeId;

	if (rate <= 12500)
		modeId = SPEEX_MODEID_NB;
	else if (rate <= 25000)
		modeId = SPEEX_MODEID_WB;
	else
		modeId = SPEEX_MODEID_UWB;

	if (header != NULL && headerSize > 0) {
		jbyte *h = (*env)->GetByteArrayElements(env, header, NULL);
		jsize len = (*env)->GetArrayLength(env, header);
		SpeexHeader *sh;

		if (h == NULL)
			return 0;
		sh = speex_packet_to_header((char *) h, headerSize < len ? (int) headerSize : len);
		(*env)->ReleaseByteArrayElements(env, header, h, JNI_ABORT);
		if (sh == NULL)
			return 0;
		if (sh->mode >= 0 && sh->mode < SPEEX_NB_MODES)
			modeId = sh->mode;
		if (sh->rate > 0)
			rate = sh->rate;
		speex_header_free(sh);
	}

	dec = calloc(1, sizeof(SpeexDec));
	if (dec == NULL)
		return 0;
	dec->state = speex_decoder_init(speex_lib_get_mode(modeId));
	if (dec->state == NULL) {
		free(dec);
		return 0;
	}
	speex_decoder_ctl(dec->state, SPEEX_SET_SAMPLING_RATE, &rate);
	speex_decoder_ctl(dec->state, SPEEX_SET_ENH, &enh);
	speex_decoder_ctl(dec->state, SPEEX_GET_FRAME_SIZE, &dec->frameSize);
	dec->pcm = calloc(dec->frameSize, sizeof(spx_int16_t));
	speex_bits_init(&dec->bits);
	return (jlong) (intptr_t) dec;
}

JNIEXPORT jint JNICALL
Java_com_zalmemex_tblock_poa_codec_SpeexDecoder_releaseDecoder(JNIEnv *env, jobject obj, jlong handle)
{
	SpeexDec *dec = (SpeexDec *) (intptr_t) handle;

	if (dec == NULL)
		return -1;
	speex_bits_destroy(&dec->bits);
	speex_decoder_destroy(dec->state);
	free(dec->pcm);
	free(dec);
	return 0;
}

/*
 * int decode(byte[] inData, int offset, int inLength, byte[] outData, int outLength, long handle):
 * decodes one frame from inData[offset, offset+inLength) into outData and returns the number of
 * PCM bytes written, or -1. No input (inLength 0) conceals a lost frame.
 */
JNIEXPORT jint JNICALL
Java_com_zalmemex_tblock_poa_codec_SpeexDecoder_decode(JNIEnv *env, jobject obj, jbyteArray inData,
		jint offset, jint inLength, jbyteArray outData, jint outLength, jlong handle)
{
	SpeexDec *dec = (SpeexDec *) (intptr_t) handle;
	jbyte *out;
	int i, n, ret;

	if (dec == NULL || outData == NULL)
		return -1;
	if (inData != NULL && inLength > 0) {
		jbyte *in;

		if (offset < 0 || offset + inLength > (*env)->GetArrayLength(env, inData))
			return -1;
		in = (*env)->GetByteArrayElements(env, inData, NULL);
		if (in == NULL)
			return -1;
		speex_bits_read_from(&dec->bits, (char *) in + offset, inLength);
		(*env)->ReleaseByteArrayElements(env, inData, in, JNI_ABORT);
		ret = speex_decode_int(dec->state, &dec->bits, dec->pcm);
	} else {
		ret = speex_decode_int(dec->state, NULL, dec->pcm);
	}
	if (ret != 0)
		return -1;

	if (outLength > (*env)->GetArrayLength(env, outData))
		outLength = (*env)->GetArrayLength(env, outData);
	n = outLength / 2;
	if (n > dec->frameSize)
		n = dec->frameSize;
	out = (*env)->GetByteArrayElements(env, outData, NULL);
	if (out == NULL)
		return -1;
	for (i = 0; i < n; i++)
		pcm_put(out, i, dec->pcm[i]);
	(*env)->ReleaseByteArrayElements(env, outData, out, 0);
	return n * 2;
}
