package com.garbenor.camera.video;

/**
 * Events of a VideoEngine. Error codes: 0 the start failed, 1 the file or the recorder could not
 * be prepared, 4 the video could not be encoded.
 */
public interface VideoRecoderListener {

	public void onRecordStart(VideoEngine engine);
	
	public void onRecordEnd(VideoEngine engine);
	
	public void onRecordError(VideoEngine engine, int errorCode);
}
