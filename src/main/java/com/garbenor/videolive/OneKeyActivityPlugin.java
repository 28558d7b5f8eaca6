/*
 * Turns hardware key launches of OnLiveCameraActivity into photo, video recording or video-back
 * actions. key and key2 start the activity with "down", a type and a time. The type lands in mName
 * on attach or in onNewIntent, and onTakePhotoResume, run on a new intent or when the camera
 * opens, schedules the matching action 350 ms later. A finished photo or recording, a camera close
 * or onPause clears the key state, so later camera opens do not repeat the action. A video-back
 * broadcast starts video back directly, and a screen unlock is requested after creation and on
 * each key press.
 */
package com.garbenor.videolive;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;

import com.garbenor.camera.CameraActivityPlugin;
import com.garbenor.camera.PictureCamera;
import com.garbenor.camera.XCamera;
import com.garbenor.core.ActivityPlugin;
import com.garbenor.core.BaseActivity;
import com.garbenor.util.XbLog;
import com.garbenor.video.R;
import com.garbenor.videolive.utils.SoundUtils;
import com.garbenor.videolive.video.StorageManager;
import com.garbenor.videolive.video.StoragePlugin;
import com.garbenor.waiqing.vediolive.OnLiveCameraActivity;

public class OneKeyActivityPlugin extends ActivityPlugin<OnLiveCameraActivity> implements BroadcastActivityPlugin.OnBroadcastReceiverPlugin,CameraActivityPlugin,PictureCamera.OnPictureCompletePlugin {
	
	public static final String Action_VideoBack = "com.garbenor.xdeamon.broadcast.open_video";
	public static final String Key_VideoBack = "video_back";
	static final String tag = "OneKeyActivityPlugin";
	
	public enum VideoMode{
		Unknow,
		Record, 
		VideoBack;
	}
	
	/**
	 * Starts as Record; it becomes VideoBack when video back starts and goes back to Record when a
	 * recording starts.
	 */
	VideoMode mVideoMode = VideoMode.Record;
	
	String mName,mAction;
	
	boolean mIsKeyDown = false;
	
	public static void key(Context context,String type){
		final Intent intent = new Intent(context, OnLiveCameraActivity.class);
		intent.putExtra("action", "down");
		intent.putExtra("type", type);
		intent.putExtra("time", System.currentTimeMillis());
		// The flag is required when context is not an activity; key2 omits it, so it needs an
		// activity context. The time makes each press distinct for isKeyIntent.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}
	
	public static void key2(Context context,String type){
		final Intent intent = new Intent(context, OnLiveCameraActivity.class);
		intent.putExtra("action", "down");
		intent.putExtra("type", type);
		intent.putExtra("time", System.currentTimeMillis());
		context.startActivity(intent);
	}
	
	/**
	 * The runnables are kept in fields so removeCallbacks can cancel a pending instance before it
	 * is posted again; a repost replaces the earlier one instead of adding a second.
	 */
	protected Runnable mTakePicture = new Runnable() {
		@Override
		public void run() {
			takePhoto();
		}
	};
	
	private Runnable mStartVideo = new Runnable() {
		
		@Override
		public void run() {
			startVideoRecord();
		}
	};
	
	private Runnable mStartVideoBack = new Runnable() {
		
		@Override
		public void run() {
			startVideoBack();
		}
	};
	
	@Override
	protected void onAttachActivity(OnLiveCameraActivity activity) {
		super.onAttachActivity(activity);
		XbLog.i(tag, "onAttachActivity");
		// Only a launch that isKeyIntent accepts sets mName here; otherwise mName stays null and
		// no key action follows from the attach.
		if(isKeyIntent(activity.getIntent())){
			mName = activity.getIntent().getStringExtra("type");
			mAction = activity.getIntent().getStringExtra("action");
			XbLog.i(tag, "onNewIntent :name:"+mName+",action:"+mAction);
		}
	}
	
	private Runnable mRequestUnLock = new Runnable() {
		
		@Override
		public void run() {
			mActivity.sendBroadcast(new Intent("com.garbenor.xlockscreen.broadcast.do_unlock_screen"));
			XbLog.i(tag, "sendBroadcast action:com.garbenor.xlockscreen.broadcast.do_unlock_screen");
		}
	};
	
	
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		requestUnLock(0);
	}
	
	public void requestUnLock(long delay){
		// Cancels any pending unlock so repeated requests collapse into the latest one.
		mActivity.removeCallbacks(mRequestUnLock);
		if(delay == 0)
			mActivity.post(mRequestUnLock);
		else
			mActivity.postDelayed(mRequestUnLock, delay);
	}
	
	public boolean isKeyIntent(Intent intent){
		// The time extra is read as an object and turned into text, so a long such as 12345
		// becomes "12345".
		String time = intent.hasExtra("time") ? String.valueOf(intent.getExtras().get("time")) : null;
		// an intent carrying an already handled time is not treated as a new key press
		if(!TextUtils.isEmpty(time)){
			SharedPreferences preferences = mActivity.getSharedPreferences("common", Context.MODE_PRIVATE);
			// Example: with "12345" stored, an incoming 12345 returns false; any other value is
			// stored with a synchronous commit and returns true. An intent without a time always
			// counts as new.
			if(!time.equals(preferences.getString("time", ""))){
				preferences.edit().putString("time", time).commit();
				return true;
			}
		}else{
			return true;
		}
		return false;
	}
	
	public boolean isActionDown(Intent intent){
		String action = intent.getStringExtra("action");
		// Only "up" means release; any other value, null included, counts as down and is kept in
		// mAction.
		if("up".equals(action)){
			return false;
		}else{
			mAction = action;
			return true;
		}
	}
	
