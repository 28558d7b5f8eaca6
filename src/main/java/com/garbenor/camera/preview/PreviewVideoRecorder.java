/*
 * Buffers camera preview frames and encodes them on a dedicated thread. onPreviewFrame copies each
 * frame into a recycled byte array and appends it to a bounded frame cache, dropping the oldest
 * frame when the cache is full. The video thread takes frames from the head, converts YV12 or NV21
 * into the encoder's semi-planar or planar layout, runs each VideoProcessor, and hands the bytes
 * to a VideoCodec. It then returns the array to a small byte pool. startRecord starts that thread
 * and stopRecord interrupts and joins it, while the volatile mRuning flag ends its loop.
 * RecordListeners hear start, end and errors, the errors from the encoding thread.
 */
package com.garbenor.camera.preview;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.Camera;

import com.garbenor.media.RecordListener;
import com.garbenor.media.Recorder;
import com.garbenor.media.video.VideoCodec;
import com.garbenor.media.video.VideoFrame;
import com.garbenor.meida.utils.MediaLog;

import xmedia.yuv.YUV;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.ArrayBlockingQueue;

public class PreviewVideoRecorder implements Recorder{

	final static String Tag = "PreviewVideoRecorder";
	
	protected int mWidth;
	protected int mHeight;
	
	/**
	 * Maximum number of frames held; onVideo drops the oldest frame at this count, and
	 * setFrameCacheSize changes the limit without trimming frames already cached.
	 */
	private int mFrameCachesSize = 30;
	/**
	 * A Vector, so appends from the preview callback and removals on the video thread each go
	 * through synchronized methods.
	 */
	private Vector<VideoFrame> mFrameCaches = new Vector<VideoFrame>();
	/**
	 * Pool of at most 5 reusable arrays: offer discards arrays beyond that, and poll returns null
	 * when the pool is empty.
	 */
	private ArrayBlockingQueue<byte[]> mByteCaches = new ArrayBlockingQueue<byte[]>(5);
	
	int mRotation;
	
	Context mContext;
	
	/**
	 * Passed unchanged to VideoCodec.setBitRate, which decides its unit.
	 */
	int mBitRate = 5;
	
	Thread mVideoThread = null;
	
	VideoCodec.VideoCodecFrameListener mVideoCodecFrameListener;
	OnVideoFrameListener mOnVideoFrameListener;
	private volatile boolean mRuning;
	
	List<RecordListener> mRecordListeners;
	List<VideoProcessor> mVideoProcessors;
	
	public PreviewVideoRecorder(Context context) {
		mContext = context;
	}
	
	public void setRotation(int rotation) {
		mRotation = rotation;
	}
	
	public int getRotation() {
		return mRotation;
	}
	
	public void setVideoSize(int width,int height){
		mWidth = width;
		mHeight = height;
	}
	
	public void setBitRate(int bitrate) {
		mBitRate = bitrate;
	}
	
	public int getWidth(){
		return mWidth;
	}
	
	public int getHeight(){
		return mHeight;
	}

	public void clearCache() {
		mFrameCaches.clear();
		mByteCaches.clear();
	}
	
	public void setFrameCacheSize(int size){
		mFrameCachesSize = size;
	}
	
	public void onPreviewFrame(Camera camera, byte[] data, int format) {
		// A pooled array is reused only if its length matches; for example, a 640x480 NV21 frame
		// needs 460800 bytes, so pooled arrays of any other size are replaced by new ones.
		byte[] d = mByteCaches.poll();
		if(d == null || d.length != data.length){
			d = new byte[data.length];
		}
		// Copied so that the cached frame does not share the caller's array.
		System.arraycopy(data, 0, d, 0, data.length);
		onVideo(d, format);
	}
	
	protected void onVideo(byte[] data,int format){
		// With the default limit of 30, adding a 31st frame first removes the head and returns its
		// bytes to the pool.
		if(mFrameCaches.size() >= mFrameCachesSize){
			VideoFrame v = mFrameCaches.remove(0);
			mByteCaches.offer(v.data);
		}
		VideoFrame v = new VideoFrame();
		v.data = data;
		v.format = format;
		mFrameCaches.add(v);
	}
	
