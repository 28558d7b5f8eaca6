/*
 * An activity plugin typed to XCameraActivity that adds no behavior.
 */
package com.garbenor.test;

import com.garbenor.camera.XCameraActivity;
import com.garbenor.core.ActivityPlugin;

public class TestPreviewRecorder extends ActivityPlugin<XCameraActivity>{

}
