/*
 * libamp: natives of com.zalmemex.tblock.media.core.Amp on 16-bit little-endian PCM.
 * getVolumeLevel gives the RMS level as a fraction of full scale (0.0 .. 1.0); amplify raises
 * the samples in place by the given percent (30 -> x1.3), clipping at full scale.
 */
#include <jni.h>
#include <math.h>
#include "pcm.h"

JNIEXPORT jint JNICALL
Java_com_zalmemex_tblock_media_core_Amp_initialize(JNIEnv *env, jobject obj)
{
	return 0;
}

JNIEXPORT jdouble JNICALL
Java_com_zalmemex_tblock_media_core_Amp_getVolumeLevel(JNIEnv *env, jobject obj, jbyteArray samples,
		jint len, jint flag)
{
	jbyte *b;
	double sum = 0;
	int i, n;

	if (samples == NULL || len <= 1)
		return 0.0;
	if (len > (*env)->GetArrayLength(env, samples))
		len = (*env)->GetArrayLength(env, samples);
	n = len / 2;
	b = (*env)->GetByteArrayElements(env, samples, NULL);
	if (b == NULL)
		return 0.0;
	for (i = 0; i < n; i++) {
		double s = pcm_get(b, i);
		sum += s * s;
	}
	(*env)->ReleaseByteArrayElements(env, samples, b, JNI_ABORT);
	return sqrt(sum / n) / 32768.0;
}

JNIEXPORT jint JNICALL
Java_com_zalmemex_tblock_media_core_Amp_amplify(JNIEnv *env, jobject obj, jbyteArray samples,
		jint len, jint percent)
{
	jbyte *b;
	int i, n;

	if (samples == NULL)
		return -1;
	if (len > (*env)->GetArrayLength(env, samples))
		len = (*env)->GetArrayLength(env, samples);
	n = len / 2;
	b = (*env)->GetByteArrayElements(env, samples, NULL);
	if (b == NULL)
		return -1;
	for (i = 0; i < n; i++)
		pcm_put(b, i, (int) ((long) pcm_get(b, i) * (100 + percent) / 100));
	(*env)->ReleaseByteArrayElements(env, samples, b, 0);
	return n * 2;
}
