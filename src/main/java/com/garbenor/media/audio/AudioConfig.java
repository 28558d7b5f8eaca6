package com.garbenor.media.audio;

import android.media.AudioFormat;
import android.media.MediaRecorder;

/**
 * Capture and encoding settings of an AudioRecorder. AudioCodec encodes mono AAC from 16-bit PCM,
 * so channelConfig and audioFormat keep these values.
 */
public class AudioConfig {

	public int audioSource = MediaRecorder.AudioSource.MIC;
	/** Hz */
	public int sampleRate = 44100;
	public int channelConfig = AudioFormat.CHANNEL_IN_MONO;
	public int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
	/** bits per second of the AAC output */
	public int bitRate = 64000;
}
