/*
 * ITU-T G.711 A-law and mu-law, shared by g711-encoder and g711-decoder. Modes as the Java side
 * names them: 1001 A-law (PCMA), 1002 mu-law (PCMU).
 */
#ifndef TBLOCK_G711_H
#define TBLOCK_G711_H

#include <stdint.h>

#define G711_ALAW 1001
#define G711_ULAW 1002

static inline uint8_t g711_alaw_encode(int16_t sample)
{
	int pcm = sample >> 3, mask, seg = 0, limit = 0x1f, aval;

	if (pcm >= 0) {
		mask = 0xd5;
	} else {
		mask = 0x55;
		pcm = -pcm - 1;
	}
	while (seg < 8 && pcm > limit) {
		seg++;
		limit = (limit << 1) | 1;
	}
	if (seg >= 8)
		aval = 0x7f;
	else
		aval = (seg << 4) | ((seg < 2 ? pcm >> 1 : pcm >> seg) & 0x0f);
	return (uint8_t) (aval ^ mask);
}

static inline int16_t g711_alaw_decode(uint8_t a)
{
	int t, seg;

	a ^= 0x55;
	t = (a & 0x0f) << 4;
	seg = (a & 0x70) >> 4;
	if (seg == 0)
		t += 8;
	else if (seg == 1)
		t += 0x108;
	else
		t = (t + 0x108) << (seg - 1);
	return (int16_t) ((a & 0x80) ? t : -t);
}

static inline uint8_t g711_ulaw_encode(int16_t sample)
{
	static const int seg_end[8] = { 0x3f, 0x7f, 0xff, 0x1ff, 0x3ff, 0x7ff, 0xfff, 0x1fff };
	int pcm = sample >> 2, mask, seg = 0;

	if (pcm < 0) {
		pcm = -pcm;
		mask = 0x7f;
	} else {
		mask = 0xff;
	}
	if (pcm > 8159)
		pcm = 8159;
	pcm += 0x84 >> 2;
	while (seg < 8 && pcm > seg_end[seg])
		seg++;
	if (seg >= 8)
		return (uint8_t) (0x7f ^ mask);
	return (uint8_t) (((seg << 4) | ((pcm >> (seg + 1)) & 0x0f)) ^ mask);
}

static inline int16_t g711_ulaw_decode(uint8_t u)
{
	int t;

	u = ~u;
	t = ((u & 0x0f) << 3) + 0x84;
	t <<= (u & 0x70) >> 4;
	return (int16_t) ((u & 0x80) ? (0x84 - t) : (t - 0x84));
}

#endif
