/*
 * Handle table for the JNI libraries whose Java side keeps the native handle in an int
 * (G711Decoder, VideoDecoder, VideoEncoder): a pointer does not fit in 32 bits on a 64-bit
 * machine, so the handle is a slot number 1..HANDLE_SLOTS. 0 is never handed out.
 */
#ifndef TBLOCK_HANDLES_H
#define TBLOCK_HANDLES_H

#include <pthread.h>

#define HANDLE_SLOTS 64

static void *handle_slots[HANDLE_SLOTS];
static pthread_mutex_t handle_lock = PTHREAD_MUTEX_INITIALIZER;

/* Stores p and returns its handle, or -1 when every slot is taken. */
static int handle_put(void *p)
{
	int i, h = -1;

	pthread_mutex_lock(&handle_lock);
	for (i = 0; i < HANDLE_SLOTS; i++) {
		if (handle_slots[i] == NULL) {
			handle_slots[i] = p;
			h = i + 1;
			break;
		}
	}
	pthread_mutex_unlock(&handle_lock);
	return h;
}

static void *handle_get(int h)
{
	void *p;

	if (h < 1 || h > HANDLE_SLOTS)
		return NULL;
	pthread_mutex_lock(&handle_lock);
	p = handle_slots[h - 1];
	pthread_mutex_unlock(&handle_lock);
	return p;
}

/* Frees the slot and returns what it held. */
static void *handle_take(int h)
{
	void *p;

	if (h < 1 || h > HANDLE_SLOTS)
		return NULL;
	pthread_mutex_lock(&handle_lock);
	p = handle_slots[h - 1];
	handle_slots[h - 1] = NULL;
	pthread_mutex_unlock(&handle_lock);
	return p;
}

#endif
