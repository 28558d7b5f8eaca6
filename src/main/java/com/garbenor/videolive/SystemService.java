/*
 * Handles live-invite requests that arrive as start intents. Each start command wakes the screen.
 * For the live_invite action it parses the JSON content for an id and an inviter, then shows a
 * dialog with a call sound that repeats every 3500 ms and a 60-second timeout. Accepting calls
 * startVideoBack and declining calls refuseVideoBack; both stop the sound and cancel the timeout.
 * The timeout itself stops the sound, closes the VideoBackHttp instance and dismisses the dialog.
 * All delayed work runs on the application's main-thread handler.
 */
package com.garbenor.videolive;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.Ringtone;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;

import com.garbenor.common.voice.SoundPlayManager;
import com.garbenor.compat.FocegroundService;
import com.garbenor.core.XApplication;
import com.garbenor.util.XbLog;
import com.garbenor.utils.JsonParseUtils;
import com.garbenor.video.R;
import com.garbenor.videolive.utils.SoundUtils;
import com.garbenor.videolive.video.videoback.VideoBackHttp;

import org.json.JSONObject;

public class SystemService extends FocegroundService{

	private final static String tag = "SystemService";
	
	Handler mMainHandler;
	Ringtone mRingtone;
	/**
	 * Time of the last ringtone call, used to space out plays.
	 */
	long mRingtoneLastTime;
	PowerManager mPowerManager;
	WakeLock mUpWakeLock;
	WindowDialog mVideoBack;
	boolean isSoundPlay;
	
	public SystemService(){
		mMainHandler = XApplication.getMainThreadHandler();
	}
	
	Runnable mTimeOut = new Runnable() {
		@Override
		public void run() {
			onVideoBackTimeOut();
		}
	};
	
	Runnable mVideoBackSound = new Runnable() {
		@Override
		public void run() {
			ringtoneAndVibrator();
			// Reposts itself, so sound and vibration repeat every 3500 ms until closeSound removes
			// it.
			mMainHandler.postDelayed(this, 3500);
		}
	};
	

