/*
 * Holds one raw video frame: format codes, pixel bytes, an extra object, and its creation time in
 * milliseconds.
 */
package com.garbenor.media.video;

public class VideoFrame {
	public int format;
	public int colorFormat;
	public byte[] data;
	public long time = System.currentTimeMillis();
	public Object other;
	public void setOther(Object other) {
		this.other = other;
	}
	public Object getOther() {
		return other;
	}
}
