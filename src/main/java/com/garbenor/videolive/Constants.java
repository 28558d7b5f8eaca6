/*
 * Shared constants: message key names and AVIMCMD command codes, integer member roles, the video
 * capture size and frame rate, upload type codes and role names.
 */
package com.garbenor.videolive;

public class Constants {
	public static final String CMD_KEY="userAction";
	public static final String CMD_PARAM="actionParam";
	
	/**
	 * AVIMCMD_Text is the only negative code, and AVIMCMD_Host_MicStatus starts a separate range
	 * at 100.
	 */
	public static final int AVIMCMD_None=0;
	public static final int AVIMCMD_Text=-1;
	public static final int AVIMCMD_EnterLive=1;
	public static final int AVIMCMD_ExitLive=2;
	public static final int AVIMCMD_Praise=3;
	public static final int AVIMCMD_Host_Leave=4;
	public static final int AVIMCMD_Host_Back=5;
	
	public static final int AVIMCMD_Host_MicStatus=100;
	
	/**
	 * MEMBER and HOST are integer role values, separate from the string role names further down.
	 */
	public static final int MEMBER=0;
	public static final int HOST=1;
	
	public static final int VideoWidh=640;
	public static final int VideoHeight=480;
	public static final int VideoFrames=25;
	
	public static final String UploadType_Avatar = "1"; //头像
    public static final String UploadType_Im = "2"; //IM文件
    public static final String UploadType_Image = "3"; //网页图片
    public static final String UploadType_Voice = "4"; //网页声音
    public static final String UploadType_Video = "5"; //网页视频
    
    
    public static final String  HOST_ROLE="high";
    public static final String  NORMAL_MEMBER_ROLE="NormalMember";
}
