/*
 * Adds server HTTP results and heartbeat timeouts to the video-back callbacks, each tagged with
 * the engine.
 */
package com.garbenor.videolive.video.videoback;

public interface VideoBackListener2 extends VideoBackListener {
    void onVideoBackHttp(VideoBackEngine engine, int errorCode, String errorMsg);

    void onHeartBeatTimeOut(VideoBackEngine engine);
}
