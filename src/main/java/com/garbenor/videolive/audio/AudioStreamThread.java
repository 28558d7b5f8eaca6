package com.garbenor.videolive.audio;

import com.garbenor.videolive.video.preview.AudioRecordWrapter;

/**
 * Microphone to AAC: AudioRecordWrapter reads the microphone on its thread and each chunk is
 * encoded by an AudioCodec2 thread, whose frames and track format reach the listener. Each
 * encoded chunk's array goes back to the microphone's pool.
 */
public class AudioStreamThread implements AudioRecordWrapter.AudioRecordInterface {

	/**
	 * pumpStream gets each encoded AAC frame, addTrack the encoder's output format.
	 */
	public interface AudioListenner extends AudioCodecListenner {
	}

	private final AudioRecordWrapter mAudioRecord = new AudioRecordWrapter();
	private final AudioCodec2 mAudioCodec = new AudioCodec2();

	public AudioStreamThread() {
		mAudioCodec.byteArrayWrapterPool.setRecyle(new AudioCodec2.ObjectPool.byteArrayRecycle() {
			@Override
			public void recyclebyte(byte[] b) {
				mAudioRecord.mBytePool.recycle(b);
			}
		});
	}

	public void setAudioListenner(AudioListenner l) {
		mAudioCodec.setAudioListenner(l);
	}

	/**
	 * Once only: the encoder is a Thread.
	 */
	public void startRecord() {
		mAudioCodec.start();
		mAudioRecord.startAudioRecord(this);
	}

	public void stop() {
		mAudioRecord.stopAudioRecord();
		mAudioCodec.exit();
	}

	@Override
	public void onReceiveAudioData(byte[] data, int len) {
		mAudioCodec.addAudio(data, len);
	}
}
