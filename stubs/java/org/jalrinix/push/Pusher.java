/*
 * Stand-in for the EasyPusher push SDK, which no registry serves: the pusher that the encoders
 * hand their frames to.
 */
package org.jalrinix.push;

import android.content.Context;

public interface Pusher {
	/** Packet type of an AAC frame with its ADTS header. */
	int TYPE_AUDIO = 0;
	/** Packet type of an H.264 access unit in Annex-B form; key frames carry SPS and PPS in front. */
	int TYPE_VIDEO = 1;

	void initPush(String ip, String port, String streamName, Context context, InitCallback callback);

	/** Copies length bytes from offset; frames given while not connected are dropped. */
	void push(byte[] data, int offset, int length, long timestampUs, int type);

	/** Closes the connection and waits for the sender thread to end. */
	void stop();
}
