/*
 * Records camera video and microphone audio into MP4 files through one process-wide
 * MediaMuxerRunnable held in a static field. startMuxer creates it, which opens a new file and
 * starts an audio and a video encoder thread. Raw frames pushed through addVideoFrameData and
 * addAudioFrameData go to those threads, while setMediaFormat and the add...MuxerDataAsy methods
 * take encoder output and write it to the file. The muxer starts only once both track formats are
 * known, and after 15 minutes the recording is split by stopping the instance and starting a clone
 * on a continuation file. stopMuxer or stopMuxerExOnly must follow every startMuxer, and both
 * cancel a pending split.
 */
package com.garbenor.videolive.video.preview;

import android.annotation.SuppressLint;
import android.hardware.Camera;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.text.TextUtils;

import com.garbenor.camera.CameraUtil;
import com.garbenor.core.ActivityBasePlugin;
import com.garbenor.core.XApplication;
import com.garbenor.util.XbLog;
import com.garbenor.videolive.video.VideoPath;
import com.garbenor.waiqing.vediolive.LocationProvider;
import com.garbenor.waiqing.vediolive.VedioLiveApplication;
import com.garbenor.waiqing.vediolive.VedioLiveDebugLog;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 *  通過 startMuxer()开始，stopMuxer()结束对音视频写入线程的管控。
 *  stopMuxer()之后可以直接重头startMuxer(),无需担心 MediaMuxerRunnable线程安全问题
 *  只要执行了startMuxer(保证对线程的引用)，就得保证后续执行stopMuxer， 这是用户必须保证的
 */
@SuppressLint("NewApi")
public class MediaMuxerRunnable implements Cloneable{

	static final String tag = "MediaMuxerRunnable";

	/**
	 * Listeners learn when a recording starts, with device type and frame size, and when it stops.
	 * Start callbacks run on the thread calling startMuxer; stop callbacks from stopMuxer are
	 * posted to the main thread.
	 */
	public interface MediaMuxerListener extends ActivityBasePlugin{
        void onStartMediaMuxer(PreviewVideoEncoder.DeviceNumType type, int vw, int vh);
        void onStopMediaMuxer(boolean brevity);
    }

    /**
     * Static and shared by all instances, so registrations outlive any single recording, including
     * splits.
     */
    private static List<MediaMuxerListener> listers = new ArrayList<MediaMuxerListener>();

    public static void addListener(MediaMuxerListener l) {
        listers.add(l);
    }

    public static void removeListener(MediaMuxerListener l) {
        listers.remove(l);
    }

	/**
	 * The single active recorder; while it is null, frames passed to addVideoFrameData and
	 * addAudioFrameData are dropped.
	 */
	private static MediaMuxerRunnable mediaMuxerThread;

	// The instance waiting to continue after a split, or null when none is pending.
	private static volatile MediaMuxerRunnable continuingMuxer;

	public static class MuxerData{

		public MuxerData(int trackIndex, ByteBuffer byteBuf,MediaCodec.BufferInfo bufferInfo){
			this.trackIndex = trackIndex;
			this.byteBuf = byteBuf;
			this.bufferInfo = bufferInfo;
		}

		int trackIndex;
		ByteBuffer byteBuf;
		MediaCodec.BufferInfo bufferInfo;
	}

	/**
	 * Static so it survives across instances: it names the most recent output file, is returned by
	 * the stop methods and is compared against when a new file is named.
	 */
	private static String path;
	private VideoRunnable videoThread;
	private AudioRunnable audioThread;

	private MediaFormat videoMediaFormat;
	private MediaFormat audioMediaFormat;

	private MediaMuxer mediaMuxer;

	/**
	 * Each is set once its track is added to the muxer; both must be true before the muxer can
	 * start.
	 */
	private volatile boolean isVideoAdd;
	private volatile boolean isAudioAdd;

	private int videoTrackIndex = -1;
	private int audioTrackIndex = -1;

	/**
	 * MediaMuxer# start()之后初始化MediaMuxer只能被设置一次
	 */
	private boolean isMediaMuxerStart = false;

	@Retention(RetentionPolicy.SOURCE)
	public @interface TrackIndex{}

	/**
	 * Number of continuation files since the last fresh start, used as the "(n)" suffix of the
	 * file name.
	 */
	private int continueTime = 0;

	private String recordFileName;

