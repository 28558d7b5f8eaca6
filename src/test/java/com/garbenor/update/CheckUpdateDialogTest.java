/*
 * Shows a CheckUpdateDialog on the plain Application context and checks that its message is set
 * and its unused title and cancel button are hidden.
 */
package com.garbenor.update;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.view.View;
import android.widget.TextView;

import com.garbenor.video.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CheckUpdateDialogTest {

	@Test
	public void inflatesPinnedLayoutAndReadsPinnedString() {
		Application app = RuntimeEnvironment.getApplication();
		// app_name comes from the waiqing_videolive package's R, while the dialog's view ids come
		// from com.garbenor.video.R, so both resource sets must be on the test classpath.
		assertEquals("VideoLive", app.getString(com.garbenor.waiqing_videolive.R.string.app_name));

		CheckUpdateDialog dialog = new CheckUpdateDialog(app);
		dialog.setMessage("1.2");
		dialog.setPositiveButton("OK", null);
		dialog.show();
		// setMessage puts the text into tvMessage unchanged.
		assertEquals("1.2", ((TextView) dialog.findViewById(R.id.tvMessage)).getText().toString());
		// no title and no negative button: both are hidden when shown
		assertEquals(View.GONE, dialog.findViewById(R.id.tvTitle).getVisibility());
		assertEquals(View.GONE, dialog.findViewById(R.id.btnCancel).getVisibility());
	}
}
