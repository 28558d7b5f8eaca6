/*
 * Wraps the proximity sensor for one activity and forwards each reading to every plugin of that
 * activity that implements OnSensorChangedPlugin. get returns the instance already registered on
 * the activity, or registers a new one, so all callers share one listener. start registers it at
 * the normal rate, and release unregisters it; release also runs on destroy.
 */
package com.garbenor.videolive;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.garbenor.core.ActivityBasePlugin;
import com.garbenor.core.ActivityPlugin;
import com.garbenor.core.BaseActivity;

import java.util.Collection;

public class SensorActivity extends ActivityPlugin<BaseActivity> implements SensorEventListener {
	
	SensorManager mSensorManager;
	boolean mIsOpen;
	
	/**
	 * Checks for an existing instance first. The private constructor leaves this as the only way
	 * to create one.
	 */
	public static SensorActivity get(BaseActivity activty){
		Collection<SensorActivity> list = activty.getPlugins(SensorActivity.class);
		if(list.iterator().hasNext())
			return list.iterator().next();
		else{
			SensorActivity sensor = new SensorActivity();
			activty.registerPlugin(sensor);
			return sensor;
		}
	}
	
	private SensorActivity(){}
	
	@Override
	protected void onAttachActivity(BaseActivity activity) {
		super.onAttachActivity(activity);
		mSensorManager = (SensorManager)activity.getSystemService(Context.SENSOR_SERVICE);
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		release();
	}

	public boolean isOpened(){
		return mIsOpen;
	}
	
    public void start() {
        Sensor proximity = mSensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
        mSensorManager.registerListener(this, proximity, SensorManager.SENSOR_DELAY_NORMAL);
        mIsOpen=true;
    }
    
    public void release() {
        try {
        	// Unregisters every sensor for this listener and can be called when not started. Any
        	// exception is only printed.
        	mSensorManager.unregisterListener(this);
            mIsOpen=false;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
		
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		// Events that arrive after the activity is gone or finishing are dropped.
		if(mActivity==null||mActivity.isFinishing())
			return;
		for(OnSensorChangedPlugin plugin:mActivity.getPlugins(OnSensorChangedPlugin.class)){
			plugin.onSensorChanged(event);
		}
	}
	
	public static interface OnSensorChangedPlugin extends ActivityBasePlugin{
		public void onSensorChanged(SensorEvent event);
	}
}
