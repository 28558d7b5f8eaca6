/*
 * Callbacks an engine delivers during a video-back session: start, end, errors with a code and
 * message, and progress with duration text and an integer progress.
 */
package com.garbenor.videolive.video.videoback;

public interface VideoBackListener{

    void onVideoBackStart(VideoBackEngine engine);

    void onVideoBackEnd(VideoBackEngine engine);

    void onVideoBackError(VideoBackEngine engine, int errorCode, String errorMsg);

    void onProgress(VideoBackEngine engine, String duration, int progress);

}
