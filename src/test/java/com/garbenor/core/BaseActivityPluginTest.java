/*
 * BaseActivity hands its life cycle and the back key to registered plugins, checked on
 * DialogActivity. LogPlugin writes each callback into the shared log, so the test can compare the
 * order of calls across plugins. Registration attaches a plugin at once, getPlugins filters by
 * class, and callbacks go in registration order, even when a plugin removes itself during destroy.
 * The back key goes from plugin to plugin until one returns true.
 */
package com.garbenor.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import android.content.DialogInterface;
import android.content.Intent;

import com.garbenor.common.DialogActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Plugin dispatch of BaseActivity, on the app's DialogActivity.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = XApplication.class)
public class BaseActivityPluginTest {

	private final List<String> mLog = new ArrayList<String>();

	private class LogPlugin extends ActivityPlugin<BaseActivity> {
		/**
		 * Each log entry starts with this name.
		 */
		final String mName;
		/**
		 * What onBackPressed returns; true tells the activity the key was handled.
		 */
		boolean mHandlesBack;
		/**
		 * When set, the plugin removes itself from the activity inside onDestroy.
		 */
		boolean mRemoveOnDestroy;
		/**
		 * Set in onAttachActivity, so the test can check that registration attached the plugin.
		 */
		BaseActivity mAttachedTo;

		LogPlugin(String name) {
			mName = name;
		}

		@Override
		protected void onAttachActivity(BaseActivity activity) {
			// The super call sets mActivity, which onDestroy uses for removePlugin.
			super.onAttachActivity(activity);
			mAttachedTo = activity;
		}

		@Override
		protected void onResume() {
			mLog.add(mName + ":resume");
		}

		@Override
		protected void onPause() {
			mLog.add(mName + ":pause");
		}

		@Override
		protected void onDestroy() {
			mLog.add(mName + ":destroy");
			if (mRemoveOnDestroy) {
				// Removing during dispatch; the expected log shows that the plugin after this one
				// is still destroyed.
				mActivity.removePlugin(this);
			}
		}

		@Override
		public boolean onBackPressed() {
			mLog.add(mName + ":back");
			return mHandlesBack;
		}
	}

	/**
	 * Only created, so plugins registered afterwards see start, resume and the rest but not
	 * create.
	 */
	private ActivityController<DialogActivity> createDialogActivity() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), DialogActivity.class);
		// buildLaunchBundle gives the extras the dialog screen reads at create.
		intent.putExtras(DialogActivity.buildLaunchBundle("title", "content", "yes", "no"));
		return Robolectric.buildActivity(DialogActivity.class, intent).create();
	}

	@Test
	public void pluginsAttachAtOnceAndFollowTheLifeCycleInRegistrationOrder() {
		ActivityController<DialogActivity> controller = createDialogActivity();
		DialogActivity activity = controller.get();

		LogPlugin first = new LogPlugin("first");
		activity.registerPlugin(first);
		assertSame(activity, first.mAttachedTo);
		// Not a LogPlugin, so the list of LogPlugins leaves it out while the
		// DialogButtonClickPlugin count finds it.
		activity.registerPlugin(new DialogActivity.DialogButtonClickPlugin() {
			@Override
			public boolean onDialogButtonClick(DialogInterface dlg, int which) {
				return false;
			}
		});
		LogPlugin second = new LogPlugin("second");
		second.mRemoveOnDestroy = true;
		activity.registerPlugin(second);
		LogPlugin third = new LogPlugin("third");
		activity.registerPlugin(third);

		assertEquals(Arrays.asList(first, second, third),
				new ArrayList<LogPlugin>(activity.<LogPlugin>getPlugins(LogPlugin.class)));
		assertEquals(1, activity.getPlugins(DialogActivity.DialogButtonClickPlugin.class).size());

		// Each step goes through the plugins in registration order; start and stop are not logged.
		controller.start().resume().pause().stop().destroy();

		assertEquals(Arrays.asList(
				"first:resume", "second:resume", "third:resume",
				"first:pause", "second:pause", "third:pause",
				// second removes itself; third is still destroyed
				"first:destroy", "second:destroy", "third:destroy"), mLog);
	}

	@Test
	public void backKeyStopsAtThePluginThatHandlesIt() {
		ActivityController<DialogActivity> controller = createDialogActivity().start().resume();
		DialogActivity activity = controller.get();
		LogPlugin first = new LogPlugin("first");
		LogPlugin second = new LogPlugin("second");
		second.mHandlesBack = true;
		LogPlugin third = new LogPlugin("third");
		activity.registerPlugin(first);
		activity.registerPlugin(second);
		activity.registerPlugin(third);

		// Second returns true, so third never hears the key and the activity does not finish.
		activity.onBackPressed();

		assertEquals(Arrays.asList("first:back", "second:back"), mLog);
		assertFalse(activity.isFinishing());
	}
}
