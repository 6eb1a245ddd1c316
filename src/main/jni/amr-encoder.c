/*
 * libamr-encoder: natives of com.zalmemex.tblock.poa.codec.AMREncoder, on opencore-amrnb.
 * One call encodes one 20 ms frame (160 samples of 16-bit little-endian PCM at 8 kHz) in mode
 * 12.2 kbit/s, octet-aligned with its ToC byte: 32 bytes, the chunk size AMREncoder sends and
 * AudioDecoder splits AMR packets by.
 */
#include <jni.h>
#include <stdint.h>
#include <string.h>
#include <opencore-amrnb/interf_enc.h>
#include "pcm.h"

#define AMR_FRAME_SAMPLES 160

/* long prepareEncoder(): the encoder state, 0 on failure. DTX is off. */
JNIEXPORT jlong JNICALL
Java_com_zalmemex_tblock_poa_codec_AMREncoder_prepareEncoder(JNIEnv *env, jobject obj)
{
	return (jlong) (intptr_t) Encoder_Interface_init(0);
}

JNIEXPORT jint JNICALL
Java_com_zalmemex_tblock_poa_codec_AMREncoder_releaseEncoder(JNIEnv *env, jobject obj, jlong handle)
{
	if (handle == 0)
		return -1;
	Encoder_Interface_exit((void *) (intptr_t) handle);
	return 0;
}

/*
 * int encode(byte[] audioReq, int size, byte[] amrbuf, int amrbufSize, long encoderPtr):
 * encodes the first frame of audioReq (a shorter input is padded with silence) and returns the
 * number of AMR bytes written, or -1.
 */
JNIEXPORT jint JNICALL
Java_com_zalmemex_tblock_poa_codec_AMREncoder_encode(JNIEnv *env, jobject obj, jbyteArray input,
		jint size, jbyteArray output, jint outSize, jlong handle)
{
	short speech[AMR_FRAME_SAMPLES];
	unsigned char amr[64];
	jbyte *in;
	int i, n, len;

	if (handle == 0 || input == NULL || output == NULL)
		return -1;
	if (size > (*env)->GetArrayLength(env, input))
		size = (*env)->GetArrayLength(env, input);
	n = size / 2 < AMR_FRAME_SAMPLES ? size / 2 : AMR_FRAME_SAMPLES;
	in = (*env)->GetByteArrayElements(env, input, NULL);
	if (in == NULL)
		return -1;
	memset(speech, 0, sizeof(speech));
	for (i = 0; i < n; i++)
		speech[i] = pcm_get(in, i);
	(*env)->ReleaseByteArrayElements(env, input, in, JNI_ABORT);

	len = Encoder_Interface_Encode((void *) (intptr_t) handle, MR122, speech, amr, 0);
	if (len <= 0 || len > outSize || len > (*env)->GetArrayLength(env, output))
		return -1;
	(*env)->SetByteArrayRegion(env, output, 0, len, (jbyte *) amr);
	return len;
}
