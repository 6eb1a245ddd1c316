/*
 * libamr-decoder: natives of com.zalmemex.tblock.poa.codec.AMRDecoder, on opencore-amrnb.
 * Input is octet-aligned AMR-NB (each frame led by its ToC byte, as AMREncoder and Android's
 * MediaRecorder write it). AMRDecoder hands over everything from the frame to the end of the
 * packet, so one call decodes the first frame only and returns its 160 samples as 16-bit
 * little-endian PCM.
 */
#include <jni.h>
#include <stdint.h>
#include <opencore-amrnb/interf_dec.h>
#include "pcm.h"

#define AMR_FRAME_SAMPLES 160

/* Frame size in bytes, ToC included, per frame type (RFC 4867 octet-aligned). */
static const int amr_frame_bytes[16] = { 13, 14, 16, 18, 20, 21, 27, 32, 6, 1, 1, 1, 1, 1, 1, 1 };

/* long prepareDecoder(byte[] config, long configLength, long audioSampleRate, byte audioChannel) */
JNIEXPORT jlong JNICALL
Java_com_zalmemex_tblock_poa_codec_AMRDecoder_prepareDecoder(JNIEnv *env, jobject obj,
		jbyteArray config, jlong configLength, jlong sampleRate, jbyte channels)
{
	return (jlong) (intptr_t) Decoder_Interface_init();
}

JNIEXPORT jint JNICALL
Java_com_zalmemex_tblock_poa_codec_AMRDecoder_releaseDecoder(JNIEnv *env, jobject obj, jlong handle)
{
	if (handle == 0)
		return -1;
	Decoder_Interface_exit((void *) (intptr_t) handle);
	return 0;
}

/* byte[] decode(byte[] input, long inputLen, long decoderPtr): the PCM of the first frame, or null. */
JNIEXPORT jbyteArray JNICALL
Java_com_zalmemex_tblock_poa_codec_AMRDecoder_decode(JNIEnv *env, jobject obj, jbyteArray input,
		jlong inputLen, jlong handle)
{
	unsigned char frame[32];
	short speech[AMR_FRAME_SAMPLES];
	jbyte pcm[AMR_FRAME_SAMPLES * 2];
	jbyteArray out;
	int i, need;

	if (handle == 0 || input == NULL || inputLen < 1 || inputLen > (*env)->GetArrayLength(env, input))
		return NULL;
	(*env)->GetByteArrayRegion(env, input, 0, 1, (jbyte *) frame);
	need = amr_frame_bytes[(frame[0] >> 3) & 0x0f];
	if (inputLen < need)
		return NULL;
	(*env)->GetByteArrayRegion(env, input, 0, need, (jbyte *) frame);
	Decoder_Interface_Decode((void *) (intptr_t) handle, frame, speech, 0);

	for (i = 0; i < AMR_FRAME_SAMPLES; i++)
		pcm_put(pcm, i, speech[i]);
	out = (*env)->NewByteArray(env, sizeof(pcm));
	if (out != NULL)
		(*env)->SetByteArrayRegion(env, out, 0, sizeof(pcm), pcm);
	return out;
}
