/*
 * Watches the infrared lamp state on a background thread and reports changes to the activity's
 * listener plugins on the main thread. init starts the thread, startCheck wakes it, and release
 * stops it and drops the activity; check does nothing before start or after release. After each
 * wake-up the thread polls every 100 ms for up to one second. On a change it posts the new value
 * to each InfraredLampChangeListener plugin, then sleeps until the next request.
 */
package com.garbenor.vediolive.InfraredLamp;

import com.garbenor.core.ActivityBasePlugin;
import com.garbenor.core.BaseActivity;
import com.garbenor.core.XApplication;

import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicBoolean;

public class InfraredLampCheck {
	static final String tag = "InfraredLampCheck";
	/**
	 * One thread per checker; a Thread can start only once, so a second init throws
	 * IllegalThreadStateException.
	 */
	private CheckThread checkthread = new CheckThread();
	private BaseActivity mActivity;
	
	public InfraredLampCheck(BaseActivity activity) {
		mActivity = activity;
	}
	
	public void init(){
		checkthread.start();
	}
	
	public void startCheck(){
		checkthread.check();
	}

	public void release(){
		checkthread.release();
		// A null activity makes any pending or later notification return without calling
		// listeners.
		mActivity = null;
	}
	
	/**
	 * Unboxes the stored Boolean, so calling this before the thread's first read throws
	 * NullPointerException.
	 */
	public boolean infraredLampOpened(){
		return checkthread.isOpened();
	}
	public interface InfraredLampChangeListener extends ActivityBasePlugin{
		void infraredLampOpened(boolean opened);
	}
	
	private class CheckThread extends Thread{
		/**
		 * True from start until release; check ignores requests while it is false.
		 */
		private AtomicBoolean run = new AtomicBoolean();
		private final static int continueCheckTime = 1000;
		/**
		 * null means not yet read, so the first loop pass reads the state and reports it.
		 */
		private Boolean infraredLampOpened;
		private long startCheckTime;
		
		@Override
		public synchronized void start() {
			run.set(true);
			super.start();
		}
		
		public void check(){
			if(!run.get()){
				return;
			}
			
			// The time is set before the wake-up, so the loop measures its one-second window from
			// this request; a request at t=0 with no change ends in an untimed wait at about 1000
			// ms.
			startCheckTime = System.currentTimeMillis();
			synchronized (this) {
				notify();
			}
		}
		
		public void release() {
			run.set(false);
			synchronized (this) {
				notify();
			}
			// Interrupt breaks a wait already in progress, so the loop re-reads run and exits.
			interrupt();
		};
		
		@Override
		public void run() {
			super.run();
			while(run.get()){
				// while the state is unchanged, poll every 100 ms for up to continueCheckTime after a check request
				if(infraredLampOpened!=null &&
						infraredLampOpened == infraredLampIsOpend()){
					if(System.currentTimeMillis() - startCheckTime >= continueCheckTime){
						synchronized (this) {
							try {
								wait();
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
					}else{
						synchronized (this) {
							try {
								wait(100);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}		
					}
				}else{
					if(infraredLampOpened == null){
						infraredLampOpened = infraredLampIsOpend();
					}else{
						// The read differed from the stored value, so flipping it yields the value
						// just read without a second reflective call.
						infraredLampOpened = !infraredLampOpened;
					}
					
					nofityInfraredLampChanged();
					synchronized (this) {
						try {
							// After reporting, the thread waits with no timeout, so a later change
							// is seen only after the next check request.
							wait();
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
			}
		}
		
		private void nofityInfraredLampChanged(){
			if(mActivity == null){
				return;
			}
			// Posted to the main thread because listeners such as InfraredLamp change views.
			XApplication.getMainThreadHandler().post(new Runnable() {
				
				@Override
				public void run() {
					// Checked again on the main thread, since release or finishing can happen
					// between post and run.
					if(mActivity == null || mActivity.isFinishing()){
						return;
					}
					
					for(InfraredLampChangeListener listener : mActivity.getPlugins(InfraredLampChangeListener.class)){
						listener.infraredLampOpened(infraredLampOpened);
					}
				}
			});
		}
		
		private boolean infraredLampIsOpend(){
			try {
				Class<?> infrared = Class.forName("com.android.infraredlamp.Infrared");
				Method getState = infrared.getDeclaredMethod("GetInfraredState", new Class[0]);
				// Only 1 counts as opened; any other value or any exception counts as closed.
				int i = ((Integer) getState.invoke(infrared, new Object[0])).intValue();
				return i == 1;
			} catch (Exception e2) {
				e2.printStackTrace();
				return false;
			}
		}
	
		public boolean isOpened() {
			return infraredLampOpened;
		}
	}
	
}
