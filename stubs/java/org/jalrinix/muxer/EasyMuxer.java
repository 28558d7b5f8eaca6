/*
 * Stand-in for the EasyPusher push SDK, which no registry serves: the MP4 writer of the local
 * copy. It takes one video and one audio track through MediaMuxer and starts writing once both
 * formats are known, from the first video key frame on. When a video key frame comes durationMs
 * or more after the start of the current part, the part is closed and a new one begins:
 * "<name>.mp4", then "<name>_1.mp4", "<name>_2.mp4" and so on. Codec config buffers are not
 * written (the track formats carry them).
 */
package org.jalrinix.muxer;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;

public class EasyMuxer {

	private final String mBasePath;
	private final long mDurationUs;
	private int mPart;
	private String mPath;
	private MediaMuxer mMuxer;
	private MediaFormat mVideoFormat;
	private MediaFormat mAudioFormat;
	private int mVideoTrack = -1;
	private int mAudioTrack = -1;
	private boolean mStarted;
	/** Set once the current part has its first video key frame. */
	private boolean mWriting;
	private long mPartStartUs;

	public EasyMuxer(String path, long durationMs) throws IOException {
		mBasePath = path.endsWith(".mp4") ? path.substring(0, path.length() - 4) : path;
		mDurationUs = durationMs * 1000;
		mPath = path;
		File dir = new File(path).getParentFile();
		if (dir != null) {
			dir.mkdirs();
		}
		mMuxer = new MediaMuxer(path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
	}

	public synchronized void addTrack(MediaFormat format, boolean isVideo) {
		if (mMuxer == null || mStarted) {
			return;
		}
		if (isVideo) {
			mVideoFormat = format;
		} else {
			mAudioFormat = format;
		}
		if (mVideoFormat != null && mAudioFormat != null) {
			startMuxer();
		}
	}

	private void startMuxer() {
		mVideoTrack = mMuxer.addTrack(mVideoFormat);
		mAudioTrack = mMuxer.addTrack(mAudioFormat);
		mMuxer.start();
		mStarted = true;
		mWriting = false;
	}

	public synchronized void pumpStream(ByteBuffer buffer, MediaCodec.BufferInfo info, boolean isVideo) {
		if (!mStarted || info.size == 0 || (info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
			return;
		}
		if (isVideo) {
			boolean key = (info.flags & MediaCodec.BUFFER_FLAG_SYNC_FRAME) != 0;
			if (!mWriting) {
				if (!key) {
					return;
				}
				mWriting = true;
				mPartStartUs = info.presentationTimeUs;
			} else if (key && info.presentationTimeUs - mPartStartUs >= mDurationUs) {
				if (!nextPart()) {
					return;
				}
				mWriting = true;
				mPartStartUs = info.presentationTimeUs;
			}
			mMuxer.writeSampleData(mVideoTrack, buffer, info);
		} else if (mWriting) {
			mMuxer.writeSampleData(mAudioTrack, buffer, info);
		}
	}

	/** Closes the current part and opens the next one with the same tracks. */
	private boolean nextPart() {
		stopMuxer();
		mPart++;
		mPath = mBasePath + "_" + mPart + ".mp4";
		try {
			mMuxer = new MediaMuxer(mPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		startMuxer();
		return true;
	}

	private void stopMuxer() {
		if (mMuxer == null) {
			return;
		}
		if (mStarted) {
			try {
				mMuxer.stop();
			} catch (IllegalStateException e) {
				// nothing was written
				e.printStackTrace();
			}
		}
		mMuxer.release();
		mMuxer = null;
		mStarted = false;
		mWriting = false;
	}

	public synchronized void release() {
		stopMuxer();
	}

	/** The part being written, or the last one after release. */
	public synchronized File getRecordFile() {
		return new File(mPath);
	}

	public synchronized String getRecordFilePath() {
		return mPath;
	}
}
