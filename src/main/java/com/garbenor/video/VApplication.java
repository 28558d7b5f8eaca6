/*
 * Configures the video-live application at startup: it picks the release server and storage flags,
 * runs the base initialization, registers the gallery and IM managers and starts the pusher
 * library. The overrides supply the concrete pieces the base class asks for: the map creator, the
 * video URL sink, and the activity and service video-back plugins.
 */
package com.garbenor.video;

import com.garbenor.camera.CameraBasePlugin;
import com.garbenor.gallery.GalleryManager;
import com.garbenor.map.XMap;
import com.garbenor.map.impl.gd.GDMapCreator;
import com.garbenor.util.XbLog;
import com.garbenor.videolive.im.VideoIMManager;
import com.garbenor.videolive.video.EasyConfig;
import com.garbenor.videolive.video.EasyVideoBackActivityPlugin;
import com.garbenor.videolive.video.EasyVideoBackServicePlugin;
import com.garbenor.videolive.video.VideoBackPlugin;
import com.garbenor.videolive.video.VideoPath;
import com.garbenor.waiqing.vediolive.OnLiveCameraActivity;
import com.garbenor.waiqing.vediolive.VedioLiveApplication;
import com.garbenor.waiqing.vediolive.http.URLUtils;

import org.jalrinix.easypusher.EasyApplication;

public class VApplication extends VedioLiveApplication {
	final static String tag="VApplication";

    @Override
    public void onCreate() {
        // A process whose name contains "loaddex" returns before any setup, so neither the base
        // initialization nor the managers run in it.
        if(getCurProcessName(this).contains("loaddex")){
            return;
        }
        
        // These static settings are assigned before super.onCreate so they are already in place
        // while the base initialization runs.
        URLUtils.SERVER = URLUtils.Server.Release;
        useAliyun=true;
        VideoPath.Internal=false;
        super.onCreate();
        XbLog.i(tag, "onCreate");
        addManager(new GalleryManager());
        addManager(new VideoIMManager());
        EasyApplication.getEasyApplication().onCreate(this);
    }

    @Override
    protected void onOther() {
    	XMap.setMapCreator(new GDMapCreator());
    }
    
    @Override
    public void setVideoUrl(String url) {
        EasyConfig.setVideoUrl(url);
    }
    @Override
    public VideoBackPlugin createVideoBack(OnLiveCameraActivity activity) {
        // The activity argument is ignored, and each call returns a fresh plugin.
        return new EasyVideoBackActivityPlugin();
    }

    @Override
    public CameraBasePlugin createVideoBackServicePlugin() {
        return new EasyVideoBackServicePlugin();
    }

    @Override
    public void onAttachCameraActivity(OnLiveCameraActivity activity) {
        super.onAttachCameraActivity(activity);
    }
}
