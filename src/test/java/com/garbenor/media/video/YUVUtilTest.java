package com.garbenor.media.video;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

public class YUVUtilTest {

	/** A 4x2 frame: 8 luma bytes, then 4 chroma bytes. */
	private static byte[] frame(int... chroma) {
		byte[] data = new byte[12];
		for (int i = 0; i < 8; i++) {
			data[i] = (byte) (10 + i);
		}
		for (int i = 0; i < 4; i++) {
			data[8 + i] = (byte) chroma[i];
		}
		return data;
	}

	@Test
	public void convertsChromaLayoutsAndKeepsLuma() {
		// NV21 interleaves V,U; planar 4:2:0 wants the U plane, then the V plane.
		byte[] nv21 = frame(1, 2, 3, 4);
		YUVUtil.NV21toYUV420P(nv21, 4, 2);
		assertArrayEquals(frame(2, 4, 1, 3), nv21);

		// NV21 to semi-planar 4:2:0 swaps each pair into U,V.
		byte[] sp = frame(1, 2, 3, 4);
		YUVUtil.NV21toYUV420SP(sp, 4, 2);
		assertArrayEquals(frame(2, 1, 4, 3), sp);

		// YV12 holds the V plane first: planar 4:2:0 swaps the two planes.
		byte[] yv12 = frame(1, 2, 3, 4);
		YUVUtil.YV12toYUV420P(yv12, 4, 2);
		assertArrayEquals(frame(3, 4, 1, 2), yv12);
	}
}
