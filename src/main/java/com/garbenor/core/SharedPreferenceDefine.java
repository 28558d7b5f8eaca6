/*
 * Every accessor looks up the application's default preferences again, so XApplication must exist
 * before any use.
 */
package com.garbenor.core;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * App-wide key/value settings, kept in the application's default shared preferences.
 */
public class SharedPreferenceDefine {
	
	private static SharedPreferences getSharedPreferences() {
		return PreferenceManager.getDefaultSharedPreferences(XApplication.getApplication());
	}
	
	public static void setStringValue(String key, String value) {
		// apply updates memory at once and writes to disk in the background, so a following
		// getStringValue already sees the value.
		getSharedPreferences().edit().putString(key, value).apply();
	}
	
	public static String getStringValue(String key, String defValue) {
		return getSharedPreferences().getString(key, defValue);
	}
	
	public static boolean getBooleanValue(String key, boolean defValue) {
		return getSharedPreferences().getBoolean(key, defValue);
	}
	
	public static void remove(String key) {
		getSharedPreferences().edit().remove(key).apply();
	}
}
