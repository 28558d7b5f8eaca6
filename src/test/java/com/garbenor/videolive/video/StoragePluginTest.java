/*
 * Tests the recording time left that the main screen shows, and how it changes as the free space,
 * the video size and the recording way change. Each test logs in against a backend process shared
 * by the whole class, which the class rule starts and ends. `room` sets the storage's free space
 * and makes the screen read it again. `record` starts a recording, so the countdown and its
 * warnings can be driven with `after`. `left` is looked up once in `setUp`, so every test reads
 * the same label.
 */
package com.garbenor.videolive.video;

import static com.garbenor.videolive.LiveDevice.after;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import com.garbenor.camera.CameraTestSupport;
import com.garbenor.camera.NativeLibraryTestRunner;
import com.garbenor.video.R;
import com.garbenor.videolive.LiveDevice;
import com.garbenor.videolive.settings.VideoLiveSettings;
import com.garbenor.waiqing.vediolive.BackendProcess;
import com.garbenor.waiqing.vediolive.MainScreen;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowStatFs;

/**
 * The recording time left on the storage, under the main screen's buttons: free space less
 * 150 MB over the bytes a second of recording takes, counted down while recording.
 */
@RunWith(NativeLibraryTestRunner.class)
public class StoragePluginTest {

	/**
	 * One backend process for the whole class; the JUnit class rule starts it before the first
	 * test and ends it after the last.
	 */
	@ClassRule
	public static final BackendProcess backend = new BackendProcess();

	private MainScreen screen;
	private TextView left;

	@Before
	public void setUp() throws Exception {
		LiveDevice.setUp();
		screen = LiveDevice.start(backend, "demo", "demo123");
		// Looked up once per test, after the screen has started; every assertion on the time left
		// reads this label.
		left = (TextView) screen.activity.findViewById(R.id.canvideotime);
	}

	/**
	 * The card has room for the given seconds of 720p recording; the screen sees it when it comes
	 * back to the front.
	 */
	private void room(int seconds) {
		// Free space is the seconds times the 720p rate plus the 150 MB reserve, rounded up to
		// whole 4096-byte blocks so it never falls short of the last second. For 1802 s: 1802 ×
		// 1216000 + 157286400 = 2348518400 bytes, which rounds up to 573369 blocks.
		int blocks = (int) ((seconds * 1216000L + 150 * 1024 * 1024 + 4095) / 4096);
		// Total, free and available blocks are all the same count, so the storage is taken as
		// entirely free.
		ShadowStatFs.registerStats(VideoPath.getExternalFolderRootPath(screen.app), blocks, blocks, blocks);
		// Pausing and resuming the activity is what makes the screen read the free space again,
		// before the main looper is run.
		screen.controller.pause().resume();
		MainScreen.idle();
	}

	private void record() throws Exception {
		screen.activity.findViewById(R.id.video).performClick();
		// The recording is started on the camera thread, so it must be drained before
		// `isVideoRecording` can hold.
		CameraTestSupport.drainCameraThread();
		assertTrue(screen.activity.isVideoRecording());
	}

	@Test
	public void countsDownWhileRecordingAndWarnsOnceAtHalfAnHour() throws Exception {
		// 30:02 is chosen so that the 30-minute mark falls one tick after the recording starts.
		room(30 * 60 + 2);
		assertEquals("000:30:02", left.getText().toString());
		assertEquals(0xfffcfdfe, left.getCurrentTextColor());

		record();
		// The first second is taken off as soon as the recording starts, before any time has
		// passed.
		assertEquals("000:30:01", left.getText().toString());
		assertEquals(0, LiveDevice.dialogsSaying(R.string.video_storage_nervous_tip));
		after(1000);
		assertEquals("000:30:00", left.getText().toString());
		assertEquals(0xfffcb857, left.getCurrentTextColor());
		// The warning dialog comes at exactly 30:00, together with the change of colour.
		assertEquals(1, LiveDevice.dialogsSaying(R.string.video_storage_nervous_tip));
		after(2000);
		assertEquals("000:29:58", left.getText().toString());
		// Two more seconds below the mark bring no second warning: it is given once per recording.
		assertEquals(1, LiveDevice.dialogsSaying(R.string.video_storage_nervous_tip));

		screen.activity.findViewById(R.id.video).performClick();
		after(3000);
		assertFalse(screen.activity.isVideoRecording());
		// After the stop the label keeps the last value shown; it does not count down further.
		assertEquals("000:29:58", left.getText().toString());
	}

	@Test
	public void noTimeLeftStopsTheRecordingAndTheButtons() throws Exception {
		// With 3 s of room, `record` shows 2 s left and the two ticks that follow reach zero.
		room(3);
		record();
		after(1000);
		after(1000);

		assertEquals("000:00:00", left.getText().toString());
		assertEquals(0xfffa7a7c, left.getCurrentTextColor());
		assertFalse(screen.activity.isVideoRecording());
		assertTrue(LiveDevice.showing(R.string.video_storage_refuse_tip));
		// At zero both the video and the picture buttons are disabled, not only the recording
		// stopped.
		assertFalse(screen.activity.findViewById(R.id.video).isEnabled());
		assertFalse(screen.activity.findViewById(R.id.picture).isEnabled());
	}

	/**
	 * 16 GB free: 720p takes 1216000 bytes a second with the camera's recorder, 1080p 1911500;
	 * from preview frames 608250 and 1084375. Each change comes as the settings screen sends it.
	 */
	@Test
	public void timeLeftFollowsTheVideoSizeAndWay() throws Exception {
		// (16 GiB − 150 MiB) / 1216000 bytes a second is about 13998 s, which is 3 h 53 min 18 s.
		assertEquals("003:53:18", left.getText().toString());

		VideoLiveSettings.setVideoSize("1920x1080");
		// Saving the setting alone changes nothing on screen; the broadcast with the new value is
		// what makes the label be worked out again.
		screen.app.sendBroadcast(new Intent("com.garbenor.waiqing.vediolive.settings").putExtra("video", "1920x1080"));
		MainScreen.idle();
		// 17022582784 / 1911500 is about 8905 s, which is 2:28:25.
		assertEquals("002:28:25", left.getText().toString());

		VideoLiveSettings.setVideoWay(VideoLiveSettings.Video_preview);
		screen.app.sendBroadcast(new Intent("com.garbenor.waiqing.vediolive.settings").putExtra("video_way", VideoLiveSettings.Video_preview));
		MainScreen.idle();
		// At 1080p from preview frames, 17022582784 / 1084375 is about 15698 s, which is 4:21:38.
		assertEquals("004:21:38", left.getText().toString());

		VideoLiveSettings.setVideoSize("1280x720");
		screen.app.sendBroadcast(new Intent("com.garbenor.waiqing.vediolive.settings").putExtra("video", "1280x720"));
		MainScreen.idle();
		// At 720p from preview frames, 17022582784 / 608250 is about 27986 s, which is 7:46:26.
		assertEquals("007:46:26", left.getText().toString());
	}
}
