/*
 * Application listener implementation that declares no members of its own.
 */
package com.garbenor.camera;

import com.garbenor.core.module.AppBaseListener;

public class CameraAppManager implements AppBaseListener {

}
