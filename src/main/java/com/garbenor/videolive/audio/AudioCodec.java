/*
 * Encodes mono PCM chunks into AAC on a worker thread using Android's MediaCodec. addAudio copies
 * each chunk into a pooled wrapper on frameBytes, dropping the oldest once 30 are queued. run
 * removes one chunk at a time and encodes it, then handles at most one output buffer or status,
 * passing payloads and format changes to the AudioCodecListenner. startCodec must come first,
 * since input is ignored while isRuning is false, and stopCodec joins the worker before releasing
 * the codec.
 */
package com.garbenor.videolive.audio;

import android.annotation.SuppressLint;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Build;
import android.util.Log;

import com.garbenor.videolive.video.preview.ByteArrayWrapter;
import com.garbenor.videolive.video.preview.ObjectPool;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.ArrayBlockingQueue;

@SuppressLint("NewApi")
public class AudioCodec extends Thread {
	
	/**
	 * ADTS sampling-frequency index table: a rate's position is its header index, so 8000 Hz is
	 * 11, and entries 13 to 15 are reserved.
	 */
	public static final int[] AUDIO_SAMPLING_RATES = {
        96000,  // 0
        88200,  // 1
        64000,  // 2
        48000,  // 3
        44100,  // 4
        32000,  // 5
        24000,  // 6
        22050,  // 7
        16000,  // 8
        12000,  // 9
        11025,  // 10
        8000,   // 11
        7350,   // 12
        -1,   // 13
        -1,   // 14
        -1,   // 15
	};
	
	static final String TAG = AudioCodec.class.getSimpleName();
	
	protected MediaCodec.BufferInfo mBufferInfo = new MediaCodec.BufferInfo();
	protected ByteBuffer[] mBuffers = null;

	AudioCodecListenner mAudioListenner;
	
	/**
	 * Volatile because stopCodec writes it from another thread while run and addAudio read it.
	 */
	volatile boolean isRuning;

	private int samplingRate = 8000;
	private int bitRate = 16000;
	private int BUFFER_SIZE = 1920;
	MediaCodec mMediaCodec;
	/**
	 * Position of samplingRate in AUDIO_SAMPLING_RATES, written into each ADTS header; the
	 * constructor's search sets it to 11 for 8000 Hz.
	 */
	int mSamplingRateIndex = 0;
	
	public AudioCodec() {
		for( int i = 0;i < AUDIO_SAMPLING_RATES.length;i++ ) {
			if( AUDIO_SAMPLING_RATES[i] == samplingRate ) {
				mSamplingRateIndex = i;
				break;
			}
		}
		
		frameBytes = new Vector<ByteArrayWrapter>();
		byteArrayWrapterPool = new ObjectPool<ByteArrayWrapter>(5){
			@Override
			protected ByteArrayWrapter createT() {
				return new ByteArrayWrapter();
			}
		};
		
		// Arrays released by the pool go into byteCaches so addAudio can reuse them instead of
		// allocating.
		byteArrayWrapterPool.setRecyle(new ObjectPool.byteArrayRecycle() {
			@Override
			public void recyclebyte(byte[] bs) {
				byteCaches.offer(bs);
			}
		});
	}

	public void setAudioListenner(AudioCodecListenner putvoicestream) {
		this.mAudioListenner = putvoicestream;
	}

	public void startCodec() {
		// Set before start() so the do-while loop survives its first check and addAudio starts
		// queuing.
		isRuning = true;
		android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
		start();
	}
	
	private void startMediaCodec() throws IOException {
		mMediaCodec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);

