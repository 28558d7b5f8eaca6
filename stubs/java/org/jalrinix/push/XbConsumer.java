/*
 * Stand-in for the EasyPusher push SDK, which no registry serves: the hardware H.264 encoder of
 * preview frames that feeds the pusher and also writes the video track of a local file through
 * an EasyMuxer.
 */
package org.jalrinix.push;

import android.content.Context;

import org.jalrinix.muxer.EasyMuxer;

public class XbConsumer extends AvcConsumer {

	public XbConsumer(Context context, Pusher pusher) {
		super(context, pusher);
	}

	/** A null muxer means no local file. */
	public VideoConsumer setMuxer(EasyMuxer muxer) {
		mMuxer = muxer;
		return this;
	}
}
