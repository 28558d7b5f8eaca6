package com.garbenor.camera;

/**
 * A view that turns its content by the given degrees so it stays upright while the device turns.
 */
public interface RotateView {

	public void setDegree(int degrees);
}
