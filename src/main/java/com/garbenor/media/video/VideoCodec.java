/*
 * Wraps an H.264 (video/avc) MediaCodec encoder. start picks the first encoder that advertises one
 * of two YUV420 input color formats, sets bitrate, 30 fps and a one-second key-frame interval, and
 * starts it. Each encoder call pushes one raw frame in and pulls at most one output buffer,
 * handing encoded data and output format changes to the frame listener. Below API 21 the buffer
 * arrays are fetched once at start; from 21 buffers are fetched by index. Callers lay out input
 * according to getColorFormat, and release frees the surface and codec.
 */
package com.garbenor.media.video;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.os.Bundle;
import android.view.Surface;

import com.garbenor.media.Encoder;
import com.garbenor.meida.utils.MediaLog;
import com.garbenor.meida.utils.SDKINT;

import java.io.IOException;
import java.nio.ByteBuffer;

public class VideoCodec implements Encoder{
	
	static final String Tag = "VideoCodec";
	
	/**
	 * onVideoCodecFormatChanged passes the output format reported by the codec;
	 * onVideoCodecFrame's buffer has position and limit set to the valid bytes and is cleared and
	 * returned to the codec right after the callback, so data must be copied or written before it
	 * returns.
	 */
	public interface VideoCodecFrameListener{
		public void onVideoCodecFormatChanged(MediaFormat format);
		public void onVideoCodecFrame(java.nio.ByteBuffer buffer, MediaCodec.BufferInfo bufferInfo);
	}
	
	private static final String MIME_TYPE = "video/avc";
	private static final int FRAME_RATE = 30; // 30fps
	
	//可接受的编码器输入颜色格式：
	//COLOR_FormatYUV420SemiPlanar (21)
	//COLOR_FormatYUV420Planar (19)
	protected static int[] recognizedFormats = new int[] {
			MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar,
			MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar
	};

	int mColorFormat;
	Surface mSurface;
	
	MediaCodec mMediaCodec;
	
	int mBufferSize = 1920;
	MediaCodec.BufferInfo mBufferInfo;
	int mWidth,mHeight;
	/**
	 * Multiplier per pixel: the bitrate is mBitRate * width * height.
	 */
	int mBitRate ;
	Context mContext;
	
	public VideoCodec(Context context){
		mBufferInfo = new MediaCodec.BufferInfo();
		// With the default of 5, 1280x720 gives 5 * 1280 * 720 = 4608000 bps, logged as about 4.39
		// Mbps (divided by 1024 twice).
		mBitRate = 5;
		mContext = context;
	}
	
	public void setBitRate(int bitRate){
		mBitRate = bitRate;
	}
	
	public void setSurface(Surface surface){
		mSurface = surface;
	}
	
	public Surface getSurface(){
		return mSurface;
	}
	
	/**
	 * setSurface must come before this call for the surface to be passed to configure.
	 */
	public void start(int width,int height)throws IOException{
		mWidth = width;mHeight = height;
		startMediaCodec();
	}
	
	@SuppressLint("NewApi")
	private void startMediaCodec() throws IOException{
		int bitRate = mBitRate * mWidth * mHeight;
		MediaLog.i(Tag, String.format("bitrate=%5.2f[Mbps]", (bitRate / 1024f / 1024f)));
		// Returns only an encoder that also offers a recognized color format; with none, start
		// fails with IOException.
		MediaCodecInfo codecInfo = selectVideoCodec(MIME_TYPE);
		if (codecInfo == null) {
			throw new IOException("no encoder for " + MIME_TYPE);
		}
		final MediaFormat format = MediaFormat.createVideoFormat(MIME_TYPE, mWidth, mHeight);
		// The recognized format offered by the selected encoder, and callers
		// read getColorFormat to lay out their input.
		mColorFormat = selectColorFormat(codecInfo, MIME_TYPE);
		MediaLog.i(Tag, "colorFormat:"+mColorFormat);
		format.setInteger(MediaFormat.KEY_COLOR_FORMAT,
				mColorFormat);
		format.setInteger(MediaFormat.KEY_BIT_RATE, bitRate);
		format.setInteger(MediaFormat.KEY_FRAME_RATE, FRAME_RATE);
		// The interval is in seconds, so one key frame per second at 30 fps.
		format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
		
		String codecName = codecInfo.getName();
		MediaLog.i(Tag, "codecName:"+codecName);
		mMediaCodec = MediaCodec.createByCodecName(codecName);
		mMediaCodec.configure(format, mSurface, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
		mMediaCodec.start();
		// Asks for a sync frame right after start on API 19 and above.
		if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT){
			// 参数标记为同步帧
			Bundle params = new Bundle();
			params.putInt(MediaCodec.PARAMETER_KEY_REQUEST_SYNC_FRAME, 0);
			mMediaCodec.setParameters(params);
		}
		// From API 21 the arrays stay null and encoder uses getInputBuffer and getOutputBuffer per
		// index instead.
		if (android.os.Build.VERSION.SDK_INT >= 21) {
			mOutputBuffers = null;
			mInputBuffers = null;
		} else {
			mInputBuffers = mMediaCodec.getInputBuffers();
			mOutputBuffers = mMediaCodec.getOutputBuffers();
		}
	}
	
