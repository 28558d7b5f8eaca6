/*
 * Sends a heartbeat request for a video id every four seconds and reports lost connectivity to the
 * registered handler. start schedules a Handler message. Each tick pushes a heartbeat event, which
 * the inner request class posts. onEventRunEnd clears the pending list on success and counts
 * failures otherwise. The loop ends through handleNetException when ten requests go unanswered,
 * when ten failures occur in a row, or when the network is down. release undoes the registrations
 * made by the constructor.
 */
package com.garbenor.waiqing.vedioback;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.loopj.android.http.RequestParams;
import com.garbenor.core.AndroidEventManager;
import com.garbenor.core.Event;
import com.garbenor.core.EventManager;
import com.garbenor.core.XApplication;
import com.garbenor.core.http.XHttpRunner;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.vedioback.http.VideoBack;

import java.util.ArrayList;
import java.util.List;

public class HeartBeat implements EventManager.OnEventListener{
	
    private final static int interval = 4 * 1000; //心跳包发送间隔四秒
    /**
     * Limit used both for requests pending since the last success and for consecutive failures;
     * reaching it ends the heartbeat.
     */
    private final static int nuresponse = 10;
    public static final int What_NetWork = 1;
    public static final int What_AVCONTEXTSTOPED = 2;
    private boolean pause;
    OnHeartBeatHandler mOnHeartBeatHandler;
    private List<Event> request;
    private int noTimes = 0;
    private String vid = "";
    private Activity activity;
    
    /**
     * Set true only when a threshold ends the loop while the network is up; a later AV context
     * stop event is then reported as What_AVCONTEXTSTOPED.
     */
    boolean bNeedHanld = false;
    
    public HeartBeat(Activity activity) {
    	request = new ArrayList<Event>();
    	this.activity = activity;
		AndroidEventManager.getInstance().registerEventRunner(VideoBack.getHeartBeat(), new HeartBeatRequest());
		AndroidEventManager.getInstance().addEventListener(VideoBack.getHeartBeat(), this);
		AndroidEventManager.getInstance().addEventListener(VedioEvent.ACTION_AVCONTEXTSTOPED, this);
	}
 
    private Handler heartBeatHandler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if(SystemUtils.isNetworkAvailable(XApplication.getApplication())){
                 // request is cleared on every successful response, so its size counts ticks since
                 // the last success: ten ticks at 4 s without a success is about 40 s.
                 if(request.size() >= nuresponse) {
                	bNeedHanld = true; 
                 	handleNetException();
                } else if (noTimes >= nuresponse) {
                	bNeedHanld = true;
                    handleNetException();
                } else {
                	VedioLiveDebugLog.write("HeartBeat");
                    Event event = AndroidEventManager.getInstance().pushEvent(VideoBack.getHeartBeat());
                    request.add(event);
                    // Only this branch reschedules; every other branch ends the loop, because stop
                    // also removes pending messages.
                    heartBeatHandler.sendMessageDelayed(heartBeatHandler.obtainMessage(0), interval);
                    VedioLiveDebugLog.write("HeartBeat 1");
                }
            } else {
            	bNeedHanld = false;
               //无网络
               handleNetException();
            } 
        }
    };
    
    public void start(String vid) {
    	bNeedHanld = false;
		this.vid = vid;
		// The first heartbeat goes out after one interval, not immediately.
		heartBeatHandler.sendEmptyMessageDelayed(0, interval);
	}
    
    public void stop() {
    	request.clear();
    	// With vid null, responses arriving after stop fail the isEmpty check in onEventRunEnd and
    	// are ignored.
    	vid = null;
    	noTimes = 0;
    	heartBeatHandler.removeMessages(0);
    }
 
	@Override
	public void onEventRunEnd(Event event) {
		if(event.getEventCode() == VedioEvent.ACTION_AVCONTEXTSTOPED) {
			if(bNeedHanld) {
				stop();
				if(null != mOnHeartBeatHandler) {
					mOnHeartBeatHandler.onHandle( What_AVCONTEXTSTOPED );
				}
			}
		} else if(event.isEventCode(VideoBack.getHeartBeat()) && !TextUtils.isEmpty(vid) && !pause){
			if(event.isSuccess()) {
				noTimes = 0;
				request.clear();
			} else {
				VedioLiveDebugLog.write("HeartBeat outtime:" + event.getFailMessage());
				// Any success resets this to zero, so it counts consecutive failures only.
				noTimes++;
				if (noTimes >= nuresponse) {
					handleNetException();
				}
			}
		}
	}
	
    protected void handleNetException() {
 
        stop();
        if(null != mOnHeartBeatHandler) {
        	mOnHeartBeatHandler.onHandle( What_NetWork );
        }
    }
    
    public void release() {
    	stop();
    	AndroidEventManager.getInstance().removeEventRunner(VideoBack.getHeartBeat(), null);
		AndroidEventManager.getInstance().removeEventListener(VideoBack.getHeartBeat(), this);
		AndroidEventManager.getInstance().removeEventListener(VedioEvent.ACTION_AVCONTEXTSTOPED, this);
    }
	
    public class HeartBeatRequest extends XHttpRunner {

		@Override
		public void onEventRun(Event event) throws Exception {
			// Reads vid from the outer instance when the event runs and posts id with is_back set
			// to 0; the event is marked successful once doPost returns.
			RequestParams params = new RequestParams("id", vid);
			params.put("is_back", "0");
			String urlexist = VideoBack.getAPPURL() +  VideoBack.getHeartBeat();
			String res = doPost(event,urlexist, params).toString();
			event.addReturnParam(res);
			event.setSuccess(true);
		}
    }


    public interface OnHeartBeatHandler{
    	void onHandle(int what);
    }

    public void setOnHeartBeatHandler(OnHeartBeatHandler onHeartBeatHandler) {
		this.mOnHeartBeatHandler = onHeartBeatHandler;
	}

}