	public static final int TRACK_VIDEO = 0;
	public static final int TRACK_AUDIO = 1;
	/**
	 * Wall-clock time of mediaMuxer.start(), measured against MaxFileTime to decide when to split.
	 */
	private long starttime;

	int previewFrameRate;

	int width,height;

	AudioRunnable.ObjectPool.byteArrayRecycle vediorecyle,audiorecyle;

	PreviewVideoEncoder.DeviceNumType type;

	int rotation;

	private LocationProvider provider;

	public static void startMuxer(int rotation,Camera.Size size,int previewFrameRate,AudioRunnable
			.ObjectPool.byteArrayRecycle vediorecyle,AudioRunnable.ObjectPool.byteArrayRecycle audiorecyle , PreviewVideoEncoder.DeviceNumType
			type, LocationProvider provider){
		startMuxer(rotation, size.width, size.height, previewFrameRate, vediorecyle, audiorecyle ,
				type, provider);
	}

	public static void startMuxer(int rotation,int width,int height,int previewFrameRate,AudioRunnable
			.ObjectPool.byteArrayRecycle vediorecyle,AudioRunnable.ObjectPool.byteArrayRecycle audiorecyle , PreviewVideoEncoder.DeviceNumType
			type,LocationProvider provider){

				   // Double-checked creation: the outer test skips locking while a recording runs,
				   // and the inner test keeps two concurrent callers from each creating an
				   // instance.
				   if(mediaMuxerThread == null){
					   VedioLiveDebugLog.write("startMuxer...");
						   synchronized (MediaMuxerRunnable.class){
							   if(mediaMuxerThread == null){
								   mediaMuxerThread = new MediaMuxerRunnable(rotation, width, height,
										   previewFrameRate, vediorecyle, audiorecyle , type, provider);
								   mediaMuxerThread.start();
								   // mediaMuxer stays null when resetMediaMuxer threw, for example
								   // because the output file could not be opened; the instance is
								   // then dropped without notifying listeners, so a later call can
								   // retry.
								   if (mediaMuxerThread.mediaMuxer == null) {
									   mediaMuxerThread = null;
									   return;
								   }

                                   for (MediaMuxerListener l : listers) {
                                       l.onStartMediaMuxer(type, width, height);
                                   }

								   VedioLiveDebugLog.write("pushEvent ACTION_RECORDINGSTART");
							   }
						   }
		}
	}

	public static void pauseMuxer(){
	}

    public static String stopMuxerExOnly(){
        // Clearing the pending instance makes a delayed restart from shortStopAndContinue return
        // without recording.
        continuingMuxer = null;
        if(mediaMuxerThread != null){
            mediaMuxerThread.exit(true);
        }else {
            path=null;
        }
        mediaMuxerThread = null;

        // Unlike stopMuxer, no listener is notified here, and a zero-length output file is
        // removed.
        cleanupEmptyFile(path);
        return path;
    }


    /**
     * File.length() is 0 for a missing file too, so delete is then attempted on a path that does
     * not exist.
     */
    private static void cleanupEmptyFile(String path) {
        if (path != null) {
            File f = new File(path);
            if (f.length() == 0) {
                f.delete();
            }
        }
    }

	/**
	 * @return path 返回视频的路径
	 */
	public static String stopMuxer(boolean brevity){
		return stopMuxer(brevity,true);
    }

    /**
     * Stops synchronously: exit joins both encoder threads and finalizes the file before this
     * returns, and stopSucc is passed on as the brevity flag of stopMediaMuxer. The returned path
     * is the last name set by resetMediaMuxer, even if that file was deleted for holding too few
     * frames.
     */
    public static String stopMuxer(final boolean brevity, boolean stopSucc){
        VedioLiveDebugLog.write("MediaMuxerRunnable stopMuxer");
		System.out.println("VideoFrame stopMuxer 1");
		continuingMuxer = null;
        if(mediaMuxerThread != null){
            mediaMuxerThread.exit(stopSucc);
		}

		// Callbacks are posted, so they may run after this method has returned and even after a
		// new startMuxer.
		com.garbenor.core.XApplication.getMainThreadHandler().post(new Runnable() {
            @Override
            public void run() {
                for (MediaMuxerListener l : listers) {
                    l.onStopMediaMuxer(brevity);
                }
            }
        });

		mediaMuxerThread = null;

		return path;
	}

