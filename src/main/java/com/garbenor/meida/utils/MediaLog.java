/*
 * Writes tag-prefixed messages to logcat at info level; i also appends the same text to the
 * "media_i" file logger.
 */
package com.garbenor.meida.utils;

import android.util.Log;

import com.garbenor.core.FileLogger;

public class MediaLog {

	public static void i(String tag,String msg){
		final String m = tag + ":" + msg;
		Log.i(tag, m);
		FileLogger.getInstance("media_i").log(m);
	}
	
	public static void d(String tag, String msg) {
		final String m = tag + ":" + msg;
		Log.i(tag, m);
	}
}
