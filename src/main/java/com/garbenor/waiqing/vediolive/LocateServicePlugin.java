/*
 * Runs location requests for VideoLiveService while an activity is bound or the service is
 * running, and passes each fix on. requestGetLocation starts GPS-priority updates and schedules
 * itself again in three minutes on the main handler. The first fix that reaches onLocationChanged
 * is written to the service, stops the updates and is handed to every LocationChangedServicePlugin
 * the service holds. Location is therefore refreshed about every three minutes rather than
 * streamed, and cancelLocation stops both the schedule and any pending request.
 */
package com.garbenor.waiqing.vediolive;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.text.TextUtils;

import com.amap.api.location.AMapLocation;
import com.garbenor.camera.CameraBasePlugin;
import com.garbenor.camera.CameraService;
import com.garbenor.camera.CameraServicePlugin;
import com.garbenor.core.XApplication;
import com.garbenor.map.LocationListener;
import com.garbenor.map.LocationManagerProxy;
import com.garbenor.map.MapException;
import com.garbenor.map.XLocation;
import com.garbenor.util.XbLog;

import java.util.Collection;

public class LocateServicePlugin implements CameraServicePlugin<VideoLiveService>, CameraService.BindActivityPlugin{
    
    public static final int PRIORITY_HIGH_ACCURACY = 1;//gps
    public static final int PRIORITY_BALANCED_POWER_ACCURACY = 2;
    public static final int PRIORITY_PASSIVE = 3;
    
    /**
     * Implemented by other service plugins that want each fix after the service has stored it.
     */
    public static interface LocationChangedServicePlugin extends CameraBasePlugin{
    	public void onLocationChanged(XLocation location);
    }
    
    Handler mMainHandler = XApplication.getMainThreadHandler();
    
    LocationManagerProxy mAmapLocationManager;
    private XBLocationListener mAmapLocationListener;
    /**
     * True between a request and its removal; lets removeLocationUpdates skip the call when
     * nothing is pending.
     */
    volatile boolean mIsLocating;
    VideoLiveService mVideoLiveService;
    long mLastLocateTime;
    
    Runnable mRefreshLocation = new Runnable() {
		
		@Override
		public void run() {
			requestGetLocation();
		}
	};
    
    private class XBLocationListener implements LocationListener{

    	@Override
		public void onLocationChanged(XLocation location) {
			LocateServicePlugin.this.onLocationChanged(location);
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
			
		}

		@Override
		public void onProviderEnabled(String provider) {
			
		}

		@Override
		public void onProviderDisabled(String provider) {
			
		}
    }
    
    @Override
    public void onAttachService(VideoLiveService service) {
        mVideoLiveService = service;
        mAmapLocationManager = LocationManagerProxy.getInstance(service);
		mAmapLocationListener = new XBLocationListener();
    }

    @Override
    public void onServiceDestory() {
        cancelLocation();
    }

    @Override
    public void onAttachActivity(Activity activity) {
        requestGetLocation();
    }

    @Override
    public void onDeathActivity(Activity activity) {
        // While the service keeps running, locating continues after the activity is gone.
        if (!mVideoLiveService.isRuning()) {
            cancelLocation();
        }
    }

    public void requestGetLocation() {
        // Uses a 5000 ms minimum interval and a 5 m minimum distance. Removing the callback before
        // posting keeps only one refresh pending: two calls a minute apart still give a single run
        // 180000 ms after the second.
        requestLocaitonUpdates(PRIORITY_HIGH_ACCURACY, 5 * 1000, 5);
        mMainHandler.removeCallbacks(mRefreshLocation);
        mMainHandler.postDelayed(mRefreshLocation, 3 * 60 * 1000);
    }

    public void cancelLocation() {
        mMainHandler.removeCallbacks(mRefreshLocation);
        removeLocationUpdates();
    }

	public void requestLocaitonUpdates(int priority,long minTime,float minDistance) {
        XApplication.getLogger().warning("=== requestLocationUpdates [" + priority + "," + minTime + "," + minDistance + "] ===");
        mLastLocateTime = SystemClock.elapsedRealtime();
        mIsLocating = true;
        // Priority 1 maps to gps, 2 to network and 3 to passive; any other value falls back to
        // network.
        if (priority == PRIORITY_HIGH_ACCURACY) {
            requestLocationUpdates("gps", minTime, minDistance);
        } else if (priority == PRIORITY_BALANCED_POWER_ACCURACY) {
            requestLocationUpdates("network", minTime, minDistance);
        }else if (priority == PRIORITY_PASSIVE) {
            requestLocationUpdates("passive", minTime, minDistance);
        }else{
            requestLocationUpdates("network", minTime, minDistance);
        }
    }
    
	private void requestLocationUpdates(String provider,long minTime,float minDistance) {
        // The provider string only decides whether GPS is enabled on the manager before the data
        // request.
        if (TextUtils.equals(provider, "gps")) {
        	mAmapLocationManager.setGpsEnable(true);
    	}else {
    		mAmapLocationManager.setGpsEnable(false);
    	}
        
        mAmapLocationManager.requestLocationData("network",
                minTime,
                minDistance,
                mAmapLocationListener);
    }
    
    public void removeLocationUpdates() {
        if (!mIsLocating) {
            return;
        }
        XApplication.getLogger().warning("=== removeLocationUpdates ===");
        mIsLocating = false;
        mAmapLocationManager.removeUpdates(mAmapLocationListener);
    }
    
    protected void onLocationChanged(XLocation location){
    	if (location == null) {
    		return;
    	}
    	
    	MapException e = location.getException();
    	// An error is only logged; the location is still stored and delivered below.
    	if (e != null) {
    		int errorCode = e.getErrorCode();
    		AMapLocation aMapLocation = (AMapLocation) location.getLocation();
    		XbLog.i("location", String.format("errorCode:%s",errorCode));
    		XbLog.i("location", String.format("LocationDetail:%s",aMapLocation.getLocationDetail()));
    	}
    	
    	mVideoLiveService.resetLocation(location);
    	
    	// Stopping after the first fix makes each request one-shot; the refresh runnable starts
    	// the next one.
    	removeLocationUpdates();
    	
    	Collection<LocationChangedServicePlugin> plugins = mVideoLiveService.getPlugins(LocationChangedServicePlugin.class);
    	for (LocationChangedServicePlugin p : plugins) {
			p.onLocationChanged(location);
		}
    }
}
