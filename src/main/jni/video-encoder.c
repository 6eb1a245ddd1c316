/*
 * libH264-encoder and libmpeg4-encoder: natives of com.zalmemex.tblock.poa.codec.VideoEncoder,
 * H.264 on libx264 and MPEG-4 Part 2 on libavcodec.
 * H264Encoder and MPEG4Encoder both use VideoEncoder's natives, so the JVM binds those once, to
 * whichever of the two libraries was loaded first; both are therefore built from this one file,
 * and configure picks the codec from the settings it is given:
 *   H264Encoder: {3003, 0, width, height, I-frame interval, fps, bitrate, 0}, input I420
 *     (VideoEncoder converts the camera's frames before encoding);
 *   MPEG4Encoder: {0, 0, width, height, I-frame interval, fps, bitrate, 0, 0, 0, 2, inSpace},
 *     input the camera's frames as they come: inSpace 4 = NV21 (as TFT numbers the colour
 *     spaces; 1 = I420, 5 = NV12).
 * encode takes one frame and returns the bytes of the coded picture: H.264 as Annex B NAL units
 * with start codes (no SPS/PPS in the stream), MPEG-4 as VOPs (no VOL header in the stream).
 * getDecoderConfiguration gives what a decoder needs first:
 *   H.264: little-endian 16-bit count, then per NAL unit (SPS, PPS, SEI) a little-endian 16-bit
 *     length and the unit without its start code, as VideoEncoder.getDecoderConfig reads it;
 *   MPEG-4: 1, the header's length in 16 bits big-endian, then the VOS/VOL header.
 * Handles are slot numbers (handles.h).
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>
#include <x264.h>
#include <libavcodec/avcodec.h>
#include "handles.h"

#define H264_MODE 3003
#define SPACE_I420 1
#define SPACE_NV21 4
#define SPACE_NV12 5

typedef struct {
	int h264;
	int width, height, inSpace;
	int64_t pts;
	x264_t *x264;
	x264_picture_t picture;
	AVCodecContext *ctx;
	AVFrame *frame;
	AVPacket *packet;
} VideoEnc;

static void enc_close(VideoEnc *enc)
{
	if (enc->x264 != NULL) {
		x264_encoder_close(enc->x264);
		x264_picture_clean(&enc->picture);
		enc->x264 = NULL;
	}
	avcodec_free_context(&enc->ctx);
	av_frame_free(&enc->frame);
	av_packet_free(&enc->packet);
}

JNIEXPORT jint JNICALL
Java_com_zalmemex_tblock_poa_codec_VideoEncoder_initialize(JNIEnv *env, jobject obj)
{
	VideoEnc *enc = calloc(1, sizeof(VideoEnc));
	int h;

	if (enc == NULL)
		return -1;
	h = handle_put(enc);
	if (h < 0)
		free(enc);
	return h;
}

JNIEXPORT jint JNICALL
Java_com_zalmemex_tblock_poa_codec_VideoEncoder_uninitialize(JNIEnv *env, jobject obj, jint handle)
{
	VideoEnc *enc = handle_take(handle);

	if (enc == NULL)
		return -1;
	enc_close(enc);
	free(enc);
	return 0;
}

static int open_h264(VideoEnc *enc, int keyint, int fps, int bitrate)
{
	x264_param_t p;

	if (x264_param_default_preset(&p, "ultrafast", "zerolatency") < 0)
		return -1;
	p.i_width = enc->width;
	p.i_height = enc->height;
	p.i_csp = X264_CSP_I420;
	p.i_fps_num = fps;
	p.i_fps_den = 1;
	p.i_keyint_max = keyint > 0 ? keyint : fps;
	p.i_threads = 1;
	p.i_log_level = X264_LOG_WARNING;
	p.rc.i_rc_method = X264_RC_ABR;
	p.rc.i_bitrate = bitrate / 1000 > 0 ? bitrate / 1000 : 1;
	p.b_repeat_headers = 0;
	p.b_annexb = 1;
	if (x264_param_apply_profile(&p, "baseline") < 0
			|| x264_picture_alloc(&enc->picture, X264_CSP_I420, enc->width, enc->height) < 0)
		return -1;
	enc->x264 = x264_encoder_open(&p);
	if (enc->x264 == NULL) {
		x264_picture_clean(&enc->picture);
		return -1;
	}
	return 0;
}

static int open_mpeg4(VideoEnc *enc, int keyint, int fps, int bitrate)
{
	const AVCodec *codec = avcodec_find_encoder(AV_CODEC_ID_MPEG4);

	if (codec == NULL || (enc->ctx = avcodec_alloc_context3(codec)) == NULL)
		return -1;
	enc->ctx->width = enc->width;
	enc->ctx->height = enc->height;
	enc->ctx->pix_fmt = AV_PIX_FMT_YUV420P;
	enc->ctx->time_base = (AVRational) { 1, fps };
	enc->ctx->framerate = (AVRational) { fps, 1 };
	enc->ctx->gop_size = keyint > 0 ? keyint : fps;
	enc->ctx->max_b_frames = 0;
	enc->ctx->bit_rate = bitrate;
	enc->ctx->thread_count = 1;
	enc->ctx->flags |= AV_CODEC_FLAG_GLOBAL_HEADER;
	if (avcodec_open2(enc->ctx, codec, NULL) < 0)
		return -1;
	enc->frame = av_frame_alloc();
	enc->packet = av_packet_alloc();
	if (enc->frame == NULL || enc->packet == NULL)
		return -1;
	enc->frame->format = AV_PIX_FMT_YUV420P;
	enc->frame->width = enc->width;
	enc->frame->height = enc->height;
	return av_frame_get_buffer(enc->frame, 0) < 0 ? -1 : 0;
}

/* int configure(int[] settings, int length, int handle): 0, or -1. */
JNIEXPORT jint JNICALL
Java_com_zalmemex_tblock_poa_codec_VideoEncoder_configure(JNIEnv *env, jobject obj, jintArray settings,
		jint length, jint handle)
{
	VideoEnc *enc = handle_get(handle);
	jint s[12] = { 0 };
	int n, fps;

	if (enc == NULL || settings == NULL)
		return -1;
	n = (*env)->GetArrayLength(env, settings);
	if (n > length)
		n = length;
	if (n < 7)
		return -1;
	(*env)->GetIntArrayRegion(env, settings, 0, n < 12 ? n : 12, s);
	if (s[2] <= 0 || s[3] <= 0 || (s[2] & 1) || (s[3] & 1))
		return -1;
	enc_close(enc);
	enc->h264 = s[0] == H264_MODE;
	enc->width = s[2];
	enc->height = s[3];
	enc->inSpace = enc->h264 || s[11] == 0 ? SPACE_I420 : s[11];
	if (enc->inSpace != SPACE_I420 && enc->inSpace != SPACE_NV21 && enc->inSpace != SPACE_NV12)
		return -1;
	enc->pts = 0;
	fps = s[5] > 0 ? s[5] : 1;
	if ((enc->h264 ? open_h264(enc, s[4], fps, s[6]) : open_mpeg4(enc, s[4], fps, s[6])) < 0) {
		enc_close(enc);
		return -1;
	}
	return 0;
}

