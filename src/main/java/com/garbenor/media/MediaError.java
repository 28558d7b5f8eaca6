/*
 * Integer codes that recorders pass with error callbacks to classify failures.
 */
package com.garbenor.media;

public class MediaError {
	
	public static final int Error_IO = 1;
	public static final int Error_Read = 2;
	public static final int Error_Write = 3;
	public static final int Error_VideoEncode = 4;
}
