package com.garbenor.waiqing.vediolive;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.EditText;

import com.garbenor.core.AndroidEventManager;
import com.garbenor.core.Event;
import com.garbenor.core.EventManager;
import com.garbenor.core.db.XDB;
import com.garbenor.gallery.UserManager;
import com.garbenor.video.R;
import com.garbenor.videolive.video.VideoPath;
import com.garbenor.videolive.video.videoback.VideoBackHttp;
import com.garbenor.waiqing.vediolive.http.URLUtils;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

/**
 * Starts the program under Robolectric as Android starts it: the application from the manifest,
 * VideoLiveService bound to the launcher OnLiveCameraActivity, with a mounted card of 16 GB free.
 */
public final class MainScreen {

	public final Application app;
	public final ServiceController<VideoLiveService> service;
	public final ActivityController<OnLiveCameraActivity> controller;
	public final OnLiveCameraActivity activity;

	private MainScreen(Intent intent) throws Exception {
		app = RuntimeEnvironment.getApplication();
		URLUtils.setServerHost(null);
		Field storage = VideoPath.class.getDeclaredField("storagepath");
		storage.setAccessible(true);
		storage.set(null, null);
		// a new process opens its own database (XDB keeps the first application's)
		Field db = XDB.class.getDeclaredField("sInstance");
		db.setAccessible(true);
		db.set(null, null);
		// and its own live-push registration, with the runners on its own event manager
		Field push = VideoBackHttp.class.getDeclaredField("sInstance");
		push.setAccessible(true);
		push.set(null, null);
		// and holds no user in memory but the stored one
		Field user = UserManager.class.getDeclaredField("sInstance");
		user.setAccessible(true);
		user.set(null, user.getType().newInstance());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowStatFs.registerStats(VideoPath.getExternalFolderRootPath(app), 4 << 20, 4 << 20, 4 << 20);
		Intent serviceIntent = new Intent(app, VideoLiveService.class);
		service = Robolectric.buildService(VideoLiveService.class, serviceIntent).create();
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, VideoLiveService.class), service.get().onBind(serviceIntent));
		controller = Robolectric.buildActivity(OnLiveCameraActivity.class, intent).setup();
		activity = controller.get();
		idle();
	}

	public static MainScreen start() throws Exception {
		return start(new Intent(RuntimeEnvironment.getApplication(), OnLiveCameraActivity.class));
	}

	public static MainScreen start(Intent intent) throws Exception {
		return new MainScreen(intent);
	}

	/** Fills the login overlay and presses its button; waits until the login has ended. */
	public void login(String server, String account, String password) {
		final Event[] ended = new Event[1];
		EventManager.OnEventListener listener = new EventManager.OnEventListener() {
			@Override
			public void onEventRunEnd(Event event) {
				ended[0] = event;
			}
		};
		AndroidEventManager.getInstance().addEventListener(URLUtils.Login, listener);
		((EditText) activity.findViewById(R.id.tvXzUrl)).setText(server);
		((EditText) activity.findViewById(R.id.name)).setText(account);
		((EditText) activity.findViewById(R.id.password)).setText(password);
		activity.findViewById(R.id.login).performClick();
		waitUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return ended[0] != null;
			}
		}, 10000);
		AndroidEventManager.getInstance().removeEventListener(URLUtils.Login, listener);
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds or the time is up; returns the condition. */
	public static boolean waitUntil(Callable<Boolean> condition, long timeoutMs) {
		long end = System.currentTimeMillis() + timeoutMs;
		try {
			while (true) {
				idle();
				if (condition.call()) {
					return true;
				}
				if (System.currentTimeMillis() > end) {
					return false;
				}
				Thread.sleep(10);
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
