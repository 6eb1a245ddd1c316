/*
 * libtft: natives of com.zalmemex.tblock.tools.TFT, one tool per mode.
 *   1  colour conversion of a width x height frame (configure: values {width, height, inSpace},
 *      options {outSpace}); spaces 1 = I420, 4 = NV21, 5 = NV12, 1000 = RGB565 (output only,
 *      BT.601 video range, little-endian as Bitmap.Config.RGB_565 holds it).
 *   3  mixing of 16-bit PCM buffers (transformPlanes): the sum of the inputs, clipped; the
 *      mixed length is left in outputSizes[0].
 *   4  gain on 16-bit PCM (configure: values {rate}, the factor; 1 leaves the level).
 *   6  voice activity: transformBytes returns the input length for voice and 0 for silence.
 * PCM is 16-bit little-endian. transform calls return the bytes produced, or -1.
 */
#include <jni.h>
#include <math.h>
#include <stdlib.h>
#include <string.h>
#include "pcm.h"

#define SPACE_I420   1
#define SPACE_NV21   4
#define SPACE_NV12   5
#define SPACE_RGB565 1000

/* RMS above this (about -44 dBFS) counts as voice; a few frames after voice still count. */
#define VAD_THRESHOLD 200.0
#define VAD_HANGOVER  5

typedef struct {
	int mode;
	int width, height, inSpace, outSpace;
	int gain;
	int hangover;
} Tool;

#define TOOL(p) ((Tool *) (intptr_t) (p))

JNIEXPORT jlong JNICALL
Java_com_zalmemex_tblock_tools_TFT_createTool(JNIEnv *env, jobject obj, jint mode)
{
	Tool *t;

	if (mode != 1 && mode != 3 && mode != 4 && mode != 6)
		return -1;
	t = calloc(1, sizeof(Tool));
	if (t == NULL)
		return -1;
	t->mode = mode;
	t->gain = 1;
	return (jlong) (intptr_t) t;
}

JNIEXPORT jint JNICALL
Java_com_zalmemex_tblock_tools_TFT_initialize(JNIEnv *env, jobject obj, jlong ptr)
{
	Tool *t = TOOL(ptr);

	if (t == NULL)
		return 1;
	t->hangover = 0;
	return 0;
}

static int is_yuv(int space)
{
	return space == SPACE_I420 || space == SPACE_NV21 || space == SPACE_NV12;
}

JNIEXPORT jint JNICALL
Java_com_zalmemex_tblock_tools_TFT_configure(JNIEnv *env, jobject obj, jlong ptr, jintArray values,
		jint valuesLength, jintArray options, jint optionsLength)
{
	Tool *t = TOOL(ptr);
	jint v[3] = { 0, 0, 0 }, o = 0;

	if (t == NULL || values == NULL || valuesLength < 1
			|| valuesLength > (*env)->GetArrayLength(env, values))
		return 1;
	(*env)->GetIntArrayRegion(env, values, 0, valuesLength < 3 ? valuesLength : 3, v);
	if (options != NULL && optionsLength > 0 && (*env)->GetArrayLength(env, options) > 0)
		(*env)->GetIntArrayRegion(env, options, 0, 1, &o);

	switch (t->mode) {
	case 1:
		if (valuesLength < 3 || optionsLength < 1 || v[0] <= 0 || v[1] <= 0 || !is_yuv(v[2])
				|| !(is_yuv(o) || o == SPACE_RGB565))
			return 1;
		t->width = v[0];
		t->height = v[1];
		t->inSpace = v[2];
		t->outSpace = o;
		return 0;
	case 4:
		t->gain = v[0];
		return 0;
	default:
		return 0;
	}
}

/* chroma sample k of a YUV 4:2:0 frame whose chroma starts at c (cw*ch samples per plane) */
static void get_uv(const uint8_t *c, int space, int k, int planeSize, int *u, int *v)
{
	if (space == SPACE_I420) {
		*u = c[k];
		*v = c[planeSize + k];
	} else if (space == SPACE_NV12) {
		*u = c[2 * k];
		*v = c[2 * k + 1];
	} else {
		*v = c[2 * k];
		*u = c[2 * k + 1];
	}
}

static void put_uv(uint8_t *c, int space, int k, int planeSize, int u, int v)
{
	if (space == SPACE_I420) {
		c[k] = (uint8_t) u;
		c[planeSize + k] = (uint8_t) v;
	} else if (space == SPACE_NV12) {
		c[2 * k] = (uint8_t) u;
		c[2 * k + 1] = (uint8_t) v;
	} else {
		c[2 * k] = (uint8_t) v;
		c[2 * k + 1] = (uint8_t) u;
	}
}

static int clamp255(int x)
{
	return x < 0 ? 0 : x > 255 ? 255 : x;
}

