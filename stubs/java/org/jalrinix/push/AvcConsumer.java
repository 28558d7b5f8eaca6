/*
 * Stand-in for the EasyPusher push SDK, which no registry serves: the H.264 encoder of camera
 * preview frames that XbConsumer and SWConsumer share. Each frame is copied, turned, converted to
 * the encoder's input layout and encoded through MediaCodec on the caller's thread; the encoded
 * frames go to the Pusher and, when one is set, to the EasyMuxer.
 */
package org.jalrinix.push;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.media.MediaCodec;
import android.media.MediaFormat;

import org.jalrinix.hw.EncoderDebugger;
import org.jalrinix.muxer.EasyMuxer;
import org.jalrinix.sw.JNIUtil;

import java.io.IOException;
import java.nio.ByteBuffer;

import xmedia.yuv.YUV;

abstract class AvcConsumer implements VideoConsumer {

	private static final int FRAME_RATE = 30;
	private static final long INPUT_TIMEOUT_US = 10000;

	final Context mContext;
	final Pusher mPusher;
	EasyMuxer mMuxer;

	private MediaCodec mCodec;
	private boolean mPlanar;
	private int mWidth;
	private int mHeight;
	private int mOrientation;
	private byte[] mFrame;
	private byte[] mConfig = new byte[0];
	private ByteBuffer[] mInputBuffers;
	private ByteBuffer[] mOutputBuffers;
	private final MediaCodec.BufferInfo mInfo = new MediaCodec.BufferInfo();

	AvcConsumer(Context context, Pusher pusher) {
		mContext = context;
		mPusher = pusher;
	}

	@Override
	public synchronized void onVideoStart(int width, int height) throws IOException {
		EncoderDebugger debugger = EncoderDebugger.debug(mContext, width, height);
		MediaCodec codec = MediaCodec.createByCodecName(debugger.getEncoderName());
		MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height);
		format.setInteger(MediaFormat.KEY_BIT_RATE, width * height * 2);
		format.setInteger(MediaFormat.KEY_FRAME_RATE, FRAME_RATE);
		format.setInteger(MediaFormat.KEY_COLOR_FORMAT, debugger.getEncoderColorFormat());
		// a key frame every second, so a viewer can join at any time
		format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
		try {
			codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
			codec.start();
		} catch (RuntimeException e) {
			codec.release();
			throw e;
		}

		mCodec = codec;
		mPlanar = debugger.getNV21Convertor().getPlanar();
		mWidth = width;
		mHeight = height;
		mFrame = new byte[width * height * 3 / 2];
		mConfig = new byte[0];
		mInputBuffers = codec.getInputBuffers();
		mOutputBuffers = codec.getOutputBuffers();
	}

	@Override
	public synchronized void onVideoStop() {
		if (mCodec == null) {
			return;
		}
		try {
			mCodec.stop();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		}
		mCodec.release();
		mCodec = null;
	}

	/** Keeps the device orientation; the encoder size is fixed at onVideoStart, so frames are turned by the rotation given with each frame. */
	@Override
	public void setOrientation(int orientation) {
		mOrientation = orientation;
	}

	/**
	 * With degree 0 the frame is turned by rotation (the encoder was started with swapped sides
	 * for 90 and 270); any other degree means the frame comes already turned. previewFormat is
	 * ImageFormat.YV12 or NV21. The caller's array is left as it is.
	 */
	public synchronized void onPreviewFrame(Camera camera, int rotation, byte[] data, int degree, int previewFormat) {
		if (mCodec == null || data == null || data.length < mFrame.length) {
			return;
		}
		boolean yv12 = previewFormat == ImageFormat.YV12;
		System.arraycopy(data, 0, mFrame, 0, mFrame.length);

		if (degree == 0 && (rotation == 90 || rotation == 180 || rotation == 270)) {
			int w = rotation == 180 ? mWidth : mHeight;
			int h = rotation == 180 ? mHeight : mWidth;
			JNIUtil.rotateMatrix(mFrame, 0, w, h, rotation);
			if (yv12) {
				JNIUtil.rotateMatrix(mFrame, w * h, w / 2, h / 2, rotation);
				JNIUtil.rotateMatrix(mFrame, w * h * 5 / 4, w / 2, h / 2, rotation);
			} else {
				JNIUtil.rotateShortMatrix(mFrame, w * h, w / 2, h / 2, rotation);
			}
		}

		if (mPlanar) {
			if (yv12) {
				JNIUtil.yV12ToYUV420P(mFrame, mWidth, mHeight);
			} else {
				YUV.NV21toYUV420P(mFrame, mWidth, mHeight);
			}
		} else {
			if (yv12) {
				YUV.YV12toYUV420SP(mFrame, mWidth, mHeight);
			} else {
				JNIUtil.nV21To420SP(mFrame, mWidth, mHeight);
			}
		}

		try {
			int index = mCodec.dequeueInputBuffer(INPUT_TIMEOUT_US);
			if (index >= 0) {
				ByteBuffer input = mInputBuffers[index];
				input.clear();
				input.put(mFrame);
				mCodec.queueInputBuffer(index, 0, mFrame.length, System.nanoTime() / 1000, 0);
			}
			drain();
		} catch (RuntimeException e) {
			// the codec failed or would not take the frame; this frame is lost
			e.printStackTrace();
		}
	}

	private void drain() {
		while (true) {
			int index = mCodec.dequeueOutputBuffer(mInfo, 0);
			if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
				return;
			} else if (index == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
				mOutputBuffers = mCodec.getOutputBuffers();
			} else if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
				if (mMuxer != null) {
					mMuxer.addTrack(mCodec.getOutputFormat(), true);
				}
			} else if (index >= 0) {
				ByteBuffer output = mOutputBuffers[index];
				output.position(mInfo.offset);
				output.limit(mInfo.offset + mInfo.size);
				if ((mInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
					// SPS and PPS, sent again in front of every key frame
					mConfig = new byte[mInfo.size];
					output.get(mConfig);
				} else {
					boolean key = (mInfo.flags & MediaCodec.BUFFER_FLAG_SYNC_FRAME) != 0;
					int head = key ? mConfig.length : 0;
					byte[] frame = new byte[head + mInfo.size];
					System.arraycopy(mConfig, 0, frame, 0, head);
					output.get(frame, head, mInfo.size);
					output.position(mInfo.offset);
					if (mMuxer != null) {
						mMuxer.pumpStream(output, mInfo, true);
					}
					mPusher.push(frame, 0, frame.length, mInfo.presentationTimeUs, Pusher.TYPE_VIDEO);
				}
				mCodec.releaseOutputBuffer(index, false);
			}
		}
	}
}
