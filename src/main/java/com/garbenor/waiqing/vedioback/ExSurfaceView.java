/*
 * A SurfaceView configured as a media overlay that logs its visibility changes and its attach and
 * detach events through VedioLiveDebugLog. The window-visibility callback always passes VISIBLE to
 * the superclass, whatever the real window state is.
 */
package com.garbenor.waiqing.vedioback;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

public class ExSurfaceView extends SurfaceView {

    /**
     * Public static flag shared by every instance; in this class it is only written into the
     * window-visibility log line.
     */
    public static boolean need_WindowVisibilityChanged = true;

    public ExSurfaceView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public ExSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ExSurfaceView(Context context) {
        super(context);
        init();
    }

    /**
     * Shared setup called by all three constructors, so every construction path configures the
     * surface the same way.
     */
    private void init() {
        // Media-overlay ordering lets this surface be layered above another SurfaceView in the
        // same window.
        setZOrderMediaOverlay(true);
        SurfaceHolder holder = getHolder();
        holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        VedioLiveDebugLog.write("ExSurfaceView setVisibility:" + visibility);
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        // Always report the window as visible to the superclass.
        super.onWindowVisibilityChanged(VISIBLE);
        // The log records the real visibility value, which the superclass call above did not
        // receive.
        VedioLiveDebugLog.write("ExSurfaceView onWindowVisibilityChanged:" + need_WindowVisibilityChanged + " visibility:" + visibility);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        VedioLiveDebugLog.write("ExSurfaceView onDetachedFromWindow");
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        VedioLiveDebugLog.write("ExSurfaceView onAttachedToWindow");
    }
}
