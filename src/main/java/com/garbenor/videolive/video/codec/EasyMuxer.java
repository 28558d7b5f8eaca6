package com.garbenor.videolive.video.codec;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.SystemClock;

import com.garbenor.media.video.VideoMuxer;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * MP4 writer in parts of durationMs: a VideoMuxer writes the file (it starts once the video and
 * the audio track are known) and, at the first video key frame durationMs or more after the part
 * began, closes it and goes on in the next numbered file.
 */
public class EasyMuxer {

	private final VideoMuxer mMuxer;
	private final long mDurationUs;
	/** Presentation time of the current part's first video key frame, -1 before it. */
	private long mPartStartUs = -1;
	private final long mStartTime;

	public EasyMuxer(String path, long durationMs) throws IOException {
		try {
			mMuxer = new VideoMuxer(path);
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw new IOException(e);
		}
		mDurationUs = durationMs * 1000;
		mStartTime = SystemClock.uptimeMillis();
	}

	public void addTrack(MediaFormat format, boolean isVideo) {
		mMuxer.addTrack(format, isVideo);
	}

	public synchronized void pumpStream(ByteBuffer buffer, MediaCodec.BufferInfo bufferInfo, boolean isVideo) {
		if (isVideo && mMuxer.isRecording() && (bufferInfo.flags & MediaCodec.BUFFER_FLAG_SYNC_FRAME) != 0) {
			if (mPartStartUs < 0) {
				mPartStartUs = bufferInfo.presentationTimeUs;
			} else if (bufferInfo.presentationTimeUs - mPartStartUs >= mDurationUs && mMuxer.stopAndRestart()) {
				mPartStartUs = bufferInfo.presentationTimeUs;
			}
		}
		mMuxer.pumpStream(buffer, bufferInfo, isVideo);
	}

	public void release() {
		mMuxer.release();
	}

	/** The part being written, or the last one after release. */
	public File getRecordFile() {
		return new File(mMuxer.getRecordFile());
	}

	public String getRecordFilePath() {
		return mMuxer.getRecordFile();
	}

	/** When the recording began, on the SystemClock.uptimeMillis clock the recording timer uses. */
	public long getStartTime() {
		return mStartTime;
	}
}
