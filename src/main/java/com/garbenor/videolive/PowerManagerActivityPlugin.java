/*
 * Keeps the camera screen on while it is in use, and lets the proximity sensor and an idle timeout
 * turn it off. Proximity readings come in through onSensorChanged and go to onPowerSensorChanged.
 * A reading of 0 schedules the proximity wake lock after a delay; any other reading releases it
 * and restarts the idle timer. The idle timer, touches and video start or stop all share one
 * window flag, FLAG_KEEP_SCREEN_ON, and one non-counted partial wake lock, which they add or clear
 * together. The sensor and timers run only while isPowerOn holds; onPause stops them and onResume
 * replays the last reading.
 */
package com.garbenor.videolive;

import android.annotation.SuppressLint;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.view.WindowManager;

import com.garbenor.core.ActivityPlugin;
import com.garbenor.util.XbLog;
import com.garbenor.videolive.utils.XUtils;
import com.garbenor.videolive.video.OnVideoListenerPlugin;
import com.garbenor.waiqing.vediolive.OnLiveCameraActivity;

@SuppressWarnings("deprecation")
public class PowerManagerActivityPlugin extends ActivityPlugin<OnLiveCameraActivity> implements SensorActivity.OnSensorChangedPlugin,
	GestureDetectorActivityPlugin.OnTounchToggleListener,OnVideoListenerPlugin{
	
	static final String tag = "PowerManagerActivityPlugin";
	/**
	 * Idle timeout in milliseconds. The proximity acquire waits mDelayTime/30, which is 2000 ms.
	 */
	static final long mDelayTime = 60000;
    boolean mIsPause;
    PowerManager mPowerManager;
    WakeLock mUpWakeLock;
	SensorActivity mSensorActivity;
	WakeLock mSensorWakeLock,mScreenLock;
	boolean mIsSensorScreenOn;
	/**
	 * Last proximity reading as an int. It is -1 until the first event, so a resume before any
	 * reading takes the non-zero branch and releases the proximity lock.
	 */
	int mResult = -1;
	
	@Override
	protected void onAttachActivity(OnLiveCameraActivity activity) {
		super.onAttachActivity(activity);
		XbLog.i(tag, "onAttachActivity");
		mSensorActivity =SensorActivity.get(activity);
        mPowerManager = (PowerManager)activity.getSystemService(Context.POWER_SERVICE);
        mUpWakeLock = mPowerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK
          |PowerManager.ACQUIRE_CAUSES_WAKEUP, "SCREEN_DIM_WAKE_LOCK");
        mScreenLock = mPowerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "SCREEN_LOCK");
        // Not reference counted, so the repeated acquire calls in resetScreenTime, onVideoRuning
        // and mRequestLockScreen do not stack, and one release frees the lock.
        mScreenLock.setReferenceCounted(false);
        mSensorWakeLock = mPowerManager.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "PROXIMITY_SCREEN_OFF_WAKE_LOCK");
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		mIsPause=false;
		XbLog.i(tag, "onResume");
		if(!mPowerManager.isScreenOn())
			turnOnScreen();
		if(isPowerOn()){
			// Replays the reading saved before the pause, so the proximity state is applied again
			// before the sensor restarts.
			onPowerSensorChanged(mResult);
			mSensorActivity.start();
			resetScreenTime();
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// The pending acquire and the sensor stop here; onResume replays the last reading and
		// starts the sensor again.
		if(isPowerOn()){
			mActivity.removeCallbacks(mAcquireSensorScreen);
			releaseSensorScreen();
			removeLockScreenTime();
			mScreenLock.release();
			mSensorActivity.release();
			XbLog.i(tag, "onPause");
		}
		mIsPause=true;
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		releaseSensorScreen();
		removeLockScreenTime();
		mScreenLock.release();
		mSensorActivity.release();
	}
	
    @SuppressLint("Wakelock")
    public void turnOnScreen(){
        try{
            // With ACQUIRE_CAUSES_WAKEUP, acquiring wakes the screen. Releasing at once leaves it
            // to the normal screen timeout.
            mUpWakeLock.acquire();
            mUpWakeLock.release();
            XbLog.i(tag, "turnOnScreen");
        }
        catch(Exception e){
        	XbLog.i(tag, "turnOnScreen Exception:"+e.getMessage());
            e.printStackTrace();
        }
    }
	
	@SuppressLint("Wakelock")
	public void acquireSensorScreen(){
	    try{
	        // mIsSensorScreenOn turns repeat calls into no-ops, so both the posted runnable and
	        // moveTaskToBackAndSensorScreen can call this.
	        if(mIsSensorScreenOn)
	            return;
	        if(mSensorWakeLock.isHeld())
	            mSensorWakeLock.release();
	        mSensorWakeLock.acquire();
	        mIsSensorScreenOn=true;
	        // Records the covered state as 0.0 in the activity intent extra; releaseSensorScreen
	        // writes 1.0.
	        setProximityValue(0.0f);
	        XbLog.i(tag, "acquireSensorScreen ");
	    }
	    catch(Exception e){
	    	XbLog.i(tag, "acquireSensorScreen Exception:"+e.getMessage());
	        e.printStackTrace();
	    }
	}
	
	public void releaseSensorScreen(){
	    try{
	        if(mIsSensorScreenOn){
	            if(mSensorWakeLock.isHeld())
	                mSensorWakeLock.release();
	            mIsSensorScreenOn=false;
	        }
	        setProximityValue(1.0f);
	        XbLog.i(tag, "releaseSensorScreen ");
	    }
	    catch(Exception e){
	    	XbLog.i(tag, "releaseSensorScreen Exception:"+e.getMessage());
	        e.printStackTrace();
	    }
	    // Runs even when the release threw, so every release restores the keep-on flag and
	    // restarts the idle countdown.
	    resetScreenTime();
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
        if(event.sensor.getType()== Sensor.TYPE_PROXIMITY){
            float f = event.values[0];
            // Drops repeated values. A stored 5 equals a new 5.0f, so a steady reading does
            // nothing.
            if(mResult==f)
            	return;
            onPowerSensorChanged(mResult=(int)f);
        }
    }
	
	public void onPowerSensorChanged(int result){
    	XbLog.i(tag, "onPowerSensorChanged result:"+result);
        // Each new reading first cancels the pending acquire and the pending move to background,
        // so only a reading held for the full delay takes effect.
        mActivity.removeCallbacks(mAcquireSensorScreen);
        removeCameraDelay();
        // Example: covering the sensor gives 0, and the acquire is posted for 2000 ms later.
        // Uncovering within that time gives a non-zero value, which cancels it.
        if(result==0){
            if(mActivity.isResume())
            	mActivity.postDelayed(mAcquireSensorScreen, mDelayTime/30);
        }
        else{
            releaseSensorScreen();
            // While paused, a non-zero reading also stops the sensor.
            if(mIsPause)
            	mSensorActivity.release();
        }
	}
	
    // stores the current proximity state in the activity's intent
    public void setProximityValue(float f){
    	mActivity.getIntent().putExtra("proximity", f);
    }
    
    private Runnable mAcquireSensorScreen=new Runnable(){
		@Override
		public void run() {
			// Guards against acting after the activity has finished, since the handler may still
			// hold this runnable.
			if(isActivityAvailable()){
				acquireSensorScreen();
				// With no video running, the task goes to the background after another 60000 ms,
				// unless a new reading cancels it first.
				if(!mActivity.isVideoRuning())
					pauseCameraDelay();
			}
		}
    };
    
    public boolean isActivityAvailable(){
		return mActivity!=null&&!mActivity.isFinishing();
    }
    
    private Runnable mRequestLockScreen=new Runnable(){
        @Override
        public void run() {
            if(isActivityAvailable()){
            	XbLog.i(tag, "clear FLAG_KEEP_SCREEN_ON");
            	// Fires after mDelayTime without a touch. A running video keeps the screen on;
            	// otherwise the flag and lock are dropped so the system may turn the screen off.
            	if(mActivity.isVideoRuning()){
            		mScreenLock.acquire();
            		mActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            	}else{
            		mScreenLock.release();
            		mActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            	}
            }
        }
    };
    
    public void removeLockScreenTime(){
		mActivity.removeCallbacks(mRequestLockScreen);
		// Also cancels a pending move to background.
		removeCameraDelay();
    }
    
    public void resetScreenTime(){
    	// Keeps the screen on now. With video running no timeout is needed; otherwise the 60000 ms
    	// countdown restarts.
    	mActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    	mScreenLock.acquire();
		if(mActivity.isVideoRuning())
			removeLockScreenTime();
		else
			requestLockScreenDelay();
    }

	@Override
	public void onTounchToggle(boolean finger) {
		resetScreenTime();
	}
	
	private Runnable mCheckPower=new Runnable(){
		public void run() {
			if(isActivityAvailable())
				moveTaskToBackAndSensorScreen();
		}
	};
	
	private Runnable mCameraPause=new Runnable(){
		public void run() {
			if(isActivityAvailable())
				moveTaskToBackAndSensorScreen();
		}
	};
	
	private void removeCameraDelay(){
		mActivity.removeCallbacks(mCameraPause);
	}

	private void pauseCameraDelay(){
		mActivity.removeCallbacks(mCameraPause);
		mActivity.postDelayed(mCameraPause, mDelayTime);
	}
	
	public void checkPower() {
		if(XUtils.isPowerClose(mActivity)){
			moveTaskToBackAndSensorScreen();
            XbLog.i(tag, "checkPower");
		}
	}
	
	public void moveTaskToBackAndSensorScreen(){
		mActivity.moveTaskToBack(true);
		acquireSensorScreen();
		XbLog.i(tag, "moveTaskToBack");
	}
	
	public boolean isPowerClose(){
		return XUtils.isPowerClose(mActivity);
	}
	
	public boolean isPowerOn(){
		return !isPowerClose();
	}

	@Override
	public void onVideoRuning(boolean runing) {
		// When recording starts with power closed, only the keep-on flag is cleared. Otherwise the
		// screen is pinned on and the idle timeout is cancelled.
		if(runing){
			if(XUtils.isPowerClose(mActivity))
				mActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			else{
				mActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				mScreenLock.acquire();
				removeLockScreenTime();
			}
		}else{
			// On stop the lock is freed first. Then, with power closed, checkPower sends the task
			// back; otherwise the idle countdown restarts.
			mScreenLock.release();
			if(XUtils.isPowerClose(mActivity)){
				checkPower();
			}else{
				resetScreenTime();
			}
		}
	}

    public void requestLockScreenDelay(){
        // Removing the callback first keeps at most one pending timeout, so each call restarts the
        // full 60000 ms.
        mActivity.removeCallbacks(mRequestLockScreen);
        mActivity.postDelayed(mRequestLockScreen, mDelayTime);
    }
}
