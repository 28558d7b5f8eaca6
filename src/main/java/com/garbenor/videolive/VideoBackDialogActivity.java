/*
 * Prompts for an incoming live-video invitation. An intent with action "live_invite" wakes the
 * screen and is parsed for the video id and inviter name. That id is replied to through
 * VideoBackHttp, and a two-button dialog appears while a ringtone-and-vibrate loop repeats every
 * 3.5 seconds. A 60-second timeout closes the session and finishes the activity unless the user
 * starts or refuses first; both choices stop the sound, cancel the timeout and finish. onDestroy
 * removes the sound loop and the timeout from the shared main-thread handler.
 */
package com.garbenor.videolive;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.Ringtone;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;

import com.garbenor.common.voice.SoundPlayManager;
import com.garbenor.core.BaseActivity;
import com.garbenor.core.XApplication;
import com.garbenor.util.XbLog;
import com.garbenor.utils.JsonParseUtils;
import com.garbenor.video.R;
import com.garbenor.videolive.utils.SoundUtils;
import com.garbenor.videolive.video.videoback.VideoBackHttp;

import org.json.JSONObject;

public class VideoBackDialogActivity extends BaseActivity {
	private static final String tag = "VideoBackDialogActivity";
    
	Handler mMainHandler = XApplication.getMainThreadHandler();
	
	Ringtone mRingtone;
	
	PowerManager mPowerManager;
	
	PowerManager.WakeLock mUpWakeLock;

    @SuppressLint("InvalidWakeLockTag")
	@Override
    protected void onCreate(Bundle savedInstanceState) {
    	XbLog.i(tag, "onCreate");
    	mPowerManager = (PowerManager) getSystemService(Context.POWER_SERVICE); 
    	// ACQUIRE_CAUSES_WAKEUP makes acquiring this lock light the display, which turnOnScreen
    	// relies on.
    	mUpWakeLock = mPowerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "SCREEN_DIM_WAKE_LOCK");

    	// mPowerManager must already be set here, since parseIntent checks the screen state.
    	parseIntent(getIntent());
    	