	ByteBuffer[] mInputBuffers;
	ByteBuffer[] mOutputBuffers;
	
	/**stop encode*/
	public void stopMediaCodec(){
		// Unlike release, this leaves the surface alone and does not clear mMediaCodec.
		mMediaCodec.stop();
		mMediaCodec.release();
	}
	/**release*/
	public void release(){
		if(mSurface != null){
			mSurface.release();
			mSurface = null;
		}
		
		if(mMediaCodec != null){
			try {
				// stop can throw when the codec is not running; the exception is caught so release
				// still runs.
				mMediaCodec.stop();
			} catch (Exception e) {
				e.printStackTrace();
			}
			mMediaCodec.release();
			mMediaCodec = null;
		}
	}
	
	public int getColorFormat(){
		return mColorFormat;
	}
	
	public void encoder(byte[] yuv){
		this.encoder(yuv, 0, yuv.length);
	}
	
	@SuppressLint("NewApi")
	@Override
	public void encoder(byte[] yuv, int offset, int length) {
		// A timeout of 0 never waits: if no input buffer is free the frame is dropped, but the
		// output side below is still drained once.
		int index = mMediaCodec.dequeueInputBuffer(0);
		if (index >= 0) {
			final ByteBuffer buffer;
			if(SDKINT.isMin(21)){
				buffer = mMediaCodec.getInputBuffer(index);
			}else{
				buffer = mInputBuffers[index];
			}
			// The first clear resets position so put writes from index 0; queueInputBuffer is then
			// given offset 0 and the length explicitly.
			buffer.clear();
			buffer.put(yuv,offset,length);
			buffer.clear();
			// Microseconds from the monotonic clock, e.g. 2000000000 ns becomes 2000000 us.
			long presentationTimeUs = System.nanoTime() / 1000;// 微妙为单位，纳米再除以1000
			//以下传递关键帧，如果不传则认为是普通帧
			mMediaCodec.queueInputBuffer(index, 0, length, presentationTimeUs, MediaCodec.BUFFER_FLAG_KEY_FRAME);
		}
		// Waits up to 30000 us (30 ms) for one encoded buffer; at most one is drained per call.
		int outputBufferIndex = mMediaCodec.dequeueOutputBuffer(mBufferInfo, 30000);
		if(outputBufferIndex >=0){
				final ByteBuffer outputBuffer;
				if (SDKINT.isMin(21)) {
					outputBuffer = mMediaCodec.getOutputBuffer(outputBufferIndex);
				} else {
					outputBuffer = mOutputBuffers[outputBufferIndex];
				}
				// Limits the view to the bytes the codec filled, from offset to offset + size.
				outputBuffer.position(mBufferInfo.offset);
				outputBuffer.limit(mBufferInfo.offset + mBufferInfo.size);
				
				if(mVideoCodecFrameListener != null){
					mVideoCodecFrameListener.onVideoCodecFrame(outputBuffer,mBufferInfo);
				}
				
				outputBuffer.clear();
			mMediaCodec.releaseOutputBuffer(outputBufferIndex,false);
		}else if(outputBufferIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED){
			// Only the pre-21 path reads mOutputBuffers, so it is refreshed here.
			mOutputBuffers = mMediaCodec.getOutputBuffers();
		}else if(outputBufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED){// INFO_OUTPUT_FORMAT_CHANGED
			MediaLog.i(Tag, "output format changed...");
			MediaFormat newFormat = mMediaCodec.getOutputFormat();
			if(mVideoCodecFrameListener != null){
				mVideoCodecFrameListener.onVideoCodecFormatChanged(newFormat);
			}
		}else if(outputBufferIndex == MediaCodec.INFO_TRY_AGAIN_LATER){
			
		}else{
			MediaLog.i(Tag, "index:"+outputBufferIndex);
		}
	}
	