	/**
	 * Frames arriving before start, after stop or during the gap of a split are silently dropped.
	 */
	public static void addVideoFrameData(byte[] data,int pixelformat,int pixelformatindex){
		if(mediaMuxerThread != null){
			mediaMuxerThread.addVideoData(data,pixelformat,pixelformatindex);
		}
	}

	public static void addAudioFrameData(byte[] data, int length){
		if(mediaMuxerThread != null){
			mediaMuxerThread.addAudioData(data,length);
		}
	}

	/**
	 *
	 * @param rotation 旋转角度
	 * @param width 视频宽
	 * @param height 视频高
     * @param provider 定位提供者
     */
	private MediaMuxerRunnable(int rotation,int width,int height,int previewFrameRate,
							   AudioRunnable.ObjectPool.byteArrayRecycle vediorecyle,
							   AudioRunnable.ObjectPool.byteArrayRecycle audiorecyle,
							   PreviewVideoEncoder.DeviceNumType type,
							   LocationProvider provider) {
		this.previewFrameRate = previewFrameRate;
		this.width = width;
		this.height = height;
		this.vediorecyle = vediorecyle;
		this.audiorecyle = audiorecyle;
		this.type = type;
		this.rotation = rotation;
		this.provider = provider;
	}

	/**
	 * super.clone copies every field; the explicit copies keep the recording parameters and naming
	 * state, and wirteFrames restarts at zero so the new file counts only its own samples. The
	 * clone is started with start(true), which builds new threads and a new muxer.
	 */
	@Override
	protected Object clone() throws CloneNotSupportedException {

		MediaMuxerRunnable clone = (MediaMuxerRunnable) super.clone();

		clone.previewFrameRate = previewFrameRate;
		clone.width = width;
		clone.height = height;
		clone.vediorecyle = vediorecyle;
		clone.audiorecyle = audiorecyle;
		clone.type = type;
		clone.rotation = rotation;
		clone.provider = provider;
		clone.continueTime = continueTime;
		clone.recordFileName = recordFileName;
		clone.wirteFrames = 0;

		return clone;
	}

	/**
	 * 1000*60*15 = 900000 ms, so each file covers at most about 15 minutes of wall-clock time.
	 */
	public static final long MaxFileTime = 1000*60*15;

	/**
	 * Keeps one file from posting more than one split request.
	 */
	private boolean willshortstop;

	/**
	 * Splits a recording: the current instance is detached and finalized at once, then after 300
	 * ms a clone starts writing to a continuation file.
	 */
	public static void shortStopAndContinue(){
		VedioLiveDebugLog.write("shortStopAndContinue.....");
		if(mediaMuxerThread == null){
			return ;
		}

        MediaMuxerRunnable runnable = mediaMuxerThread;
        // Detaching first makes new frames be dropped instead of reaching an instance that is
        // shutting down.
        mediaMuxerThread = null;

        VedioLiveDebugLog.write("shortStopAndContinue..... 0");
		if(runnable != null) {
            runnable.exit(true);
        }
		VedioLiveDebugLog.write("shortStopAndContinue..... 1");

		final MediaMuxerRunnable temrunnable = runnable;
		// Marks the split as pending; stopMuxer and stopMuxerExOnly clear it, which cancels the
		// restart below.
		continuingMuxer = runnable;

		com.garbenor.core.XApplication.getMainThreadHandler().postDelayed(new Runnable(){

			@Override
			public void run() {
				// Identity check: only the instance captured by this split may resume, so a stop
				// in the meantime or a later split leaves a different value and this restart is
				// skipped.
				if (continuingMuxer != temrunnable) {
					return;
				}
				continuingMuxer = null;
				try {
					// start(true) makes resetMediaMuxer increment continueTime, so the first split
					// of a recording writes recordFileName + "(1).mp4", the next "(2).mp4".
					mediaMuxerThread = (MediaMuxerRunnable)temrunnable.clone();
					mediaMuxerThread.start(true);
					VedioLiveDebugLog.write("shortStopAndContinue..... 2");
				} catch (CloneNotSupportedException e) {
					VedioLiveDebugLog.write("shortStopAndContinue..... 3");
					e.printStackTrace();
				}
			}
		},300);
	}

