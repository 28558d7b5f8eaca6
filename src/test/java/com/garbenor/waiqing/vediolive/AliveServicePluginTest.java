/*
 * Checks how AliveServicePlugin and the service react to the screen going away, to phone calls and
 * to the push-to-talk broadcasts, after a login against a backend process. Recording is toggled
 * with the video button, and the activity controller sends the main screen to the background and
 * back. Call states are set on the shadow telephony service, and broadcasts are sent from the
 * service. Each helper drains the camera thread and idles the main looper after its action, so the
 * service has reacted before the assertions read the foreground notice, the wake lock, the ring
 * volume or isRuning.
 */
package com.garbenor.waiqing.vediolive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.telephony.TelephonyManager;

import com.garbenor.camera.CameraTestSupport;
import com.garbenor.video.R;
import com.garbenor.videolive.video.videoback.VideoBackEngine;

import java.util.concurrent.TimeUnit;

import org.jalrinix.audio.AudioStream;
import org.jalrinix.push.EasyPusher;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowService;
import org.robolectric.util.ReflectionHelpers;

/**
 * What keeps a run going while the main screen is away: the foreground notice and the CPU wake
 * lock; and what stops or quiets it: phone calls and the push-to-talk app.
 */
@RunWith(RobolectricTestRunner.class)
public class AliveServicePluginTest {

	/**
	 * One backend runs for the whole class.
	 */
	@ClassRule
	public static final BackendProcess backend = new BackendProcess();

	private MainScreen mScreen;
	private AliveServicePlugin mAlive;

	/**
	 * The device is set up before the screen starts, and the login finishes before the plugin is
	 * looked up in the service.
	 */
	@Before
	public void start() throws Exception {
		CameraTestSupport.setUpDevice();
		mScreen = MainScreen.start();
		mScreen.login(backend.url, "demo", "demo123");
		CameraTestSupport.drainCameraThread();
		mAlive = mScreen.service.get().get(AliveServicePlugin.class);
	}

	private void pressVideo() throws InterruptedException {
		mScreen.activity.findViewById(R.id.video).performClick();
		CameraTestSupport.drainCameraThread();
		MainScreen.idle();
	}

	/** The main screen goes to the background and lets go of the service. */
	private void leave() {
		// Pause and stop, then one second of main-looper time, so whatever the service does after
		// the screen lets go of it has run.
		mScreen.controller.pause().stop();
		ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
	}

	private void comeBack() throws InterruptedException {
		mScreen.controller.restart().resume();
		CameraTestSupport.drainCameraThread();
	}

	/**
	 * The call state is changed on the telephony service the service itself obtains.
	 */
	private void call(int state) throws InterruptedException {
		TelephonyManager phone = (TelephonyManager) mScreen.service.get().getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(phone).setCallState(state);
		CameraTestSupport.drainCameraThread();
		MainScreen.idle();
	}

	@Test
	public void noticeOnlyWhileRecordingWithTheScreenAwayAndCpuAwakeWhileRecording() throws Exception {
		ShadowService service = shadowOf(mScreen.service.get());
		// Without a recording, leaving the screen starts no foreground notice.
		leave();
		assertNull(service.getLastForegroundNotification());
		comeBack();

		pressVideo();
		// Recording alone takes the lock, but while the screen is shown there is no notice.
		assertTrue(mAlive.mScreenLock.isHeld());
		assertNull(service.getLastForegroundNotification());

		leave();
		// Leaving during a recording starts the notice: id 100, the runing_background text, and a
		// tap that opens OnLiveCameraActivity.
		Notification notice = service.getLastForegroundNotification();
		assertEquals(100, service.getLastForegroundNotificationId());
		assertFalse(service.isForegroundStopped());
		assertEquals(mScreen.activity.getString(R.string.runing_background), notice.tickerText.toString());
		assertEquals(OnLiveCameraActivity.class.getName(),
				shadowOf(notice.contentIntent).getSavedIntent().getComponent().getClassName());

		comeBack();
		// Coming back ends the foreground state.
		assertTrue(service.isForegroundStopped());
		ShadowLooper.idleMainLooper(3000, TimeUnit.MILLISECONDS);
		// After 3 s of main-looper time, a second press stops the run and releases the lock.
		pressVideo();
		assertFalse(mScreen.service.get().isRuning());
		assertFalse(mAlive.mScreenLock.isHeld());
	}