	/**
	 * Walks every codec in list order, skips decoders, and returns the first encoder that lists
	 * the MIME type case-insensitively and has a recognized color format; null if none qualifies.
	 */
	protected static final MediaCodecInfo selectVideoCodec(final String mineType){
		MediaLog.i(Tag, "selectVideoCodec:");
     // MediaCodecの選択
        for (int i = 0; i < MediaCodecList.getCodecCount(); i++) {
              MediaCodecInfo codecInfo = MediaCodecList.getCodecInfoAt(i);
              if (!codecInfo.isEncoder()) {    // エンコーダーを探す
                    continue;
              }
              // 対応しているMIMEの一覧を取得
              String[] types = codecInfo.getSupportedTypes();
              for (int j = 0; j < types.length; j++) {
                  if (types[j].equalsIgnoreCase(mineType)) {
                      MediaLog.d(Tag,"codec:" + codecInfo.getName() + ",MIME=" + types[j]);
                      int format = selectColorFormat(codecInfo, mineType);
                      if (format > 0) {
                    	  return codecInfo;
                      }
               }
          }
      }
      return null;
	}
	
    /**
     * Returns the first entry in the encoder's own capability order that is in recognizedFormats,
     * or 0 when none is; the result == 0 check always holds on the first match, which ends the
     * loop.
     */
    protected static final int selectColorFormat(final MediaCodecInfo codecInfo,final String mimeType) {
    	MediaLog.i(Tag, "selectColorFormat: ");
        int result = 0;
        final MediaCodecInfo.CodecCapabilities caps;
        try {
            // Priority is raised around the capability query and then set to NORM_PRIORITY in
            // finally, whatever the thread's priority was before.
            Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
            caps = codecInfo.getCapabilitiesForType(mimeType);
        } finally {
            Thread.currentThread().setPriority(Thread.NORM_PRIORITY);
        }
        for (int i = 0; i < caps.colorFormats.length; i++) {
        	int colorFormat = caps.colorFormats[i];
                if (isRecognizedViewoFormat(colorFormat)) {
                    if (result == 0) {
                        result = colorFormat;
                        break;
                    }
                }
        }
        if (result == 0) {
        	MediaLog.i(Tag, "couldn't find a good color format for " + codecInfo.getName() + " / " + mimeType);
        }
        return result;
    }
    
    /**
     * Checks only the encoder selectVideoCodec picks, and compares against all of its color
     * formats, not just the recognized ones.
     */
    public static final boolean isSupportColorFormat(String mimeType,int colorFormat){
    	MediaCodecInfo codecInfo = selectVideoCodec(mimeType);
    	
    	final MediaCodecInfo.CodecCapabilities caps;
        try {
            Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
            caps = codecInfo.getCapabilitiesForType(mimeType);
        } finally {
            Thread.currentThread().setPriority(Thread.NORM_PRIORITY);
        }
    	for(int i = 0;i < caps.colorFormats.length;i++){
    		if(caps.colorFormats[i] == colorFormat){
    			return true ;
    		}
    	}
    	return false;
    }
    
    private static final boolean isRecognizedViewoFormat(final int colorFormat) {
    	MediaLog.i(Tag, "isRecognizedViewoFormat:colorFormat=" + colorFormat);
    	// A null table counts as empty, so every format is then unrecognized.
    	final int n = recognizedFormats != null ? recognizedFormats.length : 0;
    	for (int i = 0; i < n; i++) {
    		if (recognizedFormats[i] == colorFormat) {
    			return true;
    		}
    	}
    	return false;
    }
	
	public VideoCodec setVideoCodecFrameListener(VideoCodecFrameListener l){
		mVideoCodecFrameListener = l;
		return this;
	}
	
	VideoCodecFrameListener mVideoCodecFrameListener;
	
	/**
	 * True only for COLOR_FormatYUV420SemiPlanar (21); the planar format (19) gives false.
	 */
	public static boolean is420sp(int colorFormat) {
		return colorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar;
	}
}