    	super.onCreate(savedInstanceState);
    }

    @Override
    protected void onNewIntent(Intent intent) {
    	super.onNewIntent(intent);
    	parseIntent(intent);
    }
    
    @Override
    public void onDestroy() {
    	super.onDestroy();
    	closeSound();
    	mMainHandler.removeCallbacks(mTimeOut);
    }

    public void ringtoneAndVibrator(){
    	ringtoneAndVibrator(true,true);
    }
    
    public void ringtoneAndVibrator(boolean sound,boolean vibrator){
    	if(sound){
    		SoundUtils.play(R.raw.videoback_call);
    	}
    	if(vibrator){
    		SoundPlayManager.vibrate();
    	}
    }
    
    long mRingtoneLastTime;
    public void ringtone(){
    	long time = System.currentTimeMillis();
    	// Allows at most one play per second, and each call resets the timestamp whether it played
    	// or not. A call 1500 ms after the last plays and one 800 ms after is skipped. After a
    	// first play, calls 500 ms apart keep resetting the timestamp and never play again.
    	if(time - mRingtoneLastTime > 1000){
        	SoundUtils.play(R.raw.videoback_call);
    	}
    	mRingtoneLastTime = time;
    }
    
    protected void parseIntent(Intent intent){
    	// Invitations arriving through onNewIntent also wake the screen.
    	if(!mPowerManager.isScreenOn()){
    		turnOnScreen();
    	}
    	
    	final String action = intent.getStringExtra("action");
    	XbLog.i(tag, "parseIntent action:" + action);
    	if("live_invite".equals(action)){
    		try{
	    		final String content = intent.getStringExtra("content");
	    		JSONObject joData = new JSONObject(content);
	    		String id = joData.getString("id");
	    		// Missing "id" or "inviter", or content that isn't JSON, lands in the catch and
	    		// shows no dialog.
	    		String userName = JsonParseUtils.buildObject(BaseUser.class, joData.getJSONObject("inviter")).name;
	    		showVideoBackDialog(id, userName);
    		}catch(Exception e){
    			e.printStackTrace();
    			XbLog.i(tag, "live_invite exception:" + e.getMessage());
    		}
    	}
    }
    
    Dialog mVideoBack;
    
    public void dismissVideoBackDialog(){
    	if(mVideoBack != null){
    		mVideoBack.dismiss();
    	}
    }
    
    protected void onVideoBackTimeOut(){
    	closeSound();
    	VideoBackHttp.getInstance().close();
    	dismissVideoBackDialog();
    	finish();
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
			// Reposts itself, so the loop runs until closeSound removes it.
			mMainHandler.postDelayed(this, 3500);
		}
	};
	
	boolean isSoundPlay;
	public void playSound(){
		// Keeps repeated invitations from stacking a second loop; closeSound clears the flag.
		if(isSoundPlay){
			return ;
		}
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
    	OneKeyActivityPlugin.key(this,"video_back");
    }
    
    public void refuseVideoBack(String videoId){
    	closeSound();
    	mMainHandler.removeCallbacks(mTimeOut);
    	VideoBackHttp.refuse(videoId, "cancel");
    }
	
    public void showVideoBackDialog(final String id,final String userName){
    	playSound();
    	dismissVideoBackDialog();
    	VideoBackHttp instance = VideoBackHttp.getInstance();
    	instance.setVideoId(id);
    	instance.reply();
    	
    	mMainHandler.removeCallbacks(mTimeOut);
    	// Each new invitation restarts the full 60-second window.
    	mMainHandler.postDelayed(mTimeOut, 60000);
    	
    	mVideoBack = createYesNoDialog(this, getString(R.string.cancel), 
				getString(R.string.videoback_start), 
				getString(R.string.videoback_dialog_msg, userName + ""), 
				0, null, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// the positive button carries "cancel", the negative one "start"
						if(which==Dialog.BUTTON_POSITIVE){
		    				refuseVideoBack(id);
		    			}else if(which==Dialog.BUTTON_NEGATIVE){
		    				startVideoBack(id);
		    			}
						finish();
					}
				});
    	mVideoBack.setCanceledOnTouchOutside(false);
    	mVideoBack.show();
    }
    
    public Dialog createYesNoDialog(Context context, String positiveBtn, String negativeBtn, String message, int istealth, String desc, DialogInterface.OnClickListener listener){
    	// Both buttons share one listener, which tells them apart by its which argument.
    	final XDialog dialog = new XDialog(context);
		dialog.setMessage(message);
		dialog.setNegativeButton(negativeBtn, listener);
		dialog.setPositiveButton(positiveBtn, listener);
		dialog.show();
		return dialog;
    }

    private Runnable mRequestUnLock = new Runnable() {
		@Override
		public void run() {
			sendBroadcast(new Intent("com.garbenor.xlockscreen.broadcast.do_unlock_screen"));
			XbLog.i(tag, "sendBroadcast action:com.garbenor.xlockscreen.broadcast.do_unlock_screen");
		}
	};
	public void requestUnLock(long time){
		mMainHandler.removeCallbacks(mRequestUnLock);
		// Any pending request is dropped first, so only the latest timing applies; a zero delay
		// posts for the next loop.
		if(time==0){
			mMainHandler.post(mRequestUnLock);
		}else{
			mMainHandler.postDelayed(mRequestUnLock, time);
		}
	}
	
	@SuppressLint("Wakelock")
	public void turnOnScreen() {
		try {
			// Released at once, so the screen is woken but not held on.
			mUpWakeLock.acquire();
			mUpWakeLock.release();
			XbLog.i(tag, "turnOnScreen");
		} catch (Exception e) {
			XbLog.i(tag, "turnOnScreen Exception:" + e.getMessage());
			e.printStackTrace();
		}
	}
    
}
