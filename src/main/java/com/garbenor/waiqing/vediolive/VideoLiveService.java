/*
 * Runs camera recording as a background service in one of three modes: video-back, local
 * recording, or recording from preview frames. restartRun picks the mode from a restart flag and
 * the watermark settings. Plugins registered in onCreateCamera do the recording and report back
 * through the VideoBackListenerPlugin callbacks. onVideoRuningChanged then starts or stops storage
 * checks, a one-second tick that clips the video every 15 minutes, a 30-second beep and the
 * floating popup. The popup text, the restart flag, the location and the last clip time are fields
 * shared by these callbacks.
 */
package com.garbenor.waiqing.vediolive;

import android.app.Activity;
import android.content.Intent;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.os.Handler;
import android.text.TextUtils;
import android.view.SurfaceHolder;

import com.garbenor.camera.CameraOrientationManager;
import com.garbenor.camera.CameraService;
import com.garbenor.camera.CameraUtil;
import com.garbenor.camera.XCamera;
import com.garbenor.camera.video.RestartManager;
import com.garbenor.camera.video.VideoServicePlugin;
import com.garbenor.core.ToastManager;
import com.garbenor.core.XApplication;
import com.garbenor.map.XLocation;
import com.garbenor.util.XbLog;
import com.garbenor.video.R;
import com.garbenor.videolive.InfraredHelper;
import com.garbenor.videolive.settings.VideoLiveSettings;
import com.garbenor.videolive.utils.SoundUtils;
import com.garbenor.videolive.video.StorageManager;
import com.garbenor.videolive.video.VideoAppManager;
import com.garbenor.videolive.video.VideoPath;
import com.garbenor.videolive.video.preview.PreviewVideoEngine;
import com.garbenor.videolive.video.preview.PreviewVideoServicePlugin;
import com.garbenor.videolive.video.videoback.VideoBackEngine;
import com.garbenor.videolive.video.videoback.VideoBackListenerPlugin;
import com.garbenor.videolive.video.videoback.VideoBackServicePlugin;

