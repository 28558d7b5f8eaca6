/*
 * Encodes mono 44.1 kHz PCM into AAC on a worker thread and forwards the output to an
 * AudioCodecListenner and an EasyMuxer. addAudio queues the caller's array by reference, up to 30
 * chunks, and wakes the worker through lock. run starts the codec lazily, then encodes one chunk
 * per pass or waits on lock while the queue is empty. Each encode call queues one input and drains
 * output until the codec has none. exit wakes the worker, which then queues end-of-stream and
 * releases the codec.
 */
package com.garbenor.videolive.audio;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.util.Log;

import com.garbenor.util.XbLog;
import com.garbenor.videolive.video.codec.EasyMuxer;
import com.garbenor.waiqing.vediolive.VedioLiveDebugLog;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.ByteBuffer;
import java.util.LinkedList;
import java.util.Vector;

public class AudioCodec2 extends Thread{
	
	protected static final int TIMEOUT_USEC = 10000;
	/**
	 * Monitor that pairs the notify in addAudio and exit with the worker's wait in run.
	 */
	private final Object lock = new Object();
	private volatile boolean isExit = false;

	EasyMuxer muxer;
	public void setMuxer(EasyMuxer muxer) {
		this.muxer = muxer;
	}
	
	AudioCodecListenner mCodecListenner;
	public void setAudioListenner(AudioCodecListenner l) {
		this.mCodecListenner = l;
	}

	public static final String TAG = AudioCodec2.class.getSimpleName();
	
	public static final boolean DEBUG = true;
	private static final String MIME_TYPE = MediaFormat.MIMETYPE_AUDIO_AAC;

	private MediaCodec mMediaCodec;
	private MediaFormat audioFormat;
	private MediaCodecInfo audioCodecInfo;

	private MediaCodec.BufferInfo mBufferInfo;
	
	/**
	 * False makes run stop any old codec and start a new one before encoding.
	 */
	private volatile boolean isStart = false; // 是否开始

	public AudioCodec2() { 
		super();
		mBufferInfo = new MediaCodec.BufferInfo();
	}

	/**
	 * select the first codec that match a specific MIME type
	 * @param mimeType
	 * @return null if no codec matched
	 */
	@SuppressWarnings("deprecation")
	private static final MediaCodecInfo selectAudioCodec(final String mimeType) {
		if (DEBUG) Log.v(TAG, "selectAudioCodec:");

		// get the list of available codecs
		final int numCodecs = MediaCodecList.getCodecCount();
		// Returns the first encoder, in list order, that claims the MIME type, ignoring case.
		for (int i = 0; i < numCodecs; i++) {
			final MediaCodecInfo codecInfo = MediaCodecList.getCodecInfoAt(i);
			if (!codecInfo.isEncoder()) {    // skipp decoder
				continue;
			}
			final String[] types = codecInfo.getSupportedTypes();
			for (int j = 0; j < types.length; j++) {
				if (DEBUG) Log.i(TAG, "supportedType:" + codecInfo.getName() + ",MIME=" + types[j]);
				if (types[j].equalsIgnoreCase(mimeType)) {
					return codecInfo;
				}
			}
		}
		return null;
	}
	
