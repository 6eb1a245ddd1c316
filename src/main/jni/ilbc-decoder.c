/*
 * libilbc-decoder: natives of com.zalmemex.tblock.poa.codec.ILBCDecoder, on libavcodec's iLBC
 * decoder (RFC 3951, 8 kHz). ILBCDecoder hands over the payload with the one byte before it
 * (body[0]) and the payload length, so the frames start at body[1]. The frame size tells the
 * mode: 38-byte frames are 20 ms (160 samples), 50-byte frames 30 ms (240 samples); a payload of
 * several frames decodes to their samples one after the other, as 16-bit little-endian PCM.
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
	int frameBytes;         /* 38 or 50: the mode the decoder is open in, 0 before the first frame */
} IlbcDec;

/* Opens the decoder for frames of frameBytes bytes unless it is open for them already. */
static int dec_mode(IlbcDec *dec, int frameBytes)
{
	const AVCodec *codec = avcodec_find_decoder(AV_CODEC_ID_ILBC);

	if (dec->frameBytes == frameBytes)
		return 0;
	avcodec_free_context(&dec->ctx);
	dec->frameBytes = 0;
	if (codec == NULL || (dec->ctx = avcodec_alloc_context3(codec)) == NULL)
		return -1;
	dec->ctx->block_align = frameBytes;
	dec->ctx->sample_rate = 8000;
	av_channel_layout_default(&dec->ctx->ch_layout, 1);
	if (avcodec_open2(dec->ctx, codec, NULL) < 0)
		return -1;
	dec->frameBytes = frameBytes;
	return 0;
}

/* long prepareDecoder(byte[] config, long sampleRate, long offset, byte channel): the handle or 0. */
JNIEXPORT jlong JNICALL
Java_com_zalmemex_tblock_poa_codec_ILBCDecoder_prepareDecoder(JNIEnv *env, jobject obj,
		jbyteArray config, jlong sampleRate, jlong offset, jbyte channel)
{
	IlbcDec *dec = calloc(1, sizeof(IlbcDec));

	if (dec == NULL)
		return 0;
	dec->frame = av_frame_alloc();
	dec->packet = av_packet_alloc();
	if (dec->frame == NULL || dec->packet == NULL || avcodec_find_decoder(AV_CODEC_ID_ILBC) == NULL) {
		av_frame_free(&dec->frame);
		av_packet_free(&dec->packet);
		free(dec);
		return 0;
	}
	return (jlong) (intptr_t) dec;
}

JNIEXPORT jint JNICALL
Java_com_zalmemex_tblock_poa_codec_ILBCDecoder_releaseDecoder(JNIEnv *env, jobject obj, jlong handle)
{
	IlbcDec *dec = (IlbcDec *) (intptr_t) handle;

	if (dec == NULL)
		return -1;
	avcodec_free_context(&dec->ctx);
	av_frame_free(&dec->frame);
	av_packet_free(&dec->packet);
	free(dec);
	return 0;
}

/*
 * byte[] decode(byte[] body, long length, long handle): decodes the length bytes from body[1];
 * null when they are not whole 20 ms or 30 ms frames or the decoder fails.
 */
JNIEXPORT jbyteArray JNICALL
Java_com_zalmemex_tblock_poa_codec_ILBCDecoder_decode(JNIEnv *env, jobject obj, jbyteArray body,
		jlong length, jlong handle)
{
	IlbcDec *dec = (IlbcDec *) (intptr_t) handle;
	jbyteArray result = NULL;
	jbyte *in, *pcm;
	int frameBytes, samples, frames, i, n, written = 0;

	if (dec == NULL || body == NULL || length <= 0 || length + 1 > (*env)->GetArrayLength(env, body))
		return NULL;
	if (length % 38 == 0) {
		frameBytes = 38;
		samples = 160;
	} else if (length % 50 == 0) {
		frameBytes = 50;
		samples = 240;
	} else {
		return NULL;
	}
	if (dec_mode(dec, frameBytes) < 0)
		return NULL;
	frames = (int) (length / frameBytes);
	pcm = malloc(frames * samples * 2);
	in = (*env)->GetByteArrayElements(env, body, NULL);
	if (pcm == NULL || in == NULL)
		goto done;
	for (i = 0; i < frames; i++) {
		n = avaudio_decode(dec->ctx, dec->packet, dec->frame,
				(const uint8_t *) in + 1 + i * frameBytes, frameBytes,
				pcm + written, frames * samples * 2 - written);
		if (n < 0)
			goto done;
		written += n;
	}
	result = avaudio_array(env, pcm, written);
done:
	if (in != NULL)
		(*env)->ReleaseByteArrayElements(env, body, in, JNI_ABORT);
	free(pcm);
	return result;
}
