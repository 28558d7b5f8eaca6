/*
 * Stand-in for the EasyPusher push SDK, which no registry serves: its native YUV helpers. Each
 * one is the project's own xmedia.yuv.YUV native of the same shape; all work in place.
 */
package org.jalrinix.sw;

import xmedia.yuv.YUV;

public class JNIUtil {

	/** Rotates the width x height byte matrix that starts at offset by degree (90, 180, 270). */
	public static void rotateMatrix(byte[] data, int offset, int width, int height, int degree) {
		YUV.rotateByteMatrix(data, offset, width, height, degree);
	}

	/** The same on 2-byte elements, so interleaved chroma pairs stay together. */
	public static void rotateShortMatrix(byte[] data, int offset, int width, int height, int degree) {
		YUV.rotateShortMatrix(data, offset, width, height, degree);
	}

	/** NV21 to NV12 (YUV420 semi-planar, U before V). */
	public static void nV21To420SP(byte[] data, int width, int height) {
		YUV.NV21toYUV420SP(data, width, height);
	}

	/** YV12 to I420 (YUV420 planar, U plane before V plane). */
	public static void yV12ToYUV420P(byte[] data, int width, int height) {
		YUV.YV12toYUV420P(data, width, height);
	}
}
