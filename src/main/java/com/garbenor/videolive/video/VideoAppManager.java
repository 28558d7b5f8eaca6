/*
 * Application-level listener whose only method asks the application object to create the
 * back-video service camera plugin.
 */
package com.garbenor.videolive.video;

import com.garbenor.camera.CameraBasePlugin;
import com.garbenor.core.module.AppBaseListener;
import com.garbenor.waiqing.vediolive.VedioLiveApplication;

public class VideoAppManager implements AppBaseListener {

    public CameraBasePlugin createVideoBackServicePlugin(){
        return VedioLiveApplication.getApplication().createVideoBackServicePlugin();
    }

}