static int convert(const Tool *t, const uint8_t *in, int inLen, uint8_t *out, int outLen)
{
	int w = t->width, h = t->height, cw = (w + 1) / 2, ch = (h + 1) / 2;
	int ySize = w * h, cSize = cw * ch, need;
	const uint8_t *cin = in + ySize;
	int x, y, u, v;

	if (inLen < ySize + 2 * cSize)
		return -1;
	if (t->outSpace == SPACE_RGB565) {
		need = ySize * 2;
		if (outLen < need)
			return -1;
		for (y = 0; y < h; y++) {
			for (x = 0; x < w; x++) {
				int c = in[y * w + x] - 16, d, e, r, g, b, p;

				get_uv(cin, t->inSpace, (y / 2) * cw + x / 2, cSize, &u, &v);
				d = u - 128;
				e = v - 128;
				r = clamp255((298 * c + 409 * e + 128) >> 8);
				g = clamp255((298 * c - 100 * d - 208 * e + 128) >> 8);
				b = clamp255((298 * c + 516 * d + 128) >> 8);
				p = ((r >> 3) << 11) | ((g >> 2) << 5) | (b >> 3);
				out[2 * (y * w + x)] = (uint8_t) (p & 0xff);
				out[2 * (y * w + x) + 1] = (uint8_t) (p >> 8);
			}
		}
		return need;
	}
	need = ySize + 2 * cSize;
	if (outLen < need)
		return -1;
	memmove(out, in, ySize);
	if (t->inSpace == t->outSpace) {
		memmove(out + ySize, cin, 2 * cSize);
	} else {
		int k;

		for (k = 0; k < cSize; k++) {
			get_uv(cin, t->inSpace, k, cSize, &u, &v);
			put_uv(out + ySize, t->outSpace, k, cSize, u, v);
		}
	}
	return need;
}

static int gain(const Tool *t, jbyte *in, int inLen, jbyte *out, int outLen)
{
	int i, n = inLen / 2;

	if (out == NULL)
		out = in;
	else if (outLen / 2 < n)
		n = outLen / 2;
	for (i = 0; i < n; i++)
		pcm_put(out, i, pcm_get(in, i) * t->gain);
	return n * 2;
}

static int vad(Tool *t, const jbyte *in, int inLen)
{
	int i, n = inLen / 2;
	double sum = 0;

	for (i = 0; i < n; i++) {
		double s = pcm_get(in, i);
		sum += s * s;
	}
	if (n > 0 && sqrt(sum / n) > VAD_THRESHOLD) {
		t->hangover = VAD_HANGOVER;
		return inLen;
	}
	if (t->hangover > 0) {
		t->hangover--;
		return inLen;
	}
	return 0;
}

static int run(Tool *t, jbyte *in, int inLen, jbyte *out, int outLen)
{
	switch (t->mode) {
	case 1:
		if (out == NULL)
			return -1;
		return convert(t, (const uint8_t *) in, inLen, (uint8_t *) out, outLen);
	case 4:
		return gain(t, in, inLen, out, outLen);
	case 6:
		return vad(t, in, inLen);
	default:
		return -1;
	}
}

/* int transform(long toolPtr, byte[] input, int inputLength, byte[] output, int outputLength) */
JNIEXPORT jint JNICALL
Java_com_zalmemex_tblock_tools_TFT_transform(JNIEnv *env, jobject obj, jlong ptr, jbyteArray input,
		jint inputLength, jbyteArray output, jint outputLength)
{
	Tool *t = TOOL(ptr);
	jbyte *in, *out = NULL;
	int ret;

	if (t == NULL || input == NULL)
		return -1;
	if (inputLength > (*env)->GetArrayLength(env, input))
		inputLength = (*env)->GetArrayLength(env, input);
	if (output != NULL && outputLength > (*env)->GetArrayLength(env, output))
		outputLength = (*env)->GetArrayLength(env, output);
	in = (*env)->GetByteArrayElements(env, input, NULL);
	if (in == NULL)
		return -1;
	if (output != NULL)
		out = (*env)->GetByteArrayElements(env, output, NULL);
	ret = run(t, in, inputLength, out, outputLength);
	if (out != NULL)
		(*env)->ReleaseByteArrayElements(env, output, out, 0);
	/* gain without an output array works in place */
	(*env)->ReleaseByteArrayElements(env, input, in, out == NULL && t->mode == 4 ? 0 : JNI_ABORT);
	return ret;
}

/* The bytes of a ByteBuffer from index 0: direct address, or the backing array's elements. */
typedef struct {
	jbyteArray array;
	jbyte *elems;
	jbyte *data;
	jlong capacity;
} BufferBytes;

static int buffer_get(JNIEnv *env, jobject buf, BufferBytes *b)
{
	jclass cls;
	jint off;

	memset(b, 0, sizeof(*b));
	if (buf == NULL)
		return -1;
	b->data = (*env)->GetDirectBufferAddress(env, buf);
	if (b->data != NULL) {
		b->capacity = (*env)->GetDirectBufferCapacity(env, buf);
		return 0;
	}
	cls = (*env)->GetObjectClass(env, buf);
	b->array = (*env)->CallObjectMethod(env, buf,
			(*env)->GetMethodID(env, cls, "array", "()[B"));
	if ((*env)->ExceptionCheck(env) || b->array == NULL)
		return -1;
	off = (*env)->CallIntMethod(env, buf, (*env)->GetMethodID(env, cls, "arrayOffset", "()I"));
	b->elems = (*env)->GetByteArrayElements(env, b->array, NULL);
	if (b->elems == NULL)
		return -1;
	b->data = b->elems + off;
	b->capacity = (*env)->GetArrayLength(env, b->array) - off;
	return 0;
}

