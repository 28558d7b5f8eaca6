package com.garbenor.core;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Future;

/**
 * One run of an event code: the params it was pushed with, what its runner returned, and whether
 * it succeeded. Events are compared by identity.
 */
public class Event {
	
	/**
	 * The int code of an event pushed with a String code. Int codes come from EventCode's counter,
	 * which starts above this value, so the two never match.
	 */
	static final int NO_INT_CODE = 0;
	
	final int mEventCode;
	final String mStringCode;
	final Object[] mParams;
	
	private final List<Object> mReturnParams = new ArrayList<Object>();
	private volatile boolean mIsSuccess;
	private volatile Exception mFailException;
	
	volatile boolean mIsCanceled;
	volatile Future<?> mFuture;
	
	Event(int code, Object[] params) {
		mEventCode = code;
		mStringCode = null;
		mParams = params;
	}
	
	Event(String code, Object[] params) {
		mEventCode = NO_INT_CODE;
		mStringCode = code;
		mParams = params;
	}
	
	Object getCodeKey() {
		return mStringCode == null ? (Object)mEventCode : mStringCode;
	}
	
	public int getEventCode() {
		return mEventCode;
	}
	
	public String getStringCode() {
		return mStringCode;
	}
	
	public boolean isEventCode(String code) {
		return mStringCode != null && mStringCode.equals(code);
	}
	
	public boolean isSuccess() {
		return mIsSuccess;
	}
	
	public void setSuccess(boolean success) {
		mIsSuccess = success;
	}
	
	/**
	 * The push param at index, or null when fewer params were pushed.
	 */
	public Object getParamAtIndex(int index) {
		if (mParams == null || index < 0 || index >= mParams.length) {
			return null;
		}
		return mParams[index];
	}
	
	/**
	 * The first push param that is an instance of c, or null.
	 */
	public <T> T findParam(Class<T> c) {
		if (mParams != null) {
			for (Object o : mParams) {
				if (c.isInstance(o)) {
					return c.cast(o);
				}
			}
		}
		return null;
	}
	
	public void addReturnParam(Object o) {
		synchronized (mReturnParams) {
			mReturnParams.add(o);
		}
	}
	
	public Object getReturnParamAtIndex(int index) {
		synchronized (mReturnParams) {
			if (index < 0 || index >= mReturnParams.size()) {
				return null;
			}
			return mReturnParams.get(index);
		}
	}
	
	/**
	 * The first return param that is an instance of c, in the order they were added, or null.
	 */
	public <T> T findReturnParam(Class<T> c) {
		synchronized (mReturnParams) {
			for (Object o : mReturnParams) {
				if (c.isInstance(o)) {
					return c.cast(o);
				}
			}
		}
		return null;
	}
	
	void setFailException(Exception e) {
		mFailException = e;
	}
	
	public Exception getFailException() {
		return mFailException;
	}
	
	/**
	 * The message of the exception that failed the run, or null when the runner threw nothing.
	 */
	public String getFailMessage() {
		return mFailException == null ? null : mFailException.getMessage();
	}
}
