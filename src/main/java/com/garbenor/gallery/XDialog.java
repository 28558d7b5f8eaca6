/*
 * A two-button confirmation dialog inflated from gallery_dialog. The constructor routes both
 * buttons to this class, and callers then set the message, the button labels and a DialogInterface
 * listener. onClick dismisses the dialog first, then reports BUTTON_POSITIVE or BUTTON_NEGATIVE to
 * the listener.
 */
package com.garbenor.gallery;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import com.android.gallery.R;
import com.garbenor.utils.ViewUtils;

class XDialog extends Dialog implements View.OnClickListener{
	
	
	TextView mTvMessage;
	
	DialogInterface.OnClickListener mOnClickListener;
	
	public XDialog(Context context) {
		super(context, R.style.dialog);
		
		setContentView(R.layout.gallery_dialog);
		mTvMessage = (TextView) findViewById(R.id.tvMessage);
		
		findViewById(R.id.btnOk).setOnClickListener(this);
		findViewById(R.id.btnNo).setOnClickListener(this);
		
		setCanceledOnTouchOutside(true);
	}
	
	public void setMessage(CharSequence message){
		mTvMessage.setText(message);
	}
	
	public void setPositive(CharSequence text){
		// Unlike setNegative, this also passes layoutOk, the container around the OK button.
		ViewUtils.setTextEmptyGone((TextView) findViewById(R.id.btnOk), text, findViewById(R.id.layoutOk));
	}
	
	public void setNegative(CharSequence text){
		ViewUtils.setTextEmptyGone((TextView) findViewById(R.id.btnNo), text);
	}
	
	public void setOnClickListener(DialogInterface.OnClickListener l){
		mOnClickListener = l;
	}

	@Override
	public void onClick(View v) {
		// Ids other than the two buttons are ignored. The listener is optional and is called after
		// dismiss, so it sees a dialog that is already closed.
		int id = v.getId();
		if (id == R.id.btnOk) {
			dismiss();
			if(mOnClickListener != null){
				mOnClickListener.onClick(this, DialogInterface.BUTTON_POSITIVE);
			}
		} else if (id == R.id.btnNo) {
			dismiss();
			if(mOnClickListener != null){
				mOnClickListener.onClick(this, DialogInterface.BUTTON_NEGATIVE);
			}
		}
	}

	
}
