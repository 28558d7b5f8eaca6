/*
 * Drives a live RTSP push from the camera: it rebuilds the video consumer, muxer and audio stream
 * around preview-size and codec changes, feeds preview frames to the consumer, and reports
 * progress, start, error and end to registered VideoBackListener objects. A start goes through
 * setQuality, whose background step waits on the mCanVideoBack gate. stopVideoBack keeps that gate
 * closed until its stop thread has finished. A 15 s main-thread timeout reopens the gate if the
 * pusher never reports back. Pusher callbacks become Handler messages, so state changes and
 * listener calls run on the handler's thread. Once pushing, the engine polls the "/rtsp/list"
 * event every 5 s to find its own session and reports it through EasyVideoChangedListener.
 */
package com.garbenor.videolive.video;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.widget.TextView;

import com.squareup.otto.Subscribe;
import com.garbenor.camera.CameraOrientationManager;
import com.garbenor.camera.CameraUtil;
import com.garbenor.camera.XCamera;
import com.garbenor.camera.video.VideoEngine;
import com.garbenor.core.AndroidEventManager;
import com.garbenor.core.Event;
import com.garbenor.core.EventManager;
import com.garbenor.core.XApplication;
import com.garbenor.easyvideo.R;
import com.garbenor.util.XbLog;
import com.garbenor.videolive.video.videoback.VideoBackEngine;
import com.garbenor.videolive.video.videoback.VideoBackListener;
import com.garbenor.waiqing.vediolive.VedioLiveApplication;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.jalrinix.audio.AudioStream;
import org.jalrinix.bus.StreamStat;
import org.jalrinix.hw.EncoderDebugger;
import org.jalrinix.muxer.EasyMuxer;
import org.jalrinix.push.EasyPusher;
import org.jalrinix.push.InitCallback;
import org.jalrinix.push.Pusher;
import org.jalrinix.push.SWConsumer;
import org.jalrinix.push.VideoConsumer;
import org.jalrinix.push.XbConsumer;
import org.jalrinix.sw.JNIUtil;

