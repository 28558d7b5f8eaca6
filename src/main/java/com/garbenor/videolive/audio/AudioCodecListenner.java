/*
 * Receives encoder output: encoded buffers with their BufferInfo, and the output format for a new
 * track.
 */
package com.garbenor.videolive.audio;

import android.media.MediaCodec;
import android.media.MediaFormat;

import java.nio.ByteBuffer;

public interface AudioCodecListenner {
	public void pumpStream(ByteBuffer outputBuffer, MediaCodec.BufferInfo bufferInfo);

	public void addTrack(MediaFormat newFormat);
}
