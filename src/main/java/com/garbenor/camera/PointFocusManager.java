package com.garbenor.camera;

import android.app.Activity;
import android.content.Context;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.hardware.Camera;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import java.util.Collections;

/**
 * Watches the touches on the camera screen's root view: a pinch reports how far the fingers moved
 * apart, a tap focuses there.
 */
public class PointFocusManager implements View.OnTouchListener{
	
	public enum ZoomChangeStatus{
		Start, Zooming, End
	}
	
	public interface MuiltPointerZoomSizeChangeListener{
		/**
		 * @param value how many pixels the fingers moved apart since Start (negative when they
		 *        came together)
		 */
		public boolean zoomSizeChange(ZoomChangeStatus status, int value);
	}
	
	public interface PointFocusManagerInterface{
		/**
		 * @return true when the listener focuses the camera itself; false lets this manager do it
		 */
		public boolean interfacePointFocus();
		/**
		 * The tapped point in the root view's pixels.
		 */
		public void autoFocus(int x, int y);
	}
	
	View mRootView;
	Camera mCamera;
	MuiltPointerZoomSizeChangeListener mZoomlistener;
	PointFocusManagerInterface mLinstener;
	boolean mIsTouchEnable = true;
	
	int mTouchSlop;
	float mDownX, mDownY;
	boolean mIsTap;
	boolean mIsZooming;
	float mStartDistance;
	int mZoomValue;
	
	public PointFocusManager(View rootView){
		mRootView = rootView;
		mTouchSlop = ViewConfiguration.get(rootView.getContext()).getScaledTouchSlop();
		mRootView.setOnTouchListener(this);
	}
	
	public void setZoomlistener(MuiltPointerZoomSizeChangeListener l){
		mZoomlistener = l;
	}
	
	public void setLinstener(PointFocusManagerInterface l){
		mLinstener = l;
	}
	
	public void setIsTouchEnable(boolean enable){
		mIsTouchEnable = enable;
	}
	
	public void setCamera(Camera camera){
		mCamera = camera;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if(!mIsTouchEnable){
			return false;
		}
		switch(event.getActionMasked()){
		case MotionEvent.ACTION_DOWN:
			mDownX = event.getX();
			mDownY = event.getY();
			mIsTap = true;
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			mIsTap = false;
			if(event.getPointerCount() == 2){
				mStartDistance = distance(event);
				mZoomValue = 0;
				mIsZooming = true;
				onZoom(ZoomChangeStatus.Start, 0);
			}
			break;
		case MotionEvent.ACTION_MOVE:
			if(mIsZooming && event.getPointerCount() >= 2){
				mZoomValue = (int)(distance(event) - mStartDistance);
				onZoom(ZoomChangeStatus.Zooming, mZoomValue);
			}else if(Math.abs(event.getX() - mDownX) > mTouchSlop || Math.abs(event.getY() - mDownY) > mTouchSlop){
				mIsTap = false;
			}
			break;
		case MotionEvent.ACTION_POINTER_UP:
			if(mIsZooming && event.getPointerCount() == 2){
				mIsZooming = false;
				onZoom(ZoomChangeStatus.End, mZoomValue);
			}
			break;
		case MotionEvent.ACTION_UP:
			if(mIsTap){
				onTap((int)event.getX(), (int)event.getY());
			}
			mIsTap = false;
			break;
		case MotionEvent.ACTION_CANCEL:
			if(mIsZooming){
				mIsZooming = false;
				onZoom(ZoomChangeStatus.End, mZoomValue);
			}
			mIsTap = false;
			break;
		}
		return true;
	}
	
	private static float distance(MotionEvent event){
		float dx = event.getX(0) - event.getX(1);
		float dy = event.getY(0) - event.getY(1);
		return (float)Math.sqrt(dx * dx + dy * dy);
	}
	
	protected void onZoom(ZoomChangeStatus status, int value){
		if(mZoomlistener != null){
			mZoomlistener.zoomSizeChange(status, value);
		}
	}
	
	protected void onTap(int x, int y){
		if(mLinstener != null){
			if(!mLinstener.interfacePointFocus()){
				focus(x, y);
			}
			mLinstener.autoFocus(x, y);
		}else{
			focus(x, y);
		}
	}
	
	/**
	 * Focuses the camera on the area around the point (a tenth of the view's width), when the
	 * camera can focus on areas; otherwise a plain auto focus.
	 */
	protected void focus(int x, int y){
		if(mCamera == null){
			return;
		}
		try {
			Camera.Parameters parameters = mCamera.getParameters();
			if(!XCamera.isSupported(Camera.Parameters.FOCUS_MODE_AUTO, parameters.getSupportedFocusModes())){
				return;
			}
			parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
			if(parameters.getMaxNumFocusAreas() > 0){
				parameters.setFocusAreas(Collections.singletonList(new Camera.Area(toCameraArea(x, y), 1000)));
			}
			mCamera.setParameters(parameters);
			mCamera.cancelAutoFocus();
			mCamera.autoFocus(null);
		} catch (RuntimeException e) {
			// the camera was released or cannot focus now
			e.printStackTrace();
		}
	}
	
	/**
	 * The area around the point in the camera's coordinates (-1000..1000 over the preview), taking
	 * the preview's display rotation and the front camera's mirror into account.
	 */
	Rect toCameraArea(int x, int y){
		int width = mRootView.getWidth();
		int height = mRootView.getHeight();
		int half = Math.max(width, height) / 20;
		RectF rect = new RectF(x - half, y - half, x + half, y + half);
		Matrix matrix = new Matrix();
		matrix.setScale(XCamera.isFacingbackCamera() ? 1 : -1, 1);
		Context context = mRootView.getContext();
		if(context instanceof Activity){
			matrix.postRotate(CameraUtil.determineDisplayOrientation((Activity)context, XCamera.getCameraId()));
		}
		matrix.postScale(width / 2000f, height / 2000f);
		matrix.postTranslate(width / 2f, height / 2f);
		Matrix inverse = new Matrix();
		matrix.invert(inverse);
		inverse.mapRect(rect);
		return new Rect(clamp(rect.left), clamp(rect.top), clamp(rect.right), clamp(rect.bottom));
	}
	
	private static int clamp(float value){
		return Math.max(-1000, Math.min(1000, Math.round(value)));
	}
}
