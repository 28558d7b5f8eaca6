package com.garbenor.util;

import android.util.Log;

/**
 * Logcat log of the framework. Unlike its twin MediaLog it writes to no file.
 */
public class XbLog {

	public static void i(String tag,String msg){
		Log.i(tag, msg);
	}
	
	public static void d(String tag,String msg){
		Log.d(tag, msg);
	}
}
