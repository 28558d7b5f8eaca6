/*
 * Callback told when PictureCamera shows or hides its confirmation view.
 */
package com.garbenor.camera;

public interface OnChooseViewListener {

	public void onChooseViewVisiableChanged(boolean isShow);
}
