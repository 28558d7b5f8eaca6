/*
 * Plain holder pairing a byte buffer with its type, pts and length.
 */
package com.garbenor.videolive.video;

public class ByteArrayWrapter {

	int type;
	byte[] buffer;
	long pts;
	int length;

}
