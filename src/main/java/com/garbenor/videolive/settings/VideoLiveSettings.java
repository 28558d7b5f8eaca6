/*
 * Keeps the video-live options in the shared preferences that XCameraSettings supplies: capture
 * way, the 30 reminder sound and the watermark flag. Each setter commits synchronously, so a
 * getter called right after it sees the new value.
 */
package com.garbenor.videolive.settings;

import com.garbenor.camera.settings.XCameraSettings;
import com.garbenor.waiqing.vediolive.VedioLiveApplication;

public class VideoLiveSettings extends XCameraSettings{
	public static final String Video_preview = "video_preview";
	public static final String Video_local = "video_local";// 录像
	public 	static final String Video_Way_def = Video_local;

	public static void setVideoWay(String videoWay){
		getSharedPreferences().edit()
		.putString("key_video_way", videoWay)
		.commit();
		
	}
	
	/**
	 * Writes only when the key has never been stored, so calling it at every start keeps a value
	 * the user already chose.
	 */
	public static void setDefaultVideoWay(String videoWay){
		if(!getSharedPreferences().contains("key_video_way")){
			setVideoWay(videoWay);
		}
	}
	
	/**
	 * Falls back to Video_local while nothing is stored.
	 */
	public static String getVideoWay(){
		return getSharedPreferences().getString("key_video_way", Video_Way_def);
	}
	
	public static final String Video_Remind_30 = "video_remind_30";
	
	
	/**
	 * Defaults to on until switch30Sound has stored a value.
	 */
	public static boolean sound30Enable(){
		return getSharedPreferences().getBoolean(Video_Remind_30, true);
	}

	public static void switch30Sound(boolean enable){
		getSharedPreferences().edit()
		.putBoolean(Video_Remind_30, enable)
		.commit();
	}
	public static final String V_Quality = "v_quality";
	
	public static final String Video_Water="video_water";
	/**
	 * Until switchWater stores a value, the default comes from whether the ROM supports record
	 * watermarks; after that the stored value always wins.
	 */
	public static boolean isCameraWaterOn() {
		return getSharedPreferences().getBoolean(Video_Water,VedioLiveApplication.isRomSupportRecordWater());
	}
	
	public static void switchWater(boolean b) {
		getSharedPreferences().edit().putBoolean(Video_Water, b).commit();
	}
}
