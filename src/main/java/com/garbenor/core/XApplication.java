package com.garbenor.core;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;

import com.garbenor.core.module.AppBaseListener;
import com.garbenor.core.module.OnLowMemoryListener;
import com.garbenor.core.multidex.XMultiDex;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Logger;

/**
 * Base Application of the framework. It is reachable statically from the moment it is
 * constructed (static initialisers that run in a subclass's onCreate before super.onCreate may
 * already use getApplication()), and it keeps the app-wide managers (AppBaseListener objects)
 * that modules look up by interface.
 */
public class XApplication extends Application {
	
	private static XApplication sApplication;
	private static Handler sMainThreadHandler;
	private static final ExecutorService sBackgroundExecutor = Executors.newCachedThreadPool();
	private static final Logger sLogger = Logger.getLogger(XApplication.class.getName());
	private static List<AppBaseListener> sManagers = new ArrayList<AppBaseListener>();
	
	public XApplication() {
		sApplication = this;
		synchronized (XApplication.class) {
			sManagers = new ArrayList<AppBaseListener>();
		}
		AndroidEventManager.sInstance = null;
	}
	
	public static XApplication getApplication() {
		return sApplication;
	}
	
	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		XMultiDex.attachBaseContext(this, base);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		CrashHandler.install();
		onOther();
	}
	
	/**
	 * Hook at the end of onCreate for the app's own set-up.
	 */
	protected void onOther() {
	}
	
	@Override
	public void onLowMemory() {
		super.onLowMemory();
		for (OnLowMemoryListener listener : getManagers(OnLowMemoryListener.class)) {
			listener.onLowMemory();
		}
	}
	
	/**
	 * Signs the current user out. The framework keeps no user; the subclass that does clears it
	 * in onLogout (and tells the UserReleaseListener managers).
	 */
	public static void Logout() {
		sApplication.onLogout();
	}
	
	protected void onLogout() {
	}
	
	public static synchronized Handler getMainThreadHandler() {
		if (sMainThreadHandler == null || sMainThreadHandler.getLooper() != Looper.getMainLooper()) {
			sMainThreadHandler = new Handler(Looper.getMainLooper());
		}
		return sMainThreadHandler;
	}
	
	public static void runOnBackground(Runnable runnable) {
		sBackgroundExecutor.execute(runnable);
	}
	
	/**
	 * The current time in ms, used for watermark clocks and upload names.
	 */
	public static long getFixSystemTime() {
		return System.currentTimeMillis();
	}
	
	public static Logger getLogger() {
		return sLogger;
	}
	
	/**
	 * Screen width in pixels in the current orientation.
	 */
	public static int getScreenWidth() {
		return sApplication.getResources().getDisplayMetrics().widthPixels;
	}
	
	/**
	 * Screen height in pixels in the current orientation.
	 */
	public static int getScreenHeight() {
		return sApplication.getResources().getDisplayMetrics().heightPixels;
	}
	
	public static synchronized void addManager(AppBaseListener manager) {
		sManagers.add(manager);
	}
	
	/**
	 * The added managers that are instances of c, in the order they were added.
	 */
	public static synchronized <T> Collection<T> getManagers(Class<T> c) {
		List<T> managers = new ArrayList<T>();
		for (AppBaseListener manager : sManagers) {
			if (c.isInstance(manager)) {
				managers.add(c.cast(manager));
			}
		}
		return managers;
	}
	
	/**
	 * The name of the process this code runs in (e.g. "pkg:loaddex"), or null if it is not found.
	 */
	public static String getCurProcessName(Context context) {
		int pid = Process.myPid();
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
		if (processes != null) {
			for (ActivityManager.RunningAppProcessInfo info : processes) {
				if (info.pid == pid) {
					return info.processName;
				}
			}
		}
		return null;
	}
}
