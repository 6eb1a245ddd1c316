/*
 * libH264-decoder and libmpeg4-decoder: natives of com.zalmemex.tblock.poa.codec.VideoDecoder,
 * on libavcodec's H.264 and MPEG-4 Part 2 decoders.
 * H264Decoder and MPEG4Decoder both use VideoDecoder's natives, so the JVM binds those once, to
 * whichever of the two libraries was loaded first; both are therefore built from this one file,
 * and configure picks the codec from the configuration it is given:
 *   byte[] conf = little-endian 16-bit entry count, then per entry a little-endian 16-bit length
 *   and the bytes: H.264 gives SPS and PPS (NAL units without start codes), MPEG-4 its VOS/VOL
 *   header (which starts with a 00 00 01 start code).
 * decode takes Annex B access units (H.264) or VOPs (MPEG-4), returns the bytes it consumed
 * (all of them) and writes the picture, if one came out, to the buffer as I420.
 * getStreamInfo: [0] profile, [1] codec (1 H.264, 2 MPEG-4), [2] size of a decoded I420 frame,
 * [3] level, [4] width, [5] height, [6] colour space (1 = I420), [7] bitrate, [8] frame type of
 * the last decode: 1/2/3 an I/P/B picture was written, 1001 a picture came out that did not fit
 * the buffer (its size is in [4]/[5]), 1002 no picture yet.
 * The width and height are known from configure on (the SPS or VOL header), so the Java side can
 * size its buffer before the first picture. Handles are slot numbers (handles.h).
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>
#include <libavcodec/avcodec.h>
#include "handles.h"

#define TYPE_DOES_NOT_FIT 1001
#define TYPE_NO_PICTURE 1002

typedef struct {
	AVCodecContext *ctx;
	AVFrame *frame;
	AVPacket *packet;
	int codec;              /* 1 H.264, 2 MPEG-4, 0 before configure */
	int profile, level, width, height, frameType;
} VideoDec;

/* ---- H.264 SPS: just enough of it (ITU-T H.264 7.3.2.1.1) for the picture size ---- */

typedef struct {
	uint8_t *b;
	int size, pos;          /* pos in bits */
} Bits;

static int bit(Bits *r)
{
	int v;

	if (r->pos >= r->size * 8)
		return 0;
	v = (r->b[r->pos >> 3] >> (7 - (r->pos & 7))) & 1;
	r->pos++;
	return v;
}

static unsigned bits(Bits *r, int n)
{
	unsigned v = 0;

	while (n-- > 0)
		v = (v << 1) | bit(r);
	return v;
}

static unsigned ue(Bits *r)
{
	int zeros = 0;

	while (bit(r) == 0 && zeros < 32 && r->pos < r->size * 8)
		zeros++;
	return ((1u << zeros) - 1) + bits(r, zeros);
}

static int se(Bits *r)
{
	unsigned v = ue(r);

	return (v & 1) ? (int) ((v + 1) / 2) : -(int) (v / 2);
}

static void scaling_list(Bits *r, int n)
{
	int last = 8, next = 8, i;

	for (i = 0; i < n; i++) {
		if (next != 0)
			next = (last + se(r) + 256) % 256;
		last = next == 0 ? last : next;
	}
}

