/*
 * Encodes PCM frames to AAC (audio/mp4a-latm) with MediaCodec on its own thread and forwards the
 * encoded output to a MediaMuxerRunnable that is held only weakly. Producers call add, which wraps
 * each buffer with a capture timestamp, queues it in frameBytes (at most 30 entries) and wakes the
 * thread through lock. run (re)starts the codec when needed, takes the queue oldest-first, encodes
 * each frame and returns its wrapper to byteArrayWrapterPool. A recycle hook set with setRecyle
 * receives every returned byte array. exit sets the flag and wakes the thread, which then queues
 * an end-of-stream input, drains once more and releases the codec.
 */
package com.garbenor.videolive.video.preview;

import android.annotation.SuppressLint;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.util.Log;

import com.garbenor.waiqing.vediolive.VedioLiveDebugLog;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.util.LinkedList;
import java.util.Vector;

/**
 * The constructor only builds the format; the codec is created lazily by run on this thread, so
 * start() must be called before queued frames are encoded.
 */
public class AudioRunnable extends Thread {

    /**
     * Monitor used only for wait/notify between add/exit and the idle branch of run; frameBytes
     * itself is guarded by Vector's own synchronization.
     */
    private final Object lock = new Object();

    public static final String TAG = "AudioRunnable";

    public static final boolean DEBUG = true;

    private static final String MIME_TYPE = "audio/mp4a-latm";

    private MediaFormat audioFormat;
    protected final static int TIMEOUT_USEC = 10000;    // 10[msec]//micro second 微秒 1000微秒 = 1毫秒

    private MediaCodecInfo audioCodecInfo;

    private WeakReference<MediaMuxerRunnable> mediaMuxerRunnable;

    private MediaCodec mMediaCodec; //Audio编码器

    private MediaCodec.BufferInfo mBufferInfo; //Audio 到Buffer的 缓冲Info

    private volatile boolean isExit = false;
    private volatile boolean isStart = false;

    /**
     * Pending input frames, oldest at index 0; add appends and run removes from the front.
     */
    Vector<ByteArrayWrapter> frameBytes;
    ObjectPool<ByteArrayWrapter> byteArrayWrapterPool;
    /**
     * Timestamp of the last frame queued to the codec; encode rejects any frame older than this.
     */
    private long lasttime;

    @SuppressLint("NewApi")
    public AudioRunnable(WeakReference<MediaMuxerRunnable> mediaMuxerRunnable) {

        this.mediaMuxerRunnable = mediaMuxerRunnable;

        mBufferInfo = new MediaCodec.BufferInfo();

        frameBytes = new Vector<ByteArrayWrapter>();
        byteArrayWrapterPool = new ObjectPool<ByteArrayWrapter>(5) {
            @Override
            protected ByteArrayWrapter createT() {
                return new ByteArrayWrapter();
            }
        };
        prepare();

    }

    /**
     * The handler gets every byte array passed back through byteArrayWrapterPool, both for encoded
     * frames and for frames dropped by add.
     */
    public void setRecyle(ObjectPool.byteArrayRecycle h) {

        byteArrayWrapterPool.setRecyle(h);

    }

    /**
     * Free list of wrappers capped at mPoolSize: get reuses the oldest free wrapper or creates one
     * through createT. recycle first offers the wrapper's byte array to the hook, even when the
     * wrapper itself is then dropped because the list is full.
     */
    public static abstract class ObjectPool<T extends ByteArrayWrapter> {


        public static interface byteArrayRecycle {
            void recyclebyte(byte[] b);
        }

        private byteArrayRecycle recyle;

        public void setRecyle(byteArrayRecycle h) {

            recyle = h;

        }

        protected int mPoolSize;
        private LinkedList<T> mList;

        public ObjectPool(int n) {
            mPoolSize = n;
            mList = new LinkedList<T>();
        }

        protected abstract T createT();

        public synchronized T get() {
            T t = null;
            if (mList.size() > 0) {
                t = mList.remove(0);
            } else {
                t = createT();
            }
            return t;
        }

        public synchronized void recycle(T t) {

            if (recyle != null) {
                if (t.buffer != null)
                    recyle.recyclebyte(t.buffer);
            }

            // Only length, buffer and pts are reset before the wrapper is kept for reuse.
            if (canRecycle()) {
                t.length = 0;
                t.buffer = null;
                t.pts = 0;
                mList.add(t);
            }
        }

        public synchronized boolean canRecycle() {
            return mList.size() < mPoolSize;
        }


        public synchronized void clear() {
            mList.clear();
        }
    }


    /**
     * Package-private variant of the top-level ByteArrayWrapter used by the pools here; buffer
     * holds the caller's array and is not copied.
     */
    public static class ByteArrayWrapter {

        byte[] buffer;

        int length;

        long pts;

        int type;

        int cameraid;

    }

