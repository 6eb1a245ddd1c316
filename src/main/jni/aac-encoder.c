/*
 * libaac-encoder: natives of com.zalmemex.tblock.poa.codec.AACEncoder, on libavcodec's AAC
 * encoder (AAC-LC, raw frames without ADTS: the receiver is given the AudioSpecificConfig).
 * The natives take no handle, so the encoder lives in the Java object's encoderPtr field.
 * audioEncOpen reads EncoderConfig.sampleRate and channels and writes back inputSamples (the PCM
 * bytes of one 1024-sample frame) and maxOutputBytes (the largest AAC frame, 768 bytes per
 * channel). One audioEncEncode call takes one frame of 16-bit little-endian PCM and returns the
 * bytes of the AAC frame that comes out (0 while the encoder is still filling its delay).
 */
#include <jni.h>
#include <stdint.h>
#include <string.h>
#include <libavcodec/avcodec.h>
#include <libavutil/channel_layout.h>
#include "pcm.h"

#define AAC_BITRATE_PER_CHANNEL 32000

typedef struct {
	AVCodecContext *ctx;
	AVFrame *frame;
	AVPacket *packet;
	int sampleRate;
	int channels;
} AacEnc;

static jfieldID ptr_field(JNIEnv *env, jobject obj)
{
	return (*env)->GetFieldID(env, (*env)->GetObjectClass(env, obj), "encoderPtr", "J");
}

static void config_read(JNIEnv *env, jobject config, int *rate, int *channels)
{
	jclass c = (*env)->GetObjectClass(env, config);

	*rate = (int) (*env)->GetLongField(env, config, (*env)->GetFieldID(env, c, "sampleRate", "J"));
	*channels = (*env)->GetIntField(env, config, (*env)->GetFieldID(env, c, "channels", "I"));
}

static void enc_free(AacEnc *enc)
{
	if (enc == NULL)
		return;
	avcodec_free_context(&enc->ctx);
	av_frame_free(&enc->frame);
	av_packet_free(&enc->packet);
	av_free(enc);
}

static AacEnc *enc_open(int rate, int channels)
{
	const AVCodec *codec = avcodec_find_encoder(AV_CODEC_ID_AAC);
	AacEnc *enc;

	if (codec == NULL || rate <= 0 || channels < 1 || channels > 2)
		return NULL;
	enc = av_mallocz(sizeof(AacEnc));
	if (enc == NULL)
		return NULL;
	enc->sampleRate = rate;
	enc->channels = channels;
	enc->ctx = avcodec_alloc_context3(codec);
	enc->frame = av_frame_alloc();
	enc->packet = av_packet_alloc();
	if (enc->ctx == NULL || enc->frame == NULL || enc->packet == NULL)
		goto fail;
	enc->ctx->sample_rate = rate;
	enc->ctx->sample_fmt = AV_SAMPLE_FMT_FLTP;
	enc->ctx->bit_rate = AAC_BITRATE_PER_CHANNEL * channels;
	enc->ctx->profile = FF_PROFILE_AAC_LOW;
	enc->ctx->flags |= AV_CODEC_FLAG_GLOBAL_HEADER;
	av_channel_layout_default(&enc->ctx->ch_layout, channels);
	if (avcodec_open2(enc->ctx, codec, NULL) < 0)
		goto fail;
	enc->frame->nb_samples = enc->ctx->frame_size;
	enc->frame->format = AV_SAMPLE_FMT_FLTP;
	enc->frame->sample_rate = rate;
	if (av_channel_layout_copy(&enc->frame->ch_layout, &enc->ctx->ch_layout) < 0
			|| av_frame_get_buffer(enc->frame, 0) < 0)
		goto fail;
	return enc;
fail:
	enc_free(enc);
	return NULL;
}

static void config_write(JNIEnv *env, jobject config, AacEnc *enc)
{
	jclass c = (*env)->GetObjectClass(env, config);

	(*env)->SetLongField(env, config, (*env)->GetFieldID(env, c, "inputSamples", "J"),
			(jlong) enc->ctx->frame_size * enc->channels * 2);
	(*env)->SetLongField(env, config, (*env)->GetFieldID(env, c, "maxOutputBytes", "J"),
			(jlong) 768 * enc->channels);
}

