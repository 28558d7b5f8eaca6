/*
 * Opens GalleryLookActivity with Intents and checks what its ViewPager offers around the opened
 * file: the page count, the current page, the subtitle date and the right-hand button. Each test
 * starts from a fresh TestMediaStore, adds entries under external storage with a time value, and
 * opens the viewer with a "data" path and sometimes a "list" of paths. look() treats the root view
 * turning visible as the end of loading. Expected dates come from ymdhm, so they match whatever
 * time zone the test runs in.
 */
package com.garbenor.gallery;

import static com.garbenor.gallery.GalleryTests.ext;
import static com.garbenor.gallery.GalleryTests.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.gallery.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.concurrent.Callable;

/**
 * The single-file viewer: the pages it offers around the opened file.
 */
@RunWith(RobolectricTestRunner.class)
public class GalleryLookActivityTest {

	private TestMediaStore mStore;

	@Before
	public void setUp() throws Exception {
		// A new store per test, so entries from one test never appear in another's pages.
		mStore = TestMediaStore.install();
	}

	/**
	 * Sets the target class on the given intent, drives the activity through setup(), then polls
	 * for up to 5 s until the root view is visible.
	 */
	static GalleryLookActivity look(Intent intent) throws Exception {
		intent.setClass(RuntimeEnvironment.getApplication(), GalleryLookActivity.class);
		final GalleryLookActivity look = Robolectric.buildActivity(GalleryLookActivity.class, intent).setup().get();
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return look.getRootView().getVisibility() == View.VISIBLE;
			}
		});
		return look;
	}

	/**
	 * Minute precision in the default time zone, the same form the subtitle shows; the store's
	 * time value is passed here as milliseconds.
	 */
	static String ymdhm(long ms) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(ms));
	}

	/**
	 * Opened on a camera photo, the viewer pages through its folder (newest first) with each
	 * page's date, and back closes it.
	 */
	@Test
	public void pagesThroughTheFilesFolder() throws Exception {
		// Three files in DCIM/Camera plus two in other folders; only the three in the opened
		// file's folder should become pages.
		mStore.add("DCIM/Camera/a.jpg", "image/jpeg", 1000000);
		mStore.add("DCIM/Camera/b.jpg", "image/jpeg", 2000000);
		mStore.add("DCIM/Camera/c.mp4", "video/mp4", 3000000);
		mStore.add("DCIM/Screens/d.jpg", "image/jpeg", 4000000);
		mStore.add("DCIM/Camera2/e.jpg", "image/jpeg", 5000000);

		GalleryLookActivity look = look(new Intent().putExtra("data", ext("DCIM/Camera/b.jpg")));
		ViewPager vp = (ViewPager) look.getRootView().findViewById(R.id.vp);
		TextView date = (TextView) look.getRootView().findViewById(R.id.tvSubTitle);
		// Three pages: a.jpg, b.jpg and c.mp4, so videos in the folder are included.
		assertEquals(3, vp.getAdapter().getCount());
		// Newest first gives c (3000000) at 0, b (2000000) at 1 and a (1000000) at 2; the opened b
		// is therefore page 1.
		assertEquals(1, vp.getCurrentItem());
		assertEquals(ymdhm(2000000), date.getText().toString());
		assertEquals(View.VISIBLE, look.getRootView().findViewById(R.id.btnRight).getVisibility());

		// Page 2 holds a.jpg, so the subtitle follows the page to 1000000.
		vp.setCurrentItem(2);
		assertEquals(ymdhm(1000000), date.getText().toString());

		look.onBackPressed();
		assertTrue(look.isFinishing());
	}

	/**
	 * The page of a photo shows the photo.
	 */
	@Test
	public void showsThePhoto() throws Exception {
		mStore.addPhoto("DCIM/Camera/a.jpg", 320, 240);

		GalleryLookActivity look = look(new Intent().putExtra("data", ext("DCIM/Camera/a.jpg")));
		final ImageView photo = (ImageView) look.getRootView().findViewById(R.id.ivPhoto);
		// The photo loads asynchronously, so the test polls until a drawable is set before
		// checking its size.
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return photo.getDrawable() != null;
			}
		});
		// The intrinsic size equals the 320 x 240 stored photo.
		assertEquals(320, photo.getDrawable().getIntrinsicWidth());
		assertEquals(240, photo.getDrawable().getIntrinsicHeight());
	}

	/**
	 * After the shown page is deleted, the title tells the date of the file now on screen.
	 */
	@Test
	public void deleteTitlesTheFileNowShown() throws Exception {
		// Newest first the pages are c, b, a, and the viewer opens on b at index 1.
		mStore.add("DCIM/Camera/a.jpg", "image/jpeg", 1000000);
		mStore.add("DCIM/Camera/b.jpg", "image/jpeg", 2000000);
		mStore.add("DCIM/Camera/c.jpg", "image/jpeg", 3000000);

		GalleryLookActivity look = look(new Intent().putExtra("data", ext("DCIM/Camera/b.jpg")));
		ViewPager vp = (ViewPager) look.getRootView().findViewById(R.id.vp);
		TextView date = (TextView) look.getRootView().findViewById(R.id.tvSubTitle);
		// btnRight asks for confirmation in a dialog; btnOk on it performs the delete.
		look.getRootView().findViewById(R.id.btnRight).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.btnOk).performClick();
		assertEquals(2, vp.getAdapter().getCount());
		// With b removed, index 1 now holds a, so the title shows a's time of 1000000.
		assertEquals(ymdhm(1000000), date.getText().toString());
	}

	/**
	 * A record of the law folder pages through the signed-in user's records only, and cannot be
	 * deleted.
	 */
	@Test
	public void lawRecordShowsTheUsersRecordsWithoutDelete() throws Exception {
		// With user li and number 7, the user's records folder is law/li_7.
		GalleryTests.writeConfig(ext("law"));
		UserManager.getInstance().setUserName("li");
		UserManager.getInstance().setUserNumber("7");
		// Two of the user's records in different date subfolders, one of another user and one
		// camera photo.
		mStore.add("law/li_7/20240501/a.jpg", "image/jpeg", 1000000);
		mStore.add("law/li_7/20240502/b.mp4", "video/mp4", 2000000);
		mStore.add("law/wang_3/20240501/c.jpg", "image/jpeg", 3000000);
		mStore.add("DCIM/Camera/d.jpg", "image/jpeg", 4000000);

		GalleryLookActivity look = look(new Intent().putExtra("data", ext("law/li_7/20240501/a.jpg")));
		ViewPager vp = (ViewPager) look.getRootView().findViewById(R.id.vp);
		// Two pages: both of li_7's records across their date subfolders, without wang_3's record
		// or the camera photo.
		assertEquals(2, vp.getAdapter().getCount());
		// a (1000000) is older than b.mp4 (2000000), so with newest first the opened a is page 1.
		assertEquals(1, vp.getCurrentItem());
		assertEquals(View.GONE, look.getRootView().findViewById(R.id.btnRight).getVisibility());
	}

	/**
	 * From the lock screen only the files taken while locked are shown, with the album button;
	 * none gives the locked empty view.
	 */
	@Test
	public void lockScreenListLimitsThePages() throws Exception {
		mStore.add("DCIM/Camera/a.jpg", "image/jpeg", 1000000);
		mStore.add("DCIM/Camera/b.jpg", "image/jpeg", 2000000);
		mStore.add("DCIM/Camera/c.jpg", "image/jpeg", 3000000);

		// The locked list holds b then a; c exists in the same folder but is not in the list.
		ArrayList<String> locked = new ArrayList<String>(Arrays.asList(ext("DCIM/Camera/b.jpg"),
				ext("DCIM/Camera/a.jpg")));
		GalleryLookActivity look = look(new Intent().putExtra("data", ext("DCIM/Camera/b.jpg"))
				.putStringArrayListExtra("list", locked));
		ViewPager vp = (ViewPager) look.getRootView().findViewById(R.id.vp);
		// Only the listed files become pages, although the folder holds three.
		assertEquals(2, vp.getAdapter().getCount());
		// b is first in the list and is opened at index 0.
		assertEquals(0, vp.getCurrentItem());
		assertEquals("Album", ((TextView) look.getRootView().findViewById(R.id.btnRight)).getText().toString());

		// An empty list and no "data" extra: the viewer should show its locked empty view instead
		// of pages.
		Intent none = new Intent(RuntimeEnvironment.getApplication(), GalleryLookActivity.class)
				.putStringArrayListExtra("list", new ArrayList<String>());
		final GalleryLookActivity empty = Robolectric.buildActivity(GalleryLookActivity.class, none).setup().get();
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// The album view is looked up in the window's decor view and must be both present
				// and shown.
				View album = empty.getWindow().getDecorView().findViewById(R.id.album);
				return album != null && album.isShown();
			}
		});
	}
}
