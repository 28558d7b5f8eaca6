/*
 * Tracks device orientation for camera screens through one process-wide OrientationEventListener.
 * Each sensor reading is shifted by 90 and rounded by CameraUtil.roundOrientation, and listeners
 * are called only when the rounded value differs from the last one. getRotation turns that last
 * value into a rotation that depends on the configuration orientation, the API level and which way
 * the current camera faces.
 */
package com.garbenor.camera;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.hardware.Camera;
import android.os.Build;
import android.view.OrientationEventListener;

import com.garbenor.core.XApplication;
import com.garbenor.util.XbLog;

import java.util.ArrayList;
import java.util.List;

public class CameraOrientationManager{

	static final String tag = CameraOrientationManager.class.getSimpleName();
	
	private static CameraOrientationManager sInstance;
	
	OrientationEventListener mOrientationListener;
	/**
	 * Last rounded orientation; it starts at 0, so a first reading that rounds to 0 produces no
	 * callback.
	 */
	int mLastOrientation;
	List<OrientationchangedListener> mOrientationchangedListeners;
	Context mContext = XApplication.getApplication();
	
	/**
	 * Creates the instance lazily; the creation is not synchronized.
	 */
	public static CameraOrientationManager get(){
		if(sInstance == null){
			sInstance = new CameraOrientationManager();
		}
		return sInstance;
	}
	
	private CameraOrientationManager(){
		mOrientationListener = new OrientationEventListener(mContext) {
			
			@Override
			public void onOrientationChanged(int orientation) {
				// An unknown orientation (device flat) passes through unshifted. Other readings
				// are shifted by 90 before rounding.
				if(orientation != OrientationEventListener.ORIENTATION_UNKNOWN){
					orientation += 90;
				}
				int degrees = CameraUtil.roundOrientation(orientation);
				if(degrees != mLastOrientation){
					mLastOrientation = degrees;
					onOrientationchanged(degrees);
				}
			}
		};
	}
	
	public void enable(){
		mOrientationListener.enable();
	}
	
	public void disable(){
		mOrientationListener.disable();
	}
	
	public void enable(OrientationchangedListener l){
		addOrientationchangedListener(l);
		enable();
	}
	
	public void disable(OrientationchangedListener l){
		// Turns the sensor off even if other listeners are still registered.
		mOrientationListener.disable();
		removeOrientationchangedListener(l);
	}
	
	public void onOrientationchanged(int degrees){
		XbLog.i(tag, "onOrientationchanged"+degrees);
		if(mOrientationchangedListeners != null){
			// Listeners must not add or remove themselves during this loop, because changing an
			// ArrayList while iterating it throws ConcurrentModificationException.
			for(OrientationchangedListener l:mOrientationchangedListeners){
				l.onOrientationchanged(degrees);
			}
		}
	}
	
	public int getOrientation(){
		return mLastOrientation;
	}
	
	@SuppressLint("NewApi")
	public int getRotation(){
		int rotation = 0;
		Configuration conf = mContext.getResources().getConfiguration();
		// In landscape configuration, the rotation is always 0.
		if (conf.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			return 0;
		}
		if(Build.VERSION.SDK_INT > 9){
			// A last orientation of -1 leaves the rotation at 0.
			if(mLastOrientation != -1){
				int orientation = mLastOrientation;
				Camera.CameraInfo info = new Camera.CameraInfo();
				Camera.getCameraInfo(XCamera.getCameraId(), info);
			
				if(info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT){
					// Front camera: with info.orientation 270 and orientation 90, (270+90+90)%360
					// = 90, and the mirror step turns that into 270.
					rotation = (info.orientation  + orientation + 90) % 360;
					rotation = (360 - rotation) % 360;  // compensate the mirror
				}else{ // back-facing
					// The back camera uses the last orientation directly.
					rotation = orientation;
				}
			}
		}else{
			//only allow for portrait
			rotation = 90;
		}
		return rotation;
	}
	
	public void addOrientationchangedListener(OrientationchangedListener l){
		if(mOrientationchangedListeners == null){
			mOrientationchangedListeners = new ArrayList<OrientationchangedListener>();
		}
		mOrientationchangedListeners.add(l);
	}
	
	public void removeOrientationchangedListener(OrientationchangedListener l){
		if(mOrientationchangedListeners != null){
			mOrientationchangedListeners.remove(l);
		}
	}
	
	public void clearOrientationchangedListener(){
		if(mOrientationchangedListeners != null){
			mOrientationchangedListeners.clear();
		}
	}
	
	public interface OrientationchangedListener{
		void onOrientationchanged(int degrees);
	}
}
