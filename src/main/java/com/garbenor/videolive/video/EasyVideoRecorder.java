/*
 * Captures camera preview frames, encodes them to H.264 with a hardware MediaCodec on its own
 * thread, and passes encoded video and optional audio to an EasyMuxer and an optional listener.
 * Frames enter through onPreviewFrame, are copied into pooled arrays, rotated if needed, and
 * queued as wrappers in frameBytes. run drains that queue, converts each frame to the encoder's
 * layout in inputMedia, then dequeues one output buffer and forwards it. Audio from an
 * AudioStreamThread goes through addTrack and recordBuffer, which only forward while mIsRecording
 * is set. Callers set size, path and camera, call startRecord, and finish with stopRecord, which
 * stops audio, waits for the thread and then releases the codec.
 */
package com.garbenor.videolive.video;

import android.annotation.SuppressLint;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Build;
import android.os.Bundle;

import com.garbenor.core.XApplication;
import com.garbenor.util.XbLog;
import com.garbenor.videolive.X1App;
import com.garbenor.videolive.audio.AudioStreamThread;
import com.garbenor.videolive.video.preview.ByteArrayObjectPool;
import com.garbenor.videolive.video.preview.Yuv;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.Vector;

import org.jalrinix.hw.EncoderDebugger;
import org.jalrinix.muxer.EasyMuxer;
import org.jalrinix.sw.JNIUtil;

@SuppressLint("NewApi")
public class EasyVideoRecorder extends Thread{

    final static String tag = "EasyVideoRecorder";

    /**
     * Used both as the encoder frame rate and as the maximum number of frames waiting in
     * frameBytes.
     */
    private int FRAME_RATE = 30;
    Camera mCamera;
    /**
     * Vector, so the preview thread adding frames and the encoder thread removing them each get
     * synchronized list operations.
     */
    List<ByteArrayWrapter> frameBytes = new Vector<>();
    /**
     * Reuses wrapper objects between onVideo and run; run recycles each wrapper after encoding it,
     * and onVideo recycles wrappers it drops.
     */
    ObjectPool<ByteArrayWrapter> byteArrayWrapterPool = new ObjectPool<ByteArrayWrapter>(5) {
        @Override
        protected ByteArrayWrapter createT() {
            return new ByteArrayWrapter();
        }
    };
    /**
     * Supplies the copy targets for preview frames and the scratch array for the YV12 to NV21
     * step.
     */
    ByteArrayObjectPool mBytePool = new ByteArrayObjectPool(3);
    boolean mIsRecording;
    int mWidth,mHeight;
    String mFilePath;
    EasyMuxer mEasyMuxer;
    /**
     * Filled only below LOLLIPOP_MR1; newer code paths fetch buffers by index instead.
     */
    private ByteBuffer[] inputBuffers;
    private ByteBuffer[] outputBuffers;

    private MediaCodec mMediaCodec;
    int mRotation;
    AudioStreamThread audioStream;
    VideoAudioListener mVideoAudioListener;

    public void setVideoAudioListener(VideoAudioListener videoAudioListener) {
        mVideoAudioListener = videoAudioListener;
    }

    public void updateResolution(int width,int height){
        mWidth = width;
        mHeight=height;
    }

    public void setRecordPath(String path){
        mFilePath = path;
    }

    public String getRecordPath(){

        if (mEasyMuxer==null)
            return "";
        return mEasyMuxer.getRecordFilePath();
    }

    public boolean isRecording(){
        return mIsRecording;
    }

    public synchronized void startRecord() throws IOException {
        startRecord(true);
    }

    /**
     * Thread.start throws IllegalThreadStateException on a second call, so a recorder instance can
     * run this successfully only once.
     */
    public synchronized void startRecord(boolean isAudio) throws IOException {

        // The codec must be running before start() so that run and inputMedia find mMediaCodec
        // set.
        startMediaCodec();

        mEasyMuxer = new EasyMuxer(mFilePath,15*1000*60);

        if (isAudio)
            startAudioStream();
        // Starts run on this thread object; the muxer is already created so the first encoded
        // output has somewhere to go.
        start();

        mIsRecording =true;

    }

