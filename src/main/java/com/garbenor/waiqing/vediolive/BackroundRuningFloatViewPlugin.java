/*
 * Activity plugin for OnLiveCameraActivity that manages the floating view and reacts to phone
 * calls. On attach it builds a FloatViewManager and registers call listeners. An answered or
 * outgoing call closes the video. A call ringing while video runs lowers the ring volume to 30% of
 * maximum, and the next idle state restores it. The public methods switch the floating view
 * between its styles, and resume or destroy hide it. onDestroy unregisters both listeners, so
 * attach must have run first.
 */
package com.garbenor.waiqing.vediolive;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.garbenor.core.ActivityPlugin;
import com.garbenor.core.BaseActivity;
import com.garbenor.core.Event;

//后台运行插件
public class BackroundRuningFloatViewPlugin extends ActivityPlugin<OnLiveCameraActivity> implements BaseActivity.OnActivityEventEndPlugin{
	
	private FloatViewManager floatview;
	
	private BroadcastReceiver receiver;
	
	private AudioManager audioManager;
	
	/**
	 * Ring volume read at attach and read again when a call rings during video, then restored on
	 * idle.
	 */
	private int old_ring = 0;
	
	/**
	 * Set only when this plugin lowered the ring volume, so idle restores it only after that.
	 */
	private boolean ring_lowered = false;
	
	private PhoneStateListener listener;
	
	@Override
	protected void onAttachActivity(OnLiveCameraActivity activity){
		super.onAttachActivity(activity);
		VedioLiveDebugLog.write("BackroundRuningFloatViewPlugin onAttachActivity");
		// Created after super.onAttachActivity so that mActivity is already set.
		floatview = new FloatViewManager(mActivity);
		
		audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
		old_ring = audioManager.getStreamVolume(AudioManager.STREAM_RING);
		TelephonyManager telephonyManager =  (TelephonyManager)mActivity.getSystemService(Context.TELEPHONY_SERVICE);
		listener = new PhoneStateListener() {
		    @Override
		    public void onCallStateChanged(int state, String number) {
		        switch(state){
		        case TelephonyManager.CALL_STATE_IDLE:
		        	// Restores the volume only if it changed since it was lowered.
		        	if(ring_lowered && audioManager.getStreamVolume(AudioManager.STREAM_RING) != old_ring){
		        		audioManager.setStreamVolume(AudioManager.STREAM_RING, old_ring, 0);	
		        	}
		        	ring_lowered = false;
		            break;
		        case TelephonyManager.CALL_STATE_OFFHOOK:
		        	// Answering a call closes the video whether or not it was running.
		        	mActivity.closeVideo();
		            break;
		        case TelephonyManager.CALL_STATE_RINGING:
		        	if(mActivity.isVideoRuning()){
		        		old_ring = audioManager.getStreamVolume(AudioManager.STREAM_RING);
		        		// For example, a maximum of 7 gives (int) 2.1 = 2.
		        		audioManager.setStreamVolume(AudioManager.STREAM_RING, (int) (audioManager.getStreamMaxVolume(AudioManager.STREAM_RING) * 0.3), 0);
		        		ring_lowered = true;
		        	}
		            break;
		        }
		        super.onCallStateChanged(state, number);
		    }
		};
		//去电时关闭视频
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(Intent.ACTION_NEW_OUTGOING_CALL);
		receiver=new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				// Closes the video as soon as an outgoing call is placed.
				mActivity.closeVideo();
			}
		};
		mActivity.registerReceiver(receiver, intentFilter);
		telephonyManager.listen(listener, PhoneStateListener.LISTEN_CALL_STATE);
	}
	@Override
	protected void onDestroy() {
		// Unregisters the receiver and call listener and hides the floating view before the base
		// class tears down.
		mActivity.unregisterReceiver(receiver);
		((TelephonyManager)mActivity.getSystemService(Context.TELEPHONY_SERVICE)).listen(listener, PhoneStateListener.LISTEN_NONE);
		StopBackroundRuning();
		super.onDestroy();
		VedioLiveDebugLog.write("BackroundRuningFloatViewPlugin onDestroy");
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Coming back to the foreground always hides the floating view.
		StopBackroundRuning();
		VedioLiveDebugLog.write("BackroundRuningFloatViewPlugin onResume");
	}

	@Override
	protected void onPause() {
		super.onPause();
		VedioLiveDebugLog.write("BackroundRuningFloatViewPlugin onPause");
	}

	@Override
	public void onActivityEventEnd(Event event) {

	}
	
	public void OpeningBackroundRuning(String name){
		VedioLiveDebugLog.write("BackroundRuningFloatViewPlugin 1");
		floatview.showPopupWindowWithOpenBackLive(name);
	}
	/**
	 * 后台运行时断开连接的样式
	 */
	public void CloseingBackroundRuning(){
		VedioLiveDebugLog.write("BackroundRuningFloatViewPlugin 2");
		floatview.showPopupWindowWithCloseBackLive();
	}
	/**
	 * 启动悬浮框
	 */
	public void StartBackroundRuning(){
		VedioLiveDebugLog.write("BackroundRuningFloatViewPlugin 3");
		floatview.showPopupWindowWithBackLive();
	}
	/**
	 * 关闭悬浮框
	 */
	public void StopBackroundRuning(){
		VedioLiveDebugLog.write("BackroundRuningFloatViewPlugin 4");
		floatview.hidePopupWindow();
	}
	
	public void StartBackroundRecordRuning(){
		VedioLiveDebugLog.write("BackroundRuningFloatViewPlugin 5");
		floatview.showPopupWindowWithRecord();
	}
	public boolean isShown(){
		// isShown is a Boolean object, so null counts as not shown.
		return floatview.isShown != null && floatview.isShown;
	}
}
