package com.garbenor.camera.video;

import com.garbenor.camera.CameraBasePlugin;

/**
 * A plugin of a CameraService that hears the events of the service's video engine.
 */
public interface VideoRecoderListenerPlugin extends CameraBasePlugin, VideoRecoderListener{

}
