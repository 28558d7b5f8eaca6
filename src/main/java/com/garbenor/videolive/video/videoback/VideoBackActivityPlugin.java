/*
 * Activity plugin that connects a VideoBackEngine to the live camera activity and relays engine
 * callbacks to one optional VideoBackListener2. setVideoBackEngine registers this object as the
 * engine's listener, and each callback is passed through only when a listener has been set. Status
 * queries return defaults (false, 0, "" or null) when no engine is set. start and stopPusher call
 * the engine directly, so an engine must be set before they are used. onDestroy releases the
 * engine and drops the reference.
 */
package com.garbenor.videolive.video.videoback;

import android.content.Context;

import com.garbenor.camera.CameraOrientationManager;
import com.garbenor.core.ActivityPlugin;
import com.garbenor.videolive.video.VideoBackPlugin;
import com.garbenor.waiqing.vediolive.OnLiveCameraActivity;

import java.util.List;

public class VideoBackActivityPlugin extends ActivityPlugin<OnLiveCameraActivity> implements 
		VideoBackPlugin,VideoBackListener2{
    
	VideoBackEngine mVideoBackEngine;
    VideoBackListener2 mVideoBackListener2;
	
	/**
	 * Detaches from the previous engine before swapping, so the old engine no longer calls back
	 * here. Passing null just detaches.
	 */
	public void setVideoBackEngine(VideoBackEngine videoBackEngine){
		if (mVideoBackEngine != null) {
			mVideoBackEngine.removeVideoBackListener(this);
		}
		mVideoBackEngine = videoBackEngine;
		if (mVideoBackEngine != null) {
			mVideoBackEngine.addVideoBackListener(this);
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mVideoBackEngine != null) {
			mVideoBackEngine.release();
			mVideoBackEngine = null;
		}
	}

	@Override
	public List<String> getUsers() {
		// Returns null here, so getViewNumber below yields 0.
		return null;
	}

	@Override
	public int getViewNumber() {
		if(getUsers()!=null){
			return getUsers().size();
		}
		return 0;
	}

	@Override
	public boolean isRuning() {
		if (mVideoBackEngine != null) {
			return mVideoBackEngine.isVideoBackRuning();
		}
		return false;
	}

	@Override
	public int getStatus() {
		if (mVideoBackEngine != null) {
			return mVideoBackEngine.getStatus();
		}
		return 0;
	}

	@Override
	public boolean isRecording() {
		// This plugin always reports that it is not recording.
		return false;
	}

	@Override
	public boolean isConnecting() {
		if (mVideoBackEngine != null) {
			return mVideoBackEngine.isVideoBackOpening();
		}
		return false;
	}

	@Override
	public void init(Context context) {
	}

	@Override
	public void start() {
		// Passes the camera's current rotation to the engine before starting. There is no null
		// check, so setVideoBackEngine must have supplied an engine.
		int rotation=0;
		rotation=CameraOrientationManager.get().getRotation();
		mVideoBackEngine.setRotation(rotation);
		mVideoBackEngine.startVideoBack();
	}

	@Override
	public boolean stopPusher() {		
		return mVideoBackEngine.stopVideoBack();
	}

	/**
	 * 获取录制Id
	 */
	@Override
	public String getId() {
		if (mVideoBackEngine!=null) {
			return mVideoBackEngine.getRoomId();
		}
		// Returns an empty string rather than null when no engine is set; getVideoUrl returns null
		// in the same case.
		return "";
	}

	@Override
	public String getVideoUrl() {
		if (mVideoBackEngine!=null) {
			return mVideoBackEngine.getVideoUrl();
		}
		return null;
	}

    @Override
    public void setAudioEnable(boolean enable) {
        if (mVideoBackEngine != null) {
            mVideoBackEngine.setAudioEnable(enable);
        }
    }

    @Override
    public void onHeartBeatTimeOut() {
        if (mVideoBackEngine != null) {
            mVideoBackEngine.stopVideoBack();
        }
    }

    @Override
    public void setVideoBackListener(VideoBackListener2 listener) {
        this.mVideoBackListener2 = listener;
    }


    /**
     * The callbacks from here down forward the engine's events one to one. When no listener has
     * been set, the event is dropped.
     */
    @Override
    public void onVideoBackStart(VideoBackEngine engine) {
        if (mVideoBackListener2 != null) {
            mVideoBackListener2.onVideoBackStart(engine);
        }
    }

    @Override
    public void onVideoBackEnd(VideoBackEngine engine) {
        if (mVideoBackListener2 != null) {
            mVideoBackListener2.onVideoBackEnd(engine);
        }
    }

    @Override
    public void onVideoBackError(VideoBackEngine engine, int errorCode, String errorMsg) {
        if (mVideoBackListener2 != null) {
            mVideoBackListener2.onVideoBackError(engine, errorCode, errorMsg);
        }
    }

    @Override
    public void onProgress(VideoBackEngine engine, String duration, int progress) {
        if (mVideoBackListener2 != null) {
            mVideoBackListener2.onProgress(engine, duration, progress);
        }
    }

    @Override
    public void onVideoBackHttp(VideoBackEngine engine, int errorCode, String errorMsg) {
        if (mVideoBackListener2 != null) {
            mVideoBackListener2.onVideoBackHttp(engine,errorCode, errorMsg);
        }
    }

    @Override
    public void onHeartBeatTimeOut(VideoBackEngine engine) {
        if (mVideoBackListener2 != null) {
            mVideoBackListener2.onHeartBeatTimeOut(engine);
        }
    }
}
