package com.garbenor.videolive.video;

import android.content.Context;

import com.garbenor.core.ActivityBasePlugin;
import com.garbenor.videolive.video.videoback.VideoBackListener2;

import java.util.List;

/**
 * Contract for an activity plugin that pushes a live stream. Implementations are set up with init,
 * started with start and stopped with stopPusher. They report running, recording and connecting
 * states, status, a view number, users, the stream URL and an id, and accept an audio toggle, a
 * listener and a heartbeat-timeout notification.
 */
public interface VideoBackPlugin extends ActivityBasePlugin {
    /**
     * 初始化推流
     */
    void init(Context mContext);

    /**
     * 视频推流
     */
    void start();

    /**
     * 停止推流
     */
    boolean stopPusher();

    int getViewNumber();

    void setVideoBackListener(VideoBackListener2 videoBackListener);

    /**
     * 是否启动成功
     */
    boolean isRuning();

    /**
     *是否正在工作
     */
    boolean isRecording();

    /**
     * 是否正在连接
     */
    boolean isConnecting();

    int getStatus();

    /**
     * 获取推流的rtmp链接地址
     */
    String getVideoUrl();

    /**
     * 设置是否启用音频
     */
    void setAudioEnable(boolean enable);

    List<String> getUsers();

    void onHeartBeatTimeOut();

    String getId();

}
