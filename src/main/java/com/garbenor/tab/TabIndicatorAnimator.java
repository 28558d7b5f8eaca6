/*
 * Contract for moving a tab indicator; TabLineIndicatorAnimator treats the argument as the newly
 * selected tab.
 */
package com.garbenor.tab;

public interface TabIndicatorAnimator {

	public void startAnimation(int lastTabIndex);
	
}
