/*
 * Extends VideoEngine with entry points for raw preview frames and audio chunks.
 */
package com.garbenor.videolive.video.preview;

import com.garbenor.camera.video.VideoEngine;

public interface PreviewVideoEngine extends VideoEngine{
    public void onPreviewFrame(byte[] data, int cameraId, int format);
	public void onAudio(byte[] audioData,int length);
}