/* Reads profile, level and cropped size from an SPS NAL unit; -1 when it is not one. */
static int parse_sps(const uint8_t *nal, int len, VideoDec *dec)
{
	uint8_t *rbsp = malloc(len);
	int n = 0, i, zeros = 0, chroma = 1, frameMbsOnly, w, h, cropUnitX, cropUnitY;
	Bits r;

	if (rbsp == NULL || len < 4 || (nal[0] & 0x1f) != 7) {
		free(rbsp);
		return -1;
	}
	for (i = 1; i < len; i++) {     /* drop the emulation prevention bytes */
		if (zeros >= 2 && nal[i] == 3) {
			zeros = 0;
			continue;
		}
		zeros = nal[i] == 0 ? zeros + 1 : 0;
		rbsp[n++] = nal[i];
	}
	r.b = rbsp;
	r.size = n;
	r.pos = 0;
	dec->profile = bits(&r, 8);
	bits(&r, 8);
	dec->level = bits(&r, 8);
	ue(&r);
	if (dec->profile == 100 || dec->profile == 110 || dec->profile == 122 || dec->profile == 244
			|| dec->profile == 44 || dec->profile == 83 || dec->profile == 86
			|| dec->profile == 118 || dec->profile == 128 || dec->profile == 138
			|| dec->profile == 139 || dec->profile == 134 || dec->profile == 135) {
		chroma = ue(&r);
		if (chroma == 3)
			bit(&r);
		ue(&r);
		ue(&r);
		bit(&r);
		if (bit(&r))
			for (i = 0; i < (chroma != 3 ? 8 : 12); i++)
				if (bit(&r))
					scaling_list(&r, i < 6 ? 16 : 64);
	}
	ue(&r);
	i = ue(&r);
	if (i == 0) {
		ue(&r);
	} else if (i == 1) {
		int cycle;

		bit(&r);
		se(&r);
		se(&r);
		cycle = ue(&r);
		for (i = 0; i < cycle && i < 256; i++)
			se(&r);
	}
	ue(&r);
	bit(&r);
	w = (ue(&r) + 1) * 16;
	h = ue(&r) + 1;
	frameMbsOnly = bit(&r);
	h *= (2 - frameMbsOnly) * 16;
	if (!frameMbsOnly)
		bit(&r);
	bit(&r);
	cropUnitX = chroma == 1 || chroma == 2 ? 2 : 1;
	cropUnitY = (chroma == 1 ? 2 : 1) * (2 - frameMbsOnly);
	if (bit(&r)) {
		int left = ue(&r), right = ue(&r), top = ue(&r), bottom = ue(&r);

		w -= (left + right) * cropUnitX;
		h -= (top + bottom) * cropUnitY;
	}
	free(rbsp);
	if (w <= 0 || h <= 0)
		return -1;
	dec->width = w;
	dec->height = h;
	return 0;
}

/* MPEG-4: libavcodec's parser reads the VOL header and sets the size on the context it is given. */
static int parse_vol(const uint8_t *config, int len, VideoDec *dec)
{
	AVCodecParserContext *parser = av_parser_init(AV_CODEC_ID_MPEG4);
	AVCodecContext *ctx = avcodec_alloc_context3(NULL);
	uint8_t *out, *buf = av_mallocz(len + AV_INPUT_BUFFER_PADDING_SIZE);
	int outSize, ret = -1;

	if (parser != NULL && ctx != NULL && buf != NULL) {
		memcpy(buf, config, len);
		parser->flags |= PARSER_FLAG_COMPLETE_FRAMES;
		av_parser_parse2(parser, ctx, &out, &outSize, buf, len, AV_NOPTS_VALUE, AV_NOPTS_VALUE, 0);
		if (ctx->width > 0 && ctx->height > 0) {
			dec->width = ctx->width;
			dec->height = ctx->height;
			dec->profile = ctx->profile;
			dec->level = ctx->level;
			ret = 0;
		}
	}
	av_free(buf);
	avcodec_free_context(&ctx);
	if (parser != NULL)
		av_parser_close(parser);
	return ret;
}

/* ---- natives ---- */

JNIEXPORT jint JNICALL
Java_com_zalmemex_tblock_poa_codec_VideoDecoder_initialize(JNIEnv *env, jobject obj)
{
	VideoDec *dec = calloc(1, sizeof(VideoDec));
	int h;

	if (dec == NULL)
		return -1;
	dec->frame = av_frame_alloc();
	dec->packet = av_packet_alloc();
	dec->frameType = TYPE_NO_PICTURE;
	h = dec->frame != NULL && dec->packet != NULL ? handle_put(dec) : -1;
	if (h < 0) {
		av_frame_free(&dec->frame);
		av_packet_free(&dec->packet);
		free(dec);
	}
	return h;
}

JNIEXPORT jint JNICALL
Java_com_zalmemex_tblock_poa_codec_VideoDecoder_uninitialize(JNIEnv *env, jobject obj, jint handle)
{
	VideoDec *dec = handle_take(handle);

	if (dec == NULL)
		return -1;
	avcodec_free_context(&dec->ctx);
	av_frame_free(&dec->frame);
	av_packet_free(&dec->packet);
	free(dec);
	return 0;
}

