/*
 * Checks that each native YUV conversion matches its YUVUtil counterpart on the same input, and
 * that in-place byte and two-byte matrix rotation give hand-worked results.
 */
package xmedia.yuv;

import static org.junit.Assert.assertArrayEquals;

import com.garbenor.media.video.YUVUtil;

import org.junit.Test;

/** Needs libYUV.so on java.library.path (target/native). */
public class YUVTest {

	@Test
	public void conversionsMatchJavaTwins() {
		int w = 8, h = 6;
		for (int k = 0; k < 5; k++) {
			// 8x6 gives 72 bytes: 48 luma, then 24 chroma; the pattern wraps modulo 256 and shifts
			// with k, so each conversion sees different bytes.
			byte[] c = new byte[w * h * 3 / 2];
			for (int i = 0; i < c.length; i++) {
				c[i] = (byte) (i * 37 + k * 11);
			}
			// Both conversions work in place, so each gets its own copy of identical input.
			byte[] j = c.clone();
			switch (k) {
			case 0: YUV.NV21toYUV420SP(c, w, h); YUVUtil.NV21toYUV420SP(j, w, h); break;
			case 1: YUV.NV21toYUV420P(c, w, h); YUVUtil.NV21toYUV420P(j, w, h); break;
			case 2: YUV.YV12toYUV420SP(c, w, h); YUVUtil.YV12toYUV420SP(j, w, h); break;
			case 3: YUV.YV12toYUV420P(c, w, h); YUVUtil.YV12toYUV420P(j, w, h); break;
			default: YUV.YV12toNV21(c, w, h); YUVUtil.YV12toNV21(j, w, h); break;
			}
			assertArrayEquals("conversion " + k, j, c);
		}
	}

	@Test
	public void rotatesClockwiseInPlaceAfterOffset() {
		// 3x2 bytes after one untouched byte: 1 2 3 / 4 5 6 turned 90 is 4 1 / 5 2 / 6 3.
		byte[] m = {9, 1, 2, 3, 4, 5, 6};
		YUV.rotateByteMatrix(m, 1, 3, 2, 90);
		assertArrayEquals(new byte[] {9, 4, 1, 5, 2, 6, 3}, m);

		// 2x2 two-byte elements turned 180: the pairs swap places but stay whole.
		byte[] s = {1, 2, 3, 4, 5, 6, 7, 8};
		YUV.rotateShortMatrix(s, 0, 2, 2, 180);
		assertArrayEquals(new byte[] {7, 8, 5, 6, 3, 4, 1, 2}, s);
	}

	@Test
	public void rgb2YUV420MatchesJavaTwin() {
		// Stride 4, height 2; pure red gives Y 76, U 84, V 255.
		int[] argb = {0xffff0000, 0xff00ff00, 0xff0000ff, 0xff123456,
				0xffffffff, 0xff000000, 0xff808080, 0xffabcdef};
		byte[] c = new byte[12], j = new byte[12];
		// The argument order differs: the native call takes height then stride, the Java one
		// stride then height; 12 bytes is 4x2 luma plus 4 chroma.
		YUV.rgb2YUV420(c, argb, 2, 4);
		YUVUtil.rgb2YUV420(j, argb, 4, 2);
		assertArrayEquals(j, c);
		// Bytes 8 and 10 lie past the 8 luma bytes.
		assertArrayEquals(new byte[] {76, 84, (byte) 255}, new byte[] {c[0], c[8], c[10]});
	}
}
