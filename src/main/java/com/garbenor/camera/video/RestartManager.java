package com.garbenor.camera.video;

import android.content.Context;
import android.content.SharedPreferences;

import com.garbenor.core.XApplication;

/**
 * Remembers, across a restart of the service or the process, which recordings were running, so
 * they can be started again.
 */
public class RestartManager {
	
	static final String KEY_VIDEO_RUN = "video_run";
	
	static SharedPreferences getSharedPreferences(){
		return XApplication.getApplication().getSharedPreferences("camera_restart", Context.MODE_PRIVATE);
	}

	public static void setRestart(boolean run){
		setRestart(KEY_VIDEO_RUN, run);
	}
	
	public static boolean needRestart(){
		return isRestart(KEY_VIDEO_RUN);
	}
	
	public static void setRestart(String key,boolean run){
		getSharedPreferences().edit().putBoolean(key, run).commit();
	}
	
	public static boolean isRestart(String key){
		return getSharedPreferences().getBoolean(key, false);
	}
	
	/**
	 * Forgets every flag, so nothing is started again.
	 */
	public static void reset(){
		getSharedPreferences().edit().clear().commit();
	}
}