static void buffer_release(JNIEnv *env, BufferBytes *b, int mode)
{
	if (b->elems != NULL)
		(*env)->ReleaseByteArrayElements(env, b->array, b->elems, mode);
}

JNIEXPORT jint JNICALL
Java_com_zalmemex_tblock_tools_TFT_transform_1with_1bytebuffer(JNIEnv *env, jobject obj, jlong ptr,
		jobject input, jint inputLength, jobject output, jint outputLength)
{
	Tool *t = TOOL(ptr);
	BufferBytes in, out;
	int ret = -1;

	if (t == NULL || buffer_get(env, input, &in) != 0)
		return -1;
	if (output == NULL || buffer_get(env, output, &out) == 0) {
		if (inputLength > in.capacity)
			inputLength = (jint) in.capacity;
		if (output != NULL && outputLength > out.capacity)
			outputLength = (jint) out.capacity;
		ret = run(t, in.data, inputLength, output != NULL ? out.data : NULL, outputLength);
		if (output != NULL)
			buffer_release(env, &out, 0);
	}
	buffer_release(env, &in, 0);
	return ret;
}

/*
 * int transform2(long toolPtr, byte[][] inputPlanes, int[] inputStrides, int inputHeight,
 *                byte[][] outputPlanes, int[] outputStrides, int outputHeight)
 * Mode 3: inputStrides holds each input's length in bytes, outputStrides[0] the capacity of
 * outputPlanes[0] on entry and the mixed length on return.
 */
JNIEXPORT jint JNICALL
Java_com_zalmemex_tblock_tools_TFT_transform2(JNIEnv *env, jobject obj, jlong ptr,
		jobjectArray inputPlanes, jintArray inputStrides, jint inputHeight,
		jobjectArray outputPlanes, jintArray outputStrides, jint outputHeight)
{
	Tool *t = TOOL(ptr);
	jbyteArray outArr;
	jint cap, *sizes;
	jbyte *out;
	int *acc, k, i, n = 0;

	if (t == NULL || t->mode != 3 || inputPlanes == NULL || inputStrides == NULL
			|| outputPlanes == NULL || outputStrides == NULL || outputHeight < 1
			|| inputHeight > (*env)->GetArrayLength(env, inputPlanes)
			|| inputHeight > (*env)->GetArrayLength(env, inputStrides))
		return -1;
	outArr = (*env)->GetObjectArrayElement(env, outputPlanes, 0);
	if (outArr == NULL)
		return -1;
	(*env)->GetIntArrayRegion(env, outputStrides, 0, 1, &cap);
	if (cap > (*env)->GetArrayLength(env, outArr))
		cap = (*env)->GetArrayLength(env, outArr);

	sizes = (*env)->GetIntArrayElements(env, inputStrides, NULL);
	for (k = 0; k < inputHeight; k++)
		if (sizes[k] > n)
			n = sizes[k];
	(*env)->ReleaseIntArrayElements(env, inputStrides, sizes, JNI_ABORT);
	if (n > cap)
		n = cap;
	n /= 2;

	acc = calloc(n > 0 ? n : 1, sizeof(int));
	if (acc == NULL)
		return -1;
	for (k = 0; k < inputHeight; k++) {
		jbyteArray inArr = (*env)->GetObjectArrayElement(env, inputPlanes, k);
		jint len;
		jbyte *in;
		int m;

		if (inArr == NULL)
			continue;
		(*env)->GetIntArrayRegion(env, inputStrides, k, 1, &len);
		if (len > (*env)->GetArrayLength(env, inArr))
			len = (*env)->GetArrayLength(env, inArr);
		m = len / 2 < n ? len / 2 : n;
		in = (*env)->GetByteArrayElements(env, inArr, NULL);
		for (i = 0; i < m; i++)
			acc[i] += pcm_get(in, i);
		(*env)->ReleaseByteArrayElements(env, inArr, in, JNI_ABORT);
		(*env)->DeleteLocalRef(env, inArr);
	}
	out = (*env)->GetByteArrayElements(env, outArr, NULL);
	for (i = 0; i < n; i++)
		pcm_put(out, i, acc[i]);
	(*env)->ReleaseByteArrayElements(env, outArr, out, 0);
	free(acc);

	n *= 2;
	(*env)->SetIntArrayRegion(env, outputStrides, 0, 1, &n);
	return n;
}

JNIEXPORT jint JNICALL
Java_com_zalmemex_tblock_tools_TFT_uninitialize(JNIEnv *env, jobject obj, jlong ptr)
{
	return TOOL(ptr) == NULL ? -1 : 0;
}

JNIEXPORT jint JNICALL
Java_com_zalmemex_tblock_tools_TFT_releaseTool(JNIEnv *env, jobject obj, jlong ptr)
{
	if (TOOL(ptr) == NULL)
		return -1;
	free(TOOL(ptr));
	return 0;
}
