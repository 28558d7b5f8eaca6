/*
 * Runs GalleryPickerActivity with the shadows named in @Config and checks its two tabs. tab()
 * polls until the given tab's child activity exists and lists the expected number of items. The
 * tests cover the order of each tab's list, the title popup that filters the law tab, a cell's
 * loaded photo, and pick mode returning the chosen entry's Uri as the result. Each test starts
 * from a fresh TestMediaStore, and the law tests also write the configuration and set the user.
 */
package com.garbenor.gallery;

import static com.garbenor.gallery.GalleryTests.ext;
import static com.garbenor.gallery.GalleryTests.listed;
import static com.garbenor.gallery.GalleryTests.paths;
import static com.garbenor.gallery.GalleryTests.tapItem;
import static com.garbenor.gallery.GalleryTests.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.android.gallery.R;
import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;
import com.garbenor.tab.ShadowChildActivity;
import com.garbenor.tab.ShadowSandboxAuthority;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.concurrent.Callable;

/**
 * The tabbed picker: its two tabs, the record filter and pick mode.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { ShadowSandboxAuthority.class, ShadowChildActivity.class,
		ShadowChildActivity.Group.class })
public class GalleryPickerActivityTest {

	private TestMediaStore mStore;

	@Before
	public void setUp() throws Exception {
		mStore = TestMediaStore.install();
	}

	/**
	 * Waits for the tab's child to be started and to list count items.
	 */
	private static BaseGalleryActivity tab(final GalleryPickerActivity picker, final int tab, final int count)
			throws Exception {
		// getActivity(tab) is null until the tab is started, so the check guards for null before
		// casting.
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				Activity child = picker.getActivity(tab);
				return child != null && ((BaseGalleryActivity) child).getListImages().size() == count;
			}
		});
		return (BaseGalleryActivity) picker.getActivity(tab);
	}

	/**
	 * Tab 0 lists the signed-in user's law records, and its title filters them to videos; tab 1
	 * lists the camera and picture folders.
	 */
	@Test
	public void twoTabsAndTheFilter() throws Exception {
		// The law folder is written with a trailing slash; the records expected below are under
		// law/li_7.
		GalleryTests.writeConfig(ext("law/"));
		UserManager.getInstance().setUserName("li");
		UserManager.getInstance().setUserNumber("7");
		// a and b belong to user li_7 and c to wang_3; d, e and f are in the camera, Pictures and
		// Download folders.
		mStore.add("law/li_7/20240501/a.jpg", "image/jpeg", 1000000);
		mStore.add("law/li_7/20240501/b.mp4", "video/mp4", 2000000);
		mStore.add("law/wang_3/20240501/c.jpg", "image/jpeg", 3000000);
		mStore.add("DCIM/Camera/d.jpg", "image/jpeg", 4000000);
		mStore.add("Pictures/e.png", "image/png", 5000000);
		mStore.add("Download/f.jpg", "image/jpeg", 6000000);

		GalleryPickerActivity picker = Robolectric.buildActivity(GalleryPickerActivity.class).setup().get();
		// Tab 0 should list only the user's two records.
		BaseGalleryActivity law = tab(picker, 0, 2);
		// Newest first: b.mp4 (2000000) comes before a.jpg (1000000).
		assertEquals(Arrays.asList(ext("law/li_7/20240501/b.mp4"), ext("law/li_7/20240501/a.jpg")),
				paths(law.getListImages()));
		assertTrue(picker.getTabView(0).isSelected());

		law.getTextViewTitle().performClick();
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		// Clicking row 1 of the title's popup list picks the video filter and dismisses the popup.
		shadowOf((ListView) popup.getContentView().findViewById(R.id.lv)).performItemClick(1);
		assertFalse(popup.isShowing());
		assertEquals("Videos", law.getTextViewTitle().getText().toString());
		// The filtered list is reloaded, so the test waits for its single item.
		waitFor(listed(law, 1));
		assertEquals(Arrays.asList(ext("law/li_7/20240501/b.mp4")), paths(law.getListImages()));

		picker.getTabView(1).performClick();
		// Tab 1 lists e (5000000) then d (4000000); Download/f.jpg is not part of it.
		BaseGalleryActivity other = tab(picker, 1, 2);
		assertTrue(picker.getTabView(1).isSelected());
		assertFalse(picker.getTabView(0).isSelected());
		assertEquals(Arrays.asList(ext("Pictures/e.png"), ext("DCIM/Camera/d.jpg")), paths(other.getListImages()));
	}

	/**
	 * A lone photo's cell has a height and shows the photo.
	 */
	@Test
	public void cellShowsThePhoto() throws Exception {
		mStore.addPhoto("DCIM/Camera/a.jpg", 320, 240);

		GalleryPickerActivity picker = Robolectric.buildActivity(GalleryPickerActivity.class).setup().get();
		// Without a pick intent, tab 1 is started by clicking its tab view.
		picker.getTabView(1).performClick();
		BaseGalleryActivity other = tab(picker, 1, 1);
		final View cell = GalleryTests.cell(other, 0);
		final ImageView image = (ImageView) cell.findViewById(R.id.ivImage);
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				Drawable shown = image.getDrawable();
				// Loading is done once the image shows a TransitionDrawable whose layer 1 is the
				// GlideBitmapDrawable of the photo.
				return shown instanceof TransitionDrawable
						&& ((TransitionDrawable) shown).getDrawable(1) instanceof GlideBitmapDrawable;
			}
		});
		assertTrue(cell.getHeight() > 0);
	}

	/**
	 * A pick request opens the other tab; the item chosen in the viewer is the picker's result.
	 */
	@Test
	public void pickReturnsTheChosenFile() throws Exception {
		mStore.add("DCIM/Camera/a.jpg", "image/jpeg", 1000000);
		// add returns the Uri of the stored entry; it must come back as the result's data.
		Uri chosen = mStore.add("DCIM/Camera/b.jpg", "image/jpeg", 2000000);

		// A GET_CONTENT request for images opens on tab 1, and tab 0 is never started.
		Intent pick = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
		GalleryPickerActivity picker = Robolectric.buildActivity(GalleryPickerActivity.class, pick).setup().get();
		BaseGalleryActivity other = tab(picker, 1, 2);
		assertEquals(1, picker.getCurrentTab());
		assertNull(picker.getActivity(0));

		// Item 0 is b, the newest; the done button stays disabled until btnChoose is clicked.
		tapItem(other, 0);
		View done = other.getRootView().findViewById(R.id.btnRight);
		assertFalse(done.isEnabled());
		other.getRootView().findViewById(R.id.btnChoose).performClick();
		assertTrue(done.isEnabled());
		done.performClick();

		// Done finishes the picker with RESULT_OK and b's Uri.
		assertTrue(picker.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf((Activity) picker).getResultCode());
		assertEquals(chosen, shadowOf((Activity) picker).getResultIntent().getData());
	}
}
