/*
 * Callback given the Selectable whose selection has changed.
 */
package com.garbenor.common.choose;

public interface SelectObserver<E> {
	public void onSelectChanged(Selectable<E> selectable);
}
