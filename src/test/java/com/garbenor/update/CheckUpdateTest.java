/*
 * Each test starts an HttpServer on a free loopback port and points URLUtils at it. Its handlers
 * answer the update check with JSON built from mVer and mMust, and serve APK in two halves.
 * Between the halves a reply can be held on mHold or cut off through mTruncate, and mApkRequests
 * counts the APK requests. Tests run CheckUpdate on mHost, collect the intents it starts, build
 * CheckUpdateActivity from them, and poll with waitFor while idling the main looper. tearDown
 * releases any held reply and waits until the AsyncTask serial executor has finished the download
 * before stopping the server.
 */
package com.garbenor.update;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Looper;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.garbenor.core.AndroidEventManager;
import com.garbenor.core.BaseActivity;
import com.garbenor.core.EventManager;
import com.garbenor.core.XApplication;
import com.garbenor.video.R;
import com.garbenor.waiqing.vediolive.http.URLUtils;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The update jobs, each from new CheckUpdate(activity).check() against a local server that
 * answers /x/index/checkupdate and serves the APK as the backend stand-in does.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = XApplication.class)
public class CheckUpdateTest {

	/**
	 * Both the path the server serves and the file name the download must end up with in
	 * APK_SAVE_DIR.
	 */
	private static final String APK_NAME = "app.apk";
	/**
	 * 64 * 1024 = 65536 bytes; each byte is i * 31 cut to 8 bits (i = 9 gives 279, stored as 23),
	 * so a misplaced or missing chunk changes the content that assertInstall compares.
	 */
	private static final byte[] APK = new byte[64 * 1024];
	static {
		for (int i = 0; i < APK.length; i++) {
			APK[i] = (byte) (i * 31);
		}
	}

	private HttpServer mServer;
	/** The version the server offers; null: none. */
	private volatile String mVer;
	/**
	 * Read by the server's handler thread; it sets is_must to 1, and only when mVer is set.
	 */
	private volatile boolean mMust;
	/** When set, the APK reply stops after its first half until this is counted down. */
	private volatile CountDownLatch mHold;
	/** This many APK replies end after their first half. */
	private final AtomicInteger mTruncate = new AtomicInteger();
	/**
	 * Counts every APK request, including the ones cut off, so a retry shows up as 2.
	 */
	private final AtomicInteger mApkRequests = new AtomicInteger();
	/**
	 * Counted down once the first half of an APK reply is flushed; later replies leave it at 0.
	 */
	private final CountDownLatch mHalfSent = new CountDownLatch(1);

	private Application mApp;
	/**
	 * A plain BaseActivity that each CheckUpdate is built on; the forced-update test checks that
	 * it is finishing.
	 */
	private BaseActivity mHost;

	@Before
	public void setUp() throws Exception {
		// Port 0 lets the system pick a free port; a backlog of 0 uses the system default.
		mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		mServer.createContext("/x/index/checkupdate", this::checkUpdate);
		mServer.createContext("/update/" + APK_NAME, this::apk);
		mServer.start();
		// Every URL that CheckUpdate builds from URLUtils now points at this server.
		URLUtils.setServerHost("http://" + hostPort());

		// DownloadHelper's instance and its background flag are static, so they are reset before
		// every test to stop state from an earlier download leaking in.
		DownloadHelper.getInstance().setStatus(DownloadHelper.STATUS_PREPARE);
		DownloadHelper.getInstance().setmDownloadListener(null);
		DownloadHelper.setRunningBackground(false);
		// mkdirs runs first so listFiles returns an array; the folder is then emptied so no APK
		// from an earlier test is offered as already downloaded.
		File dir = new File(DownloadHelper.APK_SAVE_DIR);
		dir.mkdirs();
		for (File f : dir.listFiles()) {
			f.delete();
		}
		mApp = RuntimeEnvironment.getApplication();
		// Tests start on a mobile network; the Wi-Fi tests switch with setNetwork before checking.
		setNetwork(ConnectivityManager.TYPE_MOBILE);
		mHost = Robolectric.buildActivity(BaseActivity.class).setup().get();
	}

	@After
	public void tearDown() throws Exception {
		// Releases a held reply so the server thread writes the rest and the download ends,
		// instead of the reply waiting out its own 10 s.
		if (mHold != null) {
			mHold.countDown();
		}
		// the download task has ended once the serial executor runs what comes after it
		CountDownLatch done = new CountDownLatch(1);
		// The serial executor runs tasks one after another, so this latch is counted only after a
		// download task queued ahead of it has returned.
		AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
		assertTrue(done.await(10, TimeUnit.SECONDS));
		// Runs what the ended download posted to the main thread before the server goes away.
		shadowOf(Looper.getMainLooper()).idle();
		mServer.stop(0);
	}

