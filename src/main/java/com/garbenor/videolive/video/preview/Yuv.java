package com.garbenor.videolive.video.preview;

import xmedia.yuv.YUV;

/**
 * Frame conversions from one array into another, done by the in-place conversions of
 * xmedia.yuv.YUV.
 */
public class Yuv {

	/**
	 * dst receives src (YV12: luma, V plane, U plane) as NV21 (luma, interleaved VU); src is left
	 * as it was.
	 */
	public static void YV12toNV21(byte[] src, byte[] dst, int width, int height) {
		System.arraycopy(src, 0, dst, 0, width * height * 3 / 2);
		YUV.YV12toNV21(dst, width, height);
	}
}
