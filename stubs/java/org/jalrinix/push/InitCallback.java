/*
 * Stand-in for the EasyPusher push SDK, which no registry serves: the state callback of
 * EasyPusher.initPush.
 */
package org.jalrinix.push;

public interface InitCallback {
	/**
	 * Called on the pusher's own thread with 1 connecting, 2 connected, 3 connect failed,
	 * 4 connection lost, 5 pushing (the first frame has gone out).
	 */
	void onCallback(int code);
}
