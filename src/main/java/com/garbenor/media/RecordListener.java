/*
 * Callbacks a Recorder fires when recording starts, ends or fails.
 */
package com.garbenor.media;

public interface RecordListener {
	public void onRecoderStart(Recorder recorder);
	public void onRecoderEnd(Recorder recorder);
	public void onRecoderError(Recorder recorder,int errorCode,String msg);
}
