package com.garbenor.core.module;

/**
 * Told when the application gets onLowMemory.
 */
public interface OnLowMemoryListener extends AppBaseListener {
	void onLowMemory();
}
