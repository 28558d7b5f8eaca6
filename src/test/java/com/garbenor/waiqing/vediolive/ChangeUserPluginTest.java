/*
 * Checks whether the user-number view is shown when the main screen starts, with no device account
 * and with the account X1Device installs.
 */
package com.garbenor.waiqing.vediolive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.garbenor.video.R;
import com.garbenor.videolive.X1Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

/** The user's number on the main screen (the number after a login is LoginTest's). */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class ChangeUserPluginTest {

	@Test
	public void noNumberWithoutUser() throws Exception {
		MainScreen screen = MainScreen.start();
		// If nothing has been installed, the number view must not be visible at all.
		assertFalse(screen.activity.findViewById(R.id.usernumber).isShown());
	}

	@Test
	public void numberOfTheDevicesAccountShowsAtStart() throws Exception {
		// The account has to be installed before the screen starts, because the test expects the
		// number at start.
		X1Device.install();
		MainScreen screen = MainScreen.start();
		TextView number = (TextView) screen.activity.findViewById(R.id.usernumber);
		assertTrue(number.isShown());
		assertEquals("0001", number.getText().toString());
	}
}