/* Copies one input frame of the configured colour space into three I420 planes. */
static void get_planes(const VideoEnc *enc, const uint8_t *in, uint8_t *plane[3], const int stride[3])
{
	int w = enc->width, h = enc->height, cw = w / 2, ch = h / 2, x, y;
	const uint8_t *chroma = in + w * h;

	for (y = 0; y < h; y++)
		memcpy(plane[0] + y * stride[0], in + y * w, w);
	for (y = 0; y < ch; y++) {
		for (x = 0; x < cw; x++) {
			if (enc->inSpace == SPACE_I420) {
				plane[1][y * stride[1] + x] = chroma[y * cw + x];
				plane[2][y * stride[2] + x] = chroma[cw * ch + y * cw + x];
			} else {
				int u = enc->inSpace == SPACE_NV12 ? 0 : 1;

				plane[1][y * stride[1] + x] = chroma[y * w + 2 * x + u];
				plane[2][y * stride[2] + x] = chroma[y * w + 2 * x + 1 - u];
			}
		}
	}
}

/* Encodes one frame into out; returns the bytes written, 0 for none yet, -1 on failure. */
static int encode(VideoEnc *enc, const uint8_t *in, int len, uint8_t *out, int outSize)
{
	int written = 0;

	if (len < enc->width * enc->height * 3 / 2)
		return -1;
	if (enc->x264 != NULL) {
		x264_nal_t *nals;
		x264_picture_t pic_out;
		int n, size;

		get_planes(enc, in, enc->picture.img.plane, enc->picture.img.i_stride);
		enc->picture.i_pts = enc->pts++;
		size = x264_encoder_encode(enc->x264, &nals, &n, &enc->picture, &pic_out);
		if (size < 0 || size > outSize)
			return -1;
		if (size > 0)
			memcpy(out, nals[0].p_payload, size);      /* x264 keeps the payloads contiguous */
		return size;
	}
	if (enc->ctx == NULL || av_frame_make_writable(enc->frame) < 0)
		return -1;
	get_planes(enc, in, enc->frame->data, enc->frame->linesize);
	enc->frame->pts = enc->pts++;
	if (avcodec_send_frame(enc->ctx, enc->frame) < 0)
		return -1;
	while (avcodec_receive_packet(enc->ctx, enc->packet) == 0) {
		if (written + enc->packet->size > outSize) {
			av_packet_unref(enc->packet);
			return -1;
		}
		memcpy(out + written, enc->packet->data, enc->packet->size);
		written += enc->packet->size;
		av_packet_unref(enc->packet);
	}
	return written;
}

