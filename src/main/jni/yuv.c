/*
 * libYUV.so: the native methods of xmedia.yuv.YUV.
 *
 * Frames are 4:2:0 with width*height luma bytes followed by width*height/2 chroma bytes and no
 * stride padding. The five format conversions rewrite only the chroma area, in place, and give
 * the same bytes as their Java twins in com.garbenor.media.video.YUVUtil.
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>
#include "rotate.h"

typedef unsigned char u8;

/* Chroma conversions. c is the chroma area of the frame, q the size of one quarter plane. */
enum { NV21_TO_SP, NV21_TO_P, YV12_TO_SP, YV12_TO_P, YV12_TO_NV21 };

static void chroma(JNIEnv *env, jbyteArray yuv, jint width, jint height, int kind)
{
	int f = width * height, q = f / 4, k;
	u8 *t = malloc(2 * q);
	u8 *d = (*env)->GetPrimitiveArrayCritical(env, yuv, NULL);
	u8 *c = d + f;

	for (k = 0; k < q; k++) {
		switch (kind) {
		case NV21_TO_SP:	/* VU pairs become UV pairs */
			t[2 * k] = c[2 * k + 1];
			t[2 * k + 1] = c[2 * k];
			break;
		case NV21_TO_P:		/* U plane, then V plane */
			t[k] = c[2 * k + 1];
			t[q + k] = c[2 * k];
			break;
		case YV12_TO_SP:	/* UV pairs from the V and U planes */
			t[2 * k] = c[q + k];
			t[2 * k + 1] = c[k];
			break;
		case YV12_TO_P:		/* the two planes swap */
			t[k] = c[q + k];
			t[q + k] = c[k];
			break;
		case YV12_TO_NV21:	/* VU pairs from the V and U planes */
			t[2 * k] = c[k];
			t[2 * k + 1] = c[q + k];
			break;
		}
	}
	memcpy(c, t, 2 * q);
	(*env)->ReleasePrimitiveArrayCritical(env, yuv, d, 0);
	free(t);
}

JNIEXPORT void JNICALL Java_xmedia_yuv_YUV_NV21toYUV420SP(JNIEnv *env, jclass cls, jbyteArray yuv, jint width, jint height)
{
	chroma(env, yuv, width, height, NV21_TO_SP);
}

JNIEXPORT void JNICALL Java_xmedia_yuv_YUV_NV21toYUV420P(JNIEnv *env, jclass cls, jbyteArray yuv, jint width, jint height)
{
	chroma(env, yuv, width, height, NV21_TO_P);
}

JNIEXPORT void JNICALL Java_xmedia_yuv_YUV_YV12toYUV420SP(JNIEnv *env, jclass cls, jbyteArray yuv, jint width, jint height)
{
	chroma(env, yuv, width, height, YV12_TO_SP);
}

JNIEXPORT void JNICALL Java_xmedia_yuv_YUV_YV12toYUV420P(JNIEnv *env, jclass cls, jbyteArray yuv, jint width, jint height)
{
	chroma(env, yuv, width, height, YV12_TO_P);
}

JNIEXPORT void JNICALL Java_xmedia_yuv_YUV_YV12toNV21(JNIEnv *env, jclass cls, jbyteArray yuv, jint width, jint height)
{
	chroma(env, yuv, width, height, YV12_TO_NV21);
}

/*
 * Turns the w x h matrix of size-byte elements at p clockwise by angle (90, 180 or 270) in
 * place; after 90 or 270 it is h wide and w high. Other angles leave it as it is.
 */
static void rotate(u8 *p, int size, int w, int h, int angle)
{
	u8 *t;

	if (angle != 90 && angle != 180 && angle != 270)
		return;
	t = malloc((size_t)w * h * size);
	rotate_to(t, p, size, w, h, angle);
	memcpy(p, t, (size_t)w * h * size);
	free(t);
}

