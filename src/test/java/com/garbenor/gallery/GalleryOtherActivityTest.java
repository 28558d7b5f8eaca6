/*
 * Drives GalleryOtherActivity's edit mode over three stored images. mTextViewRight toggles between
 * Edit and Delete, the back button cancels choose mode, and grid taps choose items. After the
 * confirmation dialog the test checks the screen's list and state, then polls the media store
 * until the removal shows there.
 */
package com.garbenor.gallery;

import static com.garbenor.gallery.GalleryTests.ext;
import static com.garbenor.gallery.GalleryTests.listed;
import static com.garbenor.gallery.GalleryTests.paths;
import static com.garbenor.gallery.GalleryTests.tapItem;
import static com.garbenor.gallery.GalleryTests.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;

import com.android.gallery.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.concurrent.Callable;

/**
 * Deleting media in edit mode.
 */
@RunWith(RobolectricTestRunner.class)
public class GalleryOtherActivityTest {

	private TestMediaStore mStore;

	@Before
	public void setUp() throws Exception {
		mStore = TestMediaStore.install();
	}

	/**
	 * Edit enters choose mode, which the back button (cancel) leaves; the chosen items go from the
	 * grid and the media store after the confirmation, and the screen leaves choose mode.
	 */
	@Test
	public void deletesTheChosenInEditMode() throws Exception {
		// Two folders are used; all three images are expected in the list.
		mStore.add("DCIM/Camera/a.jpg", "image/jpeg", 1000000);
		mStore.add("DCIM/Camera/b.jpg", "image/jpeg", 2000000);
		mStore.add("Pictures/c.png", "image/png", 3000000);
		GalleryOtherActivity other = Robolectric.buildActivity(GalleryOtherActivity.class).setup().get();
		waitFor(listed(other, 3));

		// Entering choose mode turns the button into a disabled Delete while nothing is chosen.
		other.mTextViewRight.performClick();
		assertTrue(other.isChoose());
		assertEquals("Delete", other.mTextViewRight.getText().toString());
		assertFalse(other.mTextViewRight.isEnabled());
		tapItem(other, 1);
		// Back leaves choose mode without finishing the screen, and the item tapped before it is
		// not deleted.
		other.getButtonBack().performClick();
		assertFalse(other.isChoose());
		assertFalse(other.isFinishing());
		assertEquals(3, other.getListImages().size());

		other.mTextViewRight.performClick();
		// Choosing items 0 and 2 enables Delete.
		tapItem(other, 0);
		tapItem(other, 2);
		assertTrue(other.mTextViewRight.isEnabled());

		other.mTextViewRight.performClick();
		Dialog confirm = ShadowDialog.getLatestDialog();
		confirm.findViewById(R.id.btnOk).performClick();
		assertFalse(other.isChoose());
		assertEquals("Edit", other.mTextViewRight.getText().toString());
		// Only b.jpg is left in the list after a.jpg and c.png go.
		assertEquals(Arrays.asList(ext("DCIM/Camera/b.jpg")), paths(other.getListImages()));
		// The store removal is polled for, since the list changes before the media store count
		// reaches 1.
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return mStore.count(SimpleIMediaHanlder.ImageUri) == 1;
			}
		});
	}
}
