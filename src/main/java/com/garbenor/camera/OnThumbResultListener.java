/*
 * Gets the thumbnail decoded from a capture with its file path; PictureCamera ignores the return.
 */
package com.garbenor.camera;

import android.graphics.Bitmap;

public interface OnThumbResultListener {

	public boolean onThumbResult(final Bitmap bpt,final String path);
}
