/*
 * Single-method contract for pushing a byte-array slice into an encoder.
 */
package com.garbenor.media;

public interface Encoder {
	public void encoder(byte[]data,int start,int length);
}
