package com.garbenor.camera;

import android.os.Environment;

import com.garbenor.core.XApplication;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Names of the files the camera writes. Pictures and videos go to DCIM/Camera.
 */
public class CameraFile {

	public static String DCIM_FilePath = Environment.getExternalStorageDirectory().toString() + "/DCIM";
	
	/**
	 * A name from the current time, down to the millisecond so quick shots get different names,
	 * followed by the suffix (which brings its dot), e.g. "20240131_142501_123.jpg".
	 */
	public static String formatFile(String suffix){
		return new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date()) + suffix;
	}
	
	private static String getCameraFolderPath(){
		return DCIM_FilePath + "/Camera";
	}
	
	public static String generatePictureFilePath(){
		return getCameraFolderPath() + "/IMG_" + formatFile(".jpg");
	}
	
	public static String generateVideoFilePath(){
		return getCameraFolderPath() + "/VID_" + formatFile(".mp4");
	}
	
	/**
	 * A file for the camera service's recording (its only user records a video into it).
	 */
	public static String generateCameraFilePath(){
		return generateVideoFilePath();
	}
	
	/**
	 * A JPEG in the app's cache folder, for a picture that is only sent (a cover), not kept.
	 */
	public static String generateCameraTempFilePath(){
		return XApplication.getApplication().getCacheDir().getAbsolutePath() + "/TMP_" + formatFile(".jpg");
	}
}
