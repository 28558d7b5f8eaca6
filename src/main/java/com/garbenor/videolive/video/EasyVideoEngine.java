/*
 * Defines the hooks a recorder exposes: adding a track per stream type, passing encoded buffers
 * on, and taking raw preview frames for an indexed player.
 */
package com.garbenor.videolive.video;

import android.media.MediaCodec;
import android.media.MediaFormat;

import com.garbenor.camera.video.VideoEngine;

import java.nio.ByteBuffer;

public interface EasyVideoEngine extends VideoEngine{

    void addTrack(MediaFormat mediaFormat, boolean isVideo);
    void recordBuffer( final ByteBuffer bb,
                       final MediaCodec.BufferInfo bi,boolean isVideo);
    public  void onPreviewFrame(int playIndex,byte[] bytes);
}