	@Test
	public void callsStopTheRunAndRingingIsTurnedDownWhileRunning() throws Exception {
		AudioManager audio = (AudioManager) mScreen.service.get().getSystemService(Context.AUDIO_SERVICE);
		// The ring volume is set to 6 first, so the test can tell a lowered volume from a restored
		// one.
		audio.setStreamVolume(AudioManager.STREAM_RING, 6, 0);
		int max = audio.getStreamMaxVolume(AudioManager.STREAM_RING);
		call(TelephonyManager.CALL_STATE_RINGING);
		// While nothing runs, ringing leaves the volume unchanged.
		assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_RING));
		call(TelephonyManager.CALL_STATE_IDLE);

		pressVideo();
		call(TelephonyManager.CALL_STATE_RINGING);
		// While running, ringing lowers the volume to (int) (max * 0.3); a maximum of 10, for
		// example, gives 3. Going back to idle restores the earlier 6.
		assertEquals((int) (max * 0.3), audio.getStreamVolume(AudioManager.STREAM_RING));
		call(TelephonyManager.CALL_STATE_IDLE);
		assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_RING));
		assertTrue(mScreen.service.get().isRuning());

		// Answering a call (off-hook) stops the run.
		call(TelephonyManager.CALL_STATE_OFFHOOK);
		assertFalse(mScreen.service.get().isRuning());
		call(TelephonyManager.CALL_STATE_IDLE);

		ShadowLooper.idleMainLooper(3000, TimeUnit.MILLISECONDS);
		pressVideo();
		assertTrue(mScreen.service.get().isRuning());
		leave();
		// An outgoing-call broadcast sent while the screen is away stops the run and ends the
		// foreground notice.
		mScreen.service.get().sendBroadcast(new Intent(Intent.ACTION_NEW_OUTGOING_CALL));
		CameraTestSupport.drainCameraThread();
		MainScreen.idle();
		assertFalse(mScreen.service.get().isRuning());
		assertTrue(shadowOf(mScreen.service.get()).isForegroundStopped());
	}

	/**
	 * The push-to-talk app's broadcasts mute and unmute the sound of the live push. Here the push
	 * engine is given its microphone stream as a started push gives it.
	 */
	@Test
	public void pushToTalkMutesAndUnmutesThePushSound() {
		// The engine's audioStream field is set by reflection, so the broadcasts have a stream to
		// act on without starting a push.
		AudioStream sound = new AudioStream(new EasyPusher());
		Object engine = ReflectionHelpers.getField(mScreen.service.get().get(VideoBackEngine.class), "mEasyVideoBackEngine");
		ReflectionHelpers.setField(engine, "audioStream", sound);
		String[] actions = { "BC_StartSpeak", "BC_StopSpeak", "BC_OtherStartSpeak", "BC_OtherStopSpeak" };
		// Each entry is the expected mAudioEnable after the matching action: a start of speaking,
		// our own or another's, mutes, and a stop unmutes.
		boolean[] enabled = { false, true, false, true };
		for (int i = 0; i < actions.length; i++) {
			mScreen.service.get().sendBroadcast(new Intent("com.garbenor.waiqing_duijiang." + actions[i]));
			MainScreen.idle();
			// The action is the failure message, so a failing step names itself.
			assertEquals(actions[i], enabled[i], ReflectionHelpers.getField(sound, "mAudioEnable"));
		}
	}
}
