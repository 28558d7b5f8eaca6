/*
 * Holds role ids, message command codes, video size and SDK credentials. The credential fields are
 * mutable statics mirrored in shared preferences as strings. saveConstants writes both the
 * preferences and the fields. initConstants reloads the fields from the preferences.
 * clearConstants resets only the stored values.
 */
package com.garbenor.waiqing.vedioback;

import com.garbenor.core.SharedPreferenceDefine;

public class Constants {
	/**
	 * Role codes: the host is 1 and an ordinary member is 0.
	 */
	public static final int HOST = 1;
	public static final int MEMBER = 0;

	/**
	 * Command codes: text is -1 and microphone status is 100, both outside the sequential 0 to 5
	 * range.
	 */
	public static final int AVIMCMD_None = 0;
	public static final int AVIMCMD_EnterLive = 1; // 用户进入直播
	public static final int AVIMCMD_ExitLive = 2; // 用户退出直播
	public static final int AVIMCMD_Praise = 3; // 点赞消息
	public static final int AVIMCMD_Host_Leave = 4;
	public static final int AVIMCMD_Host_Back = 5;
	public static final int AVIMCMD_Host_MicStatus = 100;
	public static final int AVIMCMD_Text = -1;
	public static final int VideoWidh = 640;
	public static final int VideoHeight = 480;
	public static final int VideoFrames = 25;

	public static final String HOST_ROLE = "high";
	public static final String NORMAL_MEMBER_ROLE = "NormalMember";

	public static final String CMD_KEY = "userAction";
	public static final String CMD_PARAM = "actionParam";

	/**
	 * These stay zero and empty until saveConstants or initConstants fills them.
	 */
	public static long SDK_APPID = 0;
	public static long ACCOUNT_TYPE = 0;
	public static String AppIdAt3rd = "";
	public static String Identifier = "";
	public static String Sign = "";
	
	/**
	 * Numbers are stored as decimal strings, e.g. 1400 as "1400", so initConstants can parse them
	 * back with Long.valueOf.
	 */
	public static void saveConstants(long sdkAppId, long accountType, String appIdAt3rd,
			String identifier, String sign) {
		SharedPreferenceDefine.setStringValue("sdkAppId", String.valueOf(sdkAppId));
		SharedPreferenceDefine.setStringValue("accountType", String.valueOf(accountType));
		SharedPreferenceDefine.setStringValue("appIdAt3rd", appIdAt3rd);
		SharedPreferenceDefine.setStringValue("identifier", identifier);
		SharedPreferenceDefine.setStringValue("sign", sign);
		SDK_APPID = sdkAppId;
		ACCOUNT_TYPE = accountType;
		Identifier = identifier;
		AppIdAt3rd = appIdAt3rd;
		Sign = sign;
	}

	/**
	 * Numeric keys get "0" rather than an empty string, so a later initConstants still parses
	 * them. The static fields keep their old values until initConstants runs.
	 */
	public static void clearConstants() {
		SharedPreferenceDefine.setStringValue("sdkAppId", "0");
		SharedPreferenceDefine.setStringValue("accountType", "0");
		SharedPreferenceDefine.setStringValue("appIdAt3rd", "");
		SharedPreferenceDefine.setStringValue("identifier", "");
		SharedPreferenceDefine.setStringValue("sign", "");
	}

	/**
	 * Missing keys default to "0" and parse to 0. A stored value that is not a decimal long makes
	 * Long.valueOf throw NumberFormatException.
	 */
	public static void initConstants() {
		SDK_APPID = Long.valueOf(SharedPreferenceDefine
				.getStringValue("sdkAppId", "0"));
		ACCOUNT_TYPE = Long.valueOf(SharedPreferenceDefine
				.getStringValue("accountType", "0"));
		AppIdAt3rd = SharedPreferenceDefine.getStringValue("appIdAt3rd", "");
		Identifier = SharedPreferenceDefine.getStringValue("identifier", "");
		Sign = SharedPreferenceDefine.getStringValue("sign", "");
	}
}