    public void startAudioStream(){
        // Audio callbacks are routed through this recorder's addTrack and recordBuffer with
        // isVideo false, so audio reaches the muxer and listener only while recording.
        audioStream  = new AudioStreamThread();
        audioStream.setAudioListenner(new AudioStreamThread.AudioListenner() {
            @Override
            public void pumpStream(ByteBuffer outputBuffer, MediaCodec.BufferInfo mBufferInfo) {
                recordBuffer(outputBuffer,mBufferInfo,false);
            }

            @Override
            public void addTrack(MediaFormat mediaFormat) {
                EasyVideoRecorder.this.addTrack(mediaFormat,false);
            }
        });
        audioStream.startRecord();
    }

    public void addTrack(MediaFormat mediaFormat,boolean isVideo){

        // Tracks offered before mIsRecording is set, or after it is cleared, are ignored without
        // being stored.
        if (isRecording()) {
            mEasyMuxer.addTrack(mediaFormat, isVideo);

            if(mVideoAudioListener!=null){
                mVideoAudioListener.addTrack(mediaFormat,isVideo);
            }
        }


    }

    public void recordBuffer( final ByteBuffer bb,
                              final MediaCodec.BufferInfo bi,boolean isVideo){

        if (isRecording()) {
            // The muxer is fed first, then the listener gets the same buffer and info.
            mEasyMuxer.pumpStream(bb, bi, isVideo);

            if(mVideoAudioListener!=null){
                mVideoAudioListener.recordBuffer(bb,bi,isVideo);
            }
        }

    }

    public void stopAudioStream(){
        if (audioStream!=null){
              // The listener is detached before stop so callbacks issued while the audio thread
              // winds down no longer reach recordBuffer.
              audioStream.setAudioListenner(null);
            audioStream.stop();
            audioStream=null;
        }
    }

