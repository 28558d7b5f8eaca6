/*
 * Shared by libYUV.so and libtest.so: writes the w x h matrix of size-byte elements at in,
 * turned clockwise by angle (90, 180 or 270), to out. After 90 or 270 it is h wide and w high.
 */
#include <string.h>

static void rotate_to(unsigned char *out, const unsigned char *in, int size, int w, int h, int angle)
{
	int x, y, to;

	for (y = 0; y < h; y++) {
		for (x = 0; x < w; x++) {
			if (angle == 90)
				to = x * h + (h - 1 - y);
			else if (angle == 180)
				to = (h - 1 - y) * w + (w - 1 - x);
			else
				to = (w - 1 - x) * h + y;
			memcpy(out + to * size, in + (y * w + x) * size, size);
		}
	}
}
