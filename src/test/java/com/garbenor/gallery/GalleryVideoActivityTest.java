/*
 * Checks the path from the image viewer to the video player. A video row is put in the test media
 * store, and the viewer is opened on its file. The play button's click is followed to the intent
 * it starts, and the player is built from that intent. The player's VideoView is then driven
 * through its Robolectric shadow (duration, prepared callback, seek), and the main looper is
 * advanced before the two time labels are read.
 */
package com.garbenor.gallery;

import static com.garbenor.gallery.GalleryTests.ext;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.widget.TextView;
import android.widget.VideoView;

import com.android.gallery.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowVideoView;

import java.time.Duration;

/**
 * Playing a video from the viewer.
 */
@RunWith(RobolectricTestRunner.class)
public class GalleryVideoActivityTest {

	/**
	 * A fresh store from setUp for each test, with empty external storage.
	 */
	private TestMediaStore mStore;

	@Before
	public void setUp() throws Exception {
		mStore = TestMediaStore.install();
	}

	/**
	 * The viewer's play button opens the player on the file; its labels show the length (here
	 * over an hour) and the position as hours, minutes and seconds.
	 */
	@Test
	public void playsWithTimeLabels() throws Exception {
		// The file is empty, so the player's length comes only from the shadow's duration set
		// below.
		mStore.add("DCIM/Camera/v.mp4", "video/mp4", 2000000);
		GalleryLookActivity look = GalleryLookActivityTest.look(new Intent().putExtra("data", ext("DCIM/Camera/v.mp4")));
		look.getRootView().findViewById(R.id.ivVideo).performClick();
		Intent play = shadowOf(look).getNextStartedActivityForResult().intent;
		assertEquals(ext("DCIM/Camera/v.mp4"), play.getStringExtra("data_path"));

		GalleryVideoActivity player = Robolectric.buildActivity(GalleryVideoActivity.class, play).setup().get();
		VideoView videoView = (VideoView) player.findViewById(R.id.videoView);
		ShadowVideoView video = shadowOf(videoView);
		assertEquals(ext("DCIM/Camera/v.mp4"), video.getVideoPath());
		// 3725000 ms is 3725 s, which is 1 h 2 min 5 s, read back as "01:02:05".
		video.setDuration(3725000);
		// Calls the listener the player registered, as the platform would once the file is ready.
		video.getOnPreparedListener().onPrepared(new MediaPlayer());
		// 65000 ms is 1 min 5 s, read back as "00:01:05".
		videoView.seekTo(65000);
		// Moves the main looper's clock one second, so tasks the player posted for that span run
		// before the labels are read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

		assertEquals("01:02:05", ((TextView) player.findViewById(R.id.tvTotleTime)).getText().toString());
		assertEquals("00:01:05", ((TextView) player.findViewById(R.id.tvCurrentTime)).getText().toString());
	}
}
