/*
 * Decoding glue shared by the libavcodec audio decoders (aac-decoder, ilbc-decoder): runs one
 * packet through a decoder and collects what comes out as interleaved 16-bit little-endian PCM,
 * the form AudioDecoder hands to the player.
 */
#ifndef TBLOCK_AVAUDIO_H
#define TBLOCK_AVAUDIO_H

#include <string.h>
#include <libavcodec/avcodec.h>
#include "pcm.h"

static int avaudio_sample(const AVFrame *f, int i, int c)
{
	int ch = f->ch_layout.nb_channels;

	switch (f->format) {
	case AV_SAMPLE_FMT_S16:
		return ((const int16_t *) f->data[0])[i * ch + c];
	case AV_SAMPLE_FMT_S16P:
		return ((const int16_t *) f->data[c])[i];
	case AV_SAMPLE_FMT_FLT:
		return (int) (((const float *) f->data[0])[i * ch + c] * 32767.0f);
	case AV_SAMPLE_FMT_FLTP:
		return (int) (((const float *) f->data[c])[i] * 32767.0f);
	default:
		return 0;
	}
}

/*
 * Decodes size bytes of data into out (at most outMax bytes) and returns the PCM bytes written,
 * or -1 when the decoder refuses the packet.
 */
static int avaudio_decode(AVCodecContext *ctx, AVPacket *pkt, AVFrame *frame,
		const uint8_t *data, int size, jbyte *out, int outMax)
{
	int written = 0, i, c;

	if (av_new_packet(pkt, size) < 0)
		return -1;
	memcpy(pkt->data, data, size);
	i = avcodec_send_packet(ctx, pkt);
	av_packet_unref(pkt);
	if (i < 0)
		return -1;
	while (avcodec_receive_frame(ctx, frame) == 0) {
		int ch = frame->ch_layout.nb_channels;

		for (i = 0; i < frame->nb_samples && written + 2 * ch <= outMax; i++) {
			for (c = 0; c < ch; c++) {
				pcm_put(out, written / 2, avaudio_sample(frame, i, c));
				written += 2;
			}
		}
		av_frame_unref(frame);
	}
	return written;
}

static jbyteArray avaudio_array(JNIEnv *env, const jbyte *pcm, int len)
{
	jbyteArray a = (*env)->NewByteArray(env, len);

	if (a != NULL)
		(*env)->SetByteArrayRegion(env, a, 0, len, pcm);
	return a;
}

#endif
