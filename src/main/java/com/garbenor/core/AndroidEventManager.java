package com.garbenor.core;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The app's event manager. pushEvent runs the code's runner on a background thread pool;
 * listeners always hear of the end on the main thread (directly when the event ends on the main
 * thread, otherwise posted to it).
 */
public class AndroidEventManager extends EventManager {
	
	/** One per application: a new application (process) starts with no runners or listeners. */
	static AndroidEventManager sInstance;
	
	public static synchronized AndroidEventManager getInstance() {
		if (sInstance == null) {
			sInstance = new AndroidEventManager();
		}
		return sInstance;
	}
	
	private final ExecutorService mExecutor = Executors.newCachedThreadPool();
	private final Set<Event> mRunningEvents = new HashSet<Event>();
	private Handler mMainHandler;
	
	protected AndroidEventManager() {
	}
	
	public Event pushEvent(int code, Object... params) {
		return push(new Event(code, params), null);
	}
	
	public Event pushEvent(String code, Object... params) {
		return push(new Event(code, params), null);
	}
	
	/**
	 * As pushEvent; listener is told of this event's end once, besides the code's listeners.
	 */
	public Event pushEventEx(int code, OnEventListener listener, Object... params) {
		return push(new Event(code, params), listener);
	}
	
	public Event pushEventEx(String code, OnEventListener listener, Object... params) {
		return push(new Event(code, params), listener);
	}
	
	/**
	 * Cancels the pushed events of this code that have not ended yet: their threads are
	 * interrupted and their listeners are not notified.
	 */
	public void cancelRunningEvent(String code) {
		List<Event> canceled = new ArrayList<Event>();
		synchronized (mRunningEvents) {
			for (Event event : mRunningEvents) {
				if (event.isEventCode(code)) {
					canceled.add(event);
				}
			}
			mRunningEvents.removeAll(canceled);
		}
		for (Event event : canceled) {
			event.mIsCanceled = true;
			if (event.mFuture != null) {
				event.mFuture.cancel(true);
			}
		}
	}
	
	private Event push(final Event event, final OnEventListener listener) {
		synchronized (mRunningEvents) {
			mRunningEvents.add(event);
		}
		event.mFuture = mExecutor.submit(new Runnable() {
			
			@Override
			public void run() {
				try {
					doRunEvent(event, listener);
				} finally {
					synchronized (mRunningEvents) {
						mRunningEvents.remove(event);
					}
				}
			}
		});
		return event;
	}
	
	@Override
	protected void notifyEventRunEnd(final Event event, final OnEventListener oneShot) {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			super.notifyEventRunEnd(event, oneShot);
		} else {
			getMainHandler().post(new Runnable() {
				
				@Override
				public void run() {
					if (!event.mIsCanceled) {
						AndroidEventManager.super.notifyEventRunEnd(event, oneShot);
					}
				}
			});
		}
	}
	
	private synchronized Handler getMainHandler() {
		if (mMainHandler == null || mMainHandler.getLooper() != Looper.getMainLooper()) {
			mMainHandler = new Handler(Looper.getMainLooper());
		}
		return mMainHandler;
	}
}