	@Test
	public void automaticCheckWithNothingNewStaysQuiet() throws Exception {
		// mVer is null, so the server answers is_update 0.
		check(false);
		assertNull(ShadowToast.getLatestToast());
		assertNull(shadowApp().getNextStartedActivity());
	}

	@Test
	public void checkByUserWithNothingNewSaysLatestVersion() throws Exception {
		check(true);
		assertEquals(mApp.getString(R.string.using_lastest_version), ShadowToast.getTextOfLatestToast());
		assertNull(shadowApp().getNextStartedActivity());
	}

	@Test
	public void newVersionOpensDialogDownloadsWithProgressThenInstalls() throws Exception {
		mVer = "2.0";
		mHold = new CountDownLatch(1);
		new CheckUpdate(mHost).check();
		// Robolectric records started activities instead of launching them, so the update screen
		// is built here from the recorded intent.
		startUpdateActivity(nextStarted());
		CheckUpdateDialog dialog = (CheckUpdateDialog) ShadowDialog.getLatestDialog();
		assertTrue(text(dialog, R.id.tvMessage).contains("2.0"));
		dialog.findViewById(R.id.btnOK).performClick();

		// The reply is held after 32768 of 65536 bytes, so the bar stops at 50 until mHold is
		// released.
		waitFor(() -> progress() == 50);
		Dialog progress = ShadowDialog.getLatestDialog();
		assertEquals(mApp.getString(R.string.download_update_progress, "50%"), text(progress, R.id.progressDescrible));
		assertEquals(mApp.getString(R.string.download_background), text(progress, R.id.backgroundBtn));

		mHold.countDown();
		// Finishing the download starts the installer without a click; the click below starts it
		// again.
		assertInstall(nextStarted());
		waitFor(() -> progress() == 100);
		assertEquals(mApp.getString(R.string.download_install), text(progress, R.id.backgroundBtn));
		progress.findViewById(R.id.backgroundBtn).performClick();
		assertInstall(shadowApp().getNextStartedActivity());
	}

	@Test
	public void downloadRunInBackgroundOffersInstallWhenDone() throws Exception {
		mVer = "2.0";
		mHold = new CountDownLatch(1);
		// check(true) marks the check as asked for by the user; on a mobile network it opens the
		// dialog just as the automatic check does.
		new CheckUpdate(mHost).check(true);
		ActivityController<CheckUpdateActivity> controller = startUpdateActivity(nextStarted());
		ShadowDialog.getLatestDialog().findViewById(R.id.btnOK).performClick();
		waitFor(() -> progress() == 50);

		ShadowDialog.getLatestDialog().findViewById(R.id.backgroundBtn).performClick();
		assertTrue(controller.get().isFinishing());
		// Takes the finished update screen through destroy, so the download carries on with no
		// screen showing it.
		controller.pause().stop().destroy();
		mHold.countDown();

		// The end of a background download starts the update screen again, flagged bFinish.
		Intent finished = nextStarted();
		assertTrue(finished.getBooleanExtra("bFinish", false));
		startUpdateActivity(finished);
		assertEquals(mApp.getString(R.string.download_install),
				text(ShadowDialog.getLatestDialog(), R.id.backgroundBtn));
		// The installer is started only after a delay on the main looper's clock; three seconds
		// are enough for it to run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertInstall(shadowApp().getNextStartedActivity());
	}

	@Test
	public void forcedUpdateOpensDialogEvenOnWifiCannotGoToBackgroundAndCancelLeavesApp() throws Exception {
		mVer = "2.0";
		// is_must 1 makes the update forced.
		mMust = true;
		mHold = new CountDownLatch(1);
		setNetwork(ConnectivityManager.TYPE_WIFI);
		new CheckUpdate(mHost).check();
		CheckUpdateActivity activity = startUpdateActivity(nextStarted()).get();
		ShadowDialog.getLatestDialog().findViewById(R.id.btnOK).performClick();
		waitFor(() -> progress() == 50);

		Dialog progress = ShadowDialog.getLatestDialog();
		// A forced update cannot move its download to the background.
		assertFalse(progress.findViewById(R.id.backgroundBtn).isEnabled());
		progress.findViewById(R.id.cancelBtn).performClick();
		assertTrue(activity.isFinishing());
		assertTrue(mHost.isFinishing());
		// exit() has posted System.exit(0) to the main thread: drop it, the test JVM must live
		XApplication.getMainThreadHandler().removeCallbacksAndMessages(null);
	}

