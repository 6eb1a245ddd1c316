/*
 * libmp3-encoder: natives of com.zalmemex.tblock.poa.codec.MP3Encoder, on LAME.
 * The natives take no handle, so the encoder lives in the Java object's encoderPtr field.
 * audioEncOpen reads EncoderConfig.sampleRate and channels and writes back inputSamples (the PCM
 * bytes of one MP3 frame) and maxOutputBytes (LAME's worst case for that much input).
 * audioEncEncode encodes all the 16-bit little-endian PCM it is given and returns the MP3 bytes
 * that come out (possibly 0 while LAME fills its bit reservoir).
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <lame/lame.h>
#include "pcm.h"

typedef struct {
	lame_global_flags *lame;
	int sampleRate;
	int channels;
} Mp3Enc;

static jfieldID ptr_field(JNIEnv *env, jobject obj)
{
	return (*env)->GetFieldID(env, (*env)->GetObjectClass(env, obj), "encoderPtr", "J");
}

static Mp3Enc *enc_get(JNIEnv *env, jobject obj)
{
	return (Mp3Enc *) (intptr_t) (*env)->GetLongField(env, obj, ptr_field(env, obj));
}

static void enc_free(Mp3Enc *enc)
{
	if (enc == NULL)
		return;
	lame_close(enc->lame);
	free(enc);
}

static int config_apply(JNIEnv *env, jobject obj, jobject config)
{
	jclass c = (*env)->GetObjectClass(env, config);
	int rate = (int) (*env)->GetLongField(env, config, (*env)->GetFieldID(env, c, "sampleRate", "J"));
	int channels = (*env)->GetIntField(env, config, (*env)->GetFieldID(env, c, "channels", "I"));
	Mp3Enc *enc;
	int frameBytes;

	if (rate <= 0 || channels < 1 || channels > 2)
		return -1;
	enc_free(enc_get(env, obj));
	(*env)->SetLongField(env, obj, ptr_field(env, obj), 0);
	enc = calloc(1, sizeof(Mp3Enc));
	if (enc == NULL)
		return -1;
	enc->lame = lame_init();
	if (enc->lame == NULL) {
		free(enc);
		return -1;
	}
	enc->sampleRate = rate;
	enc->channels = channels;
	lame_set_in_samplerate(enc->lame, rate);
	lame_set_out_samplerate(enc->lame, rate);
	lame_set_num_channels(enc->lame, channels);
	lame_set_mode(enc->lame, channels == 1 ? MONO : JOINT_STEREO);
	lame_set_bWriteVbrTag(enc->lame, 0);
	if (lame_init_params(enc->lame) < 0) {
		enc_free(enc);
		return -1;
	}
	(*env)->SetLongField(env, obj, ptr_field(env, obj), (jlong) (intptr_t) enc);
	frameBytes = lame_get_framesize(enc->lame) * channels * 2;
	(*env)->SetLongField(env, config, (*env)->GetFieldID(env, c, "inputSamples", "J"), frameBytes);
	(*env)->SetLongField(env, config, (*env)->GetFieldID(env, c, "maxOutputBytes", "J"),
			frameBytes / 2 * 5 / 4 + 7200);
	return 0;
}

/* int audioEncOpen(EncoderConfig config): 0, or -1 for settings LAME refuses. */
JNIEXPORT jint JNICALL
Java_com_zalmemex_tblock_poa_codec_MP3Encoder_audioEncOpen(JNIEnv *env, jobject obj, jobject config)
{
	return config == NULL ? -1 : config_apply(env, obj, config);
}

/* int audioEncSetConfiguration(EncoderConfig config): reopens when rate or channels changed. */
JNIEXPORT jint JNICALL
Java_com_zalmemex_tblock_poa_codec_MP3Encoder_audioEncSetConfiguration(JNIEnv *env, jobject obj,
		jobject config)
{
	Mp3Enc *enc = enc_get(env, obj);
	jclass c;

	if (config == NULL)
		return -1;
	c = (*env)->GetObjectClass(env, config);
	if (enc != NULL
			&& enc->sampleRate == (int) (*env)->GetLongField(env, config, (*env)->GetFieldID(env, c, "sampleRate", "J"))
			&& enc->channels == (*env)->GetIntField(env, config, (*env)->GetFieldID(env, c, "channels", "I")))
		return 0;
	return config_apply(env, obj, config);
}

JNIEXPORT jint JNICALL
Java_com_zalmemex_tblock_poa_codec_MP3Encoder_audioEncClose(JNIEnv *env, jobject obj)
{
	enc_free(enc_get(env, obj));
	(*env)->SetLongField(env, obj, ptr_field(env, obj), 0);
	return 0;
}

/* int audioEncEncode(byte[] pcm, int pcmLength, byte[] mp3, int mp3Length): MP3 bytes, or -1. */
JNIEXPORT jint JNICALL
Java_com_zalmemex_tblock_poa_codec_MP3Encoder_audioEncEncode(JNIEnv *env, jobject obj,
		jbyteArray input, jint inSize, jbyteArray output, jint outSize)
{
	Mp3Enc *enc = enc_get(env, obj);
	jbyte *in;
	short *pcm;
	unsigned char *mp3;
	int i, samples, n = -1;

	if (enc == NULL || input == NULL || output == NULL)
		return -1;
	if (inSize > (*env)->GetArrayLength(env, input))
		inSize = (*env)->GetArrayLength(env, input);
	if (outSize > (*env)->GetArrayLength(env, output))
		outSize = (*env)->GetArrayLength(env, output);
	samples = inSize / 2 / enc->channels;
	pcm = malloc((samples * enc->channels + 1) * sizeof(short));
	mp3 = malloc(outSize > 0 ? outSize : 1);
	in = (*env)->GetByteArrayElements(env, input, NULL);
	if (pcm != NULL && mp3 != NULL && in != NULL) {
		for (i = 0; i < samples * enc->channels; i++)
			pcm[i] = pcm_get(in, i);
		if (enc->channels == 1)
			n = lame_encode_buffer(enc->lame, pcm, NULL, samples, mp3, outSize);
		else
			n = lame_encode_buffer_interleaved(enc->lame, pcm, samples, mp3, outSize);
		if (n > 0)
			(*env)->SetByteArrayRegion(env, output, 0, n, (jbyte *) mp3);
	}
	if (in != NULL)
		(*env)->ReleaseByteArrayElements(env, input, in, JNI_ABORT);
	free(pcm);
	free(mp3);
	return n < 0 ? -1 : n;
}