		MediaFormat mMediaFormat = new MediaFormat();
		mMediaFormat.setString(MediaFormat.KEY_MIME, MediaFormat.MIMETYPE_AUDIO_AAC);
		mMediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, bitRate);
		mMediaFormat.setInteger(MediaFormat.KEY_CHANNEL_COUNT, 1);
		mMediaFormat.setInteger(MediaFormat.KEY_SAMPLE_RATE, samplingRate);
		mMediaFormat.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
		mMediaFormat.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, BUFFER_SIZE);
		mMediaCodec.configure(mMediaFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
		mMediaCodec.start();
	}
	
	private void stopMediaCodec() {
		if( mMediaCodec != null ) {
			mMediaCodec.stop();
			mMediaCodec.release();
			mMediaCodec = null;
		}
	}
	
	@Override
	public void run() 
	{ 
		super.run();
		try
		{
			startMediaCodec();
			if( Build.VERSION.SDK_INT < 21 ) {
				mBuffers = mMediaCodec.getOutputBuffers();
			}
			
			ByteBuffer outBuffer = ByteBuffer.allocate(1024 * 10);
			do {
				// With an empty queue the worker sleeps 100 ms; continue in a do-while jumps to
				// the isRuning test, so a stop is seen within one sleep.
				if( !frameBytes.isEmpty() ) {
					ByteArrayWrapter wrapter = frameBytes.remove(0);
					encode(wrapter.buffer, wrapter.length,wrapter.pts);
					byteArrayWrapterPool.recycle(wrapter);
				}else{
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					continue;
				}
				
				// Waits up to 10 ms; only one output buffer or status is handled per encoded
				// chunk.
				int index = mMediaCodec.dequeueOutputBuffer(mBufferInfo, 10000);
				if (index >= 0) {
					// buffers carrying only the codec config are skipped
					if (mBufferInfo.flags != MediaCodec.BUFFER_FLAG_CODEC_CONFIG) {
						outBuffer.clear();
						ByteBuffer buf;
						if( Build.VERSION.SDK_INT >= 21 ) {
							buf = mMediaCodec.getOutputBuffer(index);
						}else{
							buf = mBuffers[index]; // api < 21
						}
						buf.position(mBufferInfo.offset);
						buf.limit(mBufferInfo.offset + mBufferInfo.size);
						// 推送数据
						if( mAudioListenner != null )
							mAudioListenner.pumpStream(buf, mBufferInfo);

						// 对输出buf进行处理
						buf.get(outBuffer.array(), 7, mBufferInfo.size);
						buf.clear();
						
						// For a 200-byte payload the position becomes 207, and flip then exposes
						// header plus payload as bytes 0 to 206.
						outBuffer.position(7 + mBufferInfo.size);
						addADTStoPacket(outBuffer.array(), 7 + mBufferInfo.size);
						outBuffer.flip();
					}
					// Each dequeued index must go back to the codec, config buffers included, or
					// its output buffers run out.
					mMediaCodec.releaseOutputBuffer(index, false);
				}else if( index == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED ){
					mBuffers = mMediaCodec.getOutputBuffers();
				} else if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
					Log.v(TAG, "output format changed...");
					MediaFormat ff = mMediaCodec.getOutputFormat();
					// 配置输出数据
					if( mAudioListenner != null )
						mAudioListenner.addTrack(ff);
				}else if( index != MediaCodec.INFO_TRY_AGAIN_LATER ){
					Log.e(TAG, "Message: " + index);
				}
			} while( isRuning );
		}
		catch(Exception e)
		{ 
			// Any failure, including encode's timestamp check, ends the loop and clears isRuning
			// so addAudio stops queuing.
			isRuning = false;
			e.printStackTrace();
		}
	} 
	
	private ArrayBlockingQueue<byte[]> byteCaches = new ArrayBlockingQueue<byte[]>(5);
	List<ByteArrayWrapter> frameBytes;
	ObjectPool<ByteArrayWrapter> byteArrayWrapterPool;
	
	public void addAudio(final byte[] buffer,int length){
		
		if( !isRuning ) {
			return;
		}
		
		// Caps the backlog at 30 chunks by discarding the oldest, trading lost audio for bounded
		// memory.
		if (frameBytes != null && frameBytes.size() >= 30) {
			ByteArrayWrapter wrapter = frameBytes.remove(0);
			byteArrayWrapterPool.recycle(wrapter);
		}
		
		byte[] buffer2 = byteCaches.poll();
		// A cached array is reused only when its length matches the incoming buffer.
		if (buffer2 == null || buffer2.length != buffer.length) {
			buffer2 = new byte[buffer.length];
		}
		
		System.arraycopy(buffer, 0,buffer2, 0 ,buffer.length);
		ByteArrayWrapter wrapter = byteArrayWrapterPool.get();
		wrapter.buffer = buffer2;
		wrapter.length = length;
		wrapter.pts = (System.nanoTime()/1000);
		frameBytes.add(wrapter);
	}
	
	public void clear(){
		byteArrayWrapterPool.clear();
		byteCaches.clear();
		frameBytes.clear();
	}

	private long lasttime;
	/**
	 * Blocks until an input buffer frees up, copies the chunk in and queues it; a timestamp below
	 * lasttime throws, which stops run.
	 */
	private void encode(byte[] buffer, int size,long presentationTimeUs) {
		if( !isRuning ) {
			return;
		}
		
		int bufferIndex = mMediaCodec.dequeueInputBuffer(-1); 
		if( bufferIndex >= 0 ) { 
			final ByteBuffer buf = mMediaCodec.getInputBuffers()[bufferIndex];
			
			buf.clear();
			buf.put(buffer, 0, size);
			buf.clear();
			
			if(presentationTimeUs != -1) {
				if(presentationTimeUs<lasttime){
					throw new RuntimeException("presentationTimeUs < lasttime");
				}
				lasttime = presentationTimeUs;
				mMediaCodec.queueInputBuffer(bufferIndex, 0, size, presentationTimeUs, 0); 
			}
		}
	}
			
	/**
	 * Repeats the join until the worker is dead, then releases the codec, so it is never released
	 * under the running loop.
	 */
	public void stopCodec() {		
		while(true){
			isRuning = false;
			try {
				this.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			
			clear();
			if( !isAlive() ){
				break;
			}
		}
		
		stopMediaCodec();
	}
	
	/**
	 * Fills packet[0..6] with an ADTS header for packetLen total bytes: byte 2 holds profile LC
	 * and the rate index (0x40 + 0x2C = 0x6C at 8000 Hz), and the 13-bit length spans bytes 3 to
	 * 5, so 207 gives 0x40, 0x19, 0xFF.
	 */
	private void addADTStoPacket(byte[] packet, int packetLen) {
		packet[0] = (byte) 0xFF;
		packet[1] = (byte) 0xF1;
		packet[2] = (byte) (((MediaCodecInfo.CodecProfileLevel.AACObjectLC - 1) << 6) + (mSamplingRateIndex << 2) + (0));
		packet[3] = (byte) (((1 & 3) << 6) + (packetLen >> 11));
		packet[4] = (byte) ((packetLen & 0x7FF) >> 3);
		packet[5] = (byte) (((packetLen & 7) << 5) + 0x1F);
		packet[6] = (byte) 0xFC;
	}
}
