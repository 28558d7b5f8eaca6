/*
 * Runs the live camera screen's video controls: local recording through VideoLiveRecoder and live
 * streaming ("video back") through VideoBackPlugin, both driven from one record button and one
 * stream button. Clicks, camera open and close events, stream engine callbacks and activity resume
 * all end up in one shared state: the elapsed-time display, the progress panel, a single dialog
 * slot and the mResumeRecord flag. When streaming stops, mResumeRecord decides whether local
 * recording restarts, via checkResumeRecord, or the recording UI is hidden. Other activity plugins
 * hear about state changes through the nested listener interfaces, which are looked up with
 * getPlugins.
 */
package com.garbenor.videolive.video;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.garbenor.camera.CameraActivityPlugin;
import com.garbenor.camera.CameraFile;
import com.garbenor.camera.CameraOrientationActivityPlugin;
import com.garbenor.camera.CameraOrientationManager;
import com.garbenor.camera.CameraService;
import com.garbenor.camera.CameraServiceActivityPlugin;
import com.garbenor.camera.CameraUtil;
import com.garbenor.camera.VideoCamera2;
import com.garbenor.camera.XCamera;
import com.garbenor.camera.video.RestartManager;
import com.garbenor.core.ActivityBasePlugin;
import com.garbenor.core.ActivityPlugin;
import com.garbenor.core.AndroidEventManager;
import com.garbenor.core.BaseActivity;
import com.garbenor.core.EventCode;
import com.garbenor.core.EventManager;
import com.garbenor.core.ToastManager;
import com.garbenor.core.XApplication;
import com.garbenor.util.XbLog;
import com.garbenor.utils.SystemUtils;
import com.garbenor.video.R;
import com.garbenor.videolive.BroadcastActivityPlugin;
import com.garbenor.videolive.XDialog;
import com.garbenor.videolive.utils.SoundUtils;
import com.garbenor.videolive.utils.XUtils;
import com.garbenor.videolive.video.preview.VideoLiveUtil;
import com.garbenor.videolive.video.preview.XPreviewTakePicture;
import com.garbenor.videolive.video.videoback.VideoBackEngine;
import com.garbenor.videolive.video.videoback.VideoBackListener2;
import com.garbenor.videolive.video.videoback.VideoBackStatus;
import com.garbenor.waiqing.vediolive.OnLiveCameraActivity;
import com.garbenor.waiqing.vediolive.ResumeVideoActivityPlugin;
import com.garbenor.waiqing.vediolive.VedioLiveApplication;

import net.tsz.afinal.FinalActivity;
import net.tsz.afinal.annotation.view.ViewInject;

