/*
 * Camera plugin contract for video-back callbacks. Its HTTP callback carries no engine, and it has
 * no progress callback.
 */
package com.garbenor.videolive.video.videoback;

import com.garbenor.camera.CameraBasePlugin;

public interface VideoBackListenerPlugin extends CameraBasePlugin{

    void onVideoBackStart(VideoBackEngine engine);

    void onVideoBackEnd(VideoBackEngine engine);

    void onVideoBackError(VideoBackEngine engine, int errorCode, String errorMsg);

    void onVideoBackHttp(int errorCode, String errorMsg);

    void onHeartBeatTimeOut(VideoBackEngine engine);
}
