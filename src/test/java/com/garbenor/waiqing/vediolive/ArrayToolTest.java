package com.garbenor.waiqing.vediolive;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

/** Needs libtest.so on java.library.path (target/native). */
public class ArrayToolTest {

	/**
	 * Callers (VideoLiveUtil, XPreviewTakePicture) pass the destination first and the NV21 frame
	 * second, then encode the destination as an imageHeight x imageWidth NV21 picture.
	 */
	@Test
	public void rotatesNv21IntoFirstArray() {
		// 4x4 frame: luma 0..15, then a 2x2 grid of VU pairs 16..23.
		byte[] src = new byte[24];
		for (int i = 0; i < src.length; i++) {
			src[i] = (byte) i;
		}
		byte[] dst = new byte[24];
		ArrayTool.rotateYUV420spDegree90(dst, src, 4, 4);
		assertArrayEquals(new byte[] {12, 8, 4, 0, 13, 9, 5, 1, 14, 10, 6, 2, 15, 11, 7, 3,
				20, 21, 16, 17, 22, 23, 18, 19}, dst);
		ArrayTool.rotateYUV420spNegative90(dst, src, 4, 4);
		assertArrayEquals(new byte[] {3, 7, 11, 15, 2, 6, 10, 14, 1, 5, 9, 13, 0, 4, 8, 12,
				18, 19, 22, 23, 16, 17, 20, 21}, dst);
	}
}
