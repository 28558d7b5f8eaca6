/*
 * Builds MenuGroup, a SimpleTabPageActivityGroup with two MenuPage tabs that each carry a tab
 * menu. It runs under the shadows that let LocalActivityManager start child pages in Robolectric.
 * MenuPage records menu opens and closes in the shared static sMenuLog, so the order of those
 * calls can be checked. The tests cover tab clicks and swipes on the menus, and removing and
 * re-adding pages. They also cover the fail view of the group's base screen across refresh events,
 * which are run by an event runner each test registers.
 */
package com.garbenor.tab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;

import com.garbenor.core.AndroidEventManager;
import com.garbenor.core.Event;
import com.garbenor.core.EventCode;
import com.garbenor.core.EventManager;
import com.garbenor.waiqing.vediolive.MainScreen;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Tab pages with a menu on each tab, on scrolling tabs (SimpleTabLayout).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { ShadowSandboxAuthority.class, ShadowChildActivity.class,
		ShadowChildActivity.Group.class })
public class TabPageActivityGroupTest {

	// Static because the pages are made by the activity manager, not by the test; setUp clears it,
	// so each test's log starts empty.
	static final List<String> sMenuLog = new ArrayList<String>();

	/**
	 * A page whose tab opens a menu; it logs the calls with its name.
	 */
	public static class MenuPage extends Activity implements TabMenuActivity {
		@Override
		public void openTabMenu(TabMenuPlugin tabMenuPlugin, View view) {
			// The name is the extra given in addTab, so entries such as "B:open" show which page
			// was called.
			sMenuLog.add(getIntent().getStringExtra("name") + ":open");
		}

		@Override
		public void closeTabMenu(TabMenuPlugin tabMenuPlugin, View view) {
			sMenuLog.add(getIntent().getStringExtra("name") + ":close");
		}
	}

	public static class MenuGroup extends SimpleTabPageActivityGroup {
		@Override
		protected void onCreate(Bundle savedInstanceState) {
			// Set before super.onCreate, so it is in place while the base class runs.
			setLinear(false);
			super.onCreate(savedInstanceState);
			addTab("A", new Intent(this, MenuPage.class).putExtra("name", "A"));
			addTab("B", new Intent(this, MenuPage.class).putExtra("name", "B"));
			// Both tabs get a menu before initViewPager, which comes after all tabs and menus are
			// added.
			setTabMenu(0);
			setTabMenu(1);
			initViewPager();
		}

		@Override
		public SimpleTabPlugin onCreateTabPlugin() {
			// The tab plugin is built without an indicator.
			return super.onCreateTabPlugin().setIndicator(null);
		}
	}

	@Before
	public void setUp() {
		sMenuLog.clear();
		// Registers MenuPage with the package manager, so the child intents can resolve to it.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(
				new ComponentName(RuntimeEnvironment.getApplication(), MenuPage.class));
	}

	/**
	 * A tab click shows its page; clicking the shown tab opens its menu; leaving the page by a
	 * swipe closes that menu.
	 */
	@Test
	public void reclickOpensTheMenuAndSwipeClosesIt() {
		MenuGroup group = Robolectric.buildActivity(MenuGroup.class).setup().get();
		// After setup, the first tab is the one selected.
		assertTrue(group.getTabView(0).isSelected());

		group.getTabView(1).performClick();
		// Runs what the click posted to the main looper before the current tab is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, group.getCurrentTab());
		assertTrue(group.getTabView(1).isSelected());
		assertFalse(group.getTabView(0).isSelected());

		// A click on the tab already shown opens its menu.
		group.getTabView(1).performClick();
		assertTrue(group.getTabMenuPlugin(1).mIsOpen);

		group.getViewPager().setCurrentItem(0);
		assertFalse(group.getTabMenuPlugin(1).mIsOpen);
		// "A:close" comes before "B:open", so page A gets a close while the tabs switch, even
		// though its menu was never opened.
		assertEquals(Arrays.asList("A:close", "B:open", "B:close"), sMenuLog);
	}

	/**
	 * Removing a tab moves the later pages down, each with its own page; removing all tabs and
	 * adding new ones shows the new pages.
	 */
	@Test
	public void removedTabsLeaveEachPageItsOwnChild() {
		MenuGroup group = Robolectric.buildActivity(MenuGroup.class).setup().get();
		group.addTab("C", new Intent(group, MenuPage.class).putExtra("name", "C"));
		// Each tab is shown once, so every page exists before any removal.
		group.setCurrentTab(1, false);
		group.setCurrentTab(2, false);

		group.remove(0);
		group.setCurrentTab(0, false);
		group.setCurrentTab(1, false);
		// After removing tab 0, B moves to index 0 and C to index 1, each still with its own page.
		assertEquals("B", group.getActivity(0).getIntent().getStringExtra("name"));
		assertEquals("C", group.getActivity(1).getIntent().getStringExtra("name"));

		group.removeAll();
		group.addTab("D", new Intent(group, MenuPage.class).putExtra("name", "D"));
		// initViewPager has to run again after tabs are re-added, or the new page is not set up.
		group.initViewPager();
		assertEquals("D", group.getActivity(0).getIntent().getStringExtra("name"));
	}

	/**
	 * On a group without a refresh list, a refresh that fails shows the fail view and a later one
	 * that succeeds hides it.
	 */
	@Test
	public void aRefreshThatSucceedsAfterAFailureHidesTheFailView() throws Exception {
		// An array so the anonymous runner can read the flag the test flips later.
		final boolean[] offline = { true };
		// A newly generated code, so this runner handles no other test's events.
		int code = EventCode.generateEventCode();
		AndroidEventManager.getInstance().registerEventRunner(code, new EventManager.OnEventRunner() {
			@Override
			public void onEventRun(Event event) throws Exception {
				if (offline[0]) {
					// A thrown exception is how this runner makes the refresh fail while offline.
					throw new Exception("offline");
				}
				event.setSuccess(true);
			}
		});
		MenuGroup group = Robolectric.buildActivity(MenuGroup.class).setup().get();
		final Object screen = group.getBaseScreen();

		group.pushRefreshEvent(code);
		// The fail view is read by reflection from the base screen. It is checked for null first
		// because it may not exist before the first failure.
		assertTrue(MainScreen.waitUntil(() -> ReflectionHelpers.getField(screen, "mViewFail") != null
				&& ReflectionHelpers.<View>getField(screen, "mViewFail").getVisibility() == View.VISIBLE, 5000));
		offline[0] = false;
		group.pushRefreshEvent(code);
		// No null check here, since the first wait proved the view exists.
		assertTrue(MainScreen.waitUntil(() -> ReflectionHelpers.<View>getField(screen, "mViewFail").getVisibility() == View.GONE, 5000));
	}
}
