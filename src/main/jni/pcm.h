/*
 * 16-bit little-endian PCM helpers shared by the JNI libraries of the PTT voice path.
 * The Java side hands PCM over as byte[] in AudioRecord/AudioTrack order (little-endian).
 */
#ifndef TBLOCK_PCM_H
#define TBLOCK_PCM_H

#include <stdint.h>

static inline int16_t pcm_get(const jbyte *b, int i)
{
	return (int16_t) ((uint16_t) (uint8_t) b[2 * i] | ((uint16_t) (uint8_t) b[2 * i + 1] << 8));
}

static inline void pcm_put(jbyte *b, int i, int v)
{
	if (v > 32767)
		v = 32767;
	else if (v < -32768)
		v = -32768;
	b[2 * i] = (jbyte) (v & 0xff);
	b[2 * i + 1] = (jbyte) ((v >> 8) & 0xff);
}

#endif
