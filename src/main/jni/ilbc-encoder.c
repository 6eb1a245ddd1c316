/*
 * libilbc-encoder: STAND-IN for the natives of com.zalmemex.tblock.poa.codec.ILBCEncoder.
 * No iLBC encoder is available as a served library (libavcodec only decodes iLBC), so this does
 * not encode the voice: for every 20 ms of PCM it hands out one well-formed 38-byte iLBC frame
 * (20 ms mode, as the SDP's "mode=20" announces) whose fields are all zero, which an iLBC decoder
 * plays as silence. It lets the iLBC send path run; the listener hears nothing.
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>

#define ILBC_20MS_BYTES 38
#define ILBC_20MS_PCM_BYTES 320

typedef struct {
	long frames;            /* frames handed out */
} IlbcEncStandIn;

/* long prepareEncoder(EncoderConfig config): the handle, 0 on failure. */
JNIEXPORT jlong JNICALL
Java_com_zalmemex_tblock_poa_codec_ILBCEncoder_prepareEncoder(JNIEnv *env, jobject obj, jobject config)
{
	return (jlong) (intptr_t) calloc(1, sizeof(IlbcEncStandIn));
}

JNIEXPORT jint JNICALL
Java_com_zalmemex_tblock_poa_codec_ILBCEncoder_releaseEncoder(JNIEnv *env, jobject obj, jlong handle)
{
	if (handle == 0)
		return -1;
	free((void *) (intptr_t) handle);
	return 0;
}

/*
 * int encode(byte[] pcm, int length, byte[] out, int outLength, long handle): one silent frame
 * per started 320 bytes of PCM, as many as fit in out; returns the bytes written, or -1.
 */
JNIEXPORT jint JNICALL
Java_com_zalmemex_tblock_poa_codec_ILBCEncoder_encode(JNIEnv *env, jobject obj, jbyteArray input,
		jint length, jbyteArray output, jint outLength, jlong handle)
{
	static const jbyte silent[ILBC_20MS_BYTES];
	IlbcEncStandIn *enc = (IlbcEncStandIn *) (intptr_t) handle;
	int frames, i;

	if (enc == NULL || output == NULL || length <= 0)
		return -1;
	if (outLength > (*env)->GetArrayLength(env, output))
		outLength = (*env)->GetArrayLength(env, output);
	frames = (length + ILBC_20MS_PCM_BYTES - 1) / ILBC_20MS_PCM_BYTES;
	if (frames > outLength / ILBC_20MS_BYTES)
		frames = outLength / ILBC_20MS_BYTES;
	for (i = 0; i < frames; i++)
		(*env)->SetByteArrayRegion(env, output, i * ILBC_20MS_BYTES, ILBC_20MS_BYTES, silent);
	enc->frames += frames;
	return frames * ILBC_20MS_BYTES;
}
