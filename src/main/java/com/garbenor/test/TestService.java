/*
 * Foreground service that keeps fetching the device location. onCreate posts an ongoing
 * notification whose tap opens OnLiveCameraActivity, then requests a location. Each request
 * schedules the next one on the main-thread handler three minutes later, so lookups repeat until
 * onDestroy cancels both the listener and the pending refresh. Successful results are stored and
 * can be read through getLocation. Binding is not offered, since onBind returns null.
 */
package com.garbenor.test;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;

import com.garbenor.core.XApplication;
import com.garbenor.map.XLocation;
import com.garbenor.map.XLocationManager;
import com.garbenor.util.XbLog;
import com.garbenor.video.R;
import com.garbenor.videolive.settings.VideoLiveSettings;
import com.garbenor.waiqing.vediolive.OnLiveCameraActivity;
import com.garbenor.waiqing.vediolive.VedioLiveApplication;

/**
 *  测试Service
 *  将其作为一个Foreground Service
 */
public class TestService extends Service {
	
	final static String tag = "TestService";
	
	Handler mMainHandler = XApplication.getMainThreadHandler();
    /**
     * This is posted on the main handler to rerun requestGetLocation. It is also the token that
     * removeCallbacks uses to drop a pending refresh.
     */
    Runnable mRefreshLocation = new Runnable() {
		
		@Override
		public void run() {
			TestService.this.requestGetLocation();
		}
	};
	
	
	@Override
	public void onCreate() {
		super.onCreate();
		// The notification posted with id 1000 is removed again by stopForeground(true) in
		// onDestroy.
		startForeground(1000, notification("test"));
		requestGetLocation();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		cancelLocation();
		stopForeground(true);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	public Notification notification(String tickerText){
        final Notification notification = new Notification(R.drawable.ic_launcher, tickerText, System.currentTimeMillis());
        notification.largeIcon= BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher);
        notification.icon = R.drawable.ic_launcher;
        notification.flags |= Notification.FLAG_ONGOING_EVENT;
        
        Bundle bundle = new Bundle();
        Intent i = new Intent(this, OnLiveCameraActivity.class); 
        i.putExtras(bundle);
        // NEW_TASK is required to start an activity from a service context. CLEAR_TOP clears
        // anything above an existing OnLiveCameraActivity instead of stacking a new one.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP); 
        // FLAG_UPDATE_CURRENT replaces the extras of an existing PendingIntent with request code 0
        // rather than keeping the old ones.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
        StringBuffer sb = new StringBuffer();
        sb.append(tickerText);
        notification.setLatestEventInfo(this, getString(R.string.app_name), sb.toString(), contentIntent);
        return notification;
    }
	
	XLocationManager.OnGetLocationListener mGetLocationListener;
	public void requestGetLocation(){
		// One listener is created and reused by every refresh, so cancelLocation can unregister it
		// by reference. Once cancelLocation sets it to null, the next request builds a new one.
		if(mGetLocationListener == null ){
			mGetLocationListener = new XLocationManager.OnGetLocationListener(){

				@Override
				public void onGetLocationFinished(XLocation location,boolean bSuccess) {
					XbLog.i(tag, "onGetLocationFinished");
					// A result is stored only when bSuccess is true and the location is non-null.
					// Failed or empty lookups keep the previous value.
					if(bSuccess&&location != null){
						resetLocation(location);
						XbLog.i(tag, "location: Lat"+location.getLatitude()
								+",Longitude:"+location.getLongitude() );
					}
				}
			};
		}
        // Each request times out after 60000 ms, and setNeedDesc is true for every version except
        // XJ.
        XLocationManager.requestGetLocation(mGetLocationListener, new XLocationManager.LocateParamBuilder()
        																//设置是否后台停止
	 														            .setBackgroundPause(false)
	 														            
	 														            .setAutoClear(true)
	 														            
	 														            .setTimeOut(60000)
	 														            
	 														            .setNeedDesc((VedioLiveApplication.mVersion != VedioLiveApplication.Version.XJ ? true : false)));
        
        // The pending refresh is removed before a new one is posted, so only one stays queued even
        // if this method runs again early. The delay is 3 * 60 * 1000 = 180000 ms.
        mMainHandler.removeCallbacks(mRefreshLocation);
        mMainHandler.postDelayed(mRefreshLocation, 3 * 60 * 1000);
	}

	
	private XLocation location;
	public void resetLocation(XLocation loc){
		location = loc;
			if(isLocalVideoRecording()){
				if(VedioLiveApplication.isRomSupportRecordWater()){
					if(VideoLiveSettings.isCameraWaterOn()){
					}
				}
			}
	}
	
	public XLocation getLocation(){
	    return location;
	}
	
	public void cancelLocation(){
        // A second call does nothing more, because the listener is set to null after cancelling.
        // Removing the queued refresh stops any new request from starting.
        if(mGetLocationListener != null){
            XLocationManager.cancelLocationListener(mGetLocationListener);
        	mGetLocationListener = null;
        }
        mMainHandler.removeCallbacks(mRefreshLocation);
	}
	
	public boolean isLocalVideoRecording(){
		return true;
	}

}