	private void startVideoThread() throws Exception{
		
		// Only one encoding thread may exist at a time; its finally block clears mVideoThread, so
		// a new start is accepted once it has exited.
		if(mVideoThread != null){
			throw new Exception("recoder busy now");
		}else{
			mVideoThread = new Thread(){
				@Override
				public void run() {
					super.run();
					// Raises this thread to display priority, above the default.
					android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_DISPLAY);
					VideoCodec mVideoCodec = null;
					try {
						mVideoCodec = new VideoCodec(mContext);
						mVideoCodec.setBitRate(mBitRate);
						mVideoCodec.setVideoCodecFrameListener(mVideoCodecFrameListener);
						// The codec is started with the configured size before processors init, so
						// processors that read getWidth and getHeight see the same size.
						mVideoCodec.start(mWidth, mHeight);
						if(mVideoProcessors != null){
							for(VideoProcessor p : mVideoProcessors){
								p.init(PreviewVideoRecorder.this);
							}
						}
						VideoCodec tmpVideoCodec = mVideoCodec;
						while(true){
							if(!mFrameCaches.isEmpty()){
								VideoFrame v = mFrameCaches.remove(0);
								// The colour format comes from the codec and decides both the
								// conversion below and the processors' planar or semi-planar
								// handling.
								v.colorFormat = tmpVideoCodec.getColorFormat();
								MediaLog.d(Tag, "frame.format:"+v.format);
								MediaLog.d(Tag, "frame.colorFormat:"+v.colorFormat);
								// Conversion happens in place in v.data; frames in any other
								// preview format are passed to the encoder unconverted.
								if(v.format == ImageFormat.YV12){
									if(VideoCodec.is420sp(v.colorFormat)){
										YUV.YV12toYUV420SP(v.data, mWidth, mHeight);
									}else{
										YUV.YV12toYUV420P(v.data, mWidth, mHeight);
									}
								}else if(v.format == ImageFormat.NV21){
									if(VideoCodec.is420sp(v.colorFormat)){
										YUV.NV21toYUV420SP(v.data, mWidth, mHeight);
									}else{
										YUV.NV21toYUV420P(v.data, mWidth, mHeight);
									}
								}
								
								if(mVideoProcessors != null){
									for(VideoProcessor p : mVideoProcessors){
										p.processData(v);
									}
								}
								
								// Encoded output goes to the mVideoCodecFrameListener that was set
								// before the thread started.
								tmpVideoCodec.encoder(v.data);
								
								onVideoFrame(v);
								// The array returns to the pool after the frame listener runs, so
								// a listener that keeps it may see it overwritten by a later
								// preview frame.
								mByteCaches.offer(v.data);
							}
							// Checked after each pass, so once mRuning is false the loop ends
							// after at most one more frame; the rest are dropped by clearCache in
							// stopVideo.
							if(!mRuning){
								break;
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
						onVideoError(4,"video encode exception");
						MediaLog.i(Tag,"run e:"+e.getMessage());
					} finally{
						if(mVideoCodec != null){
							mVideoCodec.release();
						}
						if(mVideoProcessors != null){
							for(VideoProcessor p : mVideoProcessors){
								p.release();
							}
						}
						mVideoThread = null;
					}
				}
			};
			// Set before the thread starts so its first check of mRuning does not end the loop.
			mRuning = true;
			mVideoThread.start();
			
			// Runs on the caller's thread right after the thread starts, before codec setup has
			// finished.
			onVideoStart();
		}
	}
	
	private void stopVideo() {
		if(mVideoThread != null){
			// Kept in a local because the thread sets mVideoThread to null when it exits.
			Thread tmp = mVideoThread;
			mRuning = false;
			try {
				tmp.interrupt();
				// join blocks until the thread has released the codec and processors; clearCache
				// then discards frames that were never encoded.
				tmp.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			clearCache();
			onVideoEnd();
		}
	}
	
	protected void onVideoStart(){
		if(mRecordListeners != null){
			for(RecordListener l:mRecordListeners){
				l.onRecoderStart(this);
			}
		}
	}
	
	protected void onVideoEnd(){
		if(mRecordListeners != null){
			for(RecordListener l:mRecordListeners){
				l.onRecoderEnd(this);
			}
		}
	}
	
	protected void onVideoError(int err,String msg){
		if(mRecordListeners != null){
			for(RecordListener l:mRecordListeners){
				l.onRecoderError(this,err,msg);
			}
		}
	}
	
	public void setVideoCodecFrameListener(VideoCodec.VideoCodecFrameListener l){
		mVideoCodecFrameListener = l;
	}
	
	public void setOnVideoFrameListener(OnVideoFrameListener l){
		mOnVideoFrameListener = l;
	}
	
	protected void onVideoFrame(VideoFrame frame){
		if(mOnVideoFrameListener != null){
			mOnVideoFrameListener.onVideoFrame(frame);
		}
	}
	
	@Override
	public void startRecord() throws Exception {
		startVideoThread();
	}
	
	@Override
	public void stopRecord() {
		stopVideo();
	}
	
	@Override
	public void release() {
		// After stopping, listeners and processors are cleared, so a later start runs with none
		// unless they are added again.
		if(mRuning){
			stopVideo();
		}
		clearCache();
		if(mRecordListeners != null){
			mRecordListeners.clear();
		}
		if(mVideoProcessors != null){
			mVideoProcessors.clear();
		}
	}
	
	@Override
	public void addRecoderListener(RecordListener l) {
		if(mRecordListeners == null){
			mRecordListeners = new ArrayList<RecordListener>();
		}
		mRecordListeners.add(l);
	}
	
	@Override
	public void removeRecoderListener(RecordListener l) {
		if(mRecordListeners != null){
			mRecordListeners.remove(l);
		}
	}
	
	public void addVideoProcessor(VideoProcessor p){
		if(mVideoProcessors == null){
			mVideoProcessors = new ArrayList<VideoProcessor>();
		}
		mVideoProcessors.add(p);
	}
	
	public void removeVideoProcessor(VideoProcessor p){
		if(mVideoProcessors != null){
			mVideoProcessors.remove(p);
		}
	}
	
	
	public interface VideoProcessor{
		void init(PreviewVideoRecorder recoder);
		void processData(VideoFrame data) throws Exception;
		void release();
	}
	
	public interface OnVideoFrameListener{
		void onVideoFrame(VideoFrame frame);
	}
}
