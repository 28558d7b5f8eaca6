package com.garbenor.core;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Runs events on the caller's thread: each code (an int or a String) has at most one runner and
 * any number of listeners. A later registerEventRunner for a code replaces the earlier runner. A
 * code with no runner still completes (successfully) and notifies its listeners.
 */
public class EventManager {
	
	public interface OnEventListener {
		void onEventRunEnd(Event event);
	}
	
	public interface OnEventRunner {
		void onEventRun(Event event) throws Exception;
	}
	
	private final Map<Object, OnEventRunner> mRunners = new HashMap<Object, OnEventRunner>();
	private final Map<Object, List<OnEventListener>> mListeners = new HashMap<Object, List<OnEventListener>>();
	
	public void registerEventRunner(int code, OnEventRunner runner) {
		registerRunner(code, runner);
	}
	
	public void registerEventRunner(String code, OnEventRunner runner) {
		registerRunner(code, runner);
	}
	
	/**
	 * Removes the code's runner if it is runner; a null runner removes whatever is registered.
	 */
	public void removeEventRunner(String code, OnEventRunner runner) {
		removeRunner(code, runner);
	}
	
	public void addEventListener(int code, OnEventListener listener) {
		addListener(code, listener);
	}
	
	public void addEventListener(String code, OnEventListener listener) {
		addListener(code, listener);
	}
	
	public void removeEventListener(int code, OnEventListener listener) {
		removeListener(code, listener);
	}
	
	public void removeEventListener(String code, OnEventListener listener) {
		removeListener(code, listener);
	}
	
	/**
	 * Runs the code's runner on the calling thread, then notifies the listeners.
	 */
	public Event runEvent(int code, Object... params) {
		Event event = new Event(code, params);
		doRunEvent(event, null);
		return event;
	}
	
	public Event runEvent(String code, Object... params) {
		Event event = new Event(code, params);
		doRunEvent(event, null);
		return event;
	}
	
	/**
	 * Notifies the code's listeners without running any runner; the event counts as a success.
	 */
	public void notifyEvent(int code, Object... params) {
		Event event = new Event(code, params);
		event.setSuccess(true);
		notifyEventRunEnd(event, null);
	}
	
	protected void doRunEvent(Event event, OnEventListener oneShot) {
		executeRunner(event);
		if (!event.mIsCanceled) {
			notifyEventRunEnd(event, oneShot);
		}
	}
	
	/**
	 * Runs the runner registered for the event's code. An exception fails the event and is kept on
	 * it; with no runner the event is a success.
	 */
	protected void executeRunner(Event event) {
		OnEventRunner runner;
		synchronized (this) {
			runner = mRunners.get(event.getCodeKey());
		}
		if (runner == null) {
			event.setSuccess(true);
			return;
		}
		try {
			runner.onEventRun(event);
		} catch (Exception e) {
			e.printStackTrace();
			event.setSuccess(false);
			event.setFailException(e);
		}
	}
	
	/**
	 * Calls the one-shot listener, then every listener of the code, on the calling thread. A
	 * one-shot listener that is also a listener of the code is called once.
	 */
	protected void notifyEventRunEnd(Event event, OnEventListener oneShot) {
		List<OnEventListener> listeners;
		synchronized (this) {
			List<OnEventListener> l = mListeners.get(event.getCodeKey());
			listeners = l == null ? new ArrayList<OnEventListener>() : new ArrayList<OnEventListener>(l);
		}
		if (oneShot != null && !listeners.contains(oneShot)) {
			oneShot.onEventRunEnd(event);
		}
		for (OnEventListener listener : listeners) {
			listener.onEventRunEnd(event);
		}
	}
	
	private synchronized void registerRunner(Object key, OnEventRunner runner) {
		mRunners.put(key, runner);
	}
	
	private synchronized void removeRunner(Object key, OnEventRunner runner) {
		if (runner == null || mRunners.get(key) == runner) {
			mRunners.remove(key);
		}
	}
	
	private synchronized void addListener(Object key, OnEventListener listener) {
		List<OnEventListener> listeners = mListeners.get(key);
		if (listeners == null) {
			listeners = new ArrayList<OnEventListener>();
			mListeners.put(key, listeners);
		}
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}
	
	private synchronized void removeListener(Object key, OnEventListener listener) {
		List<OnEventListener> listeners = mListeners.get(key);
		if (listeners != null) {
			listeners.remove(listener);
			if (listeners.isEmpty()) {
				mListeners.remove(key);
			}
		}
	}
}
