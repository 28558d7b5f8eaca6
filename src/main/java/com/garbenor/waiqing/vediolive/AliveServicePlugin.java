/*
 * Plugin attached to VideoLiveService that links the service to phone calls, foreground status and
 * a CPU wake lock. On attach it creates a partial wake lock, saves the ring volume and registers
 * call listeners. An answered or outgoing call stops the run. A call ringing during a run lowers
 * the ring volume to 30% of maximum, and the next idle state restores the saved level. It also
 * listens for four intercom broadcasts that switch the service's audio. Run changes acquire or
 * release the lock, and activity attach or detach hides or shows the foreground notification.
 * onServiceDestory undoes every registration, so onAttachService must run first.
 */
package com.garbenor.waiqing.vediolive;

import android.app.Activity;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.os.PowerManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.garbenor.camera.CameraRunChangedPlugin;
import com.garbenor.camera.CameraService;
import com.garbenor.camera.CameraServicePlugin;
import com.garbenor.video.R;

public class AliveServicePlugin implements CameraServicePlugin<VideoLiveService>,
		CameraService.BindActivityPlugin, CameraRunChangedPlugin {
	
	static final String Tag = "AliveServicePlugin";
	
	VideoLiveService mCameraService;
	
	/**
	 * Ring volume saved at attach and saved again whenever a call rings during a run. The idle
	 * state restores this value.
	 */
	int old_ring;
	
	/**
	 * True only from a ringing call during a run until the next idle state. Idle after any other
	 * call leaves the volume alone.
	 */
	boolean mRingTurnedDown;
	
	AudioManager audioManager;
	
	PowerManager mPowerManager;
	
	PowerManager.WakeLock mScreenLock;
	
	BroadcastReceiver mBroadcastReceiver;
	
	BroadcastReceiver mAudioReceiver;
	
	PhoneStateListener mPhoneStateListener;
	
	public Notification notification(String str){
		Notification notification=new Notification(R.drawable.ic_launcher, str, System.currentTimeMillis());
		notification.largeIcon=BitmapFactory.decodeResource(mCameraService.getResources(), R.drawable.ic_launcher);
		notification.icon=R.drawable.ic_launcher;
		    notification.flags |= Notification.FLAG_ONGOING_EVENT;
		    Intent in=new Intent(mCameraService, OnLiveCameraActivity.class);
		    in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		    PendingIntent contentIntent = PendingIntent.getActivity(mCameraService, 0,in, PendingIntent.FLAG_UPDATE_CURRENT);
	    StringBuffer sb=new StringBuffer();
	    sb.append(str);
		    notification.setLatestEventInfo(mCameraService, mCameraService.getString(R.string.app_name), sb.toString(), contentIntent);
		    return notification;
	}
	
	@Override
	public void onAttachService(VideoLiveService service) {
		mCameraService=service;
		mPowerManager = (PowerManager) service.getSystemService(Context.POWER_SERVICE);
		// A partial wake lock keeps the CPU running but does not keep the screen on, whatever its
		// tag says.
		mScreenLock = mPowerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "SCREEN_LOCK");
		
		audioManager = (AudioManager) service.getSystemService(Context.AUDIO_SERVICE);
		old_ring = audioManager.getStreamVolume(AudioManager.STREAM_RING);
		TelephonyManager telephonyManager =  (TelephonyManager)mCameraService.getSystemService(Context.TELEPHONY_SERVICE);
		PhoneStateListener listener = new PhoneStateListener() {
		    @Override
		    public void onCallStateChanged(int state, String number) {
		        switch(state){
		        case TelephonyManager.CALL_STATE_IDLE:
		        	// The saved level is restored only if the current volume differs from it.
		        	if(mRingTurnedDown && audioManager.getStreamVolume(AudioManager.STREAM_RING) != old_ring){
		        		audioManager.setStreamVolume(AudioManager.STREAM_RING, old_ring, 0);	
		        	}
		        	mRingTurnedDown = false;
		            break;
		        case TelephonyManager.CALL_STATE_OFFHOOK:
		        	// Answering a call stops the run whether or not the ring volume was lowered.
		        	mCameraService.stopRun();
		            break;
		        case TelephonyManager.CALL_STATE_RINGING:
		        	if(mCameraService.isRuning()){
		        		old_ring = audioManager.getStreamVolume(AudioManager.STREAM_RING);
		        		// The lowered level is truncated: a maximum of 7 gives 7 × 0.3 = 2.1, so
		        		// the volume is set to 2.
		        		audioManager.setStreamVolume(AudioManager.STREAM_RING, (int) (audioManager.getStreamMaxVolume(AudioManager.STREAM_RING) * 0.3), 0);
		        		mRingTurnedDown = true;
		        	}
		            break;
		        }
		        super.onCallStateChanged(state, number);
		    }
		};

		
		//去电时停止运行
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(Intent.ACTION_NEW_OUTGOING_CALL);
		mBroadcastReceiver=new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				// An outgoing call stops the run as soon as it is placed, before the off-hook
				// state arrives.
				mCameraService.stopRun();
			}
		};
		mCameraService.registerReceiver(mBroadcastReceiver,intentFilter);
		mPhoneStateListener = listener;
		// The listener is kept in a field so onServiceDestory can pass the same instance with
		// LISTEN_NONE.
		telephonyManager.listen(listener, PhoneStateListener.LISTEN_CALL_STATE);
		
		IntentFilter filter=new IntentFilter();
		filter.addAction("com.garbenor.waiqing_duijiang.BC_StartSpeak");
		filter.addAction("com.garbenor.waiqing_duijiang.BC_StopSpeak");
		filter.addAction("com.garbenor.waiqing_duijiang.BC_OtherStartSpeak");
		filter.addAction("com.garbenor.waiqing_duijiang.BC_OtherStopSpeak");
		mAudioReceiver = new BroadcastReceiver() {
			
			@Override
			public void onReceive(Context context, Intent intent) {
				// Both the local and the other party's start-speaking broadcasts mute the live
				// audio, and both stop broadcasts unmute it.
				if("com.garbenor.waiqing_duijiang.BC_StartSpeak".equals(intent.getAction())) {
					setAudioEnable(false);
				}else if("com.garbenor.waiqing_duijiang.BC_StopSpeak".equals(intent.getAction())) {
					setAudioEnable(true);
				}else if("com.garbenor.waiqing_duijiang.BC_OtherStartSpeak".equals(intent.getAction())) {
					setAudioEnable(false);
				}else if("com.garbenor.waiqing_duijiang.BC_OtherStopSpeak".equals(intent.getAction())) {
					setAudioEnable(true);
				}
			}
		};
		service.registerReceiver(mAudioReceiver, filter);
	}
	
	@Override
	public void onServiceDestory() {

		// Needs the receivers registered in onAttachService. Removing the notification and the
		// wake lock follows.
		mCameraService.unregisterReceiver(mBroadcastReceiver);
		mCameraService.unregisterReceiver(mAudioReceiver);
		((TelephonyManager) mCameraService.getSystemService(Context.TELEPHONY_SERVICE)).listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
		mCameraService.stopForeground(true);
		// releaseScreenLock checks isHeld, so this does nothing if the lock was never acquired.
		releaseScreenLock();
	}
	
	public void setAudioEnable(boolean isEnable){
		mCameraService.setAudioEnable(isEnable);
	}

	@Override
	public void onAttachActivity(Activity activity) {
		stopForeground();
	}

	@Override
	public void onDeathActivity(Activity activity) {
		// The notification is shown only while the service is still running after the activity
		// goes away.
		if(mCameraService.isRuning()){
			startForeground();
		}
	}
	
	public void checkVideoRuning(boolean runing){
		if(runing){
			startForeground();
		}else{
			stopForeground();
		}
	}
	
	public void startForeground() {
		// Uses the same id 100 as AliveService, so calling it again replaces the existing
		// notification.
		mCameraService.startForeground(100, notification(mCameraService.getString(R.string.runing_background)));
	}

	public void stopForeground() {
		mCameraService.stopForeground(true);
	}
	
	public void acquireScreenLock(){
		// No timeout is given, so the lock is held until releaseScreenLock.
		mScreenLock.acquire();
	}
	
	public void releaseScreenLock(){
		if(mScreenLock.isHeld()){
			mScreenLock.release();
		}
	}

	@Override
	public void onRunChanged(boolean running) {
		if(running){
			acquireScreenLock();
		}else{
			// Stopping a run releases the CPU lock and also drops the foreground notification.
			releaseScreenLock();
			stopForeground();
		}
	}
}