	/**
	 * Builds the format: 44100 Hz mono, 24000 bit/s, inputs up to 6144 bytes; returns without a
	 * format when no AAC encoder is listed.
	 */
	private void prepare(){
		audioCodecInfo = selectAudioCodec(MIME_TYPE);
		if (audioCodecInfo == null) {
			return;
		}
		
		final int sample_rate = 44100;
		final int bit_rate = 24000;
		final int channel_count = 1;
		final int max_input_size = 6144;
		audioFormat = MediaFormat.createAudioFormat(MIME_TYPE, sample_rate, channel_count);
		audioFormat.setInteger(MediaFormat.KEY_BIT_RATE, bit_rate);
		audioFormat.setInteger(MediaFormat.KEY_CHANNEL_COUNT, channel_count);
		audioFormat.setInteger(MediaFormat.KEY_SAMPLE_RATE, sample_rate);
		audioFormat.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, max_input_size);
	}
	
	private void startMediaCodec() throws IOException{
		prepare();
		
		mMediaCodec = MediaCodec.createEncoderByType(MIME_TYPE);
		mMediaCodec.configure(audioFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
		mMediaCodec.start();
		
		// Called from run, so the urgent-audio priority applies to the worker thread itself.
		android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);

		isStart = true;
	}
	
	protected void clear() {
		frameBytes.clear();
		byteArrayWrapterPool.clear();
	}
	
	private void stopMediaCodec() {
		if (mMediaCodec != null) {
			mMediaCodec.stop();
			mMediaCodec.release();
			mMediaCodec = null;
		}

		isStart = false;
	}
	
	public void exit(){
		// Setting the flag before notifying under lock lets a waiting worker wake, see isExit and
		// leave its loop.
		isExit = true;
		synchronized(lock){
			lock.notify();
		}
		
		clear();
	}
	
	Vector<ByteArrayWrapter> frameBytes = new Vector<ByteArrayWrapter>();
	ObjectPool<ByteArrayWrapter> byteArrayWrapterPool = new ObjectPool<ByteArrayWrapter>(5){
		@Override
		protected ByteArrayWrapter createT() {
			return new ByteArrayWrapter();
		}
	};
	
	public void addAudio(byte[] buffer,int length){
		if (isExit) {
			return;
		}
		
		// Below 30 queued chunks the array is queued without copying, so later writes by the
		// caller to that array change what gets encoded.
		if (frameBytes != null && frameBytes.size() < 30) {
			ByteArrayWrapter wrapter = byteArrayWrapterPool.get();
			wrapter.buffer = buffer;
			wrapter.length = length;
			wrapter.pts = (System.nanoTime()/1000);
			frameBytes.add(wrapter);

			synchronized (lock) {
				lock.notify();
			}
		} else {
			// At 30 queued chunks the new one is dropped; the wrapper is taken and handed straight
			// back to the pool.
			ByteArrayWrapter wrapter = byteArrayWrapterPool.get();
			wrapter.buffer = buffer;
			byteArrayWrapterPool.recycle(wrapter);
		}
	}
	
	@Override
	public void run() {
		while(true) {
			if (isExit) {
				break;
			}
			// On IOException isStart stays false, so the next pass retries the start.
			if (!isStart) {
				stopMediaCodec();
				
				try {
					startMediaCodec();
				} catch (IOException e) {
					e.printStackTrace();
					isStart = false;
				}
				continue;
			}
			
			if (!frameBytes.isEmpty()) {
				ByteArrayWrapter wrapter = frameBytes.remove(0);
				try {
					encode(wrapter.buffer, wrapter.length,wrapter.pts);
				} catch (Exception e) {
					// The chunk is dropped but the loop goes on; the trace of the exception and of
					// each cause goes to the debug log.
					StringWriter writer = new StringWriter();
					PrintWriter printWriter = new PrintWriter(writer);
					e.printStackTrace(printWriter);
					Throwable cause = e.getCause();
					while (cause != null) {
						cause.printStackTrace(printWriter);
						cause = cause.getCause();
					}
					printWriter.close();
					String result = writer.toString();
					VedioLiveDebugLog.write("SendInterPhoneVoice audio:" + result);
					e.printStackTrace();
				}
				byteArrayWrapterPool.recycle(wrapter);
			} else {
				if (frameBytes.isEmpty()) {
					synchronized (lock) {
						try {
							// Rechecking under lock closes the gap where addAudio could notify
							// between the isEmpty test and wait.
							if (!isExit && frameBytes.isEmpty()) lock.wait();
						} catch (InterruptedException e1) {
						}
					}
				}
			}
		}
		
		try {
			// A -1 timestamp makes encode send end-of-stream before the codec is stopped.
			encode(null, 0,-1);
		} catch (Exception e) {
			e.printStackTrace();
		}
		stopMediaCodec();
	}
	
	/**
	 * previous presentationTimeUs for writing
	 */
	private long lasttime;
	
	private void encode(byte[] data, int length, long presentationTimeUs) {
		XbLog.d(TAG, "encode");
		
		// Once exiting, only the end-of-stream call gets through.
		if (isExit && presentationTimeUs != -1) {
			return;
		}
		
		// get input buffer index
		int inputBufIndex = mMediaCodec.dequeueInputBuffer(-1);
		if (inputBufIndex >= 0) {
			ByteBuffer[] inputBuf = mMediaCodec.getInputBuffers();
			ByteBuffer[] outBuf = mMediaCodec.getOutputBuffers();
			
			ByteBuffer inputBuffer = inputBuf[inputBufIndex];
						
			inputBuffer.clear();   
			
			// With no data a one-byte placeholder is written, but zero bytes are queued.
			inputBuffer.put(data == null ? new byte[1] : data, 0, data != null ? length : 1);
			
			if(presentationTimeUs != -1) {
				if(presentationTimeUs<lasttime){
					throw new RuntimeException("presentationTimeUs < lasttime");
				}
				lasttime = presentationTimeUs;
				// Timestamps must not decrease; an earlier one throws, which run logs while
				// dropping the chunk.
				mMediaCodec.queueInputBuffer(inputBufIndex, 0, length, presentationTimeUs, 0); 
			} else{
				mMediaCodec.queueInputBuffer(inputBufIndex, 0, 0, presentationTimeUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
				VedioLiveDebugLog.write("BUFFER_FLAG_END_OF_STREAM 1");
			}
			
			// At least one status or buffer is handled. The loop continues while
			// dequeueOutputBuffer keeps returning buffer indexes or output change statuses.
			int outputBufferIndex = mMediaCodec.dequeueOutputBuffer(mBufferInfo, TIMEOUT_USEC);
			do {
				if (outputBufferIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
					// no output available yet
				} else if (outputBufferIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
					outBuf = mMediaCodec.getOutputBuffers();
				} else if (outputBufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
					// The new output format goes to both the listener and the muxer.
					MediaFormat newFormat = mMediaCodec.getOutputFormat();
					if (mCodecListenner != null) {
						mCodecListenner.addTrack(newFormat);
					}
					if (muxer != null) {
						muxer.addTrack(newFormat, false);
					}
				} else if (outputBufferIndex >= 0) {
					ByteBuffer outputBuffer = outBuf[outputBufferIndex];
					
					if (outputBuffer == null) {
						throw new RuntimeException("encoderOutputBuffer " + outputBuffer + " was null");
					}
					
					// Simply ignore codec config buffers.
					if ((mBufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
						// Zeroing size keeps codec config data away from both sinks while the
						// buffer is still released.
						mBufferInfo.size = 0;
					}
					
				    if (mBufferInfo.size != 0) {
						outputBuffer.position(mBufferInfo.offset);
						outputBuffer.limit(mBufferInfo.offset + mBufferInfo.size);
						if (mCodecListenner != null) {
							mCodecListenner.pumpStream(outputBuffer, mBufferInfo);
						}
						if (muxer != null) {
							muxer.pumpStream(outputBuffer, mBufferInfo, false);
						}
					}
				 
					// Released whether or not it was forwarded, so the codec can reuse it.
					mMediaCodec.releaseOutputBuffer(outputBufferIndex, false);
				}
				
				outputBufferIndex = mMediaCodec.dequeueOutputBuffer(mBufferInfo, TIMEOUT_USEC);
			} while (outputBufferIndex >= 0
					|| outputBufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED
					|| outputBufferIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED);
		} else { 
			// With an infinite timeout, a negative result from dequeueInputBuffer is treated as
			// fatal.
			throw new RuntimeException("encodeFrame dequeueInputBuffer no use");
		}
	}
	
	/**
	 * Holds one queued chunk: its array, valid length and capture time in microseconds.
	 */
	public static class ByteArrayWrapter {
		byte[] buffer;
		int type;
		long pts;
		int cameraid;
		int length;
	}
	
	/**
	 * Keeps at most mPoolSize idle wrappers for reuse; get and recycle are synchronized so both
	 * threads can share it.
	 */
	public abstract static class ObjectPool<T extends ByteArrayWrapter> {
		
        public interface byteArrayRecycle {
			void recyclebyte(byte[] b);
		}
        
		protected int mPoolSize;
		private byteArrayRecycle recyle;
		public void setRecyle(byteArrayRecycle recyle) {
			this.recyle = recyle;
		}
		private LinkedList<T> mList;

		public ObjectPool(int iPoolSize) {
			mPoolSize = iPoolSize;
			this.mList = new LinkedList<T>();
		}

		/**
		 * Reuses the head idle wrapper, or calls createT when none is idle.
		 */
		public synchronized T get() {
			return 	mList.size() > 0 ? mList.remove(0) : createT();
		}
		
		/**
		 * when runtime need a new Object of T, will call the method.
		 * @return a instance of T
		 */
		protected abstract T createT();
		
		/**
		 * recycle Object of T. 
		 * @param element should recycle the element of T
		 */
		public synchronized void recycle(T element){
			// The array goes to the callback before the wrapper is reset; when the pool is full
			// the wrapper is not kept.
			if( recyle!= null && element.buffer != null ) 
				recyle.recyclebyte(element.buffer);
			if (canRecycle()) {
				element.length = 0;
				element.buffer = null;
				element.pts = 0;
				mList.add(element);
			}
		}
		
		public synchronized boolean canRecycle(){
			return mList.size() < mPoolSize;
		}
		
		/**
		 * Drops only idle wrappers; ones in use are unaffected.
		 */
		public synchronized void clear() {
			mList.clear();
		}
	}
}
