/*
 * Stand-in for the EasyPusher push SDK, which no registry serves: a video encoder that feeds a
 * Pusher.
 */
package org.jalrinix.push;

import java.io.IOException;

public interface VideoConsumer {
	/** Starts the encoder for frames of width x height (after any rotation). */
	void onVideoStart(int width, int height) throws IOException;

	void onVideoStop();

	void setOrientation(int orientation);
}
