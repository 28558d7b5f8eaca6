/*
 * Integer codes for the session state kept in the service plugin's mStatus and returned by
 * getStatus.
 */
package com.garbenor.videolive.video.videoback;

public class VideoBackStatus{
	
	public final static int Opening = 1;

	public final static int Runing = 2;

	public final static int Fail = 3;

	public final static int Closed = 4;

	public final static int Http_Fail = 5;

	public final static int Http_TimeOut = 6;
}
