/*
 * Path constants for video-back HTTP requests; Easy_List is the only one with no leading slash and
 * a different prefix.
 */
package com.garbenor.videolive.video.videoback;

public class VideoBackUrl {
	
	public final static String Easy_List = "api/v1/getrtsplivesessions";// 获取简单列表
	
	public final static String Open = "/live/index/add";
	public final static String Refuse = "/live/index/refuse";
	public final static String Reply = "/live/index/receiveInvite";
	public final static String Edit = "/live/index/cover";
	public final static String HeartBeat = "/live/index/heartbeat";
	public final static String Close = "/live/index/end";
}
