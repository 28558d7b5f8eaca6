/*
 * Contract for a video-back engine: rotation and audio settings, start and stop, listener
 * registration, release, and queries for running, opening, URL, room id, status and start time.
 */
package com.garbenor.videolive.video.videoback;

import com.garbenor.camera.CameraBasePlugin;

public interface VideoBackEngine extends CameraBasePlugin {

    void setRotation(int degress);
    void setAudioEnable(boolean enable);

    void addVideoBackListener(VideoBackListener listener);

    void removeVideoBackListener(VideoBackListener listener);

    void release();

    boolean startVideoBack();

    boolean stopVideoBack();

    void clipVideo();

    boolean isVideoBackRuning();

    boolean isVideoBackOpening();

    String getVideoUrl();

    String getRoomId();

    int getStatus();

    long getStartTime();
}
