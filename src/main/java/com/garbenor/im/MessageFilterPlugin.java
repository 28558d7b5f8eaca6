/*
 * Listener contract that inspects an XMessage and returns a boolean filter decision.
 */
package com.garbenor.im;

import com.garbenor.core.module.AppBaseListener;

public interface MessageFilterPlugin extends AppBaseListener{

	public boolean isFilterMessage(XMessage message);
}
