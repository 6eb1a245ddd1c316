/*
 * libresizng: native of com.zalmemex.tblock.media.core.T, plain C.
 * process(input, output, inW, inH, outW, outH, angle) scales an I420 frame of inW x inH to fill
 * an outW x outH output and turns it clockwise by angle (0, 90, 180 or 270; for 90 and 270 the
 * output's width follows the input's height), nearest neighbour, plane by plane.
 */
#include <jni.h>
#include <stdint.h>

/* One plane: out (ow x oh) from in (iw x ih) turned by angle. */
static void plane(const uint8_t *in, int iw, int ih, uint8_t *out, int ow, int oh, int angle)
{
	int turned = angle == 90 || angle == 270;
	int sw = turned ? oh : ow, sh = turned ? ow : oh;       /* the scaled picture before turning */
	int x, y, u, v;

	for (y = 0; y < oh; y++) {
		for (x = 0; x < ow; x++) {
			switch (angle) {
			case 90:
				u = y;
				v = sh - 1 - x;
				break;
			case 180:
				u = sw - 1 - x;
				v = sh - 1 - y;
				break;
			case 270:
				u = sw - 1 - y;
				v = x;
				break;
			default:
				u = x;
				v = y;
			}
			out[y * ow + x] = in[(int) ((int64_t) v * ih / sh) * iw + (int) ((int64_t) u * iw / sw)];
		}
	}
}

JNIEXPORT void JNICALL
Java_com_zalmemex_tblock_media_core_T_process(JNIEnv *env, jobject obj, jbyteArray input,
		jbyteArray output, jint inW, jint inH, jint outW, jint outH, jint angle)
{
	jbyte *in, *out;
	int inY = inW * inH, inC = (inW / 2) * (inH / 2), outY = outW * outH, outC = (outW / 2) * (outH / 2);

	angle = ((angle % 360) + 360) % 360;
	if (input == NULL || output == NULL || inW < 2 || inH < 2 || outW < 2 || outH < 2
			|| angle % 90 != 0
			|| (*env)->GetArrayLength(env, input) < inY + 2 * inC
			|| (*env)->GetArrayLength(env, output) < outY + 2 * outC)
		return;
	in = (*env)->GetByteArrayElements(env, input, NULL);
	out = (*env)->GetByteArrayElements(env, output, NULL);
	if (in != NULL && out != NULL) {
		const uint8_t *i = (const uint8_t *) in;
		uint8_t *o = (uint8_t *) out;

		plane(i, inW, inH, o, outW, outH, angle);
		plane(i + inY, inW / 2, inH / 2, o + outY, outW / 2, outH / 2, angle);
		plane(i + inY + inC, inW / 2, inH / 2, o + outY + outC, outW / 2, outH / 2, angle);
	}
	if (in != NULL)
		(*env)->ReleaseByteArrayElements(env, input, in, JNI_ABORT);
	if (out != NULL)
		(*env)->ReleaseByteArrayElements(env, output, out, 0);
}
