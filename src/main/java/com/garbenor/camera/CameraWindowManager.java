/*
 * Hosts a caller-supplied SurfaceView in a floating TYPE_TOAST window that sits over other content
 * without taking focus. setSurfaceView() must run before any window call. showWindow() stores the
 * size and places the window at the top; windowTop() and windowBottom() build the layout params,
 * and window() moves the SurfaceView into a reused inflated root view, then adds that root to the
 * WindowManager. dismissCamera() and showCamera() shrink and restore the camera container in
 * place, while dismiss() removes the whole window.
 */
package com.garbenor.camera;

import android.content.Context;
import android.graphics.PixelFormat;
import android.view.Gravity;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.garbenor.utils.SystemUtils;

public class CameraWindowManager implements View.OnClickListener{

	WindowManager mWindowManager;
	Context mContext;
	/**
	 * Inflated on the first window() call and reused after that, so the same root view is added
	 * and removed across show and dismiss cycles.
	 */
	View mRootView;
	
	public CameraWindowManager(Context context) {
		
		mContext = context;
		mWindowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
		
	}

	SurfaceView mSurfaceView;
	/**
	 * Must be set before window(), windowTop() or windowBottom(), which throw otherwise.
	 */
	public void setSurfaceView(SurfaceView surfaceView){
		
		this.mSurfaceView = surfaceView;
	}
	
	public void windowTop(int width,int height){
        WindowManager.LayoutParams wmParams = new  WindowManager.LayoutParams();  
        wmParams.type = WindowManager.LayoutParams.TYPE_TOAST;
        // Not focusable and not touch-modal: key input stays with the app underneath, and touches
        // outside this window pass through to the windows behind it.
        wmParams.flags = WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
		WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL; 
        wmParams.format = PixelFormat.TRANSLUCENT;
        wmParams.width = width;
        wmParams.height = height;
        // Anchors the window to the top-left corner; windowBottom() differs only in using the
        // bottom-left corner.
        wmParams.gravity = Gravity.TOP | Gravity.START;
        
        window(width, height, wmParams);
	}
	
	public void windowBottom(int width,int height){
		 WindowManager.LayoutParams wmParams = new  WindowManager.LayoutParams();  
	        wmParams.type = WindowManager.LayoutParams.TYPE_TOAST;
	        wmParams.flags = WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
			WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL; 
	        wmParams.format = PixelFormat.TRANSLUCENT;
	        wmParams.width = width;
	        wmParams.height = height;
	        wmParams.gravity = Gravity.BOTTOM | Gravity.START;
	        
	        window(width, height, wmParams);
	}
	
	public void window(int width,int height,WindowManager.LayoutParams wmParams){
		
        // Fails fast, before anything is inflated or attached, when setSurfaceView() was never
        // called.
        if(mSurfaceView == null){
        	throw new NullPointerException("surfaceView is null");
        }
        
        if(mRootView == null){
        	mRootView = SystemUtils.inflate(mContext, R.layout.layout_window);
        }
        
        // A view can have only one parent, so the SurfaceView is detached from its current parent
        // before it is added here. That parent may be the layout from an earlier call.
        ViewGroup viewGroup = (ViewGroup)mSurfaceView.getParent();
    	if(viewGroup != null){
    		viewGroup.removeView(mSurfaceView);
    	}
        RelativeLayout layout = (RelativeLayout) mRootView.findViewById(R.id.layoutCamera);
        // Full width and natural height, centered inside the camera container.
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        layout.addView(mSurfaceView,layoutParams);
        // Each call adds the root view to the WindowManager again; dismiss() is the matching
        // removal.
        mWindowManager.addView(mRootView, wmParams);
	}
	
	public void dismiss(){
		
		if(mWindowManager != null){
			try {
				// WindowManager rejects removing a view that is not attached. That failure is
				// printed and swallowed, so dismiss() is harmless when the window is already gone.
				mWindowManager.removeView(mRootView);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	@Override
	public void onClick(View v) {
		
		
	}

	/**
	 * Size remembered by showWindow(). showCamera() and reshowWindow() use it, and both see 0x0 if
	 * showWindow() never ran.
	 */
	int mWidth,mHeight;
	public void dismissCamera(){
		
		// Shrinks the container to 1x1 instead of removing it, so the SurfaceView stays in the
		// window while it is effectively hidden. The window must already exist, because mRootView
		// is dereferenced.
		View layoutCamera = mRootView.findViewById(R.id.layoutCamera);
		ViewGroup.LayoutParams layoutParams = layoutCamera.getLayoutParams();
		layoutParams.width = 1;
		layoutParams.height = 1;
		layoutCamera.setLayoutParams(layoutParams);
	}
	public void showCamera(){
		View layoutCamera = mRootView.findViewById(R.id.layoutCamera);
		ViewGroup.LayoutParams layoutParams = layoutCamera.getLayoutParams();
		// Restores the size stored by showWindow(); a 1920x1080 window returns to 1920x1080.
		layoutParams.width = mWidth;
		layoutParams.height = mHeight;
		layoutCamera.setLayoutParams(layoutParams);
	}
	
	public void reshowWindow(){
		// Re-adds the window at the top with the last showWindow() size, for example after
		// dismiss().
		windowTop(mWidth, mHeight);
	}
	
	boolean mIsShown;
	public void showWindow(int width, int height){
		
		mWidth = width;
		mHeight = height;
		
		windowTop(width, height);
	}
}
