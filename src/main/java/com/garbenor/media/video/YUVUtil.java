/*
 * Static helpers that convert 4:2:0 frames between planar and interleaved chroma layouts, rotate
 * them, and build such frames from ARGB pixels. Each layout here stores a width*height luma plane
 * first, followed by framesize/2 chroma bytes. The layout converters therefore rewrite only the
 * bytes after framesize and leave luma in place. Each of them builds the new chroma in a clone of
 * the input and copies just that region back into the caller's array. The three rgb2* builders
 * share one BT.601-style formula and differ only in where they write U and V.
 */
package com.garbenor.media.video;

import xmedia.yuv.YUV;

import java.nio.ByteBuffer;

public class YUVUtil {

	private static final String Tag = "YUVUtil";
	/**
	 * android 摄像头YV12转YUV420P
	 */
	public static void YV12toYUV420P(byte[]data,int width,int height){
		// Swaps the two quarter-size chroma planes: the first loop moves the second plane into the
		// first slot, and the second loop moves the first plane into the second slot. Example: a
		// 4x2 frame has framesize 8, so chroma bytes 8-9 and 10-11 trade places.
		byte[]yuv=data.clone();
		final int framesize=width*height;
		int h=framesize+framesize/4;
		
		int u;//u值坐标索引
		int v;
		for (int i = framesize; i < h; i++) {
			u=i+framesize/4;
			yuv[i]=data[u];
		}
		
		for (int i = h; i < h+framesize/4; i++) {
			v=i-framesize/4;
			yuv[i]=data[v];
		}
		
		System.arraycopy(yuv, framesize, data, framesize, framesize/4+framesize/4);
	}
	/**
	 * android 摄像头YV12转YUV420SP
	 */
	public static void YV12toYUV420SP(byte[]data,int width,int height){
		byte[]yuv=data.clone();
		final int framesize=width*height;
		
		final byte[] vBuffer = new byte[framesize / 4];
		final byte[] uBuffer = new byte[framesize / 4];

		// The first chroma quarter is taken as V and the second as U, since YV12 stores V before
		// U.
		System.arraycopy(data, framesize, vBuffer, 0, framesize / 4);
		System.arraycopy(data, framesize+framesize / 4, uBuffer, 0, framesize / 4);
		// Writes U then V into each pair. The loop runs to data.length, so the array must be
		// exactly framesize plus two quarter planes for j to stay inside the quarter buffers.
		for (int i = framesize, j = 0; i < data.length; i += 2, ++j) {
			yuv[i] = uBuffer[j];
			yuv[i + 1] = vBuffer[j];
		}
		
		System.arraycopy(yuv, framesize, data, framesize, framesize/4+framesize/4);
			
	}
	
	public static void NV21toYUV420P(byte[]data,int width,int height){
		final int framesize=width*height;
		final int v_size = framesize / 4;
		final byte[]yuv=data.clone();
		
		// Each wrap starts at its plane offset inside yuv, so put writes straight into the clone.
		// V bytes (even offsets in NV21) go to the second plane and U bytes to the first.
		ByteBuffer uBuffer=ByteBuffer.wrap(yuv,framesize,v_size);
		ByteBuffer vBuffer=ByteBuffer.wrap(yuv,framesize+v_size,v_size);
		for (int i = framesize; i < data.length; i += 2) {
			vBuffer.put(data[i]);
			uBuffer.put(data[i + 1]);
		}
		System.arraycopy(yuv, framesize, data, framesize, framesize/4+framesize/4);
	}
	
