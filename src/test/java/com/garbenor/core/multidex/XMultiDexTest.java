package com.garbenor.core.multidex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Process;

import com.garbenor.core.XApplication;
import com.garbenor.core.module.AppBaseListener;
import com.garbenor.library.R;
import com.garbenor.video.VApplication;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

/**
 * The multidex loader of an app built with use_multi_dex = 1: a start waits for the :loaddex
 * process (LoadDexActivity) to install the secondary dex files of a new APK, then installs them
 * itself. Robolectric has no dex class loader, so MultiDex.install finds nothing to add here.
 */
@RunWith(RobolectricTestRunner.class)
public class XMultiDexTest {

	/** The app built with use_multi_dex = 1. */
	public static class MultiDexApplication extends XApplication {
		@Override
		public Resources getResources() {
			Resources res = super.getResources();
			return new Resources(res.getAssets(), res.getDisplayMetrics(), res.getConfiguration()) {
				@Override
				public String getString(int id) {
					return id == R.string.use_multi_dex ? "1" : super.getString(id);
				}
			};
		}

		void start(Context base) {
			attachBaseContext(base);
		}
	}

	Application app;

	/** The installed APK: its manifest lists two secondary dex files in assets with their digests. */
	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		Manifest manifest = new Manifest();
		manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
		for (int n = 2; n <= 3; n++) {
			Attributes digest = new Attributes();
			digest.putValue("SHA1-Digest", "digest-of-classes" + n);
			manifest.getEntries().put("assets/classes" + n + ".dex", digest);
		}
		File apk = new File(app.getCacheDir(), "base.apk");
		new JarOutputStream(new FileOutputStream(apk), manifest).close();
		app.getApplicationInfo().sourceDir = apk.getPath();
	}

	/** Starts the app on a thread of its own, as the main thread of a new process. */
	Thread startApp() {
		MultiDexApplication started = new MultiDexApplication();
		Thread main = new Thread(() -> started.start(app.getBaseContext()));
		main.start();
		return main;
	}

	SharedPreferences digests() {
		return app.getSharedPreferences("1.0", Context.MODE_MULTI_PROCESS);
	}

	@Test
	public void newApkWaitsForTheLoadDexProcessThenStartsWithoutWaiting() throws Exception {
		long start = System.currentTimeMillis();
		Thread main = startApp();
		Intent loadDex = null;
		for (long end = start + 5000; loadDex == null && System.currentTimeMillis() < end; Thread.sleep(10)) {
			loadDex = shadowOf(app).getNextStartedActivity();
		}
		assertEquals(LoadDexActivity.class.getName(), loadDex.getComponent().getClassName());
		assertTrue((loadDex.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
		Thread.sleep(500);
		assertTrue("the start waits", main.isAlive());

		// LoadDexTask's work runs when the test says, on the test's thread
		List<Runnable> loadDexTask = new ArrayList<Runnable>();
		ShadowPausedAsyncTask.overrideExecutor(loadDexTask::add);
		LoadDexActivity activity = Robolectric.buildActivity(LoadDexActivity.class, loadDex).setup().get();
		activity.onBackPressed();
		assertFalse(activity.isFinishing());
		assertEquals(1, loadDexTask.size());
		loadDexTask.get(0).run();
		// LoadDexTask then ends the :loaddex process (finish, System.exit); that step is left out here
		Handler asyncTaskResults = ReflectionHelpers.callStaticMethod(AsyncTask.class, "getMainHandler");
		assertTrue(asyncTaskResults.hasMessages(1));
		asyncTaskResults.removeMessages(1);
		main.join(5000);
		assertFalse(main.isAlive());
		assertTrue("ended by the digests, not by the 10 s limit", System.currentTimeMillis() - start < 8000);
		assertEquals("digest-of-classes2", digests().getString("dex2-SHA1-Digest", null));
		assertEquals("digest-of-classes3", digests().getString("dex3-SHA1-Digest", null));

		Thread again = startApp();
		again.join(5000);
		assertFalse(again.isAlive());
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	/** The :loaddex process itself starts at once: no wait, no install, no app set-up. */
	@Test
	public void loadDexProcessStartsAtOnceWithoutTheAppSetUp() throws Exception {
		ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(
				app.getPackageName() + ":loaddex", Process.myPid(), null);
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(process));

		Thread main = startApp();
		main.join(5000);
		assertFalse(main.isAlive());
		assertNull(shadowOf(app).getNextStartedActivity());
		assertFalse(digests().contains("dex2-SHA1-Digest"));

		VApplication loadDexApp = new VApplication();
		ReflectionHelpers.callInstanceMethod(Application.class, loadDexApp, "attach", ClassParameter.from(Context.class, app.getBaseContext()));
		loadDexApp.onCreate();
		assertTrue(XApplication.getManagers(AppBaseListener.class).isEmpty());
	}
}
