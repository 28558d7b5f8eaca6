package com.garbenor.media.video;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class YUVWaterTest {

	/**
	 * The watermark's bottom-left pixel lands where the picture's bottom-left is once the frame
	 * is shown turned clockwise by the rotation.
	 */
	@Test
	public void watermarkRunsAlongTheShownBottomEdge() {
		int w = 8, h = 6, wh = 2;
		int[][] cases = {
				// rotation, watermark width, expected x, expected y in the frame
				{0, w, 0, h - 1},
				{90, h, w - 1, h - 1},
				{180, w, w - 1, 0},
				{270, h, 0, 0}};
		for (int[] c : cases) {
			byte[] frame = new byte[w * h * 3 / 2];
			byte[] water = new byte[c[1] * wh * 3 / 2];
			water[(wh - 1) * c[1]] = (byte) 255;
			YUVWater.waterYUV(frame, w, h, water, c[1], wh, c[0]);
			int set = -1;
			for (int i = 0; i < frame.length; i++) {
				if (frame[i] != 0) {
					set = i;
				}
			}
			assertEquals("rotation " + c[0], c[3] * w + c[2], set);
		}
	}
}
