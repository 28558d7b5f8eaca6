/*
 * Stand-in for the EasyPusher push SDK, which no registry serves: the encoder of preview frames
 * used on the software-codec path. It encodes through MediaCodec as XbConsumer does and feeds
 * only the pusher (no local file).
 */
package org.jalrinix.push;

import android.content.Context;

public class SWConsumer extends AvcConsumer {

	public SWConsumer(Context context, Pusher pusher) {
		super(context, pusher);
	}
}
