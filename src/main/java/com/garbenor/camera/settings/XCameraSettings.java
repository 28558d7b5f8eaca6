package com.garbenor.camera.settings;

import android.content.Context;
import android.content.SharedPreferences;

import com.garbenor.core.XApplication;

/**
 * The camera's stored settings. Sizes are kept as "WxH".
 */
public class XCameraSettings {
	
	static final String KEY_PICTURE_SIZE = "key_picture_size";
	static final String KEY_VIDEO_SIZE = "key_video_size";
	static final String KEY_SOUND = "key_sound";
	static final String KEY_SUPPORT_WATER = "key_support_water";
	
	/**
	 * Used while no video size has been stored; it must always parse as "WxH".
	 */
	static final String DEFAULT_VIDEO_SIZE = "1280x720";

	public static SharedPreferences getSharedPreferences(){
		return XApplication.getApplication().getSharedPreferences("camera_settings", Context.MODE_PRIVATE);
	}
	
	public static String readStringSetting(String key,String defValue){
		return getSharedPreferences().getString(key, defValue);
	}
	
	public static void setStringSetting(String key,String value){
		getSharedPreferences().edit().putString(key, value).commit();
	}
	
	/**
	 * "" while none is stored, which makes XCamera take the largest size the camera offers.
	 */
	public static String getPictureSize(){
		return readStringSetting(KEY_PICTURE_SIZE, "");
	}
	
	public static void setPictureSize(String size){
		setStringSetting(KEY_PICTURE_SIZE, size);
	}
	
	/**
	 * Stores the size only while none is stored yet.
	 */
	public static void setDefaultPictureSize(String size){
		if(!getSharedPreferences().contains(KEY_PICTURE_SIZE)){
			setPictureSize(size);
		}
	}
	
	public static String getVideoSize(){
		return readStringSetting(KEY_VIDEO_SIZE, DEFAULT_VIDEO_SIZE);
	}
	
	public static void setVideoSize(String size){
		setStringSetting(KEY_VIDEO_SIZE, size);
	}
	
	public static void setDefaultVideoSize(String size){
		if(!getSharedPreferences().contains(KEY_VIDEO_SIZE)){
			setVideoSize(size);
		}
	}
	
	/**
	 * The shutter sound; on until switched off.
	 */
	public static boolean soundEnable(){
		return getSharedPreferences().getBoolean(KEY_SOUND, true);
	}
	
	public static void switchSound(boolean enable){
		getSharedPreferences().edit().putBoolean(KEY_SOUND, enable).commit();
	}
	
	/**
	 * Whether the camera last opened stamps a watermark itself.
	 */
	public static boolean isSupportWater(){
		return getSharedPreferences().getBoolean(KEY_SUPPORT_WATER, false);
	}
	
	public static void switchWaterSupport(boolean support){
		getSharedPreferences().edit().putBoolean(KEY_SUPPORT_WATER, support).commit();
	}
}
