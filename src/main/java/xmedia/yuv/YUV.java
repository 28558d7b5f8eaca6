/*
 * Declares native routines that operate on raw image byte arrays. The class's static initializer
 * loads the "YUV" library, so the methods are bound on the class's first use.
 */
package xmedia.yuv;

public class YUV {

  /**
   * Like every method here this returns void, so results can only come back by writing into the
   * arrays passed in.
   */
  public static native void waterYUV(byte[] data, int width, int height,
                                     byte[] logo, int lw, int lh, int alpha);

  public static native void NV21toYUV420SP(byte[] yuv, int width, int height);

  public static native void NV21toYUV420P(byte[] yuv, int width, int height);

  public static native void YV12toYUV420SP(byte[] yuv, int width, int height);

  public static native void YV12toYUV420P(byte[] yuv, int width, int height);

  public static native void YV12toNV21(byte[] yuv, int width, int height);

  public static native void rotateByteMatrix(byte[] matrix, int n, int m,
                                             int r, int c);// byte

  public static native void rotateShortMatrix(byte[] matrix, int n, int m,
                                              int r, int c);// short

  public static native void rgb2YUV420(byte[] yuv420sp, int[] argb,
                                       int rgb_height, int stride);

  static {
    // If the library cannot be found, loadLibrary throws UnsatisfiedLinkError during class
    // initialization, and this class cannot be used.
    System.loadLibrary("YUV");
  }
}
