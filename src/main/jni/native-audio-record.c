/*
 * libnative-audio-record: STAND-IN for the natives of
 * com.zalmemex.tblock.media.core.NativeAudioRecorder, which record from the phone's own audio
 * device (OpenSL ES on Android). There is no such device here, so this records silence: once
 * started, a thread hands NativeAudioRecorder.enqueueAudio one buffer of zero samples per period,
 * at the pace a real device would, until release.
 * createAudioRecord(int[] metrics): [0] sample rate (8000 if not given), [1] channels (1),
 * [2] samples per channel in one buffer (20 ms if not given).
 */
#include <jni.h>
#include <pthread.h>
#include <stdlib.h>
#include <time.h>

static JavaVM *vm;
static jobject recorder;        /* global reference while recording */
static pthread_t thread;
static volatile int running;
static int rate = 8000, channels = 1, period = 160;
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

static void *record(void *arg)
{
	JNIEnv *env;
	jmethodID enqueue;
	struct timespec next;

	if ((*vm)->AttachCurrentThread(vm, (void **) &env, NULL) != JNI_OK)
		return NULL;
	enqueue = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, recorder), "enqueueAudio", "([B)V");
	clock_gettime(CLOCK_MONOTONIC, &next);
	while (running && enqueue != NULL) {
		jbyteArray buf = (*env)->NewByteArray(env, period * channels * 2);     /* zeroed by the JVM */

		if (buf == NULL)
			break;
		(*env)->CallVoidMethod(env, recorder, enqueue, buf);
		(*env)->DeleteLocalRef(env, buf);
		if ((*env)->ExceptionCheck(env))
			(*env)->ExceptionClear(env);
		next.tv_nsec += (long) period * 1000000000L / rate;
		next.tv_sec += next.tv_nsec / 1000000000L;
		next.tv_nsec %= 1000000000L;
		clock_nanosleep(CLOCK_MONOTONIC, TIMER_ABSTIME, &next, NULL);
	}
	(*vm)->DetachCurrentThread(vm);
	return NULL;
}

static void stop(JNIEnv *env)
{
	if (running) {
		running = 0;
		pthread_join(thread, NULL);
	}
	if (recorder != NULL) {
		(*env)->DeleteGlobalRef(env, recorder);
		recorder = NULL;
	}
}

JNIEXPORT jboolean JNICALL
Java_com_zalmemex_tblock_media_core_NativeAudioRecorder_createAudioRecord(JNIEnv *env, jobject obj,
		jintArray metrics)
{
	jint m[3] = { 0, 0, 0 };
	int n = metrics == NULL ? 0 : (*env)->GetArrayLength(env, metrics);

	if (n > 0)
		(*env)->GetIntArrayRegion(env, metrics, 0, n < 3 ? n : 3, m);
	pthread_mutex_lock(&lock);
	stop(env);
	rate = m[0] > 0 ? m[0] : 8000;
	channels = m[1] > 0 ? m[1] : 1;
	period = m[2] > 0 ? m[2] : rate / 50;
	(*env)->GetJavaVM(env, &vm);
	recorder = (*env)->NewGlobalRef(env, obj);
	pthread_mutex_unlock(&lock);
	return recorder != NULL;
}

JNIEXPORT jboolean JNICALL
Java_com_zalmemex_tblock_media_core_NativeAudioRecorder_startRecording(JNIEnv *env, jobject obj)
{
	jboolean ok = JNI_FALSE;

	pthread_mutex_lock(&lock);
	if (recorder != NULL && !running) {
		running = 1;
		if (pthread_create(&thread, NULL, record, NULL) == 0)
			ok = JNI_TRUE;
		else
			running = 0;
	}
	pthread_mutex_unlock(&lock);
	return ok;
}

JNIEXPORT jboolean JNICALL
Java_com_zalmemex_tblock_media_core_NativeAudioRecorder_release(JNIEnv *env, jobject obj)
{
	pthread_mutex_lock(&lock);
	stop(env);
	pthread_mutex_unlock(&lock);
	return JNI_TRUE;
}
