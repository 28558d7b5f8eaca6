/*
 * Process-wide client for the server side of a video-back session, built on the shared event
 * manager. The constructor registers runners for the add, end, heartbeat, cover, refuse and
 * receiveInvite paths. open sends add; on success it stores the returned id and starts a 3 s
 * heartbeat loop on the main thread. A failed heartbeat result arms a 25 s close timer and a
 * successful one disarms it. When the timer fires, the heartbeat stops and the HeartBeatListener
 * is told. close sends end and clears the id, which also ends the heartbeat loop. Cover and
 * location edits are sent one at a time on a single worker, and postEdit debounces them by 1 s.
 */
package com.garbenor.videolive.video.videoback;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.garbenor.core.AndroidEventManager;
import com.garbenor.core.Event;
import com.garbenor.core.EventManager;
import com.garbenor.core.IDObject;
import com.garbenor.core.XApplication;
import com.garbenor.core.http.HttpMapValueBuilder;
import com.garbenor.core.http.impl.SimpleGetDetailRunner;
import com.garbenor.core.http.impl.SimpleIdRunner;
import com.garbenor.map.XLocation;
import com.garbenor.util.XbLog;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class VideoBackHttp implements EventManager.OnEventListener{
	
	private static VideoBackHttp sInstance;
	static final String tag="VideoBackHttp";
	
	AndroidEventManager mEventManager=AndroidEventManager.getInstance();
	boolean mIsOpening;
	/**
	 * Server id of the current session. A non-empty value is what isVideoRunning, the heartbeat
	 * loop and close test for.
	 */
	String mVideoId;
	
	ExecutorService mSingleThreadPoolExecutor;
	HeartBeatListener mHeartBeatListener;
	VideoBackHttpListener mVideoBackHttpListener;

	/**
	 * Receives the VideoInfo messages queued by postEdit and sends them through edit after the
	 * delay.
	 */
	private Handler mMainHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.obj instanceof VideoInfo) {
                VideoInfo videoInfo = (VideoInfo) msg.obj;
                edit(videoInfo.getId(), videoInfo.cover, videoInfo.url, videoInfo.location);
			}
        }
    };

	private VideoBackHttp(){
		//添加Event
		mEventManager.registerEventRunner("/live/index/add",
				new SimpleGetDetailRunner("/live/index/add",VideoInfo.class));
		mEventManager.registerEventRunner("/live/index/end",new SimpleIdRunner(
		        "/live/index/end"));
        mEventManager.registerEventRunner("/live/index/heartbeat",new SimpleIdRunner(
                "/live/index/heartbeat"));
        mEventManager.registerEventRunner("/live/index/cover", new SimpleIdRunner(
                "/live/index/cover"));
        mEventManager.registerEventRunner("/live/index/refuse",new SimpleIdRunner(
                "/live/index/refuse"));
        mEventManager.registerEventRunner("/live/index/receiveInvite",new SimpleIdRunner(
                "/live/index/receiveInvite"));
        mEventManager.addEventListener("/live/index/heartbeat",this);
		// Core size 0, at most one thread and an unbounded queue make edits run one at a time in
		// submission order. The single worker exits after 60 s idle.
		mSingleThreadPoolExecutor=new ThreadPoolExecutor(0,1,60, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
	}

	/**
	 * Creates the instance lazily. release clears it, so the next call builds a new one and
	 * registers the runners and the heartbeat listener again.
	 */
	public static VideoBackHttp getInstance(){
		if(sInstance==null){
			synchronized (VideoBackHttp.class) {
				if(sInstance==null){
					sInstance=new VideoBackHttp();
				}
			}
		}
		return sInstance;
	}

	/**
	 * close runs first so an open session still sends end before the listeners and the singleton
	 * are dropped.
	 */
	public void release(){
        close();
        mEventManager.removeEventListener("/live/index/heartbeat", this);
	    mHeartBeatListener = null;
        mVideoBackHttpListener = null;
        mIsOpening = false;
		sInstance = null;
	}

	public void setVideoId(String videoId){
	    // Switching to a different id first closes the current session, which sends end for the
	    // old id. The same id, or no current id, is simply stored.
	    if (!TextUtils.isEmpty(mVideoId) && !mVideoId.equals(videoId)) {
	        close();
	    } 
	    mVideoId = videoId;
	}

	/**
	 * mIsOpening stays true until the add result arrives. The id is sent only if one was set
	 * earlier, and the location adds lng, lat and street fields.
	 */
	public void open(String roomId,String cover,String url,XLocation location){
		mIsOpening=true;
		HashMap<String, String> map=new HashMap<String, String>();
        if (mVideoId != null) {
            map.put("id", mVideoId);
        }
		map.put("room_id", roomId);
		map.put("cover", cover);
		map.put("url", url);
		if(location!=null){
			map.put("lng", ""+location.getLongitude());
			map.put("lat", ""+location.getLatitude());
			map.put("location", location.getStreet());
		}

		XbLog.i(tag,"VideoBackUrl open start");
		mEventManager.pushEventEx("/live/index/add",
				new EventManager.OnEventListener() {

                    @Override
                    public void onEventRunEnd(Event event) {
                        mIsOpening = false;
                        if (event.isSuccess()) {
                            XbLog.i(tag,"VideoBackUrl open end");
                            // If the response carries no VideoInfo, any earlier mVideoId is kept.
                            // onVideoBackOpend then starts the heartbeat only if that id is
                            // non-empty.
                            VideoInfo videoInfo = event.findReturnParam(VideoInfo.class);
                            if(videoInfo != null)
                                mVideoId = videoInfo.getId();

                            XbLog.i(tag,"VideoBackUrl mVideoId" + mVideoId);
                            onVideoBackOpend();
                        } else {
                            XbLog.i(tag,"open fail:" + event.getFailMessage());
                            onVideoBackFail();
                        }
                    }
                }, map);
	}

	protected void onVideoBackFail() {
		interruptHeartBeat();
		if(mVideoBackHttpListener!=null){
			// Status -1 with a null id reports failure; onVideoBackOpend reports 0 with the
			// session id.
			mVideoBackHttpListener.onVideoHttp(-1, null);
		}
	}

	protected void onVideoBackOpend() {
        if (!TextUtils.isEmpty(mVideoId)) {
            runHeartBeat(mVideoId);
		}
		if(mVideoBackHttpListener!=null){
			mVideoBackHttpListener.onVideoHttp(0, mVideoId);
		}
	}

	public boolean isOpening(){
		return mIsOpening;
	}

	/**
	 * Stops the heartbeat and close timer first, then sends end only when an id exists. It then
	 * clears the id so isVideoRunning turns false.
	 */
	public void close(){
		mIsOpening=false;
        interruptHeartBeat();
	    if (!TextUtils.isEmpty(mVideoId)) {
	        mEventManager.pushEvent("/live/index/end", mVideoId);
	        mVideoId = null;
		}
	}

    public boolean isVideoRunning() {
        return !TextUtils.isEmpty(mVideoId);
    }

	/**
	 * Uses the current session id, and does nothing when no session is running.
	 */
	public void edit(String coverurl,
					 String videoUrl,
					 XLocation location) {
        if (isVideoRunning()) {
            XbLog.i(tag,"edit");
            edit(mVideoId, coverurl, videoUrl, location);
        }
    }
	
	public void postEdit(XLocation location) {
        if (isVideoRunning()) {
            XbLog.i(tag,"edit");
            postEdit(mVideoId, null, null, location);
        }
    }
	
	/**
	 * Removing every pending message on this handler keeps only the latest request. For example,
	 * three calls 300 ms apart send one edit, 1 s after the last call.
	 */
	public void postEdit(String id,
					 String coverurl,
					 String videoUrl,
					 XLocation location) {
	    mMainHandler.removeCallbacksAndMessages(null);
	    VideoInfo videoInfo = new VideoInfo(id);
	    videoInfo.cover = coverurl;
        videoInfo.url = videoUrl;
        videoInfo.location = location;
	    Message msg = Message.obtain(mMainHandler, 0, videoInfo);
	    mMainHandler.sendMessageDelayed(msg, 1000);
	}

	public void edit(final String id,
					 final String coverurl,
					 final String videoUrl,
					 final XLocation location) {
		// Runs on the single worker. Empty cover or URL values are left out of the request, so
		// only the supplied fields change.
		mSingleThreadPoolExecutor.execute(new Runnable() {

            @Override
            public void run() {
                XbLog.i(tag,"static edit");
                HashMap<String, String> map = new HashMap<String, String>();
                if (!TextUtils.isEmpty(coverurl))
                    map.put("cover", coverurl);

                if (!TextUtils.isEmpty(videoUrl)) {
                    map.put("url", videoUrl);
                }
                if (location != null) {
                    map.put("lng", "" + location.getLongitude());
                    map.put("lat", "" + location.getLatitude());
                    map.put("location", location.getStreet());
                }
                AndroidEventManager.getInstance().runEvent(
                        "/live/index/cover", id, map);
            }
        });
	}

	/**
	 * Uses the current session id. The argument is sent as the reason parameter.
	 */
	public void refuse(String id) {
        refuse(mVideoId, id);
	}

	public static void refuse(String videoBackId,String id){
        XbLog.i(tag,"refuse id");
		HttpMapValueBuilder httpValueBuilder=new HttpMapValueBuilder();
		httpValueBuilder.put("reason", id);
		Map<String, String> map =httpValueBuilder.build();
		AndroidEventManager.getInstance().pushEvent("/live/index/refuse",videoBackId ,map);
	}

	public void reply() {
        reply(mVideoId);
	}

	/**
	 * Sends receiveInvite for the given id with an empty parameter map.
	 */
	public static void reply(String id){
        XbLog.i(tag,"reply id");
		HttpMapValueBuilder httpValueBuilder=new HttpMapValueBuilder();
		Map<String, String> map =httpValueBuilder.build();
		AndroidEventManager.getInstance().pushEvent("/live/index/receiveInvite",id ,map);
	}

	/**
	 * Removes any pending heartbeat before posting a new one, so only one 3 s loop runs. Setting
	 * mIsHeartBeat lets onEventRunEnd act on the results.
	 */
	public void runHeartBeat(String roomId) {
        XbLog.i(tag,"runHeartBeat mVideoId" + mVideoId);
	    XApplication.getMainThreadHandler().removeCallbacks(mHeartBeat);
	    XApplication.getMainThreadHandler().post(mHeartBeat);
	    mIsHeartBeat = true;
	}
	
	boolean mIsHeartBeat;

    public void interruptHeartBeat() {
        // Clearing the flag first means any heartbeat result that still arrives is ignored and
        // cannot re-arm the close timer.
        mIsHeartBeat = false;
        mEventManager.cancelRunningEvent("/live/index/heartbeat");
        XApplication.getMainThreadHandler().removeCallbacks(mHeartBeat);
        removeCloseTime();
        XbLog.i(tag,"interruptHeartBeat mVideoId" + mVideoId);
    }

    /**
     * Sends a heartbeat for the current id and schedules itself 3 s later. Once close clears the
     * id, the loop stops on its next run.
     */
    private Runnable mHeartBeat = new Runnable() {

        @Override
        public void run() {
            if (!TextUtils.isEmpty(mVideoId)) {
                mEventManager.pushEvent("/live/index/heartbeat", mVideoId);
                XApplication.getMainThreadHandler().postDelayed(this, 3000);
            }
        }
    };

    /**
     * Only reschedules itself every 60 s while a session id is set.
     */
    private Runnable mRefreshVideoInfo = new Runnable() {

        @Override
        public void run() {
            if (!TextUtils.isEmpty(mVideoId)) {
                XApplication.getMainThreadHandler().postDelayed(this, 60000);
            }
        }
    };

    protected void refreshVideoInfo() {
        XApplication.getMainThreadHandler().removeCallbacks(mRefreshVideoInfo);
        XApplication.getMainThreadHandler().post(mRefreshVideoInfo);
    }

    public void removeRefresh() {
        XApplication.getMainThreadHandler().removeCallbacks(mRefreshVideoInfo);
    }
    
    /**
     * Heartbeat results arrive here through the listener added in the constructor. Because
     * runCloseTime ignores calls while armed, repeated failures do not push the deadline back.
     * Failures at 0, 3 and 6 s still time out at 25 s unless a success comes in between.
     */
    @Override
    public void onEventRunEnd(Event event) {
        if ("/live/index/heartbeat".equals(event.getStringCode())) {
            if (mIsHeartBeat) {
                if (event.isSuccess()) {
                    removeCloseTime();
                } else {
                    runCloseTime();
                }
            }
        }
    }

    /**
     * Stops the heartbeat and close timer before notifying, so the listener is told once per armed
     * timer.
     */
    public void onHeartBeatTimeOut() {
        interruptHeartBeat();
        if (mHeartBeatListener != null) {
            mHeartBeatListener.onHeartBeatTimeOut();
        }
    }

    /**
     * Holds the result of the add request, of which only the id is read, and carries the fields of
     * a debounced edit.
     */
    public static class VideoInfo extends IDObject {
        private static final long serialVersionUID = 1L;

        public VideoInfo(String id) {
            super(id);
        }

        public String cover;
        public String url;
        XLocation location;
        public long end_time;
    }

    /**
     * Whether the close timer is pending. Both removeCloseTime and runCloseTime check it first.
     */
    boolean mCloseTime;

    Runnable mCloseVideoBack = new Runnable() {

        @Override
        public void run() {
            onHeartBeatTimeOut();
        }
    };

    public void removeCloseTime() {
        if (!mCloseTime) {
            return;
        }
        XApplication.getMainThreadHandler().removeCallbacks(mCloseVideoBack);
        mCloseTime = false;
    }

    public void runCloseTime() {
        if (mCloseTime) {
            return;
        }
        XApplication.getMainThreadHandler().removeCallbacks(mCloseVideoBack);
        XApplication.getMainThreadHandler().postDelayed(mCloseVideoBack, 25000);
        mCloseTime = true;
    }

    public VideoBackHttp setVideoBackHttpListener(VideoBackHttpListener videoBackHttpListener) {
        mVideoBackHttpListener = videoBackHttpListener;
        return this;
    }

    public VideoBackHttp setHeartBeatListener(HeartBeatListener heartBeatListener) {
        mHeartBeatListener = heartBeatListener;
        return this;
    }

    public interface HeartBeatListener {

        void onHeartBeatTimeOut();
    }

    public interface VideoBackHttpListener{

        void onVideoHttp(int status, String id);
    }
}
