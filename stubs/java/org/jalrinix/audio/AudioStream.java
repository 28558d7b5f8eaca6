/*
 * Stand-in for the EasyPusher push SDK, which no registry serves: the microphone stream of a push.
 * A thread records 44.1 kHz mono PCM, encodes it to AAC-LC through MediaCodec and hands every
 * encoded frame to the pusher (with an ADTS header), to the muxer and to the listener. While
 * audio is disabled, silence is encoded in place of the microphone, so the time line goes on.
 */
package org.jalrinix.audio;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaRecorder;

import org.jalrinix.muxer.EasyMuxer;
import org.jalrinix.push.Pusher;

import java.nio.ByteBuffer;
import java.util.Arrays;

public class AudioStream {

	public interface AudioListenner {
		void pumpStream(ByteBuffer buffer, MediaCodec.BufferInfo info);

		void addTrack(MediaFormat format);
	}

	private static final int SAMPLE_RATE = 44100;
	/** Index of 44100 Hz in the ADTS sampling frequency table. */
	private static final int ADTS_RATE_INDEX = 4;
	private static final int CHANNELS = 1;
	private static final int BIT_RATE = 64000;
	private static final long TIMEOUT_US = 10000;

	private final Pusher mPusher;
	EasyMuxer muxer;
	private volatile AudioListenner mListenner;
	private volatile boolean mAudioEnable = true;
	private volatile boolean mRunning;
	private Thread mThread;

	public AudioStream(Pusher pusher) {
		mPusher = pusher;
	}

	public void setMuxer(EasyMuxer muxer) {
		this.muxer = muxer;
	}

	public void setAudioListenner(AudioListenner l) {
		mListenner = l;
	}

	public void setAudioEnable(boolean enable) {
		mAudioEnable = enable;
	}

	public synchronized void startRecord() {
		if (mThread != null) {
			return;
		}
		mRunning = true;
		mThread = new Thread("AudioStream") {
			@Override
			public void run() {
				record();
			}
		};
		mThread.start();
	}

	/** Ends recording and waits for the thread. */
	public void stop() {
		Thread thread;
		synchronized (this) {
			thread = mThread;
			mThread = null;
			mRunning = false;
		}
		if (thread != null) {
			try {
				thread.join();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
	}

	private void record() {
		AudioRecord recorder = null;
		MediaCodec codec = null;
		try {
			int minSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
					AudioFormat.ENCODING_PCM_16BIT);
			recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
					AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, Math.max(minSize, 4096) * 2);

			MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, SAMPLE_RATE, CHANNELS);
			format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
			format.setInteger(MediaFormat.KEY_BIT_RATE, BIT_RATE);
			codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
			codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
			codec.start();
			recorder.startRecording();

			ByteBuffer[] inputs = codec.getInputBuffers();
			ByteBuffer[] outputs = codec.getOutputBuffers();
			MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
			byte[] pcm = new byte[4096];
			while (mRunning) {
				int in = codec.dequeueInputBuffer(TIMEOUT_US);
				if (in >= 0) {
					ByteBuffer input = inputs[in];
					input.clear();
					int read = recorder.read(pcm, 0, Math.min(pcm.length, input.remaining()));
					if (read < 0) {
						read = 0;
					}
					if (!mAudioEnable) {
						Arrays.fill(pcm, 0, read, (byte) 0);
					}
					input.put(pcm, 0, read);
					codec.queueInputBuffer(in, 0, read, System.nanoTime() / 1000, 0);
				}
				int out;
				while ((out = codec.dequeueOutputBuffer(info, 0)) != MediaCodec.INFO_TRY_AGAIN_LATER) {
					if (out == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
						outputs = codec.getOutputBuffers();
					} else if (out == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
						MediaFormat outFormat = codec.getOutputFormat();
						if (muxer != null) {
							muxer.addTrack(outFormat, false);
						}
						AudioListenner l = mListenner;
						if (l != null) {
							l.addTrack(outFormat);
						}
					} else if (out >= 0) {
						if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0 && info.size > 0) {
							onFrame(outputs[out], info);
						}
						codec.releaseOutputBuffer(out, false);
					}
				}
			}
		} catch (Exception e) {
			// no microphone or no AAC encoder: the push goes on without sound
			e.printStackTrace();
		} finally {
			if (recorder != null) {
				try {
					recorder.stop();
				} catch (IllegalStateException e) {
					// never started
				}
				recorder.release();
			}
			if (codec != null) {
				try {
					codec.stop();
				} catch (IllegalStateException e) {
					e.printStackTrace();
				}
				codec.release();
			}
		}
	}

	private void onFrame(ByteBuffer output, MediaCodec.BufferInfo info) {
		output.position(info.offset);
		output.limit(info.offset + info.size);
		byte[] packet = new byte[7 + info.size];
		writeAdtsHeader(packet, packet.length);
		output.get(packet, 7, info.size);
		output.position(info.offset);

		if (muxer != null) {
			muxer.pumpStream(output, info, false);
		}
		AudioListenner l = mListenner;
		if (l != null) {
			l.pumpStream(output, info);
		}
		mPusher.push(packet, 0, packet.length, info.presentationTimeUs, Pusher.TYPE_AUDIO);
	}

	/** 7-byte ADTS header without CRC: MPEG-4, AAC-LC, 44.1 kHz, mono; length counts the header. */
	private static void writeAdtsHeader(byte[] packet, int length) {
		int profile = 2; // AAC LC
		packet[0] = (byte) 0xFF;
		packet[1] = (byte) 0xF1;
		packet[2] = (byte) (((profile - 1) << 6) + (ADTS_RATE_INDEX << 2) + (CHANNELS >> 2));
		packet[3] = (byte) (((CHANNELS & 3) << 6) + (length >> 11));
		packet[4] = (byte) ((length & 0x7FF) >> 3);
		packet[5] = (byte) (((length & 7) << 5) + 0x1F);
		packet[6] = (byte) 0xFC;
	}
}
