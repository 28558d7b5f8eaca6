/*
 * Holds the server ip and port, loaded at class init from the saved URL and updated and saved
 * again by setVideoUrl.
 */
package com.garbenor.videolive.video;

import android.text.TextUtils;

import com.garbenor.core.SharedPreferenceDefine;

import java.net.URI;

public class EasyConfig {
	
	private static final String KEY_VIDEO_URL="video_url";
	public static String ip = "203.0.113.10";
	
	public static String port = "554";
	static{
		String url = SharedPreferenceDefine.getStringValue(KEY_VIDEO_URL, null);
		praseUrl(url);
	}
	
	public static void setVideoUrl(String url){
		praseUrl(url);
		SharedPreferenceDefine.setStringValue(KEY_VIDEO_URL, url);
	}
	
	private static void praseUrl(String url){
		if (TextUtils.isEmpty(url)){
			return;
		}
		try {
			URI u =  URI.create(url);
			if (u.getHost() == null) {
				throw new IllegalArgumentException(url);
			}
			ip=u.getHost();
			if (u.getPort() != -1) {
				port=String.valueOf(u.getPort());
			}
		}catch (Exception e) {
			e.printStackTrace();
			// Text without a URI host, e.g. "host:8554", is split on ':' into ip "host" and port
			// "8554"; without a colon ip takes the whole text and port stays as it was.
			try {
				String[] strings = url.split(":");
				ip=strings[0];
				port=strings[1];
			}catch (Exception e2) {
				e2.printStackTrace();
			}
		}
		
	}
	
}