public class EasyVideoBackEngine implements VideoBackEngine , InitCallback
,XCamera.PreviewChangedListener,com.garbenor.camera.video.VideoRecoderListener,CameraOrientationManager.OrientationchangedListener
,EventManager.OnEventListener
{
	/**
	 * Receives the local recording lifecycle: start and error come from EasyVideoEngine callbacks;
	 * end comes with the path of a kept muxer file or of the engine's video file.
	 */
	public interface VideoRecoderListener{
		void onRecordStart(EasyVideoBackEngine engine);
		void onRecordError(EasyVideoBackEngine engine);
		void onRecordEnd(EasyVideoBackEngine engine,String path);
	}
	
	/**
	 * Called each time a /rtsp/list poll finds the entry matching this engine's room id or push
	 * URL.
	 */
	public interface EasyVideoChangedListener{
		void onEasyVideoChanged(EasyVideoBackEngine engine,EasyVideo mEasyVideo);
	}
	
	private static final String tag = "EasyVideoBackEngine";
    Context mContext;
    Pusher mEasyPusher ;
    TextView mTvQuality;
    
    /**
     * Gate between stop and start: false while a pusher is starting or running or a stop is in
     * progress. The start task's background loop spins on it, which is why it is volatile.
     */
    volatile boolean mCanVideoBack = true;
    /**
     * Tells the pending start whether the gate opened normally. The start timeout sets it false
     * before opening the gate, so the waiting start aborts instead of pushing.
     */
    boolean mCanVideoBackTemp = mCanVideoBack;
    
    Handler mMainHandler = XApplication.getMainThreadHandler();
    
    List<VideoBackListener> mVideoBackListeners;
    
    /**
     * True only between the pusher reporting code 5 and stopVideoBack. While true, close
     * notifications and non-success results are suppressed and the session list keeps being
     * polled.
     */
    private boolean pushStream;
    private boolean mPreviewing;
    int mWidth,mHeight;
    int mRotation;
    
    protected XCamera mCamera = XCamera.get();

	private boolean mSWCodec;

    private EasyMuxer mMuxer;

	TextView mTvInfo;
 
	QualityManager mQualityManager = QualityManager.getInstance();
	// 1 opening, 2 opened, 3 error, 4 stopped
	private int mStatus;
	
	Thread mStopThread;
	/**
	 * When 0, a 90 or 270 rotation swaps the width and height passed to the consumer; it is also
	 * forwarded with each frame.
	 */
	int mDgree = 0;

    private AudioStream audioStream; //处理音频
    
    VideoRecoderListener mVideoRecoderListener;
    private long mStartTime;
    
    AndroidEventManager mEventManager = AndroidEventManager.getInstance();
    ArrayList<EasyVideo> mEasyVideos = new ArrayList<>();
    
    List<String> mQualitys;
    EasyVideo mEasyVideo;
    EasyVideoChangedListener mEasyVideoChangedListener;

    EasyVideoEngine mEasyVideoEngine;
    
	/**
	 * The pusher and the initial codec choice (from preferences) are fixed here. The engine then
	 * subscribes to recorder, preview-size and orientation callbacks and to two server-list
	 * events, all of which release undoes.
	 */
	public EasyVideoBackEngine(Context ctx,EasyVideoEngine videoEngine) {
        mContext = ctx;
        mEasyPusher = new EasyPusher();
	 	mSWCodec = PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("key-sw-codec", false);
		
	 	mEasyVideoEngine = videoEngine;
	 	mEasyVideoEngine.addVideoRecoderListener(this);
	 	
	 	mCamera.addPreviewChangedListener(this);
	 	CameraOrientationManager.get().addOrientationchangedListener(this);
	 	
	 	// Only "/rtsp/list" results are acted on in onEventRunEnd; this runner's results reach
	 	// that method but match no branch.
	 	mEventManager.registerEventRunner("/api/v1/getrtsplivesessions", 
	 			new EasyListRunner("/api/v1/getrtsplivesessions", EasyVideo.class)
	 				.jsonListKey("Sessions"));
	 	mEventManager.addEventListener("/api/v1/getrtsplivesessions", this);
	 	
	 	mEventManager.registerEventRunner("/rtsp/list", 
	 			new EasyListRunner2("/rtsp/list", EasyVideo.class));
	 	mEventManager.addEventListener("/rtsp/list", this);
    }
	
	public void setVideoRecoderListener(VideoRecoderListener l) {
		mVideoRecoderListener = l;
	}
	
	public void setEasyVideoChangedListener(EasyVideoChangedListener l) {
		mEasyVideoChangedListener = l;
	}
	
	@Override
	public void setRotation(int rotation) {
		mRotation = rotation;
		mEasyVideoEngine.setRotation(rotation);
	}
	
	@Override
	public void onOrientationchanged(int orientation) {
		// mVC stays null until the first resetMediaCodec.
		if(mVC != null){
			mVC.setOrientation(orientation);
		}
	}
    
    @Override
    public void release() {
    	mEventManager.removeEventListener("/api/v1/getrtsplivesessions", this);
    	mEventManager.removeEventListener("/rtsp/list", this);
    	CameraOrientationManager.get().removeOrientationchangedListener(this);
    	mCamera.removePreviewChangedListener(this);
    	// Passed no listener, so teardown completes on the AsyncTask, after release has returned.
    	closeAsyn(null);
    	
    	if(mEasyVideoEngine != null){
    		mEasyVideoEngine.removeVideoRecoderListener(this);
    		mEasyVideoEngine.release();
    		mEasyVideoEngine = null;
    	}
    	
    	if(mVideoBackListeners != null){
    		mVideoBackListeners.clear();
    	}
    }
    
    @Override
	public String getRoomId() {
		return getId();
	}
	
	@Override
	public boolean isVideoBackRuning() {
		// True only after the pusher reported a successful push, not while it is still connecting.
		return pushStream;
	}
	
	@Override
	public boolean isVideoBackOpening() {
		return mStatus == 1;
	}
	
	@Override
	public int getStatus() {
		return mStatus;
	}
	
	@Override
	public boolean startVideoBack() {
		String ip =  EasyConfig.ip;
		// Returns false with no side effects when no server address is configured; otherwise it
		// returns true before the push has actually started.
		if(TextUtils.isEmpty(ip)){
			XbLog.i(tag, "video ip is null");
			return false;
		}
		
		// Status 1 and the timeout are set before the asynchronous quality change, so a start that
		// hangs on the gate is still caught after 15 s.
		mStatus = 1;
		startPusherTimeOut();
		
		// Reapplying the current quality rebuilds the preview through closeAsyn, whose background
		// step runs the wait below.
		String quality = mQualityManager.getQualityPiexl();
		setQuality(quality, mQualityManager.isQualityPiexlSWCode(quality), new AsynRunListener(){
			@Override
			public void onRun(Bundle bundle) {
				// wait until a previous stop has finished
				while(!mCanVideoBack){
			        try {
			    		// Polls every 20 ms on the AsyncTask worker thread, so the main thread is
			    		// not blocked; the stop thread, the timeout or onHeartBeatTimeOut ends the
			    		// loop by opening the gate.
			    		Thread.sleep(20);
			    	} catch (InterruptedException e) {
			    		e.printStackTrace();
			    	}
				}
			}
			@Override
			public void onEnd(Bundle bundle) {
				// A stop issued while this start was pending wins, so the pusher is not started.
				if(mStatus == 4){
					return;
				}
				// mCanVideoBackTemp is false here only when the timeout opened the gate; the gate
				// is then closed again, so no start proceeds until a stop reopens it.
				if(mCanVideoBackTemp){
					startPusher();
				}else{
					setCanVideoBack(false);
				}
			}
		});
		return true;
	}
    
    public void startPusherTimeOut(){
    	// Removing first means repeated starts keep a single pending timeout, measured from the
    	// last call.
    	mMainHandler.removeCallbacks(mStartPusherTimeOut);
    	mMainHandler.postDelayed(mStartPusherTimeOut, 15 * 1000);
    }
    
    public void removeStartTimeOut(){
    	mMainHandler.removeCallbacks(mStartPusherTimeOut);
    }
    
    Runnable mStartPusherTimeOut = new Runnable() {
		@Override
		public void run() {
			onStartPusherTimeOut();
		}
	};
	
    protected void onStartPusherTimeOut(){
		// An open gate means the start was not blocked, so no error is raised.
		if(mCanVideoBack){
			return;
		}
		onVideoBackError(100, mContext.getString(R.string.push_start_time_out));
		// Order matters: mCanVideoBackTemp captures false before the gate opens, so the waiting
		// start leaves its loop but skips startPusher.
		mCanVideoBackTemp = mCanVideoBack;
		mCanVideoBack = true;    	
    }
    
    public void startPusher(){
    	String ip =  EasyConfig.ip;
    	String port = EasyConfig.port;
    	
    	if(TextUtils.isEmpty(ip)){
			XbLog.i(ip, "video ip is null");
			return;
		}
    	
    	String id = getId();
    	
    	// Consumer, muxer and audio are rebuilt before connecting, so data is already flowing to
    	// the pusher when it reports success.
    	resetMediaCodec();
    	mStatus = 1;
    	// The stream name is "<user id>.sdp", the same path getVideoUrl builds; results come back
    	// through onCallback.
    	mEasyPusher.initPush(ip, port, String.format("%s.sdp", id), mContext, this);
    	mPreviewing = true;
    	// Closing the gate marks the pusher as busy; only the stop thread, the start timeout or
    	// onHeartBeatTimeOut reopen it.
    	setCanVideoBack(false);
    }
    
	/**
	 * Releases the muxer before reading its file, so the returned file is finished. Returns null
	 * when no muxer exists, as in software-codec mode or after EasyMuxer creation failed.
	 */
	public File releaseMuxer(){
    	if(mMuxer != null){
    		mMuxer.release();
    		File file = mMuxer.getRecordFile();
    		mMuxer = null;
    		return file;
    	}
    	return null;
    }
    
    public void resetMediaCodec(){
    	XbLog.i(tag, "resetMediaCodec");
    	// Synchronous teardown of the previous consumer, audio and muxer, reporting any non-empty
    	// recording through onRecordEnd before new ones are made.
    	close();
        mCamera.restartPreviewCallback();
        
        // Software mode has no EasyMuxer; local recording then goes through EasyVideoEngine via
        // startPreviewRecord2 below.
        if(mSWCodec){
        	mVC = new SWConsumer(mContext, mEasyPusher);
        }else{
			try {
				// If creation fails, mMuxer stays null and both the XbConsumer and the AudioStream
				// receive a null muxer.
				mMuxer = new EasyMuxer(VideoPath.generateVideoPath("hc"),900000L);
			} catch (IOException e1) {
				e1.printStackTrace();
			}	        	
	        mVC = new XbConsumer(mContext, mEasyPusher).setMuxer(mMuxer);
        }
        
        try {
        	boolean swap = false;
			// Example: a 1280x720 preview with mRotation 90 and mDgree 0 gives onVideoStart(720,
			// 1280); any nonzero mDgree keeps 1280x720.
			if(mDgree == 0){
				if(mRotation == 90 || mRotation == 270){
					swap = true;
				}
				XbLog.i(tag, "rotation" +  mRotation);
			}
        	if(!swap){
				mVC.onVideoStart(mWidth, mHeight);
			}else{
				mVC.onVideoStart(mHeight, mWidth);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
        
        if(mSWCodec){
        	startPreviewRecord2();
        }
    	
    	// Audio goes to the pusher and the muxer. The listener also feeds the encoded audio track
    	// to EasyVideoEngine, but only while that engine is recording.
    	audioStream = new AudioStream(mEasyPusher);
    	audioStream.setMuxer(mMuxer);
    	audioStream.setAudioListenner(new AudioStream.AudioListenner() {
			@Override
			public void pumpStream(ByteBuffer bb_audio, MediaCodec.BufferInfo bi_audio) {
				if(isPreviewRecord2()){
					mEasyVideoEngine.recordBuffer(bb_audio, bi_audio, false);
				}
			}
			
			@Override
			public void addTrack(MediaFormat mediaFormat) {
				if(isPreviewRecord2()){
					mEasyVideoEngine.addTrack(mediaFormat, false);
				}
			}
		});
    	audioStream.startRecord();
    	
    	mPreviewing = true;
    }
    
    @Override
	public boolean stopVideoBack() {
		// Closing the gate first blocks any start until the stop thread below has finished
		// mEasyPusher.stop().
		setCanVideoBack(false);
		mStatus = 4;
    	// Cleared before onVideoBackClosed, which returns early while pushStream is true.
    	pushStream = false;
    	close();
    	onVideoBackClosed(0);
		// A second stopVideoBack while a stop thread is running creates no new one; the gate then
		// opens when the first thread finishes.
		if(mStopThread == null){
			mStopThread = new Thread(){
				@Override
				public void run() {
					super.run();
					XbLog.i(tag, "mEasyPusher.stop() start");
					// The blocking stop runs off the calling thread. The timeout is cancelled and
					// the gate opened only after it returns.
					mEasyPusher.stop();
					XbLog.i(tag, "mEasyPusher.stop() end");
					removeStartTimeOut();
					setCanVideoBack(true);
					mStopThread = null;
				}
			};
			mStopThread.start();
		}
		return true;
	}
    
    /**
     * Sets both flags together, so mCanVideoBackTemp differs from mCanVideoBack only after
     * onStartPusherTimeOut.
     */
    public void setCanVideoBack(boolean canVideoBack){
    	mCanVideoBack = canVideoBack;
    	mCanVideoBackTemp = canVideoBack;
    }
    
    protected void onVideoBackClosed(int code){
    	if(pushStream){
    		return;
    	}
		// Stops the pending 5 s /rtsp/list poll before listeners are told the push ended.
		cancelVideoInfo();
		XbLog.i(tag, "onVideoBackClosed code" + code);
    	if(mVideoBackListeners != null){
    		for(VideoBackListener l : mVideoBackListeners){
    			l.onVideoBackEnd(this);
    		}
    	}
	}

 	@Override
	public void onCallback(int code) {
		// Each code is only packed into a Message for handler, so state changes happen on its
		// thread. Codes 0 to 2 report progress only, 6 reports a result only, the other listed
		// codes report both, and unlisted codes are dropped.
		switch (code) {
		case 0:		//激活成功
			sendMessage("激活成功", code);
			break;
		case 1:		//连接中
			sendMessage("连接中", code);
			break;
		case 2:		//连接成功
			sendMessage("连接成功", code);
			break;
		case 3:		//连接失败
			sendMessage("连接失败", code);
			sendResultMessage(code);
			break;
		case 4:		//连接异常中断
			sendMessage("连接异常中断", code);
			sendResultMessage(code);
			break;
		case 5:		//推流中
			sendMessage("推流中", code);
			sendResultMessage(code);
			break;
		case 6:
			sendResultMessage(code);
			break;
		case -1:		//无效Key
			sendMessage("无效Key", code);
			sendResultMessage(code);
			break;
		case -3:		//进程名称长度不匹配
			sendMessage("进程名称长度不匹配", code);
			sendResultMessage(code);
			break;
		case -6:		//平台不匹配
			sendMessage("平台不匹配", code);
			sendResultMessage(code);
			break;
		case -7:		//断授权使用商不匹配
			sendMessage("断授权使用商不匹配", code);
			sendResultMessage(code);
			break;
		default:
			break;
		}
	}

	@Override
	public void onPreviewChanged(Camera.Size size) {
		// Keeps the size last chosen by the camera; resetMediaCodec reads it when starting the
		// consumer.
		mWidth = size.width;
		mHeight = size.height;
	}
	
	/**
	 * Runs entirely on the calling thread, unlike closeAsyn. A finished file is reported only if
	 * it still exists after empty files are deleted.
	 */
	public void close(){
		mPreviewing = false;
        if(audioStream!=null) {
            audioStream.stop();
            audioStream = null;
        }
		if(mVC != null){
			mVC.onVideoStop();
		}
		stopPreviewRecord2();
		File file = releaseMuxer();
		if(file != null){
			if(file.exists()){
				cleanupEmptyFile(file);
				if(file.exists()){
					onRecordEnd(file.getAbsolutePath());
				}
			}
		}
		mMuxer = null;
		// Frames stop arriving until resetMediaCodec or onVideoBackOpened restarts the callback.
		mCamera.stopPreviewCallBack();
	}
	
	public void closeAsyn(final AsynRunListener l){
		// Cleared at once, so onPreviewFrame stops feeding the consumer while it is being stopped
		// in the background.
		mPreviewing = false;

		XbLog.i(tag, "closeAsyn start");
		new AsyncTask<Void, Void, Bundle>(){
			@Override
			protected Bundle doInBackground(Void... params) {
				// l.onRun fills this bundle on the worker thread, and it is handed to l.onEnd in
				// onPostExecute.
				Bundle bundle = new Bundle();
		        if(audioStream!=null) {
		            audioStream.stop();
		            audioStream = null;
		        }
				if(mVC != null){
					mVC.onVideoStop();
				}
				
				if(l != null){
					l.onRun(bundle);
				}
				
				return bundle;
			}
			@Override
			protected void onPostExecute(Bundle result) {
				XbLog.i(tag, "closeAsyn end");
				// Recording and muxer are released only after the background step has finished,
				// including any wait inside l.onRun, and before l.onEnd runs.
				stopPreviewRecord2();
				File file = releaseMuxer();
				if(file != null){
					cleanupEmptyFile(file);
					if(file.exists()){
						onRecordEnd(file.getAbsolutePath());
					}
				}
				
				if(l != null){
					l.onEnd(result);
				}
			}
		}.execute();
	}
	
	private void cleanupEmptyFile(File file){
		// A zero-length file means nothing was written, so it is deleted rather than reported.
		if(file.exists() && file.length() == 0){
			deleteVideoFile(file.getAbsolutePath());
		}
	}

	private void deleteVideoFile(String filePath){
		new File(filePath).delete();
	}
	
	public void onPreviewFrame(byte[] data,Camera camera){
		 // Frames are dropped unless a consumer is running. The camera's current preview format,
		 // set by setPreview, is passed so the consumer can read the bytes.
		 if(mPreviewing){
			if(mVC == null){
				return;
			}
			
			int format = mCamera.getParameters().getPreviewFormat();
			
			if(mVC instanceof XbConsumer){
				XbConsumer vc = (XbConsumer) mVC;
				vc.onPreviewFrame(camera, mRotation, data, mDgree, format);
			}else if(mVC instanceof SWConsumer){
				SWConsumer vc = (SWConsumer) mVC;
				vc.onPreviewFrame(camera, mRotation, data, mDgree, format);
			}
			
			// The same frame also goes to EasyVideoEngine for local recording.
			if(mEasyVideoEngine != null){
				mEasyVideoEngine.onPreviewFrame(XCamera.getCameraId(), data);
			}
		 }
	 }
	
	/**
	 * Rotates a YUV 4:2:0 frame in place.
	 */
    static void yuvRotate(byte[] data, int mode, int width, int heigh, int degree) {
    	// Example for 640x480 planar: the Y plane is 640x480 at offset 0, the first chroma plane
    	// is 320x240 at 307200, and the second is 320x240 at 384000 (307200*5/4). A mode other
    	// than 0 or 1 leaves data unchanged.
    	if(mode == 0){	//planar
    		JNIUtil.rotateMatrix(data, 0 , width, heigh, degree);
    		JNIUtil.rotateMatrix(data, width * heigh, width/2, heigh/2, degree);
    		JNIUtil.rotateMatrix(data, width * heigh*5/4, width/2, heigh/2, degree);
    	}else if(mode == 1){	//semi-planar
    		JNIUtil.rotateMatrix(data, 0 , width, heigh, degree);
    		// Semi-planar chroma is interleaved, so it is rotated as one width/2 by height/2
    		// matrix of two-byte elements, keeping each chroma pair together.
    		JNIUtil.rotateShortMatrix(data, width * heigh, width/2, heigh/2, degree);
    	}
    }
    
	/**
	 * Posted every 5 s from onEventRunEnd while pushing; cancelVideoInfo removes it.
	 */
	Runnable mVideoInfoRunnable = new Runnable() {
		@Override
		public void run() {
			mEventManager.pushEvent("/rtsp/list");
		}
	};
	
	private static final int MSG_STATE = 1;
	private static final int Result_STATE = 2;
	/**
	 * Both helpers post to handler. That Handler uses the default constructor, so handleMessage
	 * runs on the looper of the thread that built this engine.
	 */
	private void sendMessage(String result,int code) {
		Message message = Message.obtain();
		message.what = MSG_STATE;
		message.arg1 = code;
		message.obj = result;
		handler.sendMessage(message);
	}
	private void sendResultMessage(int code) {
		Message message = Message.obtain();
		message.what = Result_STATE;
		message.arg1 = code;
		handler.sendMessage(message);
	}
	
	

    /**
     * Sets status 3 without stopping the pusher.
     */
    public void onVideoBackError(int code,String error) {
		mStatus = 3;
    	if(mVideoBackListeners != null){
    		for(VideoBackListener l : mVideoBackListeners){
    			l.onVideoBackError(this,code,error);
    		}
    	}
	}
    
    @SuppressLint("HandlerLeak")
	Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_STATE:
                	String result = (String) msg.obj;
                    onProgress(result , msg.arg1);
                    XbLog.i(tag , "videoback msg:" + result);
                    break;
                case Result_STATE:{
                	int code = msg.arg1;
                	// Code 5 is the only success. Code 6 just cancels the timeout, and other
                	// failures after a successful push are ignored because pushStream is still
                	// true.
                	boolean success = code == 5;
                	XbLog.i(tag , "videoback code:" + code);
                	removeStartTimeOut();
            		if(success){
            			onVideoBackOpened();
            		}else{
            			if(code == 6){
            				break;
            			}
            			if(!pushStream){
            				onVideoBackError(code, (String) msg.obj);
            			}
            		}
                }
                default:
                    break;
            }
        };
    };
  
    protected void onVideoBackOpened(){
    	// A success that arrives after stopVideoBack is ignored, so a stopped session is not
    	// reported as started.
    	if(mStatus == 4){
    		return;
    	}
    	mStartTime = SystemClock.uptimeMillis();
    	if(mVideoBackListeners != null){
    		for(VideoBackListener l : mVideoBackListeners){
    			l.onVideoBackStart(this);
    		}
    	}

 		mCamera.restartPreviewCallback();
 		
    	pushStream = true;
    	mStatus = 2;
		// Starts the session-list polling, which reschedules itself from onEventRunEnd.
		runVideoInfo();
	}
    
    public void runVideoInfo(){
    	mEventManager.pushEvent("/rtsp/list");
	}
    public void cancelVideoInfo(){
    	mMainHandler.removeCallbacks(mVideoInfoRunnable);
	}

	@Override
	public void onEventRunEnd(Event event) {
		if(event.isEventCode("/rtsp/list")){
			// The new list replaces the old contents. The first entry whose id equals the
			// formatted room id, or whose url equals getVideoUrl(), becomes mEasyVideo and is
			// reported; without a match mEasyVideo keeps its previous value.
			List<EasyVideo> easyVideos = event.findReturnParam(List.class);
			if(easyVideos != null){
				mEasyVideos.clear();
				mEasyVideos.addAll(easyVideos);
				for(EasyVideo video : mEasyVideos){
					if(video.getId().equals(EasyVideo.formatId(getRoomId()))){
						mEasyVideo = video;
						onEasyVideoChanged();
						break;
					}
					if(getVideoUrl().equals(video.url)){
						mEasyVideo = video;
						onEasyVideoChanged();
						break;
					}
				}
			}
    		// The list is polled again every 5 s while the push runs, even when the result was null.
    		if(pushStream){
    			mMainHandler.postDelayed(mVideoInfoRunnable, 5 * 1000);
    		}
		}
	}
	
    protected void onProgress(String result , int code){
    	// Progress messages delivered after a stop are dropped.
    	if(mStatus == 4){
    		return;
    	}
    	if(mVideoBackListeners != null){
    		for(VideoBackListener l : mVideoBackListeners){
    			l.onProgress(this, result, code);
    		}
    	}
	}
    
    protected void onEasyVideoChanged(){
		if(mEasyVideoChangedListener != null){
			mEasyVideoChangedListener.onEasyVideoChanged(this, mEasyVideo);
		}
    	
    }
    
    public void setPreview(final String preview,final AsynRunListener l){
    	// CameraUtil.parseSize yields width at index 0 and height at index 1.
    	int[] size = CameraUtil.parseSize(preview);
		mWidth = size[0];
		mHeight = size[1];
		XbLog.i(tag, "setPreview preview" + preview);
    	closeAsyn(new AsynRunListener() {
			@Override
			public void onRun(Bundle bundle) {
				int[] size = CameraUtil.parseSize(preview);
				// Computed on the worker thread because getImageFormat runs EncoderDebugger.debug;
				// the caller's onRun then runs on the same thread after it.
				bundle.putInt("format", getImageFormat(size[0], size[1]));
				
				if(l != null){
					l.onRun(bundle);
				}
			}
			@Override
			public void onEnd(Bundle bundle) {
				// Camera changes are applied only after the old consumer, audio and recording have
				// been shut down.
				mCamera.setRotation(mRotation);
				int format = bundle.getInt("format");
				mCamera.setPreviewFormat(format);
				XbLog.i(tag, "rotation:" + mRotation + ",format:" + format);
				mCamera.setPreviewSize(preview);
				mCamera.updateParameters(new Runnable(){
					@Override
					public void run() {
						// The consumer is rebuilt for the new size only when a push is already
						// active; otherwise startVideoBack's onEnd starts the pusher, which
						// rebuilds it. l.onEnd runs after either path.
						if(isVideoBackRuning()){
					    	resetMediaCodec();
						}
						if(l != null){
							l.onEnd(bundle);
						}
					}
				});
			}
		});
	}
    
    public boolean isPreviewEquals(String preview){
    	int[] size = CameraUtil.parseSize(preview);
    	Camera.Size previewSize = XCamera.get().getParameters().getPreviewSize();
    	// Compares against the camera's current parameters, not mWidth and mHeight.
    	return size[0] == previewSize.width && size[1] == previewSize.height;
    }
    
    public int getImageFormat(int width,int height){
    	EncoderDebugger debugger = EncoderDebugger.debug(mContext,width,height);
    	// Example: with mSWCodec false and a planar convertor, the camera is asked for YV12; only
    	// a hardware codec that wants semi-planar input gets NV21.
    	boolean isSWCodecDefault = mSWCodec 
    			|| debugger.getNV21Convertor().getPlanar();
		return isSWCodecDefault ?
    			ImageFormat.YV12 : ImageFormat.NV21;
    }
    
    private VideoConsumer mVC;
    
    public String getId(){
    	return VedioLiveApplication.getUser();
    }
    
    @Override
    public String getVideoUrl(){
    	// Built from the same ip, port and user id as the stream name in startPusher;
    	// onEventRunEnd uses it to match the session.
    	return String.format("rtsp://%s:%s/%s.sdp"
    			,EasyConfig.ip,EasyConfig.port,getId());
    }
    
	public void setQuality(String quality) {
		// QualityManager maps the quality name to a pixel size string and also supplies the codec
		// choice for that size.
		setQualityPiexl(mQualityManager.getQualityPiexl(quality));
	}
    
    public void setQualityPiexl(String qualityPiexl){
		setQualityPiexl(qualityPiexl, mQualityManager.isQualityPiexlSWCode(qualityPiexl));
    }
    
	public void setQualityPiexl(String qualityPiexl,boolean isSWCode) {
		setQuality(qualityPiexl, isSWCode, null);
	}
    
	public void setQuality(final String qualityPiexl,boolean isSWCode,final AsynRunListener l) {
		XbLog.i(tag, "setQuality:" + qualityPiexl);
		setSWCodec(isSWCode);
		setPreview(qualityPiexl,l);
	}
    
    public void setQualityPiexls(Collection<String> qualitys){
    	if(mQualitys == null){
    		mQualitys = new ArrayList<String>();
    	}
    	mQualitys.clear();
    	mQualitys.addAll(qualitys);
    }
    
    public void setSWCodec(boolean swcodec) {
    	// Written only on change; commit writes synchronously, and the new value takes effect at
    	// the next resetMediaCodec.
    	if(mSWCodec != swcodec){
    		mSWCodec = swcodec;
    		PreferenceManager.getDefaultSharedPreferences(mContext).edit().putBoolean("key-sw-codec", swcodec).commit();
    	}
    }
	
