package com.garbenor.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.garbenor.core.XApplication;
import com.garbenor.core.module.ActivityResumeListener;
import com.garbenor.video.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * The yes/no dialog that any thread can show; the caller hears the answer through a
 * DialogButtonClickPlugin that it registers on the dialog's activity.
 */
@RunWith(RobolectricTestRunner.class)
public class DialogActivityTest {

	final List<Integer> answers = new ArrayList<Integer>();

	/** The caller: an app manager that gives each dialog activity its answer plugin. */
	void listen(final boolean keepOpen) {
		XApplication.addManager((ActivityResumeListener) activity -> {
			if (activity instanceof DialogActivity) {
				activity.registerPlugin((DialogActivity.DialogButtonClickPlugin) (dlg, which) -> {
					answers.add(which);
					return keepOpen;
				});
			}
		});
	}

	/** Shows the dialog from a background thread and starts the activity it launches. */
	static DialogActivity show() throws Exception {
		Thread caller = new Thread(() -> DialogActivity.show("Delete", "Delete the file?", "Yes", "No"));
		caller.start();
		caller.join(5000);
		shadowOf(Looper.getMainLooper()).idle();
		Intent launched = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(DialogActivity.class.getName(), launched.getComponent().getClassName());
		assertTrue((launched.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
		return Robolectric.buildActivity(DialogActivity.class, launched).setup().get();
	}

	static String text(Dialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	@Test
	public void showFromAnyThreadAsksAndTellsTheCallerTheAnswer() throws Exception {
		listen(false);
		DialogActivity activity = show();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals("Delete the file?", text(dialog, R.id.tvMessage));
		assertEquals("Yes", text(dialog, R.id.btnOk));
		assertEquals("No", text(dialog, R.id.btnNo));

		dialog.findViewById(R.id.btnNo).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(java.util.Arrays.asList(DialogInterface.BUTTON_NEGATIVE), answers);
		assertFalse(dialog.isShowing());
		assertTrue(activity.isFinishing());
	}

	/**
	 * Neither Back nor a touch outside ends the dialog; a plugin that takes the click keeps the
	 * activity when the dialog goes.
	 */
	@Test
	public void onlyAButtonEndsTheDialogAndAPluginThatTakesTheClickKeepsTheActivity() throws Exception {
		listen(true);
		DialogActivity activity = show();
		Dialog dialog = ShadowDialog.getLatestDialog();
		dialog.onBackPressed();
		assertTrue(dialog.isShowing());
		assertFalse(shadowOf(dialog).isCancelableOnTouchOutside());

		dialog.findViewById(R.id.btnOk).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(java.util.Arrays.asList(DialogInterface.BUTTON_POSITIVE), answers);
		assertFalse(dialog.isShowing());
		assertFalse(activity.isFinishing());
	}
}
