package com.garbenor.gallery;

import static com.garbenor.gallery.GalleryTests.ext;
import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Where the law records are looked for.
 */
@RunWith(RobolectricTestRunner.class)
public class GalleryFileTest {

	/**
	 * The configured folder (trailing slash dropped) plus the user's folder: name_number, or the
	 * name alone, or nothing without a user.
	 */
	@Test
	public void lawFolderIsTheConfiguredFolderAndTheUsersFolder() throws Exception {
		TestMediaStore.install();
		Context context = RuntimeEnvironment.getApplication();
		GalleryTests.writeConfig(ext("law/"));
		assertEquals(ext("law"), GalleryFile.getExecuteLawFile(context));
		UserManager.getInstance().setUserName("li");
		assertEquals(ext("law/li"), GalleryFile.getExecuteLawFile(context));
		UserManager.getInstance().setUserNumber("7");
		assertEquals(ext("law/li_7"), GalleryFile.getExecuteLawFile(context));
	}
}
