/*
 * Adapts AudioCodec to AudioRecorder's processor hooks, encoding each captured PCM chunk and
 * reporting output to the listener given at construction. The recorder's read thread calls init
 * after capture begins, then processData for each chunk, then release. If starting the codec
 * fails, release clears it and processData does nothing. After release, the next init creates a
 * fresh codec.
 */
package com.garbenor.media.audio;

import com.garbenor.media.audio.AudioCodec.AudioCodecFrameListener;
import com.garbenor.media.audio.AudioRecorder.AudioProcessor;

import java.io.IOException;

public class AudioCodecProcessor implements AudioProcessor{

	AudioCodecFrameListener mAudioCodecFrameListener;
	AudioCodec mAudioCodec;
	
	public AudioCodecProcessor(AudioCodecFrameListener l){
		mAudioCodecFrameListener = l;
	}
	
	@Override
	public void init(AudioRecorder recorder) {
		try {
			if(mAudioCodec == null){
				mAudioCodec = new AudioCodec();
			}
			// The listener is attached after start, but no input is queued until processData, so
			// no frames go unreported.
			mAudioCodec.start(recorder.mAudioConfig);
			mAudioCodec.setAudioCodecFrameListener(mAudioCodecFrameListener);
		} catch (IOException e) {
			e.printStackTrace();
			release();
		}
	}

	@Override
	public void processData(byte[] data) {
		if(mAudioCodec != null){
			mAudioCodec.encoder(data, 0, data.length);
		}
	}

	@Override
	public void release() {
		if(mAudioCodec != null){
			mAudioCodec.release();
			mAudioCodec = null;
		}
	}

}