	public static void NV21toYUV420SP(byte[]data,int width,int height){
		final int framesize=width*height;
		final int v_size=framesize/4;
		final byte[]yuv=data.clone();
		ByteBuffer uBuffer=ByteBuffer.wrap(yuv,framesize,v_size);
		ByteBuffer vBuffer=ByteBuffer.wrap(yuv,framesize+v_size,v_size);
		for (int i = framesize; i < data.length; i += 2) {
			vBuffer.put(data[i]);
			uBuffer.put(data[i + 1]);
		}
		
		// After the first pass yuv holds the U plane and then the V plane, so vBuffer2 receives U
		// and uBuffer2 receives V. The loop below therefore puts U at even offsets and V at odd
		// ones.
		final byte[] vBuffer2 = new byte[framesize / 4];
		final byte[] uBuffer2 = new byte[framesize / 4];
		
		System.arraycopy(yuv, framesize, vBuffer2, 0, framesize / 4);
		System.arraycopy(yuv, framesize+framesize / 4, uBuffer2, 0, framesize / 4);
		
		for (int i = framesize, j = 0; i < yuv.length; i += 2, ++j) {
			yuv[i] = vBuffer2[j];
			yuv[i + 1] = uBuffer2[j];
		}
		
		System.arraycopy(yuv, framesize, data, framesize, framesize/4+framesize/4);
	}
	
	/**
	 * 将YV12数据转换成NV21
	 */
	public static void YV12toNV21(byte[]data,int width,int height){
		byte[]yuv=data.clone();
		final int framesize=width*height;
		final int v_size=framesize/4;
		
			
		final int index0=framesize;
		final int index1=index0+v_size;
		int tempindex;
		// Puts a byte of the first chroma plane (V in YV12) at each even offset, followed by the
		// matching byte of the second plane.
		for (int i = 0; i < v_size; i++) {
			tempindex=index0+i*2;
			yuv[tempindex]=data[index0+i];
			yuv[tempindex+1]=data[index1+i];
		}

		
		System.arraycopy(yuv, framesize, data, framesize, v_size+v_size);
	}
	

    public static void YUV420SProtate90(byte[] data, int imageWidth, int imageHeight) {
        byte[] yuv = new byte[data.length];
        int i = 0;
        int x,y;
        // Output row x is source column x read bottom to top, so the result is imageHeight wide.
        for (x = 0; x < imageWidth; x++) {
            for (y = imageHeight - 1; y >= 0; y--) {
                yuv[i++] = data[y * imageWidth + x];
            }
        }
        // Chroma is rotated in two-byte interleaved pairs: y is the number of chroma rows and w
        // steps over pairs. rowStart begins at the last chroma row and climbs one row per h, the
        // same bottom-to-top order as the luma pass. The result is imageHeight wide and imageWidth
        // tall.
        x = imageWidth * imageHeight;
        y = imageHeight >> 1;
		for (int w = 0; w < imageWidth; w += 2) {
			int rowStart = x + (y - 1) * imageWidth;
			for (int h = 0; h < y; h++) {
					yuv[i] = data[rowStart + w];
					yuv[i + 1] = data[rowStart + w + 1];
				i += 2;
				rowStart -= imageWidth;
			}
		}
        System.arraycopy(yuv, 0, data, 0, yuv.length);
    }
    
	public static void rgb2NV21(byte[] yuv420sp, int[] argb, int width,
			int height) {
		final int frameSize = width * height;

		int yaIndex = 0; 
		int colorIndex = frameSize;
		
		int R, G, B, Y;
		for (int j = 0; j < height; j++) {
			for (int i = 0; i < width; i++) {
				// The ints are read as 0xRRGGBB, and the alpha byte is ignored.
				R = (argb[yaIndex] & 0xff0000) >> 16;
				G = (argb[yaIndex] & 0xff00) >> 8;
				B = (argb[yaIndex] & 0xff) >> 0;

				// Example: white (255,255,255) gives Y near 255 because the Y coefficients sum to
				// 1.0. U and V are both 128 because their coefficients each sum to zero. The casts
				// truncate toward zero, and the clamps keep each byte within 0..255.
				Y = (int) (0.299 * R + 0.587 * G + 0.114 * B);
				if (Y < 0)
					Y = 0;
				else if (Y > 255)
					Y = 255;
				yuv420sp[yaIndex] = (byte) Y;

				// Takes one chroma sample per 2x2 block, from the even-indexed pixels of even
				// rows; yaIndex%2 matches i%2 only when width is even. NV21 order stores V before
				// U.
				if (j % 2 == 0 && yaIndex % 2 == 0) {
					int U = (int) (-0.1687 * R - 0.3313 * G + 0.5 * B + 128);
					int V = (int) (0.5 * R - 0.4187 * G - 0.0813 * B + 128);
					if (V < 0) {
						V = 0;
					} else if (V > 255) {
						V = 255;
					}
					yuv420sp[colorIndex++] = (byte) V;
					if (U < 0) {
						U = 0;
					} else if (U > 255) {
						U = 255;
					}
					yuv420sp[colorIndex++] = (byte) U;
				}
				yaIndex++;
			}
		}
	}
	
    
	
