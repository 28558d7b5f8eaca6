/*
 * Turns accelerometer readings into a forced screen orientation for video playback. Attaching
 * registers a SensorActivityPlugin on the same activity, which then feeds onSensorChanged. Each
 * reading may update an angle in degrees, and a runnable on the main thread requests landscape or
 * portrait when the angle enters a band, with isPortrait recording the last request.
 */
package com.garbenor.gallery.video;

import android.content.pm.ActivityInfo;
import android.hardware.SensorEvent;

import com.garbenor.core.ActivityPlugin;
import com.garbenor.core.BaseActivity;
import com.garbenor.core.XApplication;

public class VideoSensorActivityPlugin extends ActivityPlugin<BaseActivity> 
		implements SensorActivityPlugin.OnSensorChangedPlugin{

	private boolean isPortrait = true;
	/**
	 * -1 until the first trusted reading; it lies in neither band, so no change is made.
	 */
	private int orientation = -1;
	
	@Override
	protected void onAttachActivity(BaseActivity activity) {
		super.onAttachActivity(activity);
		activity.registerPlugin(new SensorActivityPlugin());
	}
	
	public boolean isPortrait() {
		return isPortrait;
	}
	
	@Override
	public void onSensorChanged(SensorEvent event) {

        float x = -event.values[0];
        float y = -event.values[1];
        float z = -event.values[2];
        // Squared length in the x-y plane; the angle is skipped when z*z exceeds four times it,
        // for example when the device lies nearly flat.
        float magnitude = x * x + y * y;
        // Don't trust the angle if the magnitude is small compared to the z
        // value
        if (magnitude * 4 >= z * z) {
            // Real orientation in degree
            orientation = 90 - Math.round(
                    (float) Math.atan2(-y, x) * (180 / (float) Math.PI));
            // Normalize to 0 - 359 range
            while (orientation >= 360) {
                orientation -= 360;
            }
            while (orientation < 0) {
                orientation += 360;
            }
        }
        // The runnable reads the orientation field when it runs, which may be a newer value than
        // the one computed here.
        XApplication.getMainThreadHandler().post(new Runnable() {
			
			@Override
			public void run() {
		        // Bounds are exclusive, so exactly 0, 225 or 315, and anything from 45 to 225,
		        // leave the requested orientation unchanged.
		        if (orientation > 225 && orientation < 315) {
		            if (isPortrait) {
		        		mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		                isPortrait = false;
		            }
		        } else if (((orientation > 315 && orientation < 360) || (orientation > 0 && orientation < 45))) {
		            if (!isPortrait) {
		                mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		                isPortrait = true;
		            }
		        }				
			}
		});
	}
}