    public void stopRecord(){

        stopAudioStream();
        do {
            // Clearing the flag ends the run loop at its next condition check; join then waits for
            // that thread to finish.
            mIsRecording = false;
            try {
                join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // Dropping queued frames and releasing the muxer happen only after run has exited, so
            // the encoder thread no longer touches them.
            clear();
            releaseMuxer();
        }while (isAlive());

        // The codec is stopped last, after the thread that dequeues from it is gone.
        if (mMediaCodec!=null) {
            stopMediaCodec();
            mMediaCodec=null;
        }
    }

    @SuppressLint("NewApi")
    private void startMediaCodec() throws IOException {
        int frameRate = FRAME_RATE;

        // Base bitrate is 0.1 bit per pixel per frame, e.g. 1280x720 at 30 fps gives
        // 2*1280*720*30*0.05 = 2,764,800.
        int bitrate = (int) (2 * mWidth * mHeight * frameRate * 0.05f);

        // further reduce the bitrate for larger resolutions
        double multi = 1;

        // Checks run from the largest size down, so each size falls in the first band it reaches;
        // 1280x720 hits the second test and 2,764,800 * 0.4 gives 1,105,920.
        if(mWidth>=1920||mHeight>=1920){
            multi=0.3;
        }else if(mWidth>=1280||mHeight>=1280){
            multi=0.4;
        }else if(mWidth>=720||mHeight>=720) {
            multi=0.6;
        }
        bitrate = (int) (bitrate*multi);

        // EncoderDebugger chooses both the codec name and the input color format for this size;
        // inputMedia's conversions must produce that layout.
        EncoderDebugger debugger = EncoderDebugger.debug(XApplication.getApplication(), mWidth, mHeight);
        mMediaCodec = MediaCodec.createByCodecName(debugger.getEncoderName());

        MediaFormat mediaFormat = MediaFormat.createVideoFormat("video/avc", mWidth, mHeight);
        mediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, bitrate);
        mediaFormat.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate);
        mediaFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, debugger.getEncoderColorFormat());
        // A value of 1 asks for a key frame every second.
        mediaFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);



        mMediaCodec.configure(mediaFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);

        mMediaCodec.start();

        Bundle params = new Bundle();
        // Asks the encoder to emit a sync frame right away; setParameters exists only from KITKAT,
        // hence the guard.
        params.putInt(MediaCodec.PARAMETER_KEY_REQUEST_SYNC_FRAME, 0);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT)
            mMediaCodec.setParameters(params);

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP_MR1) {
            inputBuffers = outputBuffers = null;
        } else {
            inputBuffers = mMediaCodec.getInputBuffers();
            outputBuffers = mMediaCodec.getOutputBuffers();
        }
    }

    public File releaseMuxer() {
        if (mEasyMuxer!=null) {
            // The muxer is released but kept referenced, so getRecordPath and the returned file
            // still come from it.
            mEasyMuxer.release();

            return mEasyMuxer.getRecordFile();
        }
        return null;

    }

    public void setCamera(Camera camera) {
        mCamera = camera;
    }

    public void setRotation(int rotation) {
        this.mRotation = rotation;
    }

    public void onPreviewFrame(int playIndex,byte[] data) {

        // Frames arriving while not recording are dropped without touching the pool.
        if (mIsRecording) {

            // The frame is copied into a pooled array so rotation and later conversion work on a
            // private copy instead of the caller's array.
            byte[] bb = mBytePool.get(data.length);
            System.arraycopy(data, 0, bb, 0, data.length);

            int  format = mCamera.getParameters().getPreviewFormat();
            Camera.Size previewSize = mCamera.getParameters().getPreviewSize();
            // Only 90 and 270 degree rotations reach this branch; 0 and 180 leave the frame as
            // delivered.
            if(mRotation%180!=0){
                // YV12 goes down the fully planar path (0); every other preview format is rotated
                // as a Y plane plus one half-size chroma block (1).
                if (format==ImageFormat.YV12) {
                    yuvRotate(bb, 0, previewSize.width, previewSize.height,mRotation);
                } else {
                    yuvRotate(bb, 1, previewSize.width, previewSize.height,mRotation);
                }
            }

            onVideo(bb,format);
        }


    }

    public int onVideo(byte[] bytes,int format) {

        if (!mIsRecording)
            return 0;
        // Caps the backlog at FRAME_RATE entries: with 30 queued, the oldest frame is removed and
        // its wrapper recycled before the new one is added.
        if (frameBytes != null && frameBytes.size() >= FRAME_RATE) {
            ByteArrayWrapter byteArrayWrapper = frameBytes.remove(0);
            byteArrayWrapterPool.recycle(byteArrayWrapper);
        }

        ByteArrayWrapter byteArrayWrapper = byteArrayWrapterPool.get();

        byteArrayWrapper.buffer = bytes;
        byteArrayWrapper.type = format;
        // Timestamp in microseconds, taken when the frame is queued.
        byteArrayWrapper.pts = System.nanoTime() / 1000;

        frameBytes.add(byteArrayWrapper);

        return 0;
    }



    public static int roundOrientation(int orientation, int orientationHistory) {
        boolean changeOrientation = false;
        // A history of -1 means no previous orientation, so the new value is always rounded and
        // accepted.
        if (orientationHistory == -1) {
            changeOrientation = true;
        } else {
            int dist = Math.abs(orientation - orientationHistory);
            // Takes the shorter way round the circle, e.g. 350 against 10 gives 20, not 340.
            dist = Math.min( dist, 360 - dist );
            // Requires a 50 degree move before switching, so readings near a 45 degree boundary do
            // not flip back and forth.
            changeOrientation = ( dist >= 50 );
        }
        if (changeOrientation) {
            // Rounds to the nearest multiple of 90 and wraps 360 to 0, e.g. 350 gives 395/90*90 =
            // 360, then 0.
            return ((orientation + 45) / 90 * 90)%360;
        }
        return orientationHistory;
    }

    static void yuvRotate(byte[] src,int isPlanar,int width,int height,int rotate){
        // Planar layout: the Y plane takes width*height bytes and each of the two chroma planes a
        // quarter of that, e.g. 640x480 puts them at 307200 and 384000.
        if(isPlanar==0) {
            JNIUtil.rotateMatrix(src, 0, width, height, rotate);
            int offset = width * height;
            JNIUtil.rotateMatrix(src, offset, width / 2, height / 2, rotate);
            JNIUtil.rotateMatrix(src, offset + offset / 4, width / 2, height / 2, rotate);
        }else if(isPlanar==1){
            // For the other layout, one call at half width and height covers all chroma data after
            // the Y plane, rotated as 16-bit units.
            JNIUtil.rotateMatrix(src, 0, width, height, rotate);
            int offset = width * height;
            JNIUtil.rotateShortMatrix(src, offset, width / 2, height / 2, rotate);
        }
    }

    /**
     * @return 得到设置camera旋转的角度
     */
    public static int getRotation(int cameraId) {
        // Reads the orientation fixed for the given camera id from the system camera info.
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);

        return info.orientation;
    }

    @Override
    @SuppressLint("NewApi")
    public void run(){
        MediaCodec.BufferInfo mBufferInfo = new MediaCodec.BufferInfo();
        byte[] configbyte = new byte[0];
        byte[] buffer = new byte[ mWidth * mHeight ];
        do {
            // The whole iteration runs holding this object's lock, so startRecord and inputMedia
            // on other threads wait while a frame is encoded or the loop sleeps.
            synchronized (this) {
                if (!frameBytes.isEmpty()) {
                    ByteArrayWrapter byteArrayWrapper = frameBytes.remove(0);
                    int realLength = 0;
                    try {

                        // Queues one converted frame, then asks for one output buffer, waiting at
                        // most 30 ms.
                        inputMedia(byteArrayWrapper.buffer, byteArrayWrapper.type);

                        int outputBufferIndex = mMediaCodec.dequeueOutputBuffer(mBufferInfo, 30000);
                        if (outputBufferIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
                            // no output available yet
                        } else if (outputBufferIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                            // Only matters when the buffer arrays are used, i.e. below LOLLIPOP.
                            outputBuffers= mMediaCodec.getOutputBuffers();
                        } else if (outputBufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                            //根据这里获取到的format做muxer的addTrack操作
                            MediaFormat format = mMediaCodec.getOutputFormat();

                            // The video track is added straight to the muxer here, not through
                            // addTrack, so it does not depend on isRecording.
                            if (mEasyMuxer != null) {
                                mEasyMuxer.addTrack(format, true);
                                XbLog.i(tag, "mEasyMuxer addTrack video");
                            }
                            if (mVideoAudioListener != null) {
                                mVideoAudioListener.addTrack(format, true);
                            }

                        } else if (outputBufferIndex >= 0) {

                            ByteBuffer outputBuffer;

                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                outputBuffer = mMediaCodec.getOutputBuffer(outputBufferIndex);
                            } else {
                                outputBuffer = outputBuffers[outputBufferIndex];
                            }
                            // Narrows the buffer to the valid encoded bytes before handing it to
                            // the muxer and listener.
                            outputBuffer.position(mBufferInfo.offset);
                            outputBuffer.limit(mBufferInfo.offset + mBufferInfo.size);

                            if (mEasyMuxer != null) {
                                mEasyMuxer.pumpStream(outputBuffer,mBufferInfo,true);

                            }
                            if (mVideoAudioListener != null) {
                                mVideoAudioListener.recordBuffer(outputBuffer, mBufferInfo, true);
                            }
                            boolean sync = false;
                            // A buffer marked as codec config but not sync is stored in configbyte
                            // and released without further processing.
                            if ((mBufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {// sps
                                sync = (mBufferInfo.flags & MediaCodec.BUFFER_FLAG_SYNC_FRAME) != 0;
                                if (!sync) { // sps
                                    configbyte = new byte[mBufferInfo.size];
                                    outputBuffer.get(configbyte);
                                    mMediaCodec.releaseOutputBuffer(outputBufferIndex, false);
                                    continue;
                                } else {
                                    configbyte = new byte[0];
                                }

                            }
                            sync |= (mBufferInfo.flags & MediaCodec.BUFFER_FLAG_SYNC_FRAME) != 0;
                            boolean isRestart = sync;
                            realLength = configbyte.length + mBufferInfo.size;
                            if (realLength > buffer.length) {
                                buffer = new byte[realLength];
                            }
                            if(isRestart){
                                System.arraycopy(configbyte, 0, buffer, 0, configbyte.length);
                                outputBuffer.get(buffer, configbyte.length, mBufferInfo.size);
                            }else{
                                outputBuffer.get(buffer, 0, mBufferInfo.size);
                            }
                            // Returns the buffer to the codec; outputBuffer must not be read after
                            // this.
                            mMediaCodec.releaseOutputBuffer(outputBufferIndex, false);

                        }
                    }catch (Exception e){
                        e.printStackTrace();
                    }

                    byteArrayWrapterPool.recycle(byteArrayWrapper);
                } else {
                    try {
                        // With nothing queued, waits 20 ms before checking again.
                        Thread.sleep(20);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }while (mIsRecording);

    }


    public synchronized void inputMedia(byte[] buffer, int format) {

        // Non-YV12 input is treated as NV21 and converted in place.
        if(format==ImageFormat.YV12){
                // On the X1C device YV12 is first rewritten as NV21 through a pooled scratch
                // array, then goes through the same NV21 conversion.
                if(X1App.isDevice(X1App.Device.X1C)) {
                    byte[] bb = mBytePool.get(buffer.length);
                    Yuv.YV12toNV21(buffer, bb, mWidth, mHeight);
                    System.arraycopy(bb, 0, buffer, 0, bb.length);
                    JNIUtil.nV21To420SP(buffer, mWidth, mHeight);
                }else{
                    JNIUtil.yV12ToYUV420P(buffer, mWidth, mHeight);
                }
        }else{
            JNIUtil.nV21To420SP(buffer, mWidth, mHeight);
        }
        // A timeout of 0 means no waiting; if the codec has no free input buffer, this frame is
        // dropped.
        int inputBufferIndex = mMediaCodec.dequeueInputBuffer(0);
        if (inputBufferIndex >= 0) {

            ByteBuffer inputBuffer;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                inputBuffer = mMediaCodec.getInputBuffer(inputBufferIndex);
            } else {
                inputBuffer = inputBuffers[inputBufferIndex];
            }
            // clear before put writes from position 0; clear after resets position and limit to
            // the whole buffer.
            inputBuffer.clear();
            inputBuffer.put(buffer);
            inputBuffer.clear();
            // The presentation time is the microsecond clock at queueing, not the wrapper's pts.
            mMediaCodec.queueInputBuffer(inputBufferIndex, 0, buffer.length, System.nanoTime() / 1000, MediaCodec.BUFFER_FLAG_KEY_FRAME);
        }
    }

    public void clear(){
        // Empties the pending queue and the wrapper pool together; called from stopRecord after
        // the thread has been joined.
        frameBytes.clear();
        byteArrayWrapterPool.clear();
    }

    private void stopMediaCodec() {

        mMediaCodec.stop();
        mMediaCodec.release();
    }

    /**
     * Receives the same formats and encoded buffers as the muxer, with isVideo telling video and
     * audio apart.
     */
    public interface VideoAudioListener{
        void recordBuffer(final ByteBuffer bb,
                          final MediaCodec.BufferInfo bi,boolean isVideo);

        void addTrack(MediaFormat mediaFormat,boolean isVideo);
    }

}