	/**
	 * Video samples written to the current file; fewer than 10 makes stopMediaMuxer delete the
	 * file.
	 */
	long wirteFrames;
	public void addVedioMuxerDataAsy(@TrackIndex int trackIndex, ByteBuffer byteBuffer,
									 MediaCodec.BufferInfo bufferInfo){

		if(isMediaMuxerStart){
			// Locking on the muxer serializes writes that come from the separate video and audio
			// threads.
			synchronized (mediaMuxer) {
				wirteFrames++;
				mediaMuxer.writeSampleData(videoTrackIndex, byteBuffer, bufferInfo);
			}
			long nowtimemillis = System.currentTimeMillis();

			// Split into a new file once the current one reaches MaxFileTime
			if(nowtimemillis-starttime >= MaxFileTime && !willshortstop){
				willshortstop = true;
				com.garbenor.core.XApplication.getMainThreadHandler().post(new Runnable() {
					@Override
					public void run() {
						shortStopAndContinue();
					}
				});
			}
		}
	}

	/**
	 * Samples arriving before the muxer has started are discarded. A failing write is logged with
	 * its full cause chain and the sample's offset and size, then skipped, so the caller keeps
	 * running.
	 */
	public void addAudioMuxerDataAsy(@TrackIndex int trackIndex, ByteBuffer byteBuffer,
								MediaCodec.BufferInfo bufferInfo){
		if(isMediaMuxerStart) {
			synchronized (mediaMuxer) {
				try{
					mediaMuxer.writeSampleData(audioTrackIndex, byteBuffer, bufferInfo);
				}catch (Exception e){
					StringWriter writer = new StringWriter();
					PrintWriter printWriter = new PrintWriter(writer);
					e.printStackTrace(printWriter);
					Throwable cause = e.getCause();
					while (cause != null) {
						cause.printStackTrace(printWriter);
						cause = cause.getCause();
					}
					printWriter.close();
					String result = writer.toString();

					VedioLiveDebugLog.write("addAudioMuxerDataAsy:" + result + "("+
							bufferInfo.offset+" "+bufferInfo.size+")");

					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Starts the muxer once, and only after both tracks exist; MediaMuxer accepts the orientation
	 * hint only before start, so the order matters. starttime and willshortstop are reset so the
	 * split window counts from the actual start.
	 */
	private void requestStart(){
		if(isMuxerStart() && !isMediaMuxerStart){
			mediaMuxer.setOrientationHint(rotation);
			mediaMuxer.start();

			isMediaMuxerStart = true;

			starttime = System.currentTimeMillis();
			willshortstop = false;

			audioThread.clean();
			videoThread.clean();

			VedioLiveDebugLog.write("mediaMuxer.start()");
		}
	}

	private boolean isMuxerStart(){
		return isAudioAdd && isVideoAdd;
	}

	protected boolean isMediaMuxerStart(){
		return isMediaMuxerStart;
	}

	boolean mIsRunning;

	/**
	 * Builds new audio and video threads holding weak references back to this instance, opens the
	 * output file, then starts the threads. If opening fails, the method returns before starting
	 * them and mIsRunning stays false, so incoming frames are dropped.
	 */
	private void initMuxer(boolean continuerecord){
		audioThread = new AudioRunnable(new WeakReference<MediaMuxerRunnable>(this));
		audioThread.setRecyle(audiorecyle);
		audioThread.setName("audiothread");
		audioThread.setPriority(Thread.MAX_PRIORITY);

		videoThread = new VideoRunnable(rotation,width,height,previewFrameRate,new WeakReference<MediaMuxerRunnable>(this), provider);
		videoThread.setRecyle(vediorecyle);
		videoThread.setPriority(Thread.MAX_PRIORITY);
		videoThread.setName("videothread");

		XbLog.i(tag, "initMuxer: rotation-"+rotation+
		" width-"+width+" height"+height);
		try {
			resetMediaMuxer(continuerecord);
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}

		audioThread.start();
		videoThread.start();

		// Re-adds any formats still held so the muxer can start at once; otherwise it starts when
		// setMediaFormat has received both formats.
		restartMediaMuxer();

		// Set last, so frames are accepted only once threads and muxer exist.
		mIsRunning = true;
	}

	public static long VideoRate ()
	{
		if (mediaMuxerThread != null)
		{
			return mediaMuxerThread.videoRate();
		}
		return 0;
	}

	public static long AudioRate ()
	{
		if (mediaMuxerThread != null)
		{
			return mediaMuxerThread.audioRate();
		}
		// Fallback with no active recording: 64*1000*3/8 = 24000, the same value audioRate
		// returns.
		return 64 * 1000 * 3 / 8;
	}

	private long videoRate ()
	{
		if (videoThread != null)
			return videoThread.getBIT_RATE();
		return 0;
	}

	private long audioRate ()
	{
		return 64 * 1000 * 3 / 8;
	}

	private void addVideoData(byte[] data,int pixelformat,int pixelformatindex){
		if (mIsRunning && videoThread != null)
		{
			videoThread.add(data,pixelformat,pixelformatindex);
		}
	}

	private void addAudioData(byte[] data, int length){
		if (mIsRunning && audioThread != null)
		{
			audioThread.add(data,length);
		}
	}

	private void restartMediaMuxer(){

		if(videoMediaFormat != null){
			videoTrackIndex = mediaMuxer.addTrack(videoMediaFormat);
			isVideoAdd = true;
		}

		if(audioMediaFormat != null){
			audioTrackIndex = mediaMuxer.addTrack(audioMediaFormat);
			isAudioAdd = true;
		}

		requestStart();
	}

	/**
	 * Finalizes and releases the muxer, then decides whether the file is kept. stop and release
	 * each have their own try, so release still runs when stop throws, as it does on a muxer that
	 * never started.
	 */
	private void stopMediaMuxer(boolean brevity){
		if(mediaMuxer != null){
			VedioLiveDebugLog.write("stopMuxer stop()");
			try {
				mediaMuxer.stop();
			}catch (Exception e){
				e.printStackTrace();
				VedioLiveDebugLog.write("stopMuxer stop() e:" + e.getMessage());
			}

			VedioLiveDebugLog.write("stopMuxer release()");
			try {
				mediaMuxer.release();
			}catch (Exception e){
				e.printStackTrace();
				VedioLiveDebugLog.write("stopMuxer release() e:" + e.getMessage());
			}
			// With formats and flags reset, both tracks must be registered again before anything
			// is written.
			isAudioAdd = false;
			isVideoAdd = false;
			videoMediaFormat = null;
			audioMediaFormat = null;
			isMediaMuxerStart = false;
			mediaMuxer = null;

            System.out.println("VideoFrame stopMuxer 3:"+path);

				File videoFile = new File(path);
				// The file is deleted when it is empty or holds fewer than 10 video samples; for
				// example, wirteFrames = 9 removes it even if it has bytes.
				if((videoFile.isFile() && videoFile.length() <= 0) || wirteFrames < 10){

                    System.out.println("VideoFrame stopMuxer 4");

					videoFile.delete();
				}else if (brevity) {

                    System.out.println("VideoFrame stopMuxer 5");

					List<SaveFileToSystemStore.MediaFile> mediaFiles = new ArrayList<>();
					mediaFiles.add(new SaveFileToSystemStore.MediaFile(path, 2));
				}
			CameraUtil.checkEmptyFile(path);
			CameraUtil.insertVideoToMediaStore(XApplication.getApplication(), path);
		}

		// Cleared even when no muxer existed, so frame input stops.
		mIsRunning = false;
	}

	public static void deleteFile (){
		File videoFile = new File(path);
		if(videoFile.isFile())
			videoFile.delete();
	}

	/**
	 * Finalizes any current muxer, picks the next file name and opens a new MPEG-4 muxer on it; a
	 * constructor failure propagates to initMuxer.
	 */
	private void resetMediaMuxer(boolean continuerecord) throws Exception {
       stopMediaMuxer(true);

       String temp;
       if (continuerecord) {

		   continueTime++;

		   temp = recordFileName + "(" + continueTime + ").mp4";

       }else {

		   // Fresh name: "VID", then "_" and the user number when one exists, the "_yyMMdd_HHmmss"
		   // time, and "_hc" for the back device or "p" otherwise.
		   continueTime = 0;
		   String userNumber = VedioLiveApplication.getUserNumber();
		   if(TextUtils.isEmpty(userNumber)){
			   recordFileName = VideoPath.getRecordVedioPath(XApplication.getApplication(),
					   "VID"+ new SimpleDateFormat("_yyMMdd_HHmmss").format(new Date(System.currentTimeMillis())) + (type == PreviewVideoEncoder.DeviceNumType.VideoBack ? "_hc" : "p"));
		   }else{
			   recordFileName = VideoPath.getRecordVedioPath(XApplication.getApplication(),
					   "VID_"+ userNumber + new SimpleDateFormat("_yyMMdd_HHmmss").format(new Date(System.currentTimeMillis())) + (type == PreviewVideoEncoder.DeviceNumType.VideoBack ? "_hc" : "p"));
		   }

		   temp = recordFileName+".mp4";
		   // Two recordings started within the same second get the same name; the second then uses
		   // the suffix "_hc_r" or "_r" instead.
		   if(temp.equals(path)){
			   //判断是否相同

			   if(TextUtils.isEmpty(userNumber)){
				   recordFileName = VideoPath.getRecordVedioPath(XApplication.getApplication(),
						   "VID"+ new SimpleDateFormat("_yyMMdd_HHmmss").format(new Date(System.currentTimeMillis())) + (type == PreviewVideoEncoder.DeviceNumType.VideoBack ? "_hc_r" : "_r"));
			   }else {
				   recordFileName = VideoPath.getRecordVedioPath(XApplication.getApplication(),
						   "VID_"+ userNumber + new SimpleDateFormat("_yyMMdd_HHmmss").format(new Date(System.currentTimeMillis())) + (type == PreviewVideoEncoder.DeviceNumType.VideoBack ? "_hc_r" : "_r"));
			   }

			   temp = recordFileName+".mp4";

		   }

	   }

		File videofile = new File(temp);
        CameraUtil.isAvailableFile(videofile);

		// path is set before the muxer is created, so it names the file even if the constructor
		// throws.
		path = temp;
		mediaMuxer = new MediaMuxer(path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
	}

	/**
	 * Adds each track the first time its format arrives and ignores later formats for that track;
	 * once the muxer is stopped and mediaMuxer is null, every format is ignored.
	 */
	public synchronized void setMediaFormat(@TrackIndex int trackIndex, MediaFormat mediaFormat){

		VedioLiveDebugLog.write("setMediaFormat:" +trackIndex +" mediaMuxer:" +mediaMuxer);
		if(mediaMuxer == null)
			return;

		if(trackIndex == TRACK_VIDEO){
			if(videoMediaFormat == null){
				videoMediaFormat = mediaFormat;
				videoTrackIndex = mediaMuxer.addTrack(mediaFormat);
				isVideoAdd = true;
			}
		}else{
			if(audioMediaFormat == null){
				audioMediaFormat = mediaFormat;
				audioTrackIndex = mediaMuxer.addTrack(mediaFormat);
				isAudioAdd = true;
			}
		}

		requestStart();
	}

	private void start(boolean continuerecord){
		initMuxer(continuerecord);
	}

	private void start(){

		start(false);
	}

	/**
	 * Shuts down in order: the video thread, then the audio thread, each told to exit and joined,
	 * and only then the muxer is stopped, so it stops after both encoder threads have finished. If
	 * a join is interrupted, that thread's reference is kept and shutdown continues.
	 */
	private void exit(boolean stopSucc){

		VedioLiveDebugLog.write("MediaMuxerRunnable stopMuxer 2");

		if(videoThread != null){

			VedioLiveDebugLog.write("MediaMuxerRunnable stopMuxer 3");

			videoThread.clear();
			videoThread.exit();

			VedioLiveDebugLog.write("MediaMuxerRunnable stopMuxer 4");

			 try {

				 VedioLiveDebugLog.write("MediaMuxerRunnable stopMuxer 5");
				 videoThread.join();
				 videoThread = null;

				 VedioLiveDebugLog.write("MediaMuxerRunnable stopMuxer 6");

			 } catch (InterruptedException e) {

			}
		}

		if(audioThread != null){

			VedioLiveDebugLog.write("MediaMuxerRunnable stopMuxer 7");

			audioThread.exit();

			VedioLiveDebugLog.write("MediaMuxerRunnable stopMuxer 8");

			 try {

				 VedioLiveDebugLog.write("MediaMuxerRunnable stopMuxer 9");
				 audioThread.join();
				 audioThread = null;

				 VedioLiveDebugLog.write("MediaMuxerRunnable stopMuxer 10");

			 } catch (InterruptedException e) {

			}
		}

		VedioLiveDebugLog.write("stopMediaMuxer()");

		stopMediaMuxer(stopSucc);
	}

}
