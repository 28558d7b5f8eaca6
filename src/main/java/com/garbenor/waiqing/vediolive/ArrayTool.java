/*
 * Native helpers for frame data, loaded from the library "test" the first time the class is used.
 * They copy byte arrays, rotate YUV420sp frames, convert between YUV layouts and draw a watermark
 * into a frame. Callers supply both the input and output arrays.
 */
package com.garbenor.waiqing.vediolive;

public class ArrayTool {
    static {
        // If the library cannot be loaded, class initialization fails with UnsatisfiedLinkError.
        System.loadLibrary("test");
    }

    public static native void arryCopy(byte[] src, byte[] dst, int size);

    public static native void rotateYUV420spDegree90(byte[] data, byte[] rotate_data, int imageWidth, int imageHeight);

    public static native void rotateYUV420spDegree180(byte[] data, byte[] rotate_data, int imageWidth, int imageHeight);

    public static native void rotateYUV420spNegative90(byte[] data, byte[] rotate_data, int imageWidth, int imageHeight);

    public static native void nV21toI420SemiPlanar(byte[] nv21bytes, byte[] i420bytes, int signWidth, int signheight, int signXStart, int signYStart, int orignWidth);

    public static native void yv12Tonv21(byte[] pData, byte[] yuv, int spec, int mVideoHeight);

    public static native void addWarterMark(int width, int height, byte[] yuvData, int rectW, int rectH, byte[] rectData, int startW, int startH);
}