	@Test
	public void onWifiDownloadRunsSilentlyThenOffersInstall() throws Exception {
		mVer = "2.0";
		mHold = new CountDownLatch(1);
		setNetwork(ConnectivityManager.TYPE_WIFI);
		new CheckUpdate(mHost).check();
		// Waits until the server has sent the first half, which proves the download runs with no
		// screen or dialog shown.
		waitFor(() -> mHalfSent.getCount() == 0);
		assertNull(shadowApp().getNextStartedActivity());
		assertNull(ShadowDialog.getLatestDialog());

		mHold.countDown();
		Intent ready = nextStarted();
		// A download finished in silence starts the update screen flagged bReady, which opens the
		// install dialog.
		assertTrue(ready.getBooleanExtra("bReady", false));
		startUpdateActivity(ready);
		CheckUpdateDialog dialog = (CheckUpdateDialog) ShadowDialog.getLatestDialog();
		assertEquals(mApp.getString(R.string.dialog_install_title), text(dialog, R.id.tvTitle));
		dialog.findViewById(R.id.btnOK).performClick();
		assertInstall(shadowApp().getNextStartedActivity());
	}

	@Test
	public void failedDownloadKeepsNoFinalFileAndOffersRetry() throws Exception {
		mVer = "2.0";
		// getAndDecrement turns this 1 into 0 on the first APK request, which is cut off; the
		// second finds 0 and is served in full.
		mTruncate.set(1);
		new CheckUpdate(mHost).check(true);
		startUpdateActivity(nextStarted());
		ShadowDialog.getLatestDialog().findViewById(R.id.btnOK).performClick();

		// The latest dialog may still be the update dialog without backgroundBtn, so its presence
		// is checked before its text is read.
		waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.backgroundBtn) != null
				&& mApp.getString(R.string.retry).equals(text(ShadowDialog.getLatestDialog(), R.id.backgroundBtn)));
		assertEquals(mApp.getString(R.string.download_fail), text(ShadowDialog.getLatestDialog(), R.id.progressDescrible));
		// A cut-off download leaves no file under the final APK name.
		assertFalse(apkFile().exists());

		ShadowDialog.getLatestDialog().findViewById(R.id.backgroundBtn).performClick();
		assertInstall(nextStarted());
		// One request was cut off and one, the retry, was served in full.
		assertEquals(2, mApkRequests.get());
	}

	@Test
	public void localApkIsOfferedOnlyWhenItsVersionIsTheNewOne() throws Exception {
		Files.write(apkFile().toPath(), APK);
		PackageInfo local = new PackageInfo();
		local.versionName = "2.0";
		// Tells the shadow package manager that the file at this path is an APK with versionName
		// 2.0.
		shadowOf(mApp.getPackageManager()).setPackageArchiveInfo(apkFile().getAbsolutePath(), local);

		mVer = "2.0";
		new CheckUpdate(mHost).check();
		// The local APK matches the offered 2.0, so the update screen is started flagged bReady
		// with the file's path.
		Intent ready = nextStarted();
		assertTrue(ready.getBooleanExtra("bReady", false));
		assertEquals(apkFile().getAbsolutePath(), ready.getStringExtra("path"));

		mVer = "2.1";
		new CheckUpdate(mHost).check();
		// With 2.1 offered, the local 2.0 file is not ready and is deleted.
		assertFalse(nextStarted().getBooleanExtra("bReady", false));
		assertFalse(apkFile().exists());
		// Neither check requested the APK from the server.
		assertEquals(0, mApkRequests.get());
	}

	// ------------------------------------------------------------------------------------------

	private void checkUpdate(HttpExchange ex) throws java.io.IOException {
		// mVer is read once so the JSON carries one consistent version while a test may change it.
		String ver = mVer;
		// With no version the reply says only that there is no update; otherwise its url points
		// back to this server's APK path.
		String json = ver == null ? "{\"ok\":1,\"is_update\":\"0\",\"is_must\":\"0\"}"
				: "{\"ok\":1,\"is_update\":\"1\",\"is_must\":\"" + (mMust ? 1 : 0) + "\",\"title\":\"Version " + ver
						+ "\",\"content\":\"fixes\",\"ver\":\"" + ver + "\",\"url\":\"http://" + hostPort()
						+ "/update/" + APK_NAME + "\",\"time\":1}";
		byte[] body = json.getBytes(StandardCharsets.UTF_8);
		ex.sendResponseHeaders(200, body.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(body);
		}
	}

	private void apk(HttpExchange ex) throws java.io.IOException {
		mApkRequests.incrementAndGet();
		// The length sent is the full 65536 bytes, so a reply closed after half ends short of the
		// length it announced.
		ex.sendResponseHeaders(200, APK.length);
		OutputStream os = ex.getResponseBody();
		os.write(APK, 0, APK.length / 2);
		// Flushing lets the client receive the first half, and report 50%, while the rest is held.
		os.flush();
		mHalfSent.countDown();
		if (mTruncate.getAndDecrement() > 0) {
			ex.close();
			return;
		}
		// The latch is read once, so a test that sets mHold later does not affect a reply already
		// running.
		CountDownLatch hold = mHold;
		try {
			if (hold != null) {
				// Waits at most 10 s; after that the rest is written anyway.
				hold.await(10, TimeUnit.SECONDS);
			}
		} catch (InterruptedException e) {
			// The interrupt flag is set again and the rest of the APK is still sent.
			Thread.currentThread().interrupt();
		}
		// The second half starts at byte 32768 and runs for 65536 - 32768 bytes.
		os.write(APK, APK.length / 2, APK.length - APK.length / 2);
		os.close();
	}

	private String hostPort() {
		// Used for the check URL and the APK URL in the JSON, so both name the port the server was
		// bound to.
		return mServer.getAddress().getHostString() + ":" + mServer.getAddress().getPort();
	}

	private void setNetwork(int type) {
		ConnectivityManager cm = (ConnectivityManager) mApp.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Marks the active network as connected and available, with the given type and subtype 0;
		// CheckUpdate reads it to choose between a dialog and a silent download.
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				type, 0, true, NetworkInfo.State.CONNECTED));
	}

	/** Runs a check and waits until its end has been handled on the main thread. */
	private void check(boolean byUser) throws Exception {
		// A one-element array lets the lambda set the flag that waitFor reads.
		final boolean[] ended = new boolean[1];
		EventManager.OnEventListener listener = evt -> ended[0] = true;
		// The listener is added before the check starts so its end event cannot be missed.
		AndroidEventManager.getInstance().addEventListener(URLUtils.CheckUpdate, listener);
		new CheckUpdate(mHost).check(byUser);
		waitFor(() -> ended[0]);
		AndroidEventManager.getInstance().removeEventListener(URLUtils.CheckUpdate, listener);
	}

	private static ShadowApplication shadowApp() {
		return shadowOf(RuntimeEnvironment.getApplication());
	}

	private static Intent nextStarted() throws Exception {
		// peek leaves the intent in place while polling; get then takes it, so the next call sees
		// the following intent.
		waitFor(() -> shadowApp().peekNextStartedActivity() != null);
		return shadowApp().getNextStartedActivity();
	}

	private static ActivityController<CheckUpdateActivity> startUpdateActivity(Intent intent) {
		// Fails before building when the intent targets any screen other than CheckUpdateActivity.
		assertEquals(CheckUpdateActivity.class.getName(), intent.getComponent().getClassName());
		// setup takes the screen through create, start and resume, so the dialog it opens is
		// shown.
		return Robolectric.buildActivity(CheckUpdateActivity.class, intent).setup();
	}

	/** The progress bar of the latest dialog, -1 when it has none. */
	private static int progress() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		// A dialog without downloadProgress, or no dialog at all, gives -1, so a wait for a
		// percentage keeps polling.
		ProgressBar bar = dialog == null ? null : (ProgressBar) dialog.findViewById(R.id.downloadProgress);
		return bar == null ? -1 : bar.getProgress();
	}

	private static String text(Dialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	private static File apkFile() {
		return new File(DownloadHelper.APK_SAVE_DIR, APK_NAME);
	}

	/** The system installer is asked to install the complete APK under its final name. */
	private static void assertInstall(Intent intent) throws Exception {
		// The installer is asked with ACTION_VIEW and the APK MIME type for the final file path.
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("application/vnd.android.package-archive", intent.getType());
		assertEquals(apkFile().getAbsolutePath(), intent.getData().getPath());
		// The file must equal all 65536 bytes that the server sent, in order.
		assertArrayEquals(APK, Files.readAllBytes(apkFile().toPath()));
	}

	/** Runs the main looper until cond holds; at most 10 s. */
	private static void waitFor(Callable<Boolean> cond) throws Exception {
		// The deadline is 10000 ms from the first call.
		long end = System.currentTimeMillis() + 10000;
		while (!cond.call()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			// Each round runs the tasks posted to the main looper, then sleeps 10 ms so the server
			// and download threads can go on.
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}
}
