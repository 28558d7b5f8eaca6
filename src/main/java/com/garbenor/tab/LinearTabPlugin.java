/*
 * Tab plugin that places its tabs in a non-scrolling LinearTabLayout rather than the default
 * scrolling strip.
 */
package com.garbenor.tab;

import android.app.Activity;
import android.view.View;

public class LinearTabPlugin extends SimpleTabPlugin{

	public LinearTabPlugin(Activity activity) {
		super(activity);
	}

	@Override
	public TabLayout onCreateTabLayout(View contentView) {
		return new LinearTabLayout(contentView.getContext());
	}

}