    @SuppressLint("InvalidWakeLockTag")
	@Override
    public void onCreate(){
        super.onCreate();
        XbLog.i(tag, "onCreate");
        mPowerManager = (PowerManager)getSystemService(Context.POWER_SERVICE);
        mUpWakeLock = mPowerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK
                |PowerManager.ACQUIRE_CAUSES_WAKEUP, "SCREEN_DIM_WAKE_LOCK");
    }

    @Override
    public int onStartCommand(Intent intent,int flags,int startId){
    	XbLog.i(tag, "onStartCommand");
    	parseIntent(intent);
        // The system does not restart the service after killing it unless new start intents are
        // pending.
        return START_NOT_STICKY;
    }
    
    @Override
    public void onDestroy() {
    	super.onDestroy();
    	closeSound();
    	mMainHandler.removeCallbacks(mTimeOut);
    	mMainHandler.removeCallbacks(mRequestUnLock);
    	// A dialog still showing at destroy is handled like a timeout, so the session is closed.
    	if(mVideoBack!=null&&mVideoBack.isShown()){
    		onVideoBackTimeOut();
    	}
    }
    
    public void ringtoneAndVibrator(){
    	ringtoneAndVibrator(true,true);
    }
    
    public void ringtoneAndVibrator(boolean sound,boolean vibrate){
    	if(sound){
    		SoundUtils.play(R.raw.videoback_call);
    	}
    	
    	if(vibrate){
    		SoundPlayManager.vibrate();
    	}
    }
    
    public void ringtone(){
    	long now = System.currentTimeMillis();
    	// Plays only if more than 1000 ms have passed since the previous call. The time is updated
    	// on every call, so calls 600 ms apart keep suppressing each other after the first one
    	// plays.
    	if(now-mRingtoneLastTime>1000){
    		SoundUtils.play(R.raw.videoback_call);
    	}
    	mRingtoneLastTime = now;
    }
    
    @SuppressWarnings("deprecation")
	protected void parseIntent(Intent intent){
    	if(!mPowerManager.isScreenOn())
    		turnOnScreen();
		final String action = intent.getStringExtra("action");
		XbLog.i(tag, "parseIntent action:"+action);
		if("live_invite".equals(action)){
			try {
				String content = intent.getStringExtra("content");
				JSONObject jobj = new JSONObject(content);
				// A missing field or bad JSON throws here and is only logged, so no dialog is
				// shown.
				final String id = jobj.getString("id");
				JSONObject jobjuser = jobj.getJSONObject("inviter");
				BaseUser inviter = JsonParseUtils.buildObject(BaseUser.class, jobjuser);
				showVideoBackDialog(id,inviter.name);
			} catch (Exception e) {
				e.printStackTrace();
				XbLog.i(tag, "live_invite exception:"+e.getMessage());
			}
		}
    }
    
    public void dismissVideoBackDialog(){
    	if(mVideoBack!=null&&mVideoBack.isShown()){
    		mVideoBack.dismiss();
    	}
    }
	
	protected void onVideoBackTimeOut(){
		closeSound();
		VideoBackHttp.getInstance().close();
		dismissVideoBackDialog();
	}
	
	public void playSound(){
		// isSoundPlay prevents a second repeating loop; closeSound clears it.
		if(isSoundPlay)
			return;
		isSoundPlay = true;
    	mMainHandler.removeCallbacks(mVideoBackSound);
    	mMainHandler.post(mVideoBackSound);
	}
	
    public void closeSound(){
    	SoundUtils.release();
    	mMainHandler.removeCallbacks(mVideoBackSound);
    	isSoundPlay = false;
    }

	public void startVideoBack(String videoId){
		closeSound();
		VideoBackHttp.getInstance().setVideoId(videoId);
    	mMainHandler.removeCallbacks(mTimeOut);
    	OneKeyActivityPlugin.key(this, "video_back");
	}
	
	public void refuseVideoBack(String videoId){
		closeSound();
    	mMainHandler.removeCallbacks(mTimeOut);
		VideoBackHttp.refuse(videoId, "cancel");
	}
    
    public void showVideoBackDialog(final String id,String inviter){
		playSound();
		// Dismissing any existing dialog first leaves only one on screen. The timeout below is
		// restarted for the new invite.
		dismissVideoBackDialog();
		VideoBackHttp.getInstance().setVideoId(id);
    	VideoBackHttp.getInstance().reply();
    	mMainHandler.removeCallbacks(mTimeOut);
    	mMainHandler.postDelayed(mTimeOut, 60*1000);
		WindowDialog.SimpleDialogCreator creator = new WindowDialog.SimpleDialogCreator(this);
		creator.setYes(getString(R.string.videoback_start));
		creator.setNo(getString(R.string.cancel));
		creator.setMessage(getString(R.string.videoback_dialog_msg,inviter+""));
		creator.setClickListener(new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if(which==DialogInterface.BUTTON_POSITIVE){
					startVideoBack(id);
				}else if(which==DialogInterface.BUTTON_NEGATIVE){
					refuseVideoBack(id);
				}
				dialog.dismiss();
			}
		});
		mVideoBack = creator.create();
		mVideoBack.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				// Clearing the field on dismissal lets dismissVideoBackDialog and onDestroy skip a
				// dialog that is already closed.
				mVideoBack = null;
			}
		});
		mVideoBack.show();
    }

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	private Runnable mRequestUnLock = new Runnable(){
        @Override
        public void run() {
        	sendBroadcast(new Intent("com.garbenor.xlockscreen.broadcast.do_unlock_screen"));
        	 XbLog.i(tag, "sendBroadcast action:com.garbenor.xlockscreen.broadcast.do_unlock_screen");
        }
    };
    
    public void requestUnLock(long dealy){
    	// Any pending unlock request is replaced, so only the latest delay applies. A delay of 0
    	// posts at once.
    	mMainHandler.removeCallbacks(mRequestUnLock);
    	if(dealy==0)
    		mMainHandler.post(mRequestUnLock);
    	else
    		mMainHandler.postDelayed(mRequestUnLock, dealy);
    }
    
    @SuppressLint("Wakelock")
    public void turnOnScreen(){
        try{
            // Acquiring with ACQUIRE_CAUSES_WAKEUP wakes the screen; the lock is then released at
            // once.
            mUpWakeLock.acquire();
            mUpWakeLock.release();
            XbLog.i(tag, "turnOnScreen");
        }
        catch(Exception e){
        	XbLog.i(tag, "turnOnScreen Exception:"+e.getMessage());
            e.printStackTrace();
        }
    }
}
