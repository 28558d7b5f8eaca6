package com.garbenor.camera;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

/**
 * An image button that stays upright while the device turns, and that can report a long press
 * (pressed, then released) instead of a click.
 */
public class RotateImageView extends ImageView implements RotateView, View.OnLongClickListener{
	
	public interface RotateImageViewLongPressListener{
		/**
		 * @return true to take the press as a long press: no click follows, and stopLongPress is
		 *         called when the finger leaves
		 */
		public boolean startLongPress();
		public void stopLongPress();
	}
	
	RotateImageViewLongPressListener mListener;
	boolean mIsLongPressing;

	public RotateImageView(Context context) {
		super(context);
	}
	
	public RotateImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public RotateImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * The device turned by degrees clockwise, so the image turns back by as much.
	 */
	@Override
	public void setDegree(int degrees) {
		setRotation(-degrees);
	}
	
	public void setListener(RotateImageViewLongPressListener l){
		mListener = l;
		setOnLongClickListener(l != null ? this : null);
	}

	@Override
	public boolean onLongClick(View v) {
		if(mListener != null && mListener.startLongPress()){
			mIsLongPressing = true;
			return true;
		}
		return false;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean result = super.onTouchEvent(event);
		int action = event.getActionMasked();
		if(mIsLongPressing && (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)){
			mIsLongPressing = false;
			mListener.stopLongPress();
		}
		return result;
	}
}