/* int audioEncOpen(EncoderConfig config): 0, or -1 when the encoder can't be opened. */
JNIEXPORT jint JNICALL
Java_com_zalmemex_tblock_poa_codec_AACEncoder_audioEncOpen(JNIEnv *env, jobject obj, jobject config)
{
	AacEnc *enc;
	int rate, channels;

	if (config == NULL)
		return -1;
	config_read(env, config, &rate, &channels);
	enc_free((AacEnc *) (intptr_t) (*env)->GetLongField(env, obj, ptr_field(env, obj)));
	enc = enc_open(rate, channels);
	(*env)->SetLongField(env, obj, ptr_field(env, obj), (jlong) (intptr_t) enc);
	if (enc == NULL)
		return -1;
	config_write(env, config, enc);
	return 0;
}

/*
 * int audioEncSetConfiguration(EncoderConfig config): applies the sample rate and channel count
 * of config, reopening the encoder when they differ from the open one; 0 or -1.
 */
JNIEXPORT jint JNICALL
Java_com_zalmemex_tblock_poa_codec_AACEncoder_audioEncSetConfiguration(JNIEnv *env, jobject obj,
		jobject config)
{
	AacEnc *enc = (AacEnc *) (intptr_t) (*env)->GetLongField(env, obj, ptr_field(env, obj));
	int rate, channels;

	if (config == NULL)
		return -1;
	config_read(env, config, &rate, &channels);
	if (enc != NULL && enc->sampleRate == rate && enc->channels == channels) {
		config_write(env, config, enc);
		return 0;
	}
	return Java_com_zalmemex_tblock_poa_codec_AACEncoder_audioEncOpen(env, obj, config);
}

JNIEXPORT jint JNICALL
Java_com_zalmemex_tblock_poa_codec_AACEncoder_audioEncClose(JNIEnv *env, jobject obj)
{
	jfieldID f = ptr_field(env, obj);

	enc_free((AacEnc *) (intptr_t) (*env)->GetLongField(env, obj, f));
	(*env)->SetLongField(env, obj, f, 0);
	return 0;
}

/*
 * int audioEncEncode(byte[] input, int input_size, byte[] output, int output_size): encodes one
 * frame (a shorter input is padded with silence) and returns the AAC bytes written, or -1.
 */
JNIEXPORT jint JNICALL
Java_com_zalmemex_tblock_poa_codec_AACEncoder_audioEncEncode(JNIEnv *env, jobject obj,
		jbyteArray input, jint inSize, jbyteArray output, jint outSize)
{
	AacEnc *enc = (AacEnc *) (intptr_t) (*env)->GetLongField(env, obj, ptr_field(env, obj));
	jbyte *in;
	int i, c, n, written = 0, ret;

	if (enc == NULL || input == NULL || output == NULL)
		return -1;
	if (inSize > (*env)->GetArrayLength(env, input))
		inSize = (*env)->GetArrayLength(env, input);
	if (outSize > (*env)->GetArrayLength(env, output))
		outSize = (*env)->GetArrayLength(env, output);
	if (av_frame_make_writable(enc->frame) < 0)
		return -1;
	n = inSize / 2 / enc->channels;
	if (n > enc->frame->nb_samples)
		n = enc->frame->nb_samples;
	in = (*env)->GetByteArrayElements(env, input, NULL);
	if (in == NULL)
		return -1;
	for (c = 0; c < enc->channels; c++) {
		float *plane = (float *) enc->frame->data[c];

		for (i = 0; i < enc->frame->nb_samples; i++)
			plane[i] = i < n ? pcm_get(in, i * enc->channels + c) / 32768.0f : 0.0f;
	}
	(*env)->ReleaseByteArrayElements(env, input, in, JNI_ABORT);

	if (avcodec_send_frame(enc->ctx, enc->frame) < 0)
		return -1;
	while ((ret = avcodec_receive_packet(enc->ctx, enc->packet)) == 0) {
		if (written + enc->packet->size > outSize) {
			av_packet_unref(enc->packet);
			return -1;
		}
		(*env)->SetByteArrayRegion(env, output, written, enc->packet->size,
				(jbyte *) enc->packet->data);
		written += enc->packet->size;
		av_packet_unref(enc->packet);
	}
	if (ret != AVERROR(EAGAIN))
		return -1;
	return written;
}