    /**
     * Returns the first encoder in MediaCodecList order that lists mimeType (compared
     * case-insensitively), or null when there is none.
     */
    private static final MediaCodecInfo selectAudioCodec(final String mimeType) {
        if (DEBUG) Log.v(TAG, "selectAudioCodec:");

        // get the list of available codecs
        final int numCodecs = MediaCodecList.getCodecCount();
        for (int i = 0; i < numCodecs; i++) {
            final MediaCodecInfo codecInfo = MediaCodecList.getCodecInfoAt(i);

            if (!codecInfo.isEncoder()) {    // skipp decoder
                continue;
            }
            final String[] types = codecInfo.getSupportedTypes();
            for (int j = 0; j < types.length; j++) {
                if (DEBUG)
                    Log.i(TAG, "supportedType:" + codecInfo.getName() + ",MIME=" + types[j]);
                if (types[j].equalsIgnoreCase(mimeType)) {
                    return codecInfo;
                }
            }
        }
        return null;
    }

    //AudioRecord recorder.采集pcm数据-->pcm数据压缩-->mediaCoder
    private void prepare() {

        audioCodecInfo = selectAudioCodec(MIME_TYPE);
        // With no matching encoder, audioFormat stays null.
        if (audioCodecInfo == null) {
            return;
        }

        audioFormat = MediaFormat.createAudioFormat(MIME_TYPE, AudioRecordWrapter.SAMPLE_RATE, 1);
        audioFormat.setInteger(MediaFormat.KEY_BIT_RATE, AudioRecordWrapter.BIT_RATE);
        audioFormat.setInteger(MediaFormat.KEY_CHANNEL_COUNT, 1);
        audioFormat.setInteger(MediaFormat.KEY_SAMPLE_RATE, AudioRecordWrapter.SAMPLE_RATE);
        // 6144 leaves room for one 5120-byte frame from AudioRecordWrapter in a single input
        // buffer.
        audioFormat.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 6144);
    }

    private void startMediaCodec() throws IOException {

        if (mMediaCodec != null)
            return;

        mMediaCodec = MediaCodec.createEncoderByType(MIME_TYPE);
        mMediaCodec.configure(audioFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        mMediaCodec.start();
        // Called from run, so the raised priority applies to this encoder thread.
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
        isStart = true;
    }

    protected void clean() {
        frameBytes.clear();
    }

    private void stopMediaCodec() {

        if (mMediaCodec != null) {
            mMediaCodec.stop();
            mMediaCodec.release();
            mMediaCodec = null;
        }

        isStart = false;

        frameBytes.clear();
        byteArrayWrapterPool.clear();

    }

    // 修改编码的buffer值为-1.即没有数据要编码了
    public void exit() {
        isExit = true;
        synchronized (lock) {
            lock.notify();
        }
    }

    public void add(byte[] buffer, int length) {

        // Once 30 frames are pending, the new frame is dropped at once; wrapping and recycling it
        // still passes the array to the recycle hook, so it is not lost to its pool.
        if (frameBytes == null || frameBytes.size() >= 30) {

            ByteArrayWrapter b = byteArrayWrapterPool.get();
            b.buffer = buffer;

            byteArrayWrapterPool.recycle(b);

            return;


        }

        ByteArrayWrapter b = byteArrayWrapterPool.get();

        b.buffer = buffer;
        b.length = length;
        // Capture time in microseconds, taken when the frame is queued here rather than when it
        // was recorded.
        b.pts = System.nanoTime() / 1000;

        frameBytes.add(b);
        // Notify under lock so a run loop that has just found the queue empty is woken.
        synchronized (lock) {
            lock.notify();
        }
    }

    @Override
    public void run() {

        ByteArrayWrapter wrapper;

        for (; !isExit; ) {
            // On first pass, or after an IOException, the codec is torn down and created again; a
            // failure simply retries on the next pass.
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
                wrapper = frameBytes.remove(0);
                try {
                    // An encode exception is logged with its full cause chain and does not stop
                    // the loop; the wrapper is recycled in either case.
                    encode(wrapper.buffer, wrapper.length, wrapper.pts);
                } catch (Exception e) {
                    final StringWriter result = new StringWriter();
                    final PrintWriter printWriter = new PrintWriter(result);
                    e.printStackTrace(printWriter);
                    Throwable cause = e.getCause();
                    // 循环着把所有的异常信息写入writer中
                    while (cause != null) {
                        cause.printStackTrace(printWriter);
                        cause = cause.getCause();
                    }
                    printWriter.close();
                    String msg = result.toString();
                    VedioLiveDebugLog.write("SendInterPhoneVoice audio:" + msg);
                    if (DEBUG) e.printStackTrace();
                }
                byteArrayWrapterPool.recycle(wrapper);

            } else if (frameBytes.isEmpty()) {
                synchronized (lock) {
                    try {
                        // Re-checking the queue and isExit while holding lock covers an add or
                        // exit that happened after the outer isEmpty check, so such a notify is
                        // not missed.
                        if (frameBytes.isEmpty() && !isExit)
                            lock.wait();
                    } catch (final InterruptedException e) {
                    }
                }
            }
        }
        try {
            // A timestamp of -1 makes encode queue an end-of-stream input instead of a frame.
            encode(null, 0, -1);//停止录制
        } catch (Exception e) {
            if (DEBUG) {
                e.printStackTrace();
            }
        }
        stopMediaCodec();
        Log.e("recorder-->", "Audio 录制线程 退出...");
    }

    // 读取音频数据编码传送到mediamuxer.thread_audio 调用
    private void encode(final byte[] buffer, final int lengthInBytes, long presentationTimeUs) {
        // After exit only the end-of-stream call gets through, so frames still queued at that time
        // are not encoded.
        if (isExit && presentationTimeUs != -1)
            return;
        final ByteBuffer[] inputBuffers = mMediaCodec.getInputBuffers();
        // Waits without limit for a free input buffer.
        final int inputBufferIndex = mMediaCodec.dequeueInputBuffer(-1L);
        if (inputBufferIndex >= 0) {
            final ByteBuffer inputBuffer = inputBuffers[inputBufferIndex];
            inputBuffer.clear();
            if (buffer != null) {
                inputBuffer.put(buffer, 0, lengthInBytes);
            } else {
                // For end-of-stream a single byte is written, but the input is queued below with
                // size 0.
                inputBuffer.put(new byte[1], 0, 1);
            }
            if (presentationTimeUs != -1) {
                // Timestamps must not decrease: for example, after a frame at 2000000 µs, a frame
                // stamped 1999000 µs throws here and is caught and logged in run.
                if (presentationTimeUs < lasttime) {
                    throw new RuntimeException("presentationTimeUs < lasttime");
                }
                lasttime = presentationTimeUs;
                //编码数据给编码器编码
                mMediaCodec.queueInputBuffer(inputBufferIndex, 0, lengthInBytes, presentationTimeUs, 0);
            } else {
                mMediaCodec.queueInputBuffer(inputBufferIndex, 0, 0, presentationTimeUs,
                        MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                VedioLiveDebugLog.write("BUFFER_FLAG_END_OF_STREAM 1");
            }
        } else {
            throw new RuntimeException("encodeFrame dequeueInputBuffer no use");
        }
        final MediaMuxerRunnable muxer = mediaMuxerRunnable.get();

        // Without a muxer, the output is still drained and released.
        if (muxer == null) {
            Log.w(TAG, "MediaMuxerRunnable is unexpectedly null");
        }
        ByteBuffer[] outputBuffers = mMediaCodec.getOutputBuffers();
        int outputBufferIndex = mMediaCodec.dequeueOutputBuffer(mBufferInfo, TIMEOUT_USEC);
        // 第一次的结果总会处理，之后只有拿到有效输出时才继续
        do {
            switch (outputBufferIndex) {
                case MediaCodec.INFO_TRY_AGAIN_LATER://编码被阻塞或者超时
                    break;
                case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
                    final MediaFormat newFormat = mMediaCodec.getOutputFormat();
                    final MediaMuxerRunnable mx = mediaMuxerRunnable.get();
                    if (mx != null) {
                        // The new output format is passed to the muxer under index 1, the same
                        // index used for every audio sample below.
                        mx.setMediaFormat(1, newFormat);
                    }
                    break;
                case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
                    outputBuffers = mMediaCodec.getOutputBuffers();
                    break;
                default:
                    if (outputBufferIndex >= 0) {
                        final ByteBuffer encoderOutputBuffer = outputBuffers[outputBufferIndex];
                        if (encoderOutputBuffer == null) {
                            throw new RuntimeException("encoderOutputBuffer " + encoderOutputBuffer
                                    + " was null");
                        }
                        // Codec-config output is given size 0, so it is released without being
                        // sent to the muxer.
                        if ((mBufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                            mBufferInfo.size = 0;
                        }
                        if (mBufferInfo.size != 0) {
                            if (muxer != null) {
                                if (!muxer.isMediaMuxerStart()) {
                                    // Until the muxer reports it has started, the current output
                                    // format is passed again before each sample.
                                    muxer.setMediaFormat(1, mMediaCodec.getOutputFormat());
                                }
                                encoderOutputBuffer.position(mBufferInfo.offset);
                                encoderOutputBuffer.limit(mBufferInfo.offset + mBufferInfo.size);
                                // The pts sent to the muxer is the wall-clock time of output,
                                // replacing the codec's own timestamp.
                                mBufferInfo.presentationTimeUs = System.nanoTime() / 1000;
                                muxer.addAudioMuxerDataAsy(1, encoderOutputBuffer, mBufferInfo);
                            }
                        }
                        mMediaCodec.releaseOutputBuffer(outputBufferIndex, false);
                    }
                    break;
            }
            outputBufferIndex = mMediaCodec.dequeueOutputBuffer(mBufferInfo, TIMEOUT_USEC);
        } while (outputBufferIndex >= 0
                || outputBufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED
                || outputBufferIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED);
    }
}
