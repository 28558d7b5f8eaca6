package com.garbenor.utils;

import android.util.Log;

/**
 * Logcat log of the gallery screens.
 */
public class GalleryLog {

	public static void i(String tag,String msg){
		Log.i(tag, msg);
	}
}
