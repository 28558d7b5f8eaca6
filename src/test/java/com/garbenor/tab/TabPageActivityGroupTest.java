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

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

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

	static final List<String> sMenuLog = new ArrayList<String>();

	/**
	 * A page whose tab opens a menu; it logs the calls with its name.
	 */
	public static class MenuPage extends Activity implements TabMenuActivity {
		@Override
		public void openTabMenu(TabMenuPlugin tabMenuPlugin, View view) {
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
			setLinear(false);
			super.onCreate(savedInstanceState);
			addTab("A", new Intent(this, MenuPage.class).putExtra("name", "A"));
			addTab("B", new Intent(this, MenuPage.class).putExtra("name", "B"));
			setTabMenu(0);
			setTabMenu(1);
			initViewPager();
		}

		@Override
		public SimpleTabPlugin onCreateTabPlugin() {
			return super.onCreateTabPlugin().setIndicator(null);
		}
	}

	@Before
	public void setUp() {
		sMenuLog.clear();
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
		assertTrue(group.getTabView(0).isSelected());

		group.getTabView(1).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, group.getCurrentTab());
		assertTrue(group.getTabView(1).isSelected());
		assertFalse(group.getTabView(0).isSelected());

		group.getTabView(1).performClick();
		assertTrue(group.getTabMenuPlugin(1).mIsOpen);

		group.getViewPager().setCurrentItem(0);
		assertFalse(group.getTabMenuPlugin(1).mIsOpen);
		assertEquals(Arrays.asList("A:close", "B:open", "B:close"), sMenuLog);
	}
}
