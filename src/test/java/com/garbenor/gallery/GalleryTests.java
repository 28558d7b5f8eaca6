/*
 * Static helpers shared by the gallery tests: paths under external storage, writing the
 * configuration file, and polling the main looper against a 5 s deadline. tapItem and cell both go
 * through position(), which finds an item's adapter position by identity, since the grid also
 * holds non-item entries.
 */
package com.garbenor.gallery;

import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ListAdapter;

import com.android.gallery.R;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Helpers of the gallery tests.
 */
public class GalleryTests {

	public static String ext(String relativePath) {
		// File normalises the joined path and drops a trailing separator, so ext("law/") and
		// ext("law") give the same string.
		return new File(Environment.getExternalStorageDirectory(), relativePath).getPath();
	}

	/**
	 * Writes the gallery's configuration file naming the law folder.
	 */
	public static void writeConfig(String lawFolder) throws Exception {
		File file = new File(GalleryFile.getAppConfigurationPath(RuntimeEnvironment.getApplication()));
		// The configuration's folder may not exist yet, so it is created before writing.
		file.getParentFile().mkdirs();
		FileWriter writer = new FileWriter(file);
		// The file holds one JSON object whose "filepath" member is the law folder.
		writer.write(new JSONObject().put("filepath", lawFolder).toString());
		writer.close();
	}

	/**
	 * Runs the main looper until the condition holds, waiting at most 5 s for background work.
	 */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 5000;
		while (true) {
			// idle() runs the tasks queued on the main looper, so results posted by background
			// work are delivered before each check.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			// The deadline is checked only after the condition, so a condition met at the last
			// moment still passes.
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("condition not met in 5 s");
			}
			// The 10 ms sleep gives background threads time to progress between checks.
			Thread.sleep(10);
		}
	}

	public static Callable<Boolean> listed(final BaseGalleryActivity activity, final int count) {
		return new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return activity.getListImages().size() == count;
			}
		};
	}

	public static List<String> paths(Collection<IMedia> medias) {
		List<String> paths = new ArrayList<String>();
		for (IMedia m : medias) {
			paths.add(m.getDataPath());
		}
		return paths;
	}

	/**
	 * Taps the grid cell of the index-th item (the grid also holds section headers and fillers).
	 */
	public static void tapItem(BaseGalleryActivity activity, int index) {
		GridView grid = (GridView) activity.findViewById(R.id.gv);
		int pos = position(activity, index);
		// Passes the cell, its adapter position and that position's id, as a real tap on the grid
		// would.
		grid.performItemClick(cell(activity, index), pos, grid.getAdapter().getItemId(pos));
	}

	/**
	 * The grid cell of the index-th item.
	 */
	public static View cell(BaseGalleryActivity activity, int index) {
		GridView grid = (GridView) activity.findViewById(R.id.gv);
		// Child views are indexed from the first visible position; getChildAt gives null for a
		// cell that is scrolled out.
		return grid.getChildAt(position(activity, index) - grid.getFirstVisiblePosition());
	}

	private static int position(BaseGalleryActivity activity, int index) {
		ListAdapter adapter = ((GridView) activity.findViewById(R.id.gv)).getAdapter();
		// Matching uses ==, so the adapter must hold the same objects as getListImages.
		Object item = ((List<?>) activity.getListImages()).get(index);
		for (int pos = 0; pos < adapter.getCount(); pos++) {
			if (adapter.getItem(pos) == item) {
				return pos;
			}
		}
		throw new AssertionError("no cell for item " + index);
	}
}