/* int configure(byte[] conf, int[] info, int infoLength, int handle): 0, or -1. */
JNIEXPORT jint JNICALL
Java_com_zalmemex_tblock_poa_codec_VideoDecoder_configure(JNIEnv *env, jobject obj, jbyteArray conf,
		jintArray info, jint infoLength, jint handle)
{
	VideoDec *dec = handle_get(handle);
	const AVCodec *codec;
	uint8_t *c, *extra;
	int len, count, pos = 2, i, extraSize = 0, ret = -1;

	if (dec == NULL || conf == NULL || (len = (*env)->GetArrayLength(env, conf)) < 4)
		return -1;
	c = malloc(len);
	extra = av_mallocz(len * 2 + AV_INPUT_BUFFER_PADDING_SIZE);
	if (c == NULL || extra == NULL)
		goto done;
	(*env)->GetByteArrayRegion(env, conf, 0, len, (jbyte *) c);
	count = c[0] | c[1] << 8;
	for (i = 0; i < count; i++) {
		int n;

		if (pos + 2 > len)
			goto done;
		n = c[pos] | c[pos + 1] << 8;
		pos += 2;
		if (n < 1 || pos + n > len)
			goto done;
		if (i == 0)
			dec->codec = n > 3 && c[pos] == 0 && c[pos + 1] == 0 && c[pos + 2] == 1 ? 2 : 1;
		if (dec->codec == 1) {
			if (i == 0 && parse_sps(c + pos, n, dec) < 0)
				goto done;
			memcpy(extra + extraSize, "\0\0\0\1", 4);
			extraSize += 4;
		}
		memcpy(extra + extraSize, c + pos, n);
		extraSize += n;
		pos += n;
	}
	if (count < 1 || (dec->codec == 2 && parse_vol(extra, extraSize, dec) < 0))
		goto done;

	codec = avcodec_find_decoder(dec->codec == 1 ? AV_CODEC_ID_H264 : AV_CODEC_ID_MPEG4);
	avcodec_free_context(&dec->ctx);
	if (codec == NULL || (dec->ctx = avcodec_alloc_context3(codec)) == NULL)
		goto done;
	dec->ctx->thread_count = 1;
	dec->ctx->flags |= AV_CODEC_FLAG_LOW_DELAY;
	dec->ctx->extradata = extra;
	dec->ctx->extradata_size = extraSize;
	extra = NULL;
	if (avcodec_open2(dec->ctx, codec, NULL) < 0) {
		avcodec_free_context(&dec->ctx);
		goto done;
	}
	dec->frameType = TYPE_NO_PICTURE;
	ret = 0;
done:
	free(c);
	av_free(extra);
	return ret;
}

JNIEXPORT jint JNICALL
Java_com_zalmemex_tblock_poa_codec_VideoDecoder_getStreamInfo(JNIEnv *env, jobject obj,
		jintArray info, jint size, jint handle)
{
	VideoDec *dec = handle_get(handle);
	jint v[9];

	if (dec == NULL || info == NULL)
		return -1;
	v[0] = dec->profile;
	v[1] = dec->codec;
	v[2] = dec->width * dec->height * 3 / 2;
	v[3] = dec->level;
	v[4] = dec->width;
	v[5] = dec->height;
	v[6] = 1;
	v[7] = dec->ctx != NULL ? (jint) dec->ctx->bit_rate : 0;
	v[8] = dec->frameType;
	if (size > 9)
		size = 9;
	if (size > (*env)->GetArrayLength(env, info))
		size = (*env)->GetArrayLength(env, info);
	(*env)->SetIntArrayRegion(env, info, 0, size, v);
	return 0;
}

/* Copies the frame's planes into out as I420. */
static void put_i420(const AVFrame *f, uint8_t *out)
{
	int p, y;

	for (p = 0; p < 3; p++) {
		int w = p == 0 ? f->width : (f->width + 1) / 2;
		int h = p == 0 ? f->height : (f->height + 1) / 2;

		for (y = 0; y < h; y++) {
			memcpy(out, f->data[p] + y * f->linesize[p], w);
			out += w;
		}
	}
}

