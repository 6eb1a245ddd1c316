/*
 * libnative-audio-track: STAND-IN for the natives of com.zalmemex.tblock.media.core.NativeAudioTrack,
 * which play through the phone's own audio device (OpenSL ES on Android). There is no such device
 * here, so the samples go nowhere: while playing, write takes as long as its samples would take
 * to play (as a blocking device queue does) and calls onPeriodicNotification once per period
 * played; paused or stopped, write drops the samples at once.
 * createAudioTrack(int[] param): [0] sample rate (8000 if not given), [1] channels (1),
 * [2] samples per channel in one notification period (20 ms if not given).
 */
#include <jni.h>
#include <time.h>

static int rate = 8000, channels = 1, period = 160;
static volatile int playing;
static long played;             /* samples per channel played since the last notification */

JNIEXPORT void JNICALL
Java_com_zalmemex_tblock_media_core_NativeAudioTrack_createAudioTrack(JNIEnv *env, jobject obj,
		jintArray param)
{
	jint p[3] = { 0, 0, 0 };
	int n = param == NULL ? 0 : (*env)->GetArrayLength(env, param);

	if (n > 0)
		(*env)->GetIntArrayRegion(env, param, 0, n < 3 ? n : 3, p);
	rate = p[0] > 0 ? p[0] : 8000;
	channels = p[1] > 0 ? p[1] : 1;
	period = p[2] > 0 ? p[2] : rate / 50;
	playing = 0;
	played = 0;
}

JNIEXPORT void JNICALL
Java_com_zalmemex_tblock_media_core_NativeAudioTrack_play(JNIEnv *env, jobject obj)
{
	playing = 1;
}

JNIEXPORT void JNICALL
Java_com_zalmemex_tblock_media_core_NativeAudioTrack_pause(JNIEnv *env, jobject obj)
{
	playing = 0;
}

JNIEXPORT void JNICALL
Java_com_zalmemex_tblock_media_core_NativeAudioTrack_stop(JNIEnv *env, jobject obj)
{
	playing = 0;
	played = 0;
}

JNIEXPORT void JNICALL
Java_com_zalmemex_tblock_media_core_NativeAudioTrack_write(JNIEnv *env, jobject obj, jbyteArray data,
		jint len)
{
	jmethodID notify;
	long samples;
	struct timespec d;

	if (!playing || data == NULL || len <= 0)
		return;
	samples = len / 2 / channels;
	d.tv_sec = samples / rate;
	d.tv_nsec = (samples % rate) * 1000000000L / rate;
	nanosleep(&d, NULL);
	played += samples;
	notify = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, obj), "onPeriodicNotification", "()V");
	while (notify != NULL && played >= period) {
		played -= period;
		(*env)->CallVoidMethod(env, obj, notify);
		if ((*env)->ExceptionCheck(env))
			return;
	}
}

JNIEXPORT void JNICALL
Java_com_zalmemex_tblock_media_core_NativeAudioTrack_release(JNIEnv *env, jobject obj)
{
	playing = 0;
	played = 0;
}
