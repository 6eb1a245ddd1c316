/*
 * libaac-decoder: natives of com.zalmemex.tblock.poa.codec.AACDecoder, on libavcodec's AAC
 * decoder. prepareDecoder gets the AudioSpecificConfig that AACDecoder builds from the SDP, so
 * frames are raw AAC (no ADTS); each decode call takes one frame and returns its PCM as 16-bit
 * little-endian samples, interleaved when stereo. At 24 kHz or less AudioPlayer plays at twice
 * the stream's rate, as an HE-AAC decoder gives it: where the decoder has not doubled the rate
 * itself, each sample is preceded by the mean of it and the one before.
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <libavcodec/avcodec.h>
#include <libavutil/channel_layout.h>
#include "avaudio.h"

typedef struct {
	AVCodecContext *ctx;
	AVFrame *frame;
	AVPacket *packet;
	int rate;
	int16_t last[64];
	jbyte pcm[2048 * 2 * 8 * 2];
} AacDec;

static void dec_free(AacDec *dec)
{
	avcodec_free_context(&dec->ctx);
	av_frame_free(&dec->frame);
	av_packet_free(&dec->packet);
	free(dec);
}

/*
 * long prepareDecoder(byte[] aacConfig, long aacConfigLength, long audioSampleRate,
 * byte audioChannel): the decoder handle, 0 on failure.
 */
JNIEXPORT jlong JNICALL
Java_com_zalmemex_tblock_poa_codec_AACDecoder_prepareDecoder(JNIEnv *env, jobject obj,
		jbyteArray config, jlong configLength, jlong sampleRate, jbyte channels)
{
	const AVCodec *codec = avcodec_find_decoder(AV_CODEC_ID_AAC);
	AacDec *dec;

	if (codec == NULL)
		return 0;
	dec = calloc(1, sizeof(AacDec));
	if (dec == NULL)
		return 0;
	dec->ctx = avcodec_alloc_context3(codec);
	dec->frame = av_frame_alloc();
	dec->packet = av_packet_alloc();
	if (dec->ctx == NULL || dec->frame == NULL || dec->packet == NULL)
		goto fail;
	dec->ctx->sample_rate = dec->rate = (int) sampleRate;
	if (channels > 0)
		av_channel_layout_default(&dec->ctx->ch_layout, channels);
	if (config != NULL && configLength > 0 && configLength <= (*env)->GetArrayLength(env, config)) {
		dec->ctx->extradata = av_mallocz(configLength + AV_INPUT_BUFFER_PADDING_SIZE);
		if (dec->ctx->extradata == NULL)
			goto fail;
		(*env)->GetByteArrayRegion(env, config, 0, (jsize) configLength,
				(jbyte *) dec->ctx->extradata);
		dec->ctx->extradata_size = (int) configLength;
	}
	if (avcodec_open2(dec->ctx, codec, NULL) < 0)
		goto fail;
	return (jlong) (intptr_t) dec;
fail:
	dec_free(dec);
	return 0;
}

JNIEXPORT jint JNICALL
Java_com_zalmemex_tblock_poa_codec_AACDecoder_releaseDecoder(JNIEnv *env, jobject obj, jlong handle)
{
	if (handle == 0)
		return -1;
	dec_free((AacDec *) (intptr_t) handle);
	return 0;
}

/* Doubles the rate of the n bytes of PCM in dec->pcm in place; returns the new length. */
static int dec_double(AacDec *dec, int n)
{
	int ch = dec->ctx->ch_layout.nb_channels, k, s;

	for (k = n / 2 - 1; k >= 0; k--) {
		s = pcm_get(dec->pcm, k);
		pcm_put(dec->pcm, k + (k / ch + 1) * ch, s);
		pcm_put(dec->pcm, k + k / ch * ch,
				(s + (k >= ch ? pcm_get(dec->pcm, k - ch) : dec->last[k])) / 2);
	}
	for (k = 0; k < ch; k++)
		dec->last[k] = pcm_get(dec->pcm, n - ch + k);
	return 2 * n;
}

/* byte[] decode(byte[] input, long inputLen, long decoderPtr): the frame's PCM, or null. */
JNIEXPORT jbyteArray JNICALL
Java_com_zalmemex_tblock_poa_codec_AACDecoder_decode(JNIEnv *env, jobject obj, jbyteArray input,
		jlong inputLen, jlong handle)
{
	AacDec *dec = (AacDec *) (intptr_t) handle;
	jbyte *in;
	int n;

	if (dec == NULL || input == NULL || inputLen <= 0 || inputLen > (*env)->GetArrayLength(env, input))
		return NULL;
	in = (*env)->GetByteArrayElements(env, input, NULL);
	if (in == NULL)
		return NULL;
	n = avaudio_decode(dec->ctx, dec->packet, dec->frame, (const uint8_t *) in, (int) inputLen,
			dec->pcm, sizeof(dec->pcm) / 2);
	(*env)->ReleaseByteArrayElements(env, input, in, JNI_ABORT);
	if (n > 0 && dec->rate <= 24000 && dec->ctx->sample_rate < 2 * dec->rate)
		n = dec_double(dec, n);
	return n < 0 ? NULL : avaudio_array(env, dec->pcm, n);
}
