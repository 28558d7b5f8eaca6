/*
 * Listens to the accelerometer only while the host activity is resumed and forwards each reading
 * to every plugin of that activity implementing OnSensorChangedPlugin. The SensorManager is taken
 * once, from the application context, when the plugin is built.
 */
package com.garbenor.gallery.video;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.garbenor.core.ActivityBasePlugin;
import com.garbenor.core.ActivityPlugin;
import com.garbenor.core.BaseActivity;
import com.garbenor.core.XApplication;

public class SensorActivityPlugin extends ActivityPlugin<BaseActivity> implements SensorEventListener{

	SensorManager mSensorManager;
	
	public SensorActivityPlugin() {
		mSensorManager = (SensorManager) XApplication.getApplication().getSystemService(
                Context.SENSOR_SERVICE);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		Sensor gsensor = mSensorManager
                .getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        // SENSOR_DELAY_UI sets the delivery rate; registration is undone in onPause so readings
        // stop while the activity is paused.
        mSensorManager.registerListener(this, gsensor,
                SensorManager.SENSOR_DELAY_UI);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		mSensorManager.unregisterListener(this);
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
		
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		// The plugin list is fetched on every event, so plugins registered after onResume still
		// receive readings.
		for(OnSensorChangedPlugin p:mActivity.getPlugins(OnSensorChangedPlugin.class)){
			p.onSensorChanged(event);
		}
	}
	
	public interface OnSensorChangedPlugin extends ActivityBasePlugin{
		public void onSensorChanged(SensorEvent event);
	}

}
