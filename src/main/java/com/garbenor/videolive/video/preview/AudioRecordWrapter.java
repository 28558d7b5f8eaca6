/*
 * Captures mono 16-bit PCM at 44100 Hz from the first audio source that initializes, and feeds it
 * to a listener from a background thread. startAudioRecord first tears down any earlier session,
 * then builds the AudioRecord, starts the reader thread and only afterwards starts recording. The
 * reader thread takes each frame buffer from mBytePool, fills it with AudioRecord.read and hands
 * it to the listener. stopAudioRecord flags the thread, waits for it, then stops and releases the
 * recorder, so the thread never reads from a released recorder.
 */
package com.garbenor.videolive.video.preview;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

public class AudioRecordWrapter {

    public static final String TAG = "AudioRecorWrapter";

    public static final boolean DEBUG = true;

    public static final int SAMPLE_RATE = 44100;

    /**
     * Frame size is counted in bytes: each read asks for 5120 bytes, which is 2560 mono 16-bit
     * samples.
     */
    public static final int SAMPLES_PER_FRAME = 1024 * 5;

    public static final int BIT_RATE = 24000;

    //选一个系统最适合录制的音频开关
    private static final int[] AUDIO_SOURCES = new int[]{
            MediaRecorder.AudioSource.DEFAULT,
            MediaRecorder.AudioSource.MIC,
            MediaRecorder.AudioSource.CAMCORDER,//在与摄像头等视频拍摄方向接近的麦克风拾取相同方向声音的麦克风
            MediaRecorder.AudioSource.VOICE_COMMUNICATION,//同VOICE_RECOGNITION一样，只不过增加了ANC
            MediaRecorder.AudioSource.VOICE_RECOGNITION//声音识别
    };

    private AudioRecord audioRecord;
    private audioRead readAudio;

    /**
     * Source of the per-frame byte arrays; get returns a fresh array whenever no recycled array of
     * the right length is held.
     */
    public ByteArrayObjectPool mBytePool = new ByteArrayObjectPool(5);


    public static interface AudioRecordInterface {
        void onReceiveAudioData(byte[] data, int len);
    }

    private AudioRecordInterface lisenter;


    public void startAudioRecord(AudioRecordInterface lisenter) {

        // Calling start twice is allowed: the previous thread and recorder are shut down before
        // the listener is replaced.
        stopAudioRecord();
        this.lisenter = lisenter;
        try {

            int minBufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
            // Two frames' worth of bytes by default (10240); when the platform minimum is larger
            // it is rounded up to a whole multiple of the frame size and then doubled. For
            // example, a minimum of 14144 gives (14144 / 5120 + 1) = 3, so 3 * 5120 * 2 = 30720.
            int bufferSize = SAMPLES_PER_FRAME * 2;//44100 一秒 一声道 16bit
            if (bufferSize < minBufferSize)
                bufferSize = ((minBufferSize / SAMPLES_PER_FRAME) + 1) * SAMPLES_PER_FRAME * 2;

            audioRecord = null;

            // Sources are tried in array order; a source that throws or never reaches
            // STATE_INITIALIZED is released and skipped. If none works, audioRecord stays null and
            // no thread or recording is started.
            for (final int source : AUDIO_SOURCES) {
                //支持的类型可能不一样
                try {
                    audioRecord = new AudioRecord(source, SAMPLE_RATE,
                            AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
                    if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
                        audioRecord.release();
                        audioRecord = null;
                    }
                } catch (final Exception e) {
                    Log.e(TAG, "AudioThread#run", e);
                    audioRecord = null;
                }
                if (audioRecord != null) break;
            }

            if (audioRecord != null) {
                readAudio = new audioRead();
                // The reader thread can run before startRecording below; reads made then return a
                // non-positive count and fall into the 10 ms sleep-and-retry branch.
                readAudio.start();
            }

        } catch (final Exception e) {
            Log.e(TAG, "AudioThread#run", e);
        }

        if (audioRecord != null)
            audioRecord.startRecording();

    }

    public void stopAudioRecord() {

        if (readAudio != null) {
            readAudio.exit();
            // Skipping the join when stop is called from the reader thread itself (for example
            // from inside the listener) avoids the thread waiting on itself forever.
            if (readAudio != Thread.currentThread()) {
                try {
                    readAudio.join();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            readAudio = null;
        }
        if (audioRecord != null) {
            audioRecord.stop();
            audioRecord.release();
            audioRecord = null;
        }
    }


    private class audioRead extends Thread {
        private volatile boolean isExit = false;

        @Override
        public void run() {
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO
            );
            int len = 0;
            byte[] buf = null;
            for (; !isExit; ) {
                // Null means the pool could not allocate an array (out of memory); the loop sleeps
                // 10 ms and tries again.
                buf = mBytePool.get(SAMPLES_PER_FRAME);
                if (buf == null)
                    try {
                        Thread.sleep(10);
                        continue;
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        continue;
                    }
                len = audioRecord.read(buf, 0, SAMPLES_PER_FRAME);
                if (len > 0) {
                    if (lisenter != null) {
                        // The buffer is handed over to the listener and is not reused here; it
                        // only comes back out of mBytePool if something recycles it into that
                        // pool.
                        lisenter.onReceiveAudioData(buf, len);
                    }

                } else {
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        public void exit() {
            isExit = true;
        }

    }
}