/* Decodes len bytes; returns len, or -1 when the decoder refuses them. */
static int decode(VideoDec *dec, const uint8_t *data, int len, uint8_t *out, int outSize)
{
	int ret;

	if (dec->ctx == NULL || av_new_packet(dec->packet, len) < 0)
		return -1;
	memcpy(dec->packet->data, data, len);
	ret = avcodec_send_packet(dec->ctx, dec->packet);
	av_packet_unref(dec->packet);
	if (ret < 0)
		return -1;
	dec->frameType = TYPE_NO_PICTURE;
	while (avcodec_receive_frame(dec->ctx, dec->frame) == 0) {
		AVFrame *f = dec->frame;

		if (f->format != AV_PIX_FMT_YUV420P && f->format != AV_PIX_FMT_YUVJ420P) {
			av_frame_unref(f);
			return -1;
		}
		dec->width = f->width;
		dec->height = f->height;
		if (outSize >= f->width * f->height * 3 / 2 && out != NULL) {
			put_i420(f, out);
			dec->frameType = f->pict_type >= AV_PICTURE_TYPE_I && f->pict_type <= AV_PICTURE_TYPE_B
					? f->pict_type : AV_PICTURE_TYPE_I;
		} else {
			dec->frameType = TYPE_DOES_NOT_FIT;
		}
		av_frame_unref(f);
	}
	return len;
}

/* int decode(byte[] data, int length, byte[] buffer, int bufferSize, int handle) */
JNIEXPORT jint JNICALL
Java_com_zalmemex_tblock_poa_codec_VideoDecoder_decode(JNIEnv *env, jobject obj, jbyteArray data,
		jint length, jbyteArray buffer, jint bufferSize, jint handle)
{
	VideoDec *dec = handle_get(handle);
	jbyte *in, *out = NULL;
	int ret;

	if (dec == NULL || data == NULL || length <= 0 || length > (*env)->GetArrayLength(env, data))
		return -1;
	if (buffer == NULL)
		bufferSize = 0;
	else if (bufferSize > (*env)->GetArrayLength(env, buffer))
		bufferSize = (*env)->GetArrayLength(env, buffer);
	in = (*env)->GetByteArrayElements(env, data, NULL);
	if (in == NULL)
		return -1;
	if (buffer != NULL && (out = (*env)->GetByteArrayElements(env, buffer, NULL)) == NULL) {
		(*env)->ReleaseByteArrayElements(env, data, in, JNI_ABORT);
		return -1;
	}
	ret = decode(dec, (uint8_t *) in, length, (uint8_t *) out, bufferSize);
	(*env)->ReleaseByteArrayElements(env, data, in, JNI_ABORT);
	if (out != NULL)
		(*env)->ReleaseByteArrayElements(env, buffer, out, 0);
	return ret;
}

/*
 * int decode_with_bytebuffer(ByteBuffer data, int offset, int length, ByteBuffer buffer,
 * int bufferSize, int handle): the same on direct buffers.
 */
JNIEXPORT jint JNICALL
Java_com_zalmemex_tblock_poa_codec_VideoDecoder_decode_1with_1bytebuffer(JNIEnv *env, jobject obj,
		jobject data, jint offset, jint length, jobject buffer, jint bufferSize, jint handle)
{
	VideoDec *dec = handle_get(handle);
	uint8_t *in, *out;

	if (dec == NULL || data == NULL || buffer == NULL)
		return -1;
	in = (*env)->GetDirectBufferAddress(env, data);
	out = (*env)->GetDirectBufferAddress(env, buffer);
	if (in == NULL || out == NULL || offset < 0 || length <= 0
			|| offset + length > (*env)->GetDirectBufferCapacity(env, data))
		return -1;
	if (bufferSize > (*env)->GetDirectBufferCapacity(env, buffer))
		bufferSize = (int) (*env)->GetDirectBufferCapacity(env, buffer);
	return decode(dec, in + offset, length, out, bufferSize);
}