	public void onNewIntent(Intent intent) {
		// Unlike onAttachActivity, this does not check the time, so each new intent replaces
		// mName.
		mName = intent.getStringExtra("type");
		mIsKeyDown = isActionDown(intent);
		XbLog.i(tag, "onNewIntent :name:"+mName+",action:"+mAction);
		if(!mIsKeyDown){
			return;
		}
		if(isFormKey()){
			requestUnLock(100);
			// While the activity cannot take, the key stays set and the action waits for
			// onCameraOpend.
			if(mActivity.isKeyCanTake()){
				onTakePhotoResume();
			}
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		XbLog.i(tag, "onResume");
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		XbLog.i(tag, "onPause");
		mIsKeyDown = false;
		// The extras are blanked, not removed: an empty type still passes isFormKey but matches no
		// action.
		mActivity.getIntent().putExtra("type", "");
		mActivity.getIntent().putExtra("action", "");
	}
	
	public boolean isPhoto(){
		return "photo".equals(mName);
	}
	
	public boolean isVideo(){
		return "vedio".equals(mName);
	}
	
	public boolean isVideoBack(){
		return Key_VideoBack.equals(mName);
	}
	
	public boolean isFormKey(){
		return mName != null;
	}
	
	public void onTakePhotoResume(){
		XbLog.i(tag, "onTakePhotoResume:");
		if(isFormKey()){
			XbLog.i(tag, "onTakePhotoResume: isFormKey");
			// Each branch tests the same mName, so at most one acts; a repeated call cancels the
			// pending 350 ms delay and starts it again.
			if(isPhoto()){
				mActivity.removeCallbacks(mTakePicture);
				mActivity.postDelayed(mTakePicture, 350);
			}
			if(isVideo()){
				// The video key toggles: a running recording is closed at once, otherwise a start
				// is scheduled.
				if(isVideoRuning()){
					closeVideo();
				}else{
					mActivity.removeCallbacks(mStartVideo);
					mActivity.postDelayed(mStartVideo, 350);
				}
			}
			if(isVideoBack()){
				if(mActivity.isVideoBackRun())
					return;
				mActivity.removeCallbacks(mStartVideoBack);
				mActivity.postDelayed(mStartVideoBack, 350);
			}
		}
	}
	public void disableKey(){
		XbLog.i(tag, "disableKey");
		// With mName null, isFormKey fails, so later camera opens stop repeating the action.
		mName = null;
		mIsKeyDown = false;	
	}
	
	public void runVideoTime(){
		setVideoMode(VideoMode.Record);
	}
	
	public void takePhoto() {
		XbLog.i(tag, "takePhoto");
		// When taking is not possible, the key is kept, so the next onCameraOpend tries the photo
		// again.
		if(isTakePhotoEnable()){
			mActivity.takePicture();
			disableKey();
		}
	}
	
	public boolean isTakePhotoEnable(){
		// Requires usable storage and either a running video back or a live camera.
		return StoragePlugin.get(mActivity).isStorageEnable() && (mActivity.isVideoBackRuning() || XCamera.isCameraAlive());
	}
	
	public void setVideoMode(VideoMode video_mode){
		this.mVideoMode = video_mode;
	}
	
	public void startVideoRecord() {
		XbLog.i(tag, "startVideoRecord");
		if(isTakePhotoEnable()){
			// Mode and sound change only if the activity reports that recording started; the key
			// is cleared either way.
			if(mActivity.startVideoRecord()){
				setVideoMode(VideoMode.Record);
				SoundUtils.play(R.raw.didi);
			}
			disableKey();
		}
	}
	
	public void startVideoBack(){
		// Checks storage through StorageManager rather than StoragePlugin and leaves the key set;
		// repeated resumes are stopped by the isVideoBackRun check.
		if(isVideoBackEnable()){
			XbLog.i(tag, "startVideoBack");
			setVideoMode(VideoMode.VideoBack);
			SoundUtils.play(R.raw.di);
			mActivity.startVideoBack();
		}
	}

	public boolean isVideoBackEnable() {
		return StorageManager.get().isStorageEnable();
	}
	
	public boolean isVideoRuning(){
		return mActivity.isVideoRuning();
	}
	
	public void closeVideo(){
		XbLog.d(tag, "closeVideo");
		// The close sound plays only when the activity reports a close; the key is cleared
		// regardless.
		if(mActivity.closeVideo()){
			SoundUtils.play(R.raw.close);
		}
		disableKey();
	}

	@Override
	public void onBroadcastReceive(BaseActivity activity,
			Intent intent) {
		String action = intent.getAction();
		if("com.garbenor.xdeamon.hardware.CAM.up".equals(action)
				|| "com.garbenor.xdeamon.hardware.CAM.down".equals(action)
				|| "com.garbenor.xdeamon.hardware.VEDIO.up".equals(action)
				|| "com.garbenor.xdeamon.hardware.VEDIO.down".equals(action)){
			// hardware key broadcasts are not handled here
		}else if(Action_VideoBack.equals(action)){
			// A broadcast that arrives while video back is already running is ignored.
			if(mActivity.isVideoBackRuning())
				return;
			startVideoBack();
		}
	}

	public boolean isKeyDown() {
		return true;
	}

	@Override
	public void onCameraOpend(XCamera camera) {
		onTakePhotoResume();
	}

	@Override
	public void onCameraClosed() {
		disableKey();
	}

	@Override
	public void onPictureComplete(PictureCamera camera,
			String imagePath) {
		// Power is checked only once no picture is still being saved.
		if(!camera.hasPictureSaving()){
			mActivity.checkPower();
		}
	}
}
