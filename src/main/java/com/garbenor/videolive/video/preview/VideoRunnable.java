package com.garbenor.videolive.video.preview;

import android.graphics.ImageFormat;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.util.Log;

import com.garbenor.core.XApplication;
import com.garbenor.media.video.VideoCodec;
import com.garbenor.videolive.video.videoback.WaterMarkTime;
import com.garbenor.waiqing.vediolive.LocationProvider;
import com.garbenor.waiqing.vediolive.VedioLiveDebugLog;

import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.util.Vector;

import xmedia.yuv.YUV;

/**
 * Thread that owns the H.264 encoder, the twin of AudioRunnable. Frames queued by add get the
 * watermark (address, time, user) stamped into their luma, turned by the rotation so that it reads
 * upright once the player applies the file's orientation hint, are converted to the encoder's
 * input layout and encoded by media.video.VideoCodec; the output goes to the muxer with 0 as
 * the track argument. Each frame's array goes back through the recycle hook.
 */
public class VideoRunnable extends Thread implements VideoCodec.VideoCodecFrameListener {

    public static final String TAG = "VideoRunnable";

    /**
     * Bits per pixel and second given to the encoder.
     */
    private static final int BIT_RATE_FACTOR = 5;

    private final Object lock = new Object();

    private final int rotation;
    private final int width;
    private final int height;
    private final int previewFrameRate;
    private final LocationProvider provider;

    private WeakReference<MediaMuxerRunnable> mediaMuxerRunnable;

    private volatile boolean isExit = false;

    Vector<AudioRunnable.ByteArrayWrapter> frameBytes;
    AudioRunnable.ObjectPool<AudioRunnable.ByteArrayWrapter> byteArrayWrapterPool;

    public VideoRunnable(int rotation, int width, int height, int previewFrameRate,
                         WeakReference<MediaMuxerRunnable> mediaMuxerRunnable, LocationProvider provider) {
        this.rotation = rotation;
        this.width = width;
        this.height = height;
        this.previewFrameRate = previewFrameRate;
        this.mediaMuxerRunnable = mediaMuxerRunnable;
        this.provider = provider;

        frameBytes = new Vector<AudioRunnable.ByteArrayWrapter>();
        byteArrayWrapterPool = new AudioRunnable.ObjectPool<AudioRunnable.ByteArrayWrapter>(5) {
            @Override
            protected AudioRunnable.ByteArrayWrapter createT() {
                return new AudioRunnable.ByteArrayWrapter();
            }
        };
    }

    public void setRecyle(AudioRunnable.ObjectPool.byteArrayRecycle h) {
        byteArrayWrapterPool.setRecyle(h);
    }

    public int getBIT_RATE() {
        return BIT_RATE_FACTOR * width * height;
    }

    /**
     * Queues a NV21 or YV12 frame of width x height (pixelFormat is its ImageFormat;
     * pixelFormatIndex is not needed). Once a second of frames (previewFrameRate) waits, the new
     * frame is dropped, its array still going through the recycle hook.
     */
    public void add(byte[] data, int pixelFormat, int pixelFormatIndex) {
        AudioRunnable.ByteArrayWrapter b = byteArrayWrapterPool.get();
        b.buffer = data;
        if (isExit || frameBytes.size() >= previewFrameRate) {
            byteArrayWrapterPool.recycle(b);
            return;
        }
        b.length = data.length;
        b.type = pixelFormat;
        frameBytes.add(b);
        synchronized (lock) {
            lock.notify();
        }
    }

    /**
     * Drops the queued frames (the muxer calls it when it starts).
     */
    protected void clean() {
        frameBytes.clear();
    }

    /**
     * Drops the queued frames and the spare wrappers.
     */
    public void clear() {
        frameBytes.clear();
        byteArrayWrapterPool.clear();
    }

    public void exit() {
        isExit = true;
        synchronized (lock) {
            lock.notify();
        }
    }

    @Override
    public void run() {
        VideoCodec codec = new VideoCodec(XApplication.getApplication());
        codec.setBitRate(BIT_RATE_FACTOR);
        codec.setVideoCodecFrameListener(this);
        WaterMarkTime waterMark = null;
        try {
            codec.start(width, height);
            waterMark = new WaterMarkTime(rotation, width, height, provider);
            while (!isExit) {
                if (frameBytes.isEmpty()) {
                    synchronized (lock) {
                        if (frameBytes.isEmpty() && !isExit) {
                            lock.wait();
                        }
                    }
                    continue;
                }
                AudioRunnable.ByteArrayWrapter wrapper = frameBytes.remove(0);
                try {
                    // The mark touches only the luma, which YV12 and NV21 lay out alike.
                    waterMark.addWarterMark(wrapper.buffer, width, height);
                    boolean semiPlanar = VideoCodec.is420sp(codec.getColorFormat());
                    if (wrapper.type == ImageFormat.YV12 && semiPlanar) {
                        YUV.YV12toYUV420SP(wrapper.buffer, width, height);
                    } else if (wrapper.type == ImageFormat.YV12) {
                        YUV.YV12toYUV420P(wrapper.buffer, width, height);
                    } else if (semiPlanar) {
                        YUV.NV21toYUV420SP(wrapper.buffer, width, height);
                    } else {
                        YUV.NV21toYUV420P(wrapper.buffer, width, height);
                    }
                    codec.encoder(wrapper.buffer, 0, wrapper.length);
                } catch (Exception e) {
                    VedioLiveDebugLog.write("VideoRunnable encode:" + e);
                    e.printStackTrace();
                }
                byteArrayWrapterPool.recycle(wrapper);
            }
        } catch (Exception e) {
            VedioLiveDebugLog.write("VideoRunnable:" + e);
            e.printStackTrace();
        } finally {
            codec.release();
            if (waterMark != null) {
                waterMark.release();
            }
        }
        Log.i(TAG, "video thread ended");
    }

    @Override
    public void onVideoCodecFormatChanged(MediaFormat format) {
        MediaMuxerRunnable muxer = mediaMuxerRunnable.get();
        if (muxer != null) {
            muxer.setMediaFormat(MediaMuxerRunnable.TRACK_VIDEO, format);
        }
    }

    /**
     * Codec config data is not written as a sample; the muxer has it through the format.
     */
    @Override
    public void onVideoCodecFrame(ByteBuffer buffer, MediaCodec.BufferInfo bufferInfo) {
        MediaMuxerRunnable muxer = mediaMuxerRunnable.get();
        if (muxer != null && bufferInfo.size != 0
                && (bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0) {
            muxer.addVedioMuxerDataAsy(MediaMuxerRunnable.TRACK_VIDEO, buffer, bufferInfo);
        }
    }
}
