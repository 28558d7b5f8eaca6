package com.garbenor.videolive.video;

import android.graphics.ImageFormat;
import android.media.MediaCodec;
import android.media.MediaFormat;

import com.garbenor.core.XApplication;
import com.garbenor.videolive.video.codec.EasyMuxer;
import com.garbenor.videolive.video.preview.ByteArrayObjectPool;
import com.garbenor.videolive.video.preview.VideoLiveUtil;
import com.garbenor.videolive.video.preview.Yuv;
import com.garbenor.waiqing.vediolive.VedioLiveDebugLog;

import java.nio.ByteBuffer;
import java.util.Vector;

import xmedia.yuv.YUV;

/**
 * Encoder thread for preview frames, the video twin of AudioCodec2. addVideo copies a frame into
 * the queue; the thread turns it into NV21 (from YV12), rotates it clockwise by the rotation and
 * encodes it to H.264 through media.video.VideoCodec, whose track format and frames go to the
 * muxer. When MAX_FRAMES wait, a new frame is dropped.
 */
public class VideoCodec extends Thread implements com.garbenor.media.video.VideoCodec.VideoCodecFrameListener {

	private static final int MAX_FRAMES = 5;

	private final Object lock = new Object();
	private volatile boolean isExit = false;

	private final int mWidth, mHeight;
	private int mRotation;
	private EasyMuxer mMuxer;

	private final ByteArrayObjectPool mBytePool = new ByteArrayObjectPool(MAX_FRAMES);
	private final Vector<ByteArrayWrapter> frameBytes = new Vector<ByteArrayWrapter>();
	private final ObjectPool<ByteArrayWrapter> byteArrayWrapterPool = new ObjectPool<ByteArrayWrapter>(MAX_FRAMES) {
		@Override
		protected ByteArrayWrapter createT() {
			return new ByteArrayWrapter();
		}
	};

	/**
	 * width and height are the preview frames' size.
	 */
	public VideoCodec(int width, int height) {
		mWidth = width;
		mHeight = height;
		byteArrayWrapterPool.setRecyle(new ObjectPool.byteArrayRecycle() {
			@Override
			public void recyclebyte(byte[] data) {
				mBytePool.recycle(data);
			}
		});
	}

	/** 0, 90, 180 or 270 degrees clockwise; set before start. */
	public void setRotation(int rotation) {
		mRotation = rotation;
	}

	public void setMuxer(EasyMuxer muxer) {
		mMuxer = muxer;
	}

	/**
	 * The frame is copied, so the caller may reuse data. cameraId is not needed: the rotation
	 * already is the one for the camera in use.
	 */
	public void addVideo(byte[] data, int cameraId, int format) {
		if (isExit || frameBytes.size() >= MAX_FRAMES) {
			return;
		}
		byte[] copy = mBytePool.get(data.length);
		if (copy == null) {
			return;
		}
		System.arraycopy(data, 0, copy, 0, data.length);
		ByteArrayWrapter wrapter = byteArrayWrapterPool.get();
		wrapter.buffer = copy;
		wrapter.length = data.length;
		wrapter.type = format;
		frameBytes.add(wrapter);
		synchronized (lock) {
			lock.notify();
		}
	}

	/**
	 * Queued frames are dropped; the thread releases the encoder and ends.
	 */
	public void exit() {
		isExit = true;
		synchronized (lock) {
			lock.notify();
		}
	}

	@Override
	public void run() {
		boolean turned = mRotation == 90 || mRotation == 270;
		int encodeWidth = turned ? mHeight : mWidth;
		int encodeHeight = turned ? mWidth : mHeight;
		com.garbenor.media.video.VideoCodec codec = new com.garbenor.media.video.VideoCodec(XApplication.getApplication());
		codec.setVideoCodecFrameListener(this);
		try {
			codec.start(encodeWidth, encodeHeight);
			byte[] nv21 = null, rotated = null;
			while (!isExit) {
				if (frameBytes.isEmpty()) {
					synchronized (lock) {
						if (frameBytes.isEmpty() && !isExit) {
							lock.wait();
						}
					}
					continue;
				}
				ByteArrayWrapter wrapter = frameBytes.remove(0);
				byte[] frame = wrapter.buffer;
				if (wrapter.type == ImageFormat.YV12) {
					if (nv21 == null) {
						nv21 = new byte[wrapter.length];
					}
					Yuv.YV12toNV21(frame, nv21, mWidth, mHeight);
					frame = nv21;
				}
				if (mRotation != 0) {
					if (rotated == null) {
						rotated = new byte[wrapter.length];
					}
					if (mRotation == 90) {
						VideoLiveUtil.rotateYUV420spDegree90(rotated, frame, mWidth, mHeight);
					} else if (mRotation == 180) {
						VideoLiveUtil.rotateYUVsp420Degree180(rotated, frame, mWidth, mHeight);
					} else {
						VideoLiveUtil.YUV420spRotateNegative90(rotated, frame, mWidth, mHeight);
					}
					frame = rotated;
				}
				// The encoder takes semi-planar input with U before V, or the planar layout.
				if (com.garbenor.media.video.VideoCodec.is420sp(codec.getColorFormat())) {
					YUV.NV21toYUV420SP(frame, encodeWidth, encodeHeight);
				} else {
					YUV.NV21toYUV420P(frame, encodeWidth, encodeHeight);
				}
				codec.encoder(frame, 0, wrapter.length);
				byteArrayWrapterPool.recycle(wrapter);
			}
		} catch (Exception e) {
			VedioLiveDebugLog.write("VideoCodec:" + e);
			e.printStackTrace();
		} finally {
			codec.release();
			frameBytes.clear();
			byteArrayWrapterPool.clear();
		}
	}

	@Override
	public void onVideoCodecFormatChanged(MediaFormat format) {
		if (mMuxer != null) {
			mMuxer.addTrack(format, true);
		}
	}

	@Override
	public void onVideoCodecFrame(ByteBuffer buffer, MediaCodec.BufferInfo bufferInfo) {
		if (mMuxer != null) {
			mMuxer.pumpStream(buffer, bufferInfo, true);
		}
	}
}
