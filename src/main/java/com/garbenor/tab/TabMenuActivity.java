/*
 * Callbacks for opening and closing a tab menu plugin against a given view.
 */
package com.garbenor.tab;

import android.view.View;

public interface TabMenuActivity {
	
	public void openTabMenu(TabMenuPlugin tabMenuPlugin,View view);
	
	public void closeTabMenu(TabMenuPlugin tabMenuPlugin,View view);
	
}
