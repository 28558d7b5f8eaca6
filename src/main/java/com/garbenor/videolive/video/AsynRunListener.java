/*
 * Two callbacks, each handed a Bundle: one for the run, one for its end.
 */
package com.garbenor.videolive.video;

import android.os.Bundle;

public interface AsynRunListener {
	void onRun(Bundle bundle);
	void onEnd(Bundle bundle);
}
