/*
 * libtest.so: the native methods of com.garbenor.waiqing.vediolive.ArrayTool.
 *
 * Frames are NV21 (width*height luma, then width*height/2 bytes of VU pairs, no stride padding).
 * The rotations and yv12Tonv21 write into their first array and read from their second, the
 * order in which every caller (VideoLiveUtil, XPreviewTakePicture) passes destination and source.
 */
#include <jni.h>
#include <string.h>
#include "rotate.h"

typedef unsigned char u8;

JNIEXPORT void JNICALL Java_com_garbenor_waiqing_vediolive_ArrayTool_arryCopy(JNIEnv *env, jclass cls,
		jbyteArray src, jbyteArray dst, jint size)
{
	u8 *s = (*env)->GetPrimitiveArrayCritical(env, src, NULL);
	u8 *d = (*env)->GetPrimitiveArrayCritical(env, dst, NULL);
	memcpy(d, s, size);
	(*env)->ReleasePrimitiveArrayCritical(env, dst, d, 0);
	(*env)->ReleasePrimitiveArrayCritical(env, src, s, JNI_ABORT);
}

/* Luma as bytes, chroma as two-byte VU pairs, so each pair stays together. */
static void rotate_nv21(JNIEnv *env, jbyteArray data, jbyteArray rotate_data, jint w, jint h, int angle)
{
	u8 *out = (*env)->GetPrimitiveArrayCritical(env, data, NULL);
	u8 *in = (*env)->GetPrimitiveArrayCritical(env, rotate_data, NULL);
	rotate_to(out, in, 1, w, h, angle);
	rotate_to(out + w * h, in + w * h, 2, w / 2, h / 2, angle);
	(*env)->ReleasePrimitiveArrayCritical(env, rotate_data, in, JNI_ABORT);
	(*env)->ReleasePrimitiveArrayCritical(env, data, out, 0);
}

/* Clockwise; the result is imageHeight wide and imageWidth high. */
JNIEXPORT void JNICALL Java_com_garbenor_waiqing_vediolive_ArrayTool_rotateYUV420spDegree90(JNIEnv *env, jclass cls,
		jbyteArray data, jbyteArray rotate_data, jint imageWidth, jint imageHeight)
{
	rotate_nv21(env, data, rotate_data, imageWidth, imageHeight, 90);
}

JNIEXPORT void JNICALL Java_com_garbenor_waiqing_vediolive_ArrayTool_rotateYUV420spDegree180(JNIEnv *env, jclass cls,
		jbyteArray data, jbyteArray rotate_data, jint imageWidth, jint imageHeight)
{
	rotate_nv21(env, data, rotate_data, imageWidth, imageHeight, 180);
}

/* Counter-clockwise; the result is imageHeight wide and imageWidth high. */
JNIEXPORT void JNICALL Java_com_garbenor_waiqing_vediolive_ArrayTool_rotateYUV420spNegative90(JNIEnv *env, jclass cls,
		jbyteArray data, jbyteArray rotate_data, jint imageWidth, jint imageHeight)
{
	rotate_nv21(env, data, rotate_data, imageWidth, imageHeight, 270);
}

/* YV12 in yuv (Y, V plane, U plane) to NV21 in pData; spec is the width. */
JNIEXPORT void JNICALL Java_com_garbenor_waiqing_vediolive_ArrayTool_yv12Tonv21(JNIEnv *env, jclass cls,
		jbyteArray pData, jbyteArray yuv, jint spec, jint mVideoHeight)
{
	u8 *out = (*env)->GetPrimitiveArrayCritical(env, pData, NULL);
	u8 *in = (*env)->GetPrimitiveArrayCritical(env, yuv, NULL);
	int f = spec * mVideoHeight, q = f / 4, k;

	memcpy(out, in, f);
	for (k = 0; k < q; k++) {
		out[f + 2 * k] = in[f + k];
		out[f + 2 * k + 1] = in[f + q + k];
	}
	(*env)->ReleasePrimitiveArrayCritical(env, yuv, in, JNI_ABORT);
	(*env)->ReleasePrimitiveArrayCritical(env, pData, out, 0);
}

/*
 * Called by WaterMarkTime as (markWidth, markHeight, mark, frameWidth, frameHeight, frame, x, y):
 * stamps the mark's luma into the frame with its top-left corner at (x, y). Mark pixels with Y 0
 * are the transparent background and leave the frame as it is; the frame's chroma is not touched.
 */
JNIEXPORT void JNICALL Java_com_garbenor_waiqing_vediolive_ArrayTool_addWarterMark(JNIEnv *env, jclass cls,
		jint width, jint height, jbyteArray yuvData, jint rectW, jint rectH, jbyteArray rectData,
		jint startW, jint startH)
{
	u8 *mark = (*env)->GetPrimitiveArrayCritical(env, yuvData, NULL);
	u8 *frame = (*env)->GetPrimitiveArrayCritical(env, rectData, NULL);
	int x, y;

	for (y = 0; y < height; y++) {
		for (x = 0; x < width; x++) {
			if (mark[y * width + x] != 0)
				frame[(startH + y) * rectW + startW + x] = mark[y * width + x];
		}
	}
	(*env)->ReleasePrimitiveArrayCritical(env, rectData, frame, 0);
	(*env)->ReleasePrimitiveArrayCritical(env, yuvData, mark, JNI_ABORT);
}
