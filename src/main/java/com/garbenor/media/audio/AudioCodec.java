/*
 * Wraps an Android MediaCodec AAC encoder configured for mono input from a bit rate and sample
 * rate. start must run before encoder, because encoder uses the codec that start creates. Each
 * encoder call queues one chunk of PCM input and then drains at most one output buffer. It hands
 * encoded frames and output-format changes to the optional listener. Below API 21 it reads input
 * and output buffers from cached arrays; from API 21 it fetches each buffer by index. release
 * stops and frees the codec.
 */
package com.garbenor.media.audio;

import android.annotation.SuppressLint;
import android.media.MediaCodec;
import android.media.MediaCodec.BufferInfo;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Build;

import com.garbenor.media.Encoder;
import com.garbenor.meida.utils.MediaLog;
import com.garbenor.meida.utils.SDKINT;

import java.io.IOException;
import java.nio.ByteBuffer;

@SuppressLint("NewApi")
public class AudioCodec implements Encoder{
    
	static final String Tag = "AudioEncoder";
	
	public static interface AudioCodecFrameListener{
		public void onAudioCodecFrame(ByteBuffer res, BufferInfo bufferInfo);
		public void onAudioCodecFormatChanged(MediaFormat format);
	}
	
	
	MediaCodec mMediaCodec;   
    /**
     * Used as KEY_MAX_INPUT_SIZE; it matches AudioRecorder's default read of 320*6 = 1920 bytes,
     * so one default read fits one input buffer.
     */
    int mBufferSize = 1920; 
    /**
     * Both arrays are filled only below API 21, after the codec has started.
     */
    ByteBuffer[] mInputBuffers;
    ByteBuffer[] mOutputBuffers;
    BufferInfo mBufferInfo = new BufferInfo();
    /**
     * May be null, in which case encoded frames and format changes are dropped after being
     * released.
     */
    AudioCodecFrameListener mAudioCodecFrameListener;
    
    public void start(AudioConfig audioConfig) throws IOException{
    	start(audioConfig.bitRate,audioConfig.sampleRate);
    }
    
    public void start(int bitRate, int sampleRate)
            throws IOException {
        startMediaCodec(bitRate, sampleRate);
    }
    
    /**
     * Waits up to 1000 µs for a free input buffer; if none is free, this chunk is never queued.
     * Only one output buffer is drained per call, so output can lag input by several calls.
     */
    public void encoder(byte[] yuvFrame,int start,int length){
    	int inputbufferindex = mMediaCodec.dequeueInputBuffer(1000);
        if (inputbufferindex >= 0) {
        	ByteBuffer inputbuffer;
        	if(SDKINT.isMin(21)){
        		inputbuffer = mMediaCodec.getInputBuffer(inputbufferindex);
        	}else{
        		inputbuffer = mInputBuffers[inputbufferindex];
        	}
			inputbuffer.clear();
			inputbuffer.put(yuvFrame, start,length);
			// The timestamp comes from the monotonic clock, converted from nanoseconds to
			// microseconds.
			long presentationTimeUs = System.nanoTime()/1000;
			// data was written at the start of the cleared buffer
			mMediaCodec.queueInputBuffer(inputbufferindex, 0, length, presentationTimeUs, 0);
		}
        
       int index = mMediaCodec.dequeueOutputBuffer(mBufferInfo, 10000);
        
		if(index >= 0){
			// A buffer whose flags equal exactly CODEC_CONFIG is returned to the codec without
			// reaching the listener.
			if(mBufferInfo.flags == MediaCodec.BUFFER_FLAG_CODEC_CONFIG){
				mMediaCodec.releaseOutputBuffer(index, false);
				return;
			}
			
			ByteBuffer byteBuffer;
			if(SDKINT.isMin(21)){
				byteBuffer = mMediaCodec.getOutputBuffer(index);
			}else{
				byteBuffer = mOutputBuffers[index];
			}
			if(mAudioCodecFrameListener != null){
				// The listener must finish with the buffer before returning, because it goes back
				// to the codec on the next line.
				mAudioCodecFrameListener.onAudioCodecFrame(byteBuffer, mBufferInfo);
			}
			mMediaCodec.releaseOutputBuffer(index, false); 
		}else if(index == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
			// Refreshes the cached array that the pre-21 path indexes into.
			mOutputBuffers = mMediaCodec.getOutputBuffers();
		} else if(index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
			MediaLog.i(Tag, "output format changed...");
			MediaFormat format = mMediaCodec.getOutputFormat();
			if(mAudioCodecFrameListener != null){
				mAudioCodecFrameListener.onAudioCodecFormatChanged(format);
			}
		} else if (index != MediaCodec.INFO_TRY_AGAIN_LATER) {
			MediaLog.i(Tag, "index:" + index);
		}
    }
    
    /**
     * The format is set before configure, and configure comes before start. The buffer arrays can
     * be fetched only after start.
     */
    public void startMediaCodec(int bitRate,int sampleRate) throws IOException {
    	mMediaCodec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
		MediaFormat mediaFormat = new MediaFormat();
		mediaFormat.setString(MediaFormat.KEY_MIME, MediaFormat.MIMETYPE_AUDIO_AAC);
		mediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, bitRate);
		mediaFormat.setInteger(MediaFormat.KEY_CHANNEL_COUNT, 1);
		mediaFormat.setInteger(MediaFormat.KEY_SAMPLE_RATE, sampleRate);
		mediaFormat.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
		mediaFormat.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, mBufferSize);
		mMediaCodec.configure(mediaFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE); 
		mMediaCodec.start();
		if(Build.VERSION.SDK_INT < 21){
			mInputBuffers = mMediaCodec.getInputBuffers();
			mOutputBuffers = mMediaCodec.getOutputBuffers();
		}
    }

    /**
     * Calls into the codec without a null check, so it needs a prior successful startMediaCodec.
     */
    public void stopMediaCodec(){
    	mMediaCodec.stop();
    	mMediaCodec.release();
    }
    
    /**
     * Failures from stop are caught so that release still runs, for example when the codec was
     * never started.
     */
    public void release(){
    	if(mMediaCodec != null){
    		try {
    			mMediaCodec.stop();
			} catch (Exception e) {
				e.printStackTrace();
			}
    		mMediaCodec.release();
    	}
    }
        
    public AudioCodec setAudioCodecFrameListener(
			AudioCodecFrameListener l){
		mAudioCodecFrameListener = l;
		return this;
    }
    
}