/* int encode(byte[] buffer, int length, byte[] out, int outLength, int handlePtr) */
JNIEXPORT jint JNICALL
Java_com_zalmemex_tblock_poa_codec_VideoEncoder_encode___3BI_3BII(JNIEnv *env, jobject obj,
		jbyteArray input, jint length, jbyteArray output, jint outLength, jint handle)
{
	VideoEnc *enc = handle_get(handle);
	jbyte *in, *out;
	int ret;

	if (enc == NULL || input == NULL || output == NULL || length > (*env)->GetArrayLength(env, input))
		return -1;
	if (outLength > (*env)->GetArrayLength(env, output))
		outLength = (*env)->GetArrayLength(env, output);
	in = (*env)->GetByteArrayElements(env, input, NULL);
	out = (*env)->GetByteArrayElements(env, output, NULL);
	if (in == NULL || out == NULL) {
		if (in != NULL)
			(*env)->ReleaseByteArrayElements(env, input, in, JNI_ABORT);
		return -1;
	}
	ret = encode(enc, (uint8_t *) in, length, (uint8_t *) out, outLength);
	(*env)->ReleaseByteArrayElements(env, input, in, JNI_ABORT);
	(*env)->ReleaseByteArrayElements(env, output, out, 0);
	return ret;
}

/* int encode(ByteBuffer inBuffer, int length, ByteBuffer outBuffer, int outLength, int handlePtr) */
JNIEXPORT jint JNICALL
Java_com_zalmemex_tblock_poa_codec_VideoEncoder_encode__Ljava_nio_ByteBuffer_2ILjava_nio_ByteBuffer_2II(
		JNIEnv *env, jobject obj, jobject input, jint length, jobject output, jint outLength,
		jint handle)
{
	VideoEnc *enc = handle_get(handle);
	uint8_t *in, *out;

	if (enc == NULL || input == NULL || output == NULL)
		return -1;
	in = (*env)->GetDirectBufferAddress(env, input);
	out = (*env)->GetDirectBufferAddress(env, output);
	if (in == NULL || out == NULL || length > (*env)->GetDirectBufferCapacity(env, input))
		return -1;
	if (outLength > (*env)->GetDirectBufferCapacity(env, output))
		outLength = (int) (*env)->GetDirectBufferCapacity(env, output);
	return encode(enc, in, length, out, outLength);
}

/* int getDecoderConfiguration(byte[] buffer, int length, int handlePtr): bytes written, or -1. */
JNIEXPORT jint JNICALL
Java_com_zalmemex_tblock_poa_codec_VideoEncoder_getDecoderConfiguration(JNIEnv *env, jobject obj,
		jbyteArray buffer, jint length, jint handle)
{
	VideoEnc *enc = handle_get(handle);
	uint8_t *conf;
	int size = 0, i;

	if (enc == NULL || buffer == NULL)
		return -1;
	if (length > (*env)->GetArrayLength(env, buffer))
		length = (*env)->GetArrayLength(env, buffer);
	conf = calloc(1, length > 3 ? length : 3);
	if (conf == NULL)
		return -1;
	if (enc->x264 != NULL) {
		x264_nal_t *nals;
		int n;

		if (x264_encoder_headers(enc->x264, &nals, &n) < 0 || length < 2)
			goto fail;
		conf[0] = n & 0xff;
		conf[1] = n >> 8;
		size = 2;
		for (i = 0; i < n; i++) {
			const uint8_t *p = nals[i].p_payload;
			int len = nals[i].i_payload;

			while (len > 3 && !(p[0] == 0 && p[1] == 0 && p[2] == 1)) {
				p++;
				len--;
			}
			p += 3;         /* past the start code */
			len -= 3;
			if (size + 2 + len > length)
				goto fail;
			conf[size++] = len & 0xff;
			conf[size++] = len >> 8;
			memcpy(conf + size, p, len);
			size += len;
		}
	} else if (enc->ctx != NULL) {
		if (3 + enc->ctx->extradata_size > length)
			goto fail;
		conf[0] = 1;
		conf[1] = enc->ctx->extradata_size >> 8;
		conf[2] = enc->ctx->extradata_size & 0xff;
		memcpy(conf + 3, enc->ctx->extradata, enc->ctx->extradata_size);
		size = 3 + enc->ctx->extradata_size;
	} else {
		goto fail;
	}
	(*env)->SetByteArrayRegion(env, buffer, 0, size, (jbyte *) conf);
	free(conf);
	return size;
fail:
	free(conf);
	return -1;
}
