/*
 * Holds the base URL and server paths for the live API, plus a current room id. init registers
 * four runners with AndroidEventManager, keyed by their path strings, so an event for
 * "/live/index/add" reaches AddTenxunLive. The runners read the base URL through getAPPURL each
 * time they run, so setAPPURL must be called before any request.
 */
package com.garbenor.waiqing.vedioback.http;

import android.content.Context;

import com.garbenor.core.AndroidEventManager;
import com.garbenor.waiqing.vedioback.Constants;

import java.util.HashMap;

public class VideoBack {
	
	/**
	 * Empty until setAPPURL is called. Until then, URLs consist of the path alone.
	 */
	private static String APPURL = "";

	static String VideoDetail = "/live/index/detail";
	static String AddLive = "/live/index/add";
	static String RemoveLive = "/live/index/end";
	static String GetSign = "/live/pre/getsign";
	static String HeartBeat = "/live/index/heartbeat";
	static String Login = "/index/login";
	
	
	/**
	 * Only stored and returned here.
	 */
	protected static int mCurrentRoomId;
	
	
	
	/**
	 * 初始化回调部分api
	 * @param context
	 */
	public static void init(Context context) {
		// Runners are keyed by the path values at the time init runs. Calling setVideoDetail later
		// changes the URL GetVedioLiveDetail posts to, but not its registration key.
		AndroidEventManager.getInstance().registerEventRunner(AddLive, new AddTenxunLive());
		AndroidEventManager.getInstance().registerEventRunner(GetSign, new GetTenxunSign());
		AndroidEventManager.getInstance().registerEventRunner(VideoDetail, new GetVedioLiveDetail());
		AndroidEventManager.getInstance().registerEventRunner(RemoveLive, new RemoveTenxunLive());
	}
	
	public static void addLive(HashMap<String, String> map) {
	}
	
	public static void setAPPURL(String APPURL) {
		VideoBack.APPURL = APPURL;
	}
	
	public static void setVideoDetail(String VideoDetail) {
		VideoBack.VideoDetail = VideoDetail;
	}
	
	public static void setCurrentRoomId(int currentRoomId) {
		mCurrentRoomId = currentRoomId;
	}
	
	public static int getCurrentRoomId() {
		return mCurrentRoomId;
	}
	
	public static String getAPPURL() {
		return APPURL;
	}
	
	public static String getVideoDetail() {
		return VideoDetail;
	}

	public static String getAddLive() {
		return AddLive;
	}

	public static String getGetSign() {
		return GetSign;
	}

	public static String getHeartBeat() {
		return HeartBeat;
	}

	public static String getRemoveLive() {
		return RemoveLive;
	}

	public static void release() {
		
	}
	
	public static void clear() {
		// Clears the values that GetTenxunSign saved.
		Constants.clearConstants();
	}
	
}
