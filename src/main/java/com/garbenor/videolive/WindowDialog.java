/*
 * A dialog that implements DialogInterface by adding a full-screen FrameLayout as a system-alert
 * window through WindowManager, with the content view centred inside it. The nested
 * SimpleDialogCreator builds a yes/no message dialog from layout_dialog and routes button taps to
 * a DialogInterface.OnClickListener. setContentView must be called before findViewById and show,
 * and dismiss removes the content again so the dialog can be shown anew.
 */
package com.garbenor.videolive;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.PixelFormat;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.garbenor.core.XApplication;
import com.garbenor.utils.SystemUtils;
import com.garbenor.video.R;

public class WindowDialog implements DialogInterface{
	
	Context mContext;
	WindowManager mWindowManager;
	FrameLayout mRootView;
	View mContentView;
	OnDismissListener mOnDismissListener;
	
	public WindowDialog(Context context) {
		mContext = context;
		mRootView = new FrameLayout(mContext);
		mWindowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
	}
	
	public void setContentView(int res){
		setContentView(SystemUtils.inflate(mContext, res));
	}
	
	public void setContentView(View v){
		mContentView = v;
	}
	
	public View findViewById(int id){
		return mContentView.findViewById(id);
	}
	
	public void show(){
		WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
		lp.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
		// Not focusable, so the window gets no key input. Not touch modal, so touches outside its
		// bounds go to the windows behind it.
		lp.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | 
				WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | 
				WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM;
		lp.format = PixelFormat.TRANSLUCENT;
		lp.width = XApplication.getScreenWidth();
		lp.height = XApplication.getScreenHeight();
		lp.gravity = Gravity.START | Gravity.TOP;
		
		FrameLayout.LayoutParams lpContent = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		lpContent.gravity = Gravity.CENTER;
		
		// The content gets a parent here and loses it again in dismiss, so show must not be called
		// twice without a dismiss in between.
		mRootView.addView(mContentView, lpContent);
		mWindowManager.addView(mRootView, lp);
	}

	@Override
	public void dismiss() {
		// Any failure during removal, such as removing a window that is not attached, is
		// swallowed, and the listener then is not called.
		try{
			if(mRootView != null){
				mRootView.removeAllViews();
				mWindowManager.removeView(mRootView);
				
				if(mOnDismissListener != null){
					mOnDismissListener.onDismiss(this);
				}
			}
		}catch(Exception e){
			
		}
	}
	
	public boolean isShown(){
		return mRootView.isShown();
	}

	@Override
	public void cancel() {
		dismiss();
	}
	
	public void setOnDismissListener(OnDismissListener l){
		mOnDismissListener = l;
	}
	
	public static class SimpleDialogCreator{
		
		private Context mContext;
		private String 		mMessage;
		private DialogInterface.OnClickListener mClickListener;
		private String 		mYes;
		private String 		mNo;
		
		public SimpleDialogCreator(Context context){
			mContext = context;
			// Button labels default to the yes and no strings until setYes or setNo replaces them.
			mYes = context.getString(R.string.yes);
			mNo = context.getString(R.string.no);
		}
		
		public SimpleDialogCreator setMessage(int message){
			return setMessage(mContext.getString(message));
		}
		
		public SimpleDialogCreator setMessage(String message){
			mMessage = message;
			return this;
		}
		
		public SimpleDialogCreator setClickListener(DialogInterface.OnClickListener l){
			mClickListener = l;
			return this;
		}
		
		public SimpleDialogCreator setYes(String yes){
			mYes = yes;
			return this;
		}
		
		public SimpleDialogCreator setNo(String no){
			mNo = no;
			return this;
		}
		
		public WindowDialog create(){
			final WindowDialog dialog = new WindowDialog(mContext);
			dialog.setContentView(R.layout.layout_dialog);
			((TextView)dialog.findViewById(R.id.tvMessage)).setText(mMessage);
			TextView tvYes = ((TextView)dialog.findViewById(R.id.btnOk));
			TextView tvNo = ((TextView)dialog.findViewById(R.id.btnNo));
			tvYes.setText(mYes);
			tvNo.setText(mNo);
			
			View.OnClickListener onClickListener = new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if(mClickListener != null){
						int which = 0;
						int id = v.getId();
						// btnOk maps to BUTTON_POSITIVE and every other tap maps to
						// BUTTON_NEGATIVE. The dialog stays open, so the listener must call
						// dismiss itself. With no listener set, taps do nothing.
						if(id == R.id.btnOk){
							which = DialogInterface.BUTTON_POSITIVE;
						}else{
							which = DialogInterface.BUTTON_NEGATIVE;
						}
						mClickListener.onClick(dialog, which);
					}
				}
			};
			tvYes.setOnClickListener(onClickListener);
			tvNo.setOnClickListener(onClickListener);
			
			return dialog;
		}
	}

}
