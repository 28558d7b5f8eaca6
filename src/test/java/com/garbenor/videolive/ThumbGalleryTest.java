/*
 * Checks where the main screen's thumbnail leads. With nothing taken, tapping its background
 * starts the gallery picker. After the thumb plugin is handed a bitmap and a file path, tapping
 * the thumbnail picture starts the gallery viewer with that path in its "data" extra.
 */
package com.garbenor.videolive;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;

import com.garbenor.gallery.GalleryLookActivity;
import com.garbenor.gallery.GalleryPickerActivity;
import com.garbenor.video.R;
import com.garbenor.waiqing.vediolive.MainScreen;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ThumbGalleryTest {

	@Test
	public void thumbOpensThePickerWithNothingTakenElseTheLastFile() throws Exception {
		MainScreen screen = MainScreen.start();
		screen.activity.findViewById(R.id.thumbbg).performClick();
		Intent picker = shadowOf(screen.activity).getNextStartedActivity();
		assertEquals(GalleryPickerActivity.class.getName(), picker.getComponent().getClassName());

		// An empty file in the cache directory is the path given to the plugin as the last photo
		// taken.
		File photo = new File(screen.activity.getCacheDir(), "IMG_1.jpg");
		photo.createNewFile();
		ThumbActivityPlugin thumb = screen.activity.getPlugins(ThumbActivityPlugin.class).iterator().next();
		// A 4x4 bitmap is enough for the thumbnail; the path is what the viewer intent has to
		// carry.
		thumb.hanldeThumb(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888), photo.getPath());
		screen.activity.findViewById(R.id.thumbPicture).performClick();
		Intent look = shadowOf(screen.activity).getNextStartedActivity();
		assertEquals(GalleryLookActivity.class.getName(), look.getComponent().getClassName());
		assertEquals(photo.getPath(), look.getStringExtra("data"));
	}
}