/* Called as (data, offset, width, height, angle). */
static void rotate_matrix(JNIEnv *env, jbyteArray matrix, int size, jint offset, jint w, jint h, jint angle)
{
	u8 *d = (*env)->GetPrimitiveArrayCritical(env, matrix, NULL);
	rotate(d + offset, size, w, h, angle);
	(*env)->ReleasePrimitiveArrayCritical(env, matrix, d, 0);
}

JNIEXPORT void JNICALL Java_xmedia_yuv_YUV_rotateByteMatrix(JNIEnv *env, jclass cls, jbyteArray matrix, jint n, jint m, jint r, jint c)
{
	rotate_matrix(env, matrix, 1, n, m, r, c);
}

JNIEXPORT void JNICALL Java_xmedia_yuv_YUV_rotateShortMatrix(JNIEnv *env, jclass cls, jbyteArray matrix, jint n, jint m, jint r, jint c)
{
	rotate_matrix(env, matrix, 2, n, m, r, c);
}

/*
 * Blends the lw x lh luma of logo into the bottom-left corner of the frame's luma:
 * Y = (logo*alpha + Y*(255-alpha)) / 255, alpha 0..255. Logo pixels with Y 0 are the
 * transparent background and leave the frame as it is.
 */
JNIEXPORT void JNICALL Java_xmedia_yuv_YUV_waterYUV(JNIEnv *env, jclass cls, jbyteArray data, jint width, jint height,
		jbyteArray logo, jint lw, jint lh, jint alpha)
{
	u8 *d = (*env)->GetPrimitiveArrayCritical(env, data, NULL);
	u8 *l = (*env)->GetPrimitiveArrayCritical(env, logo, NULL);
	u8 *row;
	int x, y;

	for (y = 0; y < lh; y++) {
		row = d + (height - lh + y) * width;
		for (x = 0; x < lw; x++) {
			if (l[y * lw + x] != 0)
				row[x] = (l[y * lw + x] * alpha + row[x] * (255 - alpha)) / 255;
		}
	}
	(*env)->ReleasePrimitiveArrayCritical(env, logo, l, JNI_ABORT);
	(*env)->ReleasePrimitiveArrayCritical(env, data, d, 0);
}

static int clamp(int v)
{
	return v < 0 ? 0 : v > 255 ? 255 : v;
}

/*
 * ARGB pixels, stride per row, to planar YUV420 (Y, U plane, V plane), with the same arithmetic
 * as YUVUtil.rgb2YUV420(yuv, argb, stride, rgb_height): full-range BT.601, truncated, and chroma
 * from the top-left pixel of each 2x2 block.
 */
JNIEXPORT void JNICALL Java_xmedia_yuv_YUV_rgb2YUV420(JNIEnv *env, jclass cls, jbyteArray yuv420sp, jintArray argb,
		jint rgb_height, jint stride)
{
	u8 *yuv = (*env)->GetPrimitiveArrayCritical(env, yuv420sp, NULL);
	jint *px = (*env)->GetPrimitiveArrayCritical(env, argb, NULL);
	int f = stride * rgb_height, u = f, v = f + f / 4, i = 0, x, y, R, G, B;

	for (y = 0; y < rgb_height; y++) {
		for (x = 0; x < stride; x++, i++) {
			R = (px[i] >> 16) & 0xff;
			G = (px[i] >> 8) & 0xff;
			B = px[i] & 0xff;
			yuv[i] = clamp((int)(0.299 * R + 0.587 * G + 0.114 * B));
			if (y % 2 == 0 && i % 2 == 0) {
				yuv[u++] = clamp((int)(-0.1687 * R - 0.3313 * G + 0.5 * B + 128));
				yuv[v++] = clamp((int)(0.5 * R - 0.4187 * G - 0.0813 * B + 128));
			}
		}
	}
	(*env)->ReleasePrimitiveArrayCritical(env, argb, px, JNI_ABORT);
	(*env)->ReleasePrimitiveArrayCritical(env, yuv420sp, yuv, 0);
}
