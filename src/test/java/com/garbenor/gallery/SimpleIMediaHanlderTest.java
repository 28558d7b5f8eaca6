package com.garbenor.gallery;

import static com.garbenor.gallery.GalleryTests.ext;
import static com.garbenor.gallery.GalleryTests.listed;
import static com.garbenor.gallery.GalleryTests.paths;
import static com.garbenor.gallery.GalleryTests.waitFor;
import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The media query behind every gallery list.
 */
@RunWith(RobolectricTestRunner.class)
public class SimpleIMediaHanlderTest {

	private TestMediaStore mStore;

	@Before
	public void setUp() throws Exception {
		mStore = TestMediaStore.install();
	}

	/**
	 * A row whose file is gone is left out and removed from the store; a row without a date taken
	 * is dated by its modification time, and one without either by the file's.
	 */
	@Test
	public void missingFilesDropOutAndDatesFallBack() throws Exception {
		mStore.addRow(ext("DCIM/Camera/gone.jpg"), "image/jpeg", 9000000, 0);
		mStore.addRow(TestMediaStore.file("DCIM/Camera/old.jpg"), "image/jpeg", 0, 1500);
		String bare = TestMediaStore.file("DCIM/Camera/bare.jpg");
		new File(bare).setLastModified(7000000);
		mStore.addRow(bare, "image/jpeg", 0, 0);

		GalleryOtherActivity other = Robolectric.buildActivity(GalleryOtherActivity.class).setup().get();
		waitFor(listed(other, 2));
		assertEquals(Arrays.asList(bare, ext("DCIM/Camera/old.jpg")), paths(other.getListImages()));
		List<Long> dates = new ArrayList<Long>();
		for (IMedia m : other.getListImages()) {
			dates.add(m.getDateTaken());
		}
		assertEquals(Arrays.asList(7000000L, 1500000L), dates);
		assertEquals(2, mStore.count(SimpleIMediaHanlder.ImageUri));
	}
}