public class VideoLiveService extends CameraService implements VideoBackListenerPlugin ,LocationProvider,
		StorageManager.StorageChangedListener,XCamera.UpdateCameraParameters{

	private static final String tag = "VideoLiveService";

	/**
	 * RestartManager key, set true in onVideoBackStart and false in onVideoBackEnd; restartRun
	 * reads it to resume video-back.
	 */
	public static final String VIDEOBACK_RUN = "videoback_run";

	protected final static String kAction_VideoLiveSettings = "com.garbenor.waiqing.vediolive.settings";

	/**
	 * Set by restartRun and cleared when running stops; while set, the next start of running shows
	 * the popup and notifies AliveServicePlugin.
	 */
	boolean mIsRestart;

	/**
	 * Read and written only through the synchronized resetLocation and getLocation.
	 */
	private XLocation location;

	FloatViewManager mFloatViewManager;
	/**
	 * Popup text, written by startBackroundRuning just before mShowBackroundRuning is posted.
	 */
	String mBackText;
	Handler mMainHandler = XApplication.getMainThreadHandler();

	StorageManager mStorageManager = StorageManager.get();

	/**
	 * Posted with a 500 ms delay by startBackroundRuning and removed by stopBackroundRuning.
	 */
	Runnable mShowBackroundRuning = new Runnable() {

		@Override
		public void run() {
			mFloatViewManager.showPopupWindowWithOpenBackLive(mBackText);
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		mFloatViewManager = new FloatViewManager(this);

		// The listener is added before the refresh, so a change reported by the refresh can reach
		// onStorageChanged.
		mStorageManager.addStorageChangedListener(this);
		mStorageManager.refreshStorage();

		addBroadcastAction(kAction_VideoLiveSettings);
	}

	@Override
	protected void onCreateCamera() {
		// Lets onUpdateParameters adjust the camera parameters; removed again in onDestoryCamera.
		mCamera.addUpdateCameraParameters(this);

		// Kept in a field for requestLocation, which null-checks it because it stays null until
		// the camera is created.
		registerPlugin(mLocateServicePlugin = new LocateServicePlugin());
		registerPlugin(new AliveServicePlugin());
		registerPlugin(new PreviewVideoServicePlugin());

		// One video-back plugin is registered for each VideoAppManager.
		for (VideoAppManager m : XApplication.getManagers(VideoAppManager.class)) {
			registerPlugin(m.createVideoBackServicePlugin());
		}

		super.onCreateCamera();
	}

	@Override
	protected void onDestoryCamera() {
		InfraredHelper.reset();

		super.onDestoryCamera();

		mCamera.removeUpdateCameraParameters(this);
	}

	@Override
	public void onDestroy() {

		super.onDestroy();

		mStorageManager.removeStorageChangedListener(this);
	}

	@Override
	protected void onCameraPerpared() {
		super.onCameraPerpared();
	}

	@Override
	public void restartRun() {
		XbLog.i(tag, "restartRun");
		// Setting this before a mode starts makes onVideoRuningChanged(true) show the popup
		// without an activity death.
		mIsRestart = true;
		// Video-back is resumed if it was running; otherwise ROMs that can watermark recordings
		// use local recording, and other ROMs use preview recording only when the watermark
		// setting is on.
		if (RestartManager.isRestart(VIDEOBACK_RUN)) {
			startVideoBack();
		} else {
			if (VedioLiveApplication.isRomSupportRecordWater()) {
				startLocalVideo();
			} else {
				if (VideoLiveSettings.isCameraWaterOn()) {
					startPreviewVideo();
				} else {
					startLocalVideo();
				}
			}
		}
	}

	public void startVideoBack() {
		VideoBackEngine videoback = get(VideoBackEngine.class);
		// The current rotation is applied before the engine starts.
		videoback.setRotation(CameraOrientationManager.get().getRotation());
		videoback.startVideoBack();
	}

	public void startLocalVideo() {
		VideoServicePlugin videoPlugin = get(VideoServicePlugin.class);
		videoPlugin.setRotation(CameraOrientationManager.get().getRotation());

		String value = VideoLiveSettings.getVideoSize();
		// Preview format and size from the settings are set before recording starts; the local
		// mode passes the size string as is.
		mCamera.setPreviewFormat(ImageFormat.NV21);
		mCamera.setPreviewSize(value);
		// The path prefix differs between local ("l") and preview ("p") recordings.
		videoPlugin.startVideo(VideoPath.generateVideoPath("l"));
	}

	public void startPreviewVideo() {
		PreviewVideoEngine prevideoEngine = get(PreviewVideoEngine.class);
		prevideoEngine.setRotation(CameraOrientationManager.get().getRotation());

		String value = VideoLiveSettings.getVideoSize();
		// Here the size string is split into index 0 and index 1 before being applied.
		int[] size = CameraUtil.parseSize(value);

		mCamera.setPreviewFormat(ImageFormat.NV21);
		mCamera.setPreviewSize(size[0], size[1]);
		prevideoEngine.startVideo(VideoPath.generateVideoPath("p"));
	}

	public void setAudioEnable(boolean enable) {
		VideoBackEngine videoback = get(VideoBackEngine.class);
		// get returns null when no VideoBackEngine is registered, so the call is skipped then.
		if (videoback != null)
			videoback.setAudioEnable(enable);
	}

	@Override
	protected void onAttachActivity(Activity activity) {
		super.onAttachActivity(activity);

		// Hides any pending or shown popup once an activity is attached again.
		stopBackroundRuning();
	}

	@Override
	protected void onDeathActivity(Activity activity) {
		super.onDeathActivity(activity);

		// The leaving activity's task id is passed to the float view manager before the popup
		// check.
		mFloatViewManager.setTaskId(activity.getTaskId());

		checkBackroundRuningFloatView();
	}

	@Override
	protected void onBroadcastReceive(Intent intent) {
		super.onBroadcastReceive(intent);

		if (kAction_VideoLiveSettings.equals(intent.getAction())) {
			if (intent.hasExtra("sound_30")) {
				// A change to the 30-second sound setting reschedules the beep at once, using the
				// current running state.
				notify30RemindTime(isRuning());
			}
		}
	}

	public synchronized void resetLocation(XLocation location) {
		this.location = location;
		// The watermark's second string is updated only during local recording on ROMs that can
		// watermark recordings, with the watermark on and a non-null location.
		if (isLocalVideoRecording() && VedioLiveApplication.isRomSupportRecordWater()) {
			if (VideoLiveSettings.isCameraWaterOn() && location != null) {
				mCamera.setParameters("xbcx-watermark-string2", location.getAddress() + "");
			}
		}
	}

	@Override
	public synchronized XLocation getLocation() {
		return location;
	}

	public boolean isLocalVideoRecording() {
		// Returns the state of the first registered plugin, or false if none is registered.
		for (VideoServicePlugin plugin : getPlugins(VideoServicePlugin.class)) {
			return plugin.isVideoRecording();
		}
		return false;
	}

	public boolean isPreviewVideoRecording() {
		for (PreviewVideoServicePlugin plugin : getPlugins(PreviewVideoServicePlugin.class)) {
			return plugin.isVideoRecording();
		}
		return false;
	}

	public boolean isVideoBackRuning() {
		for (VideoBackEngine plugin : getPlugins(VideoBackEngine.class)) {
			return plugin.isVideoBackRuning();
		}
		return false;
	}

	public boolean isVideoBackOpening() {
		for (VideoBackEngine plugin : getPlugins(VideoBackEngine.class)) {
			return plugin.isVideoBackOpening();
		}
		return false;
	}

	/**
	 * Checks video-back first, then local, then preview, and returns 0 when none is active.
	 */
	public long getVideoStartTime() {
		if (isVideoBackRuning()) {
			return get(VideoBackEngine.class).getStartTime();
		} else if (isLocalVideoRecording()) {
			return get(VideoServicePlugin.class).getVideoStartTime();
		} else if (isPreviewVideoRecording()) {
			return get(PreviewVideoEngine.class).getVideoStartTime();
		}
		return 0;
	}

	@Override
	public boolean isRuning() {
		// A video-back that is still opening also counts as running.
		return isLocalVideoRecording() || isPreviewVideoRecording() || isVideoBackRuning() || isVideoBackOpening();
	}

	@Override
	public void stopRun() {
		// Stops only one mode, chosen in the same priority order as getVideoStartTime.
		if (isVideoBackRuning()) {
			get(VideoBackEngine.class).stopVideoBack();
		} else if (isLocalVideoRecording()) {
			get(VideoServicePlugin.class).stopVideo();
		} else if (isPreviewVideoRecording()) {
			get(PreviewVideoEngine.class).stopVideo();
		}
	}

	@Override
	public void onVideoBackStart(VideoBackEngine engine) {
		mStorageManager.setIsVideoBack(true);
		RestartManager.setRestart(VIDEOBACK_RUN, true);
		onVideoRuningChanged(true);

		requestLocation();
	}

	@Override
	public void onVideoBackEnd(VideoBackEngine engine) {
		mStorageManager.setIsVideoBack(false);
		RestartManager.setRestart(VIDEOBACK_RUN, false);
		onVideoRuningChanged(false);
	}

	@Override
	public void onVideoBackError(VideoBackEngine engine, int errorid, String error) {
		onVideoBackFail(errorid, error);
	}

	public void requestLocation() {
		if (mLocateServicePlugin != null)
			mLocateServicePlugin.requestGetLocation();
	}

	@Override
	public void onVideoBackHttp(int type, String msg) {
		// Success is type 0 with a non-empty message; any other result is treated as failure id 2.
		if (type == 0 && TextUtils.isEmpty(msg) == false) {
			requestLocation();
			if (VedioLiveApplication.isInBackground(this)) {
				checkBackroundRuningFloatView();
			}
		} else {
			onVideoBackFail(2, "videoback http fail");
		}
	}

	@Override
	public void onHeartBeatTimeOut(VideoBackEngine engine) {
		onVideoBackFail(3, "videoback http ping fail");
	}

	protected void onVideoBackFail(int errorid, String error) {
		onVideoRuningChanged(false);

		// The activity is brought back and a toast shown only while the app is in the background.
		if (VedioLiveApplication.isInBackground(this)) {
			OnLiveCameraActivity.resumeActivity(this);
			ToastManager.getInstance().show(R.string.video_back_error);
		}
	}

	public void startBackroundRuning(int resid) {
		startBackroundRuning(getString(resid));
	}

	public void startBackroundRuning(String text) {
		mBackText = text;
		// Removing before posting makes repeated calls within 500 ms show a single popup with the
		// latest text.
		mMainHandler.removeCallbacks(mShowBackroundRuning);
		mMainHandler.postDelayed(mShowBackroundRuning, 500);
	}

	public void stopBackroundRuning() {
		mMainHandler.removeCallbacks(mShowBackroundRuning);

		mFloatViewManager.hidePopupWindow();
	}

	public boolean isShown() {
		// isShown is a Boolean that can be null, and null counts as not shown.
		return mFloatViewManager.isShown != null && mFloatViewManager.isShown == true;
	}

	@Override
	protected void onVideoRuningChanged(boolean run) {
		super.onVideoRuningChanged(run);
		if (run) {
			// Without a restart, the popup is shown from onDeathActivity instead.
			if (mIsRestart) {
				checkBackroundRuningFloatView();
				get(AliveServicePlugin.class).checkVideoRuning(run);
			}
		} else {
			mIsRestart = false;
		}

		if (run) {
			mStorageManager.runStorageLogic();
		} else {
			mStorageManager.stopStorageLogic();
		}
		// With run true, storage logic, the clip tick and the beep start; with false, all of them
		// stop and the popup is hidden.
		runVideoTime(run);
		notify30RemindTime(run);
		if (!run) {
			stopBackroundRuning();
		}
	}

	public void checkBackroundRuningFloatView() {
		// Opening is checked before running, so an opening video-back shows the opening text.
		if (isVideoBackOpening()) {
			startBackroundRuning(R.string.video_openbackuping_open);
		} else if (isVideoBackRuning()) {
			startBackroundRuning(R.string.video_backuping);
		} else if (isLocalVideoRecording() || isPreviewVideoRecording()) {
			startBackroundRuning(R.string.video_recording);
		} else {
			stopBackroundRuning();
		}
	}

	LocateServicePlugin mLocateServicePlugin;

	private Runnable m30TimeRemind = new Runnable() {

		@Override
		public void run() {
			SoundUtils.play(R.raw.di);
			// Reposting itself makes it beep every 30 seconds until notify30RemindTime removes it.
			mMainHandler.postDelayed(this, 30000);
		}
	};

	public void notify30RemindTime(boolean run) {
		mMainHandler.removeCallbacks(m30TimeRemind);

		if (run) {
			if (VideoLiveSettings.sound30Enable()) {
				// The first beep comes 30 seconds after the run starts, and only if the setting is
				// on.
				mMainHandler.postDelayed(m30TimeRemind, 30 * 1000);
			}
		}
	}

	long lastClipTime;

	public void runVideoTime(boolean run) {
		// Resetting this on each start or stop measures the clip interval from that moment.
		lastClipTime = System.currentTimeMillis();

		mMainHandler.removeCallbacks(mTimeRunnable);
		if (run) {
			mMainHandler.post(mTimeRunnable);
		}
	}

	private Runnable mTimeRunnable = new Runnable() {

		@Override
		public void run() {
			onVideoTime();
			// Reposting itself gives a tick of about one second while running.
			mMainHandler.postDelayed(this, 999);
		}
	};

	protected void onVideoTime() {
		long ts = System.currentTimeMillis();
		// 15*60*1000 = 900000 ms; for a start at t=0, the tick near t=900999 exceeds it, clips and
		// resets the base to that time.
		if (ts - lastClipTime > 15 * 60 * 1000) {
			lastClipTime = ts;
			clipVideo();
		}
	}

	public void clipVideo() {
		if (isLocalVideoRecording()) {
			XCamera.get().camera(false);
			get(VideoServicePlugin.class).clipVideo();
			XCamera.get().camera(true);
		} else if (isVideoBackRuning()) {
			get(VideoBackServicePlugin.class).clipVideo();
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		XbLog.i(tag, "surfaceChanged");
		// Local recording is stopped, the preview is restarted, and recording is restarted only if
		// stopVideo returned true.
		if (isLocalVideoRecording()) {
			VideoServicePlugin plugin = get(VideoServicePlugin.class);
			boolean reset = plugin.stopVideo();
			restartPreview();
			if (reset) {
				startLocalVideo();
			}
		} else if (isPreviewVideoRecording() || isVideoBackRuning()) {
			restartPreview();
			mCamera.startPreviewCallback();
		} else {
			super.surfaceChanged(holder, format, width, height);
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		XbLog.i(tag, "surfaceDestroyed");
		// While any mode is running, the base surface teardown is skipped.
		if (isRuning() == false) {
			super.surfaceDestroyed(holder);
		}
	}

	@Override
	public void onStorageChanged(StorageManager manager, long storage) {
		// A storage error stops the active mode and brings the activity back if the app is in the
		// background.
		if (manager.isStorageError()) {
			if (isRuning()) {
				stopRun();
			}
			if (VedioLiveApplication.isInBackground(this)) {
				OnLiveCameraActivity.resumeActivity(this);
			}
		}
	}

	@Override
	public void onUpdateParameters(Camera.Parameters parameters) {
		// 1280x720 is used when the camera supports it; otherwise the preview size is left
		// unchanged.
		if (XCamera.isSupportedSize(1280, 720, parameters.getSupportedPreviewSizes())) {
			parameters.setPreviewSize(1280, 720);
		}
		if (VedioLiveApplication.isRomSupportRecordWater()) {
			// The watermark parameter follows the setting only on ROMs that support recording
			// watermarks.
			parameters.set("xbcx-watermark-on", VideoLiveSettings.isCameraWaterOn() ? "on" : "off");
		}
	}
}