//	==========video recoder===============
	
	public void startPreviewRecord2(){
		// Records through EasyVideoEngine with the live camera object. It is called from
		// resetMediaCodec in software-codec mode, which has no EasyMuxer.
		if(mEasyVideoEngine != null){
			mEasyVideoEngine.setCamera(mCamera.getCamera());
			mEasyVideoEngine.startVideo(VideoPath.generateVideoPath("hc"));
		}
	}
	
	public boolean isPreviewRecord2(){
		if(mEasyVideoEngine != null){
			return mEasyVideoEngine.isVideoRecording();
		}
		
		return false;
	}
	
	public void stopPreviewRecord2(){
		if(isPreviewRecord2()){
			mEasyVideoEngine.stopVideo();
		}
	}
	
	@Override
	public void clipVideo() {
		
	}
	
	@Override
	public void onRecordStart(VideoEngine engine) {
		onRecoderStart();
	}
	
	@Override
	public void onRecordEnd(VideoEngine engine) {
		onRecordEnd(engine.getVideoFile());
	}
	
	@Override
	public void onRecordError(VideoEngine engine,int errorCode) {
		onRecordError();
	}
	
	@Subscribe
	public void onStreamStat(StreamStat stat) {
		
	}

	public void onHeartBeatTimeOut() {

		// Opens the start gate, so a start waiting on it can proceed.
		setCanVideoBack(true);
		// 视频直播服务心跳连接超时
	}

	@Override
	public long getStartTime() {
		return mStartTime;
	}
	
	@Override
	public void addVideoBackListener(VideoBackListener l) {
		// The list is created on first add. Duplicates are kept, so a listener added twice is
		// notified twice.
		if(mVideoBackListeners == null){
    		mVideoBackListeners = new ArrayList<VideoBackListener>();
    	}
    	mVideoBackListeners.add(l);
	}
	
	@Override
	public void removeVideoBackListener(VideoBackListener l) {
		if(mVideoBackListeners != null){
    		mVideoBackListeners.remove(l);
    	}
	}

	@Override
	public void setAudioEnable(boolean enable) {
		// Takes effect only while an AudioStream exists, between resetMediaCodec and the next
		// close; a new stream does not inherit the setting.
		if(audioStream != null){
			audioStream.setAudioEnable(enable);
		}
	}

	protected void onRecoderStart(){
		if(mVideoRecoderListener != null){
			mVideoRecoderListener.onRecordStart(this);
		}
	}
	
	protected void onRecordError(){
		if(mVideoRecoderListener != null){
			mVideoRecoderListener.onRecordError(this);
		}
	}
	
	protected void onRecordEnd(String path){
		if(mVideoRecoderListener != null){
			mVideoRecoderListener.onRecordEnd(this,path);
		}
	}
}
