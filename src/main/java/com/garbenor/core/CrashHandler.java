package com.garbenor.core;

import com.garbenor.core.module.AppBaseListener;

/**
 * The process's uncaught-exception handler: it tells every OnCrashHandler manager (so they can
 * release the camera, stop recording ...) and then hands the crash to the handler that was the
 * default before it.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
	
	public interface OnCrashHandler extends AppBaseListener {
		void onUncaughtException(Thread thread, Throwable ex);
	}
	
	private final Thread.UncaughtExceptionHandler mDefaultHandler;
	
	private CrashHandler(Thread.UncaughtExceptionHandler defaultHandler) {
		mDefaultHandler = defaultHandler;
	}
	
	static void install() {
		Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
		if (current instanceof CrashHandler) {
			current = ((CrashHandler) current).mDefaultHandler;
		}
		Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(current));
	}
	
	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		for (OnCrashHandler handler : XApplication.getManagers(OnCrashHandler.class)) {
			try {
				handler.onUncaughtException(thread, ex);
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
		if (mDefaultHandler != null) {
			mDefaultHandler.uncaughtException(thread, ex);
		}
	}
}
