/*
 * Integer error codes for video-back failures: SDK, HTTP open and HTTP ping.
 */
package com.garbenor.videolive.video.videoback;

public class VideoBackError {

    public static final int Error_SDK = 1;
    public static final int Error_Http_Open = 2;
    public static final int Error_Http_Ping = 3;
}
