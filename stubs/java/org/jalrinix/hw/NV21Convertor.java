/*
 * Stand-in for the EasyPusher push SDK, which no registry serves: describes the input layout that
 * the chosen encoder takes, as EncoderDebugger.getNV21Convertor() returns it.
 */
package org.jalrinix.hw;

public class NV21Convertor {

	private final boolean mPlanar;

	NV21Convertor(boolean planar) {
		mPlanar = planar;
	}

	/** True when the encoder takes YUV420 planar (I420) input, false for semi-planar (NV12). */
	public boolean getPlanar() {
		return mPlanar;
	}
}