public class VideoLiveManager extends ActivityPlugin<OnLiveCameraActivity> implements View.OnClickListener,VideoCamera2.OnInterceptTakeVideoListener, 
				CameraActivityPlugin,CameraOrientationActivityPlugin.OnOrientationchangedPlugin,BroadcastActivityPlugin.OnBroadcastReceiverPlugin,VideoBackListener2,CameraServiceActivityPlugin,ResumeVideoActivityPlugin{
	
	private final static String tag = "VideoLiveManager";
	
    ImageView mIvVideo;
    TextView mTvVideoTime;
	
	/**
	 * Uptime in milliseconds at which the current session started, taken from the activity; the
	 * displayed time, getRecordTime and canStop all measure from it.
	 */
	long mStartVideoTime;
	String mTempFile;
	
	VideoLiveRecoder mVideoLiveRecoder;
	
	@ViewInject(idString="tvprogress")
	TextView mTvProgress;
	@ViewInject(idString="recordTip")
	TextView mRecordTip;
	
	TextView mVideoBackView;
	
	VideoBackPlugin mVideoBack;
	
	/**
	 * When true, local recording should restart once streaming closes or the camera reopens;
	 * onVideoRuning and a successful restart clear it.
	 */
	boolean mResumeRecord;
	
	@ViewInject(idString="recordball")
	ImageView recordball;
	@ViewInject(idString="thumbphoto")
	ImageView thumbphoto;
	/**
	 * Swaps a fresh frame animation into the top recording indicator and starts it;
	 * cancelRecordAnim clears the drawable, which stops it showing.
	 */
	private void startRecordAnimation(){
		AnimationDrawable frameAnim=(AnimationDrawable)mActivity.getResources().getDrawable(R.drawable.anima_top_recording);
		recordball.setImageDrawable(frameAnim);
		frameAnim.start();
	}
	private void cancelRecordAnim(){
		recordball.setImageDrawable(null);
	}
	
	/**
	 * Tracks whether showVideoView has already set the start time and begun the animations, so
	 * later calls only refresh the status text.
	 */
	boolean mIsVideoViewShown;
	
	@Override
	protected void onAttachActivity(OnLiveCameraActivity activity) {
		super.onAttachActivity(activity);
		
		mIvVideo = (ImageView) mActivity.findViewById(R.id.video);
	    mTvVideoTime = (TextView) mActivity.findViewById(R.id.tvTime);
	    mIvVideo.setOnClickListener(this);
	    
	    FinalActivity.initInjectedView(this,activity.findViewById(android.R.id.content));
	    
	    activity.registerPlugin(mVideoLiveRecoder = new VideoLiveRecoder()
	    	.setOnInterceptTakeVideoListener(this));
	    
	    mVideoBackView = (TextView) activity.findViewById(R.id.videobackup);
	    mVideoBackView.setOnClickListener(this);
	    
	    mVideoBack = ((VedioLiveApplication)XApplication.getApplication()).createVideoBack(mActivity);
	    activity.registerPlugin(mVideoBack);
		mVideoBack.setVideoBackListener(this);
	}
	
	@ViewInject(idString="volumeimg")
	private ImageView volumeimg;
	/**
	 * Passes the flag to the stream plugin. The volume icon appears, selected, only while audio is
	 * disabled; enabling audio hides it.
	 */
	public void setAudioEnable(boolean b){
		if(mVideoBack != null){
			mVideoBack.setAudioEnable(b);
		}
		
		if(!b){
			volumeimg.setVisibility(View.VISIBLE);
			volumeimg.setSelected(b == false);
		}else {
			volumeimg.setVisibility(View.INVISIBLE);
		}
	}
	
	@Override
	public boolean onBackPressed() {
		if(mIsKeepCameraAlive){
			mActivity.moveTaskToBack(true);
			return true;
		}
		return super.onBackPressed();
	}
	
	@Override
	protected void onDestroy() {
		// Removes the pending timer tick so it does not fire on a destroyed screen.
		super.onDestroy();
		
		mTvVideoTime.removeCallbacks(mTimeRunnable);
		cancelRecordAnim();
	}
	
	/**
	 * Returns true at once when streaming is authorized. Otherwise it shows a non-cancelable
	 * authorization dialog, plays the alert sound when XUtils.isPowerClose holds, and returns
	 * false so callers abort.
	 */
	protected boolean checkVideoLive(){
		if(VedioLiveApplication.isVideoBackAuthed()){
			return true;
		}
		
		if(dialog != null){
			dialog.dismiss();
		}
		
		XDialog dialog = new XDialog(mActivity);
		dialog.setTitle(mActivity.getString(R.string.duijiang_authorization_tiptitle));
		dialog.setMessage(mActivity.getString(R.string.duijiang_authorization_tip));
		dialog.setPositiveButton(mActivity.getString(R.string.duijiang_good), null);
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);
		if(XUtils.isPowerClose(mActivity))
			SoundUtils.play(R.raw.dududu);
		showDialog(dialog);
		return false;
	}
	
	/**
	 * Single dialog slot: showDialog dismisses whatever it holds before storing and showing the
	 * new dialog, so at most one dialog from this class stays open.
	 */
	Dialog dialog;
	public void showDialog(Dialog dialog){
		if(this.dialog != null){
			this.dialog.dismiss();
		}
		this.dialog = dialog;
		if(!dialog.isShowing())dialog.show();
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			
			@Override
			public void onDismiss(DialogInterface arg0) {
			}
		});
	}
	
	@Override
	public void onClick(View v) {
		int id = v.getId();
		// While streaming, the record button asks to stop the stream with no resume, and the
		// warning names an audience when more than one user is listed (two or more). Otherwise the
		// click goes to the recorder.
		if(id == R.id.video){
				if(isVideoBackRuning()){
					XDialog dialog = new XDialog(mActivity);
					boolean hasAudience = mVideoBack.getUsers() != null && mVideoBack.getUsers().size() > 1;
					dialog.setMessage(hasAudience ? R.string.video_backup_closerecord_audience_tip : R.string.video_backup_closerecord_tip);
					
					dialog.setPositiveButton(mActivity.getString(R.string.cancel), null);
					dialog.setNegativeButton(mActivity.getString(R.string.video_backup_stoprecord), new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							stopVideoBackWithResumeRecord(false);
						}
					});
					showDialog(dialog);
				}else{
					mVideoLiveRecoder.onClick(v);
				}
		}else if(id == R.id.videobackup){
				if(mVideoBack == null){
					return;
				}
				// Starting a stream needs authorization and a network; the confirm message changes
				// when the Tencent SDK is in use, depending on the red and near checks.
				if(!isVideoBackRuning()){
					if(!checkVideoLive()){
						return;
					}
					
					if(!SystemUtils.isNetworkAvailable(mActivity)){
						if(XUtils.isPowerClose(mActivity))
							SoundUtils.play(R.raw.dududu);
						showDialog(VideoLiveUtil.createNetNotWork(mActivity));
						return;
					}
					
					XDialog dialog = new XDialog(mActivity);
					if(((VedioLiveApplication)XApplication.getApplication()).isTencentSdk()){
						dialog.setMessage(XUtils.isRedOpened(mActivity) ? R.string.video_backup_tip_red : 
									(XUtils.isNearOpened(mActivity) ? R.string.video_backup_tip_near : R.string.video_backup_tip));
					}else{
						dialog.setMessage(R.string.video_backup_tip);
					}
					dialog.setNegativeButton(mActivity.getString(R.string.yes), new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							startVideoBack(false);
						}
					});
					dialog.setPositiveButton(mActivity.getString(R.string.no), null);
					dialog.show();
					
					showDialog(dialog);
				}else{
					XDialog dialog = new XDialog(mActivity);
					// When stopping a running stream, any viewer count of one or more selects the
					// audience warning. Confirming stops the stream and asks for local recording
					// to resume.
					boolean hasAudience = mVideoBack.getViewNumber() >= 1;
					dialog.setMessage(hasAudience ? R.string.video_backup_close_audience_tip : R.string.video_backup_close_tip);
					dialog.setNegativeButton(mActivity.getString(R.string.video_closebackup), new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							stopVideoBackWithResumeRecord(true);
						}
					});
					dialog.setPositiveButton(mActivity.getString(R.string.cancel), null);
					showDialog(dialog);
				}
		}
		
	}
    
	public void startVideoBack(){
		startVideoBack(false);
	}
    /**
     * A running recording is stopped first, passing bResumeRecord on. If that stop fails, the
     * toast reports the video as too short and streaming does not start. The camera is marked
     * keep-alive before mVideoBack.start so the session survives the Back key.
     */
    public void startVideoBack(boolean bResumeRecord){
    	if(!checkVideoLive()){
			return;
		}
    	if(isVideoRecording() && !stopVideoRecord(bResumeRecord)){
	    	ToastManager.getInstance().show(R.string.video_time_short);
	    	return;
    	}
		if(SystemUtils.isNetworkAvailable(mActivity)){
			mIsKeepCameraAlive = true;
			mActivity.setKeepCameraAlive(true);
			showProgress("");
			mVideoBack.start();
		}else{
			showDialog(VideoLiveUtil.createNetNotWork(mActivity));
			if(XUtils.isPowerClose(mActivity))
				SoundUtils.play(R.raw.dududu);
		}
		
		
    }
    
    public void stopVideoBack(){
    	stopVideoBackWithResumeRecord(true);
    }
    
    
    public boolean isVideoBackRuning(){
    	return mVideoBack.isRuning();
    }
    
    public boolean isVideoBackOpening(){
    	return mVideoBack.isConnecting();
    }
    
    /**
     * A resume request holds only when storage is enabled. For example, with storage disabled,
     * true becomes false, and closeVideoBack then hides the recording UI instead of restarting
     * recording.
     */
    public void stopVideoBackWithResumeRecord(boolean bResumeRecord){
    	XbLog.i(tag, "stopVideoBackWithResumeRecord: resumeRecord" + bResumeRecord);
    	if(bResumeRecord){
    		bResumeRecord = StoragePlugin.get(mActivity).isStorageEnable();
    	}
    	
    	mResumeRecord = bResumeRecord;
		closeVideoBack();
    }
    
    /**
     * Returns false within the first second (see canStop) or while the stream is still connecting.
     * Otherwise it stops a running stream without resuming recording, or stops local recording and
     * returns the recorder's result.
     */
    public boolean stopVideo(){
    	if(canStop()){
	    	if(isVideoBackOpening()){
	    		return false;
	    	}
	    	if(isVideoBackRuning()){
	    		stopVideoBackWithResumeRecord(false);
				return true;
			}else if(isVideoRecording()){
				return stopVideoRecord();
			}
    	}
    	return false;
    }
    
    public boolean isVideoRunning(){
    	return isVideoBackRuning() || isVideoRecording();
    }
	
	public boolean isVideoRecording(){
		return mVideoLiveRecoder.isRecording();
	}
	
	public boolean isLocalVideoRecording(){
		return mVideoLiveRecoder.isLocalRecording();
	}
	
	public boolean isPreviewVideoRecording(){
		return mVideoLiveRecoder.isPreviewRecording();
	}
	
	/**
	 * Local recording is refused while a stream is running, because both use the same camera
	 * session.
	 */
	public boolean startVideoRecord(){
		if(isVideoBackRuning()){
			return false;
		}
		return mVideoLiveRecoder.startVideo();
	}
	
	public boolean stopVideoRecord(){
		return mVideoLiveRecoder.stopVideo();
	}
	
	public boolean stopVideoRecord(boolean bAutoResume){
		return mVideoLiveRecoder.stopVideo(bAutoResume);
	}
	
	public VideoLiveRecoder getVideoLiveRecoder(){
		return mVideoLiveRecoder;
	}
	
	boolean mIsKeepCameraAlive;

	@Override
	public boolean onIntercepTakeVideo(VideoCamera2 camera) {
		return mActivity.onIntercepTakeVideo(camera);
	}
	
	/**
	 * The status text is updated on every call, but the start time, animations and timer chain are
	 * set up only on the first call. The old tick is removed before updateRecordingTime so two
	 * chains never run at once. Note that onVideoRuning(true) clears mResumeRecord.
	 */
	public void showVideoView(String status){
		View llTime = mActivity.findViewById(R.id.lltime);
		if(!mIsVideoViewShown){
			mStartVideoTime = mActivity.getVideoStartTime();

			AnimationDrawable frameAnim=(AnimationDrawable)mActivity.getResources().getDrawable(R.drawable.animlist_recording_1);
			mIvVideo.setImageDrawable(frameAnim);
			frameAnim.start();
			//开启头部动画
			startRecordAnimation();
			llTime.setVisibility(View.VISIBLE);
			
			mTvVideoTime = (TextView) llTime.findViewById(R.id.tvTime);
			mTvVideoTime.removeCallbacks(mTimeRunnable);
			updateRecordingTime();
			
		}
		TextView tvStatus = (TextView) llTime.findViewById(R.id.tvStatus);
		XUtils.setTextEmptyGone(tvStatus, status, tvStatus);
		
		onVideoRuning(true);
		
		mIsVideoViewShown = true;
	}

	public void hideVideoView(){
		// While a resume is pending, the recording UI stays visible so it does not flicker before
		// recording restarts.
		if(mResumeRecord){
			return;
		}
		
		mIvVideo.setImageResource(R.drawable.btn_recorder);
		mActivity.findViewById(R.id.lltime).setVisibility(View.GONE);
		SystemUtils.setTextColorResId(mVideoBackView, R.color.main_blue);
		mVideoBackView.setText(R.string.video_back);
		
		mTvVideoTime.removeCallbacks(mTimeRunnable);
		mTvVideoTime.setText("");
		mRecordTip.setVisibility(View.GONE);
		
		//取消动画
		cancelRecordAnim();
		onVideoRuning(false);
		
		mIsVideoViewShown = false;
	}
	
	/**
	 * Keeps the restart flag, the keep-alive flag and the landscape tip in step with the running
	 * state, then notifies every OnVideoListenerPlugin.
	 */
	protected void onVideoRuning(boolean b){
		RestartManager.setRestart(b);
		mResumeRecord = false;
		mIsKeepCameraAlive = b;
		mActivity.setKeepCameraAlive(b);
		checkRecordTip(CameraOrientationManager.get().getOrientation());
		
		for(OnVideoListenerPlugin listener : mActivity.getPlugins(OnVideoListenerPlugin.class)){
			listener.onVideoRuning(b);
		}
	}
	
    /**
     * Shows the elapsed time, notifies OnVideoInfoListener plugins, and schedules itself again
     * about one second later. The chain continues until hideVideoView or onDestroy removes
     * mTimeRunnable.
     */
    public void updateRecordingTime() {
        long now = SystemClock.uptimeMillis();
        long delta = now - mStartVideoTime;
        mTvVideoTime.setText(CameraUtil.millisecondToTimeString(delta, false));
        
		for(OnVideoInfoListener listener : mActivity.getPlugins(OnVideoInfoListener.class)){
			listener.onUpdateTime(delta);
		}

        mTvVideoTime.postDelayed(mTimeRunnable, 999);
	}
	
    private Runnable mTimeRunnable = new Runnable() {
        @Override
        public void run() {
        	updateRecordingTime();
        }
    };
    
    /**
     * 获取录像时长
     * @return
     */
    public long getRecordTime(){
    	return SystemClock.uptimeMillis() - mStartVideoTime;
    }
    
    /**
     * True only after more than one second; for example, started at uptime 5000, it is false at
     * 5800 (800 ms) and true at 6001 (1001 ms).
     */
    public boolean canStop(){
    	return getRecordTime() > 1000;
    }
    
    /**
     * Resets the stream button, stops the pusher, then either restarts recording or hides the UI
     * according to mResumeRecord.
     */
    public void closeVideoBack(){
    	SystemUtils.setTextColorResId(mVideoBackView, R.color.main_blue);
		mVideoBackView.setText(R.string.video_back);
		mVideoBack.stopPusher();
		
		checkResumeRecord();
    }
    
    
    OnVideoBackCameraListener mOnVideoBackCameraListener;
    
	@Override
	public void onCameraOpend(XCamera camera) {
		// Hands the new camera to the recorder before checking for a resume, so a pending restart
		// has a camera to record with.
		mVideoLiveRecoder.setCamera(camera.getCamera());
		checkResumeRecord();
	}
	
	/**
	 * A pending resume is dropped if recording is already running; otherwise resumeRecord is
	 * scheduled. With no resume pending, the recording UI is hidden.
	 */
	public void checkResumeRecord(){
		if(mResumeRecord){
			if(isVideoRecording()){
				mResumeRecord = false;
			}else{
				resumeRecord();
			}
		}else{
			hideVideoView();
		}
	}
	
	public void checkVideoView(){
		// Rebuilds the UI from the stream status. Failure and timeout states are checked before
		// running or connecting, and local recording is checked last.
		int state = mVideoBack.getStatus();
		if(state == VideoBackStatus.Fail || state == VideoBackStatus.Http_Fail){
			onVideoBackFail(state, "");
		}else if(state == VideoBackStatus.Http_TimeOut){
			onVideoBackHttpTimeOut();
		}else if(isVideoBackRuning()){
			TextView tvVideoBack = (TextView) mActivity.findViewById(R.id.videobackup);
			SystemUtils.setTextColorResId(tvVideoBack, R.color.gray);
			tvVideoBack.setText(R.string.video_back_close);
			showVideoView(mActivity.getString(R.string.video_backupingex));
		}else if(isVideoBackOpening()){
			showProgress(mActivity.getString(R.string.video_openbackuping_open));
			TextView tvVideoBack = (TextView) mActivity.findViewById(R.id.videobackup);
			SystemUtils.setTextColorResId(tvVideoBack, R.color.gray);
			tvVideoBack.setText(R.string.video_back_close);
			showVideoView(mActivity.getString(R.string.video_backupingex));
		}else if(isVideoRecording()){
			showVideoView(mActivity.getString(R.string.video_recording));
		}else{
			hideVideoView();
		}
	}
	
	/**
	 * Disables the picture button and replaces any pending restart with one 300 ms later, so
	 * repeated calls start at most one attempt.
	 */
	public void resumeRecord(){
		mActivity.findViewById(R.id.picture).setEnabled(false);
		mActivity.removeCallbacks(mResumeRecordRunnable);
		mActivity.postDelayed(mResumeRecordRunnable, 300);
	}

	Runnable mResumeRecordRunnable = new Runnable() {
		
		@Override
		public void run() {
			// Leaves mResumeRecord set when the start fails, so a later camera open or
			// checkResumeRecord can try again. The picture button is re-enabled in every case.
			XbLog.i(tag, "mResumeRecordRunnable");
			if(!isVideoRecording()){
				XbLog.i(tag, "resume record start");
				if(startVideoRecord()){
					mResumeRecord = false;
					XbLog.i(tag, "resume record true");
					mActivity.setKeepCameraAlive(true);
				}else{
					XbLog.i(tag, "resume record false");
				}
			}
			mActivity.findViewById(R.id.picture).setEnabled(true);
		}
	};
	
	@Override
	public void onCameraClosed() {
		mVideoLiveRecoder.setCamera(null);
	}

	@Override
	public void onOrientationchanged(int orientation) {
		checkRecordTip(orientation);
	}
	
	/**
	 * Orientations with a remainder when divided by 180, such as 90 and 270, show the tip, while 0
	 * and 180 hide it. On the XJ version a running session leaves the tip unchanged.
	 */
	public void checkRecordTip(int orientation){
		if(isVideoRunning()){
			if(VedioLiveApplication.mVersion != VedioLiveApplication.Version.XJ){
				mRecordTip.setVisibility(orientation % 180 != 0 ? View.VISIBLE : View.GONE);
			}
		}else{
			mRecordTip.setVisibility(View.GONE);
		}
	}
	
    @Override
    public void onBroadcastReceive(BaseActivity activity, Intent intent) {
        String action = intent.getAction();
        if ("com.garbenor.waiqing.vediolive.settings".equals(action)){
        	intent.hasExtra("sound_30");
        }
    }
    
    /**
     * Brings the activity forward if it is in the background, then offers a retry, which restarts
     * streaming, or a close, which stops streaming and asks for recording to resume.
     */
    public void showErrorDialog(int msgRes){
    	XbLog.i(tag, "showErrorDialog");
    	if(VedioLiveApplication.isInBackground(mActivity)){
    		XUtils.resumeActivity(mActivity);
    	}
    	
    	showDialog(VideoLiveUtil.showCustomTip(mActivity, msgRes, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				startVideoBack();
			}
		}, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				stopVideoBackWithResumeRecord(true);
			}
		}));
    	if(XUtils.isPowerClose(mActivity))
    		SoundUtils.play(R.raw.dududu);
    }
    
    public void dismissErrorDialog(){
    	if(dialog != null){
    		dialog.dismiss();
    	}
    }

	@Override
	public void onProgress(VideoBackEngine engine, String progress, int pos) {
		setProgress(progress);
	}
	
	public void showProgress(String progress){
		setProgress(progress);
		mActivity.findViewById(R.id.llprogress).setVisibility(View.VISIBLE);
		XbLog.i(tag, "showProgressView");
	}
	
	public void setProgress(int res){
		setProgress(mActivity.getString(res));
	}
	
	/**
	 * Text goes through XUtils.safeText before display.
	 */
	public void setProgress(String progress){
		mTvProgress.setText(XUtils.safeText(progress));
		XbLog.i(tag, "showProgress " + progress);
	}
	
	public void dismissProgress(){
		setProgress("");
		mActivity.findViewById(R.id.llprogress).setVisibility(View.GONE);
		XbLog.i(tag, "dismissProgress ");
	}

	/**
	 * Captures a preview frame to a new temp path. On completion it pushes an HTTP_PostFile event
	 * with type "3" and the path stored in mTempFile, not the callback's argument.
	 */
	public void postVideoBackCover(final EventManager.OnEventListener listener) {
		mTempFile = CameraFile.generateCameraTempFilePath();
		mActivity.getPreviewTakePicture().takeData(mTempFile, new XPreviewTakePicture.TakeDataListener() {
			@Override 
			public void takeComplete(String path) {
				AndroidEventManager.getInstance().pushEventEx(EventCode.HTTP_PostFile, listener,
						"3", mTempFile);
			}
		});
	}
	
	@Override
	public void onVideoBackStart(VideoBackEngine engine) {
		dismissErrorDialog();
		setProgress(mActivity.getString(R.string.video_openbackuping_open));
	}

	@Override
	public void onVideoBackEnd(VideoBackEngine engine) {
		// Cancels any pending cover capture, then reports closure to every listener plugin with
		// reason 0.
		mActivity.getPreviewTakePicture().cancelTakeData();
		for(VideoBackListenerPlugin listener : mActivity.getPlugins(VideoBackListenerPlugin.class)){
			listener.onVideoBackClosed(0);
		}
	}

	@Override
	public void onVideoBackError(VideoBackEngine engine, int msgId, String msg) {
		XbLog.i(tag, "onVideoBackError" + msg);
		onVideoBackFail(msgId, msg);
	}
	
	/**
	 * Hides progress and shows the retry dialog before forwarding the error, so listeners see the
	 * dialog already up.
	 */
	protected void onVideoBackFail(int msgId, String msg){
		dismissProgress();
		showErrorDialog(R.string.login_startvediobackfaile);
		
		for(VideoBackListenerPlugin listener : mActivity.getPlugins(VideoBackListenerPlugin.class)){
			listener.onVideoBackError(msgId, msg);
		}
	}

	@Override
	public void onVideoBackHttp(VideoBackEngine engine, int id, String url) {
		// Success means id 0 or a non-empty URL. For example, id 3 with an empty URL is treated as
		// an error with msgId 2.
		if(id == 0 || !TextUtils.isEmpty(url)){
			//成功
			dismissProgress();
			showVideoView(mActivity.getString(R.string.video_backupingex));
			TextView tvVideoBack = (TextView) mActivity.findViewById(R.id.videobackup);
			tvVideoBack.setText(R.string.video_back_close);
			SystemUtils.setTextColorResId(tvVideoBack, R.color.text_gray);
			dismissErrorDialog();
			
			for(VideoBackListenerPlugin listener : mActivity.getPlugins(VideoBackListenerPlugin.class)){
				listener.onVideoBackStart(url);
			}
		}else{
			onVideoBackError(engine, 2, "videoback http fail");
		}
	}

	@Override
	public void onHeartBeatTimeOut(VideoBackEngine engine) {
		onVideoBackHttpTimeOut();
	}
	
	/**
	 * Notifies the stream plugin of the heartbeat timeout, stops streaming with a resume request
	 * (subject to storage), then shows the check-connection error.
	 */
	protected void onVideoBackHttpTimeOut(){
		//心跳超时，关闭回传
		mVideoBack.onHeartBeatTimeOut();
		stopVideoBackWithResumeRecord(true);
		showErrorDialog(R.string.login_startvediobackfaile_check);
	}
	
	public interface OnVideoBackCameraListener extends ActivityBasePlugin{
		public void willOpenCamera(VideoLiveManager plugin,boolean bOpen);
		public void cameraHasPaused(VideoLiveManager videoBack);
		public void haseCloseCamera(VideoLiveManager plugin);
	}
	
	/**
	 * Receives the elapsed milliseconds on every timer tick.
	 */
	public interface OnVideoInfoListener extends ActivityBasePlugin{
		public void onUpdateTime(long delta);
	}
	
	public interface VideoBackListenerPlugin extends ActivityBasePlugin{
		/**
		 * 收到服务器地址
		 * @param url
		 */
		public void onVideoBackStart(String url);
		public void onVideoBackError(int msgId, String msg);
		public void onVideoBackClosed(int reason);
	}

	@Override
	public void onDeathService(CameraService service) {
		dismissProgress();
	}

	@Override
	public void onResumeVideo() {
		checkVideoView();
	}

	@Override
	public void onAttachService(CameraService service) {
		
	}
}