	public static void rgb2YUV420(byte[] yuv420sp, int[] argb, int width,
			int height) {
		final int frameSize = width * height;

		int yIndex = 0;
		int uIndex = frameSize;
		// Planar layout: the U plane starts right after luma, and the V plane a further
		// frameSize/4 bytes on.
		int vIndex = frameSize  +  frameSize / 4;
		int R, G, B, Y;
		for (int j = 0; j < height; j++) {
			for (int i = 0; i < width; i++) {
				R = (argb[yIndex] & 0xff0000) >> 16;
				G = (argb[yIndex] & 0xff00) >> 8;
				B = (argb[yIndex] & 0xff) >> 0;

				Y = (int) (0.299 * R + 0.587 * G + 0.114 * B);
				if (Y < 0)
					Y = 0;
				else if (Y > 255)
					Y = 255;
				yuv420sp[yIndex] = (byte) Y;

				if (j % 2 == 0 && yIndex % 2 == 0) {
					int U = (int) (-0.1687 * R - 0.3313 * G + 0.5 * B + 128);
					int V = (int) (0.5 * R - 0.4187 * G - 0.0813 * B + 128);
					if (U < 0) {
						U = 0;
					} else if (U > 255) {
						U = 255;
					}
					yuv420sp[uIndex++] = (byte) U;
					if (V < 0) {
						V = 0;
					} else if (V > 255) {
						V = 255;
					}
					yuv420sp[vIndex++] = (byte) V;
				}
				yIndex++;
			}
		}

	}

	
	
	public static void rgb2YUV420SP(byte[] yuv420sp, int[] argb, int width,
			int height) {
		final int frameSize = width * height;

		int yaIndex = 0; //色值设置
		int uvIndex = frameSize;
		int R, G, B, Y;
		for (int j = 0; j < height; j++) {
			for (int i = 0; i < width; i++) {
				R = (argb[yaIndex] & 0xff0000) >> 16;
				G = (argb[yaIndex] & 0xff00) >> 8;
				B = (argb[yaIndex] & 0xff) >> 0;

				Y = (int) (0.299 * R + 0.587 * G + 0.114 * B);
				if (Y < 0)
					Y = 0;
				else if (Y > 255)
					Y = 255;
				yuv420sp[yaIndex] = (byte) Y;

				// Uses the same sampling as rgb2NV21, but each pair is written U first, then V.
				if (j % 2 == 0 && yaIndex % 2 == 0) {
					int U = (int) (-0.1687 * R - 0.3313 * G + 0.5 * B + 128);
					int V = (int) (0.5 * R - 0.4187 * G - 0.0813 * B + 128);
					if (U < 0) {
						U = 0;
					} else if (U > 255) {
						U = 255;
					}
					yuv420sp[uvIndex++] = (byte) U;
					if (V < 0) {
						V = 0;
					} else if (V > 255) {
						V = 255;
					}
					yuv420sp[uvIndex++] = (byte) V;
				}
				yaIndex++;
			}
		}
	}

	public static void rotateNV21(byte[] data, int width, int height,
			int angle) {
		// Luma and chroma are rotated separately. The chroma area starts at width*height and is
		// passed half the luma dimensions, which is one entry per interleaved chroma pair per row.
		YUV.rotateByteMatrix(data, 0, width, height, angle);
		YUV.rotateShortMatrix(data, width * height, width / 2, height / 2, angle);	
	}
	
}
