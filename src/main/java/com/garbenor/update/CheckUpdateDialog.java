/*
 * A non-cancelable confirmation dialog with a fixed layout: a title, a message and two text
 * buttons, set up through chainable setters. Button taps are passed to a
 * DialogInterface.OnClickListener with -1 for positive and -2 for negative, the same values as
 * BUTTON_POSITIVE and BUTTON_NEGATIVE. show() then adjusts the layout for anything left unset.
 */
package com.garbenor.update;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garbenor.video.R;

public class CheckUpdateDialog extends Dialog{
	
	private TextView mTextViewTitle;
	private TextView mTextViewMessage;
	private TextView mBtnPositive;
	private TextView mBtnNegative;

	public CheckUpdateDialog(Context context) {
		super(context, R.style.dialog);
		setContentView(R.layout.setting_check_update_dialog);
		mTextViewTitle = (TextView) findViewById(R.id.tvTitle);
		mTextViewMessage = (TextView) findViewById(R.id.tvMessage);
		mBtnPositive = (TextView) findViewById(R.id.btnOK);
		mBtnNegative = (TextView) findViewById(R.id.btnCancel);
		setCanceledOnTouchOutside(false);
		// Outside touches do nothing, and back is routed to cancel() by onBackPressed, so
		// subclasses' cancel overrides still run.
		setCancelable(false);
	}
	
	public CheckUpdateDialog setMessage(CharSequence sequence){
		mTextViewMessage.setText(sequence);
		return this;
	}
	
	public CheckUpdateDialog setMessage(int sequence){
		mTextViewMessage.setText(sequence);
		return this;
	}
	
	/**
	 * Overridden because setCancelable(false) would otherwise swallow back presses.
	 */
	@Override
	public void onBackPressed() {
		cancel();
	}
	
	public CheckUpdateDialog setPositiveButton(String text,final DialogInterface.OnClickListener listener){
		mBtnPositive.setText(text);
		mBtnPositive.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(listener != null){
					// -1 equals DialogInterface.BUTTON_POSITIVE, which CheckUpdateActivity.onClick
					// checks.
					listener.onClick(CheckUpdateDialog.this, -1);
				}
			}
		});
		return this;
	}
	
	public CheckUpdateDialog setNegativeButton(String text,final DialogInterface.OnClickListener listener){
		mBtnNegative.setText(text);
		mBtnNegative.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(listener != null){
					// -2 equals DialogInterface.BUTTON_NEGATIVE.
					listener.onClick(CheckUpdateDialog.this, -2);
				}
			}
		});
		return this;
	}
	
	@Override
	public void setTitle(CharSequence title) {
		mTextViewTitle.setText(title);
	}
	
	@Override
	public void show() {
		// With no negative text, that button is hidden and the positive one is set to weight 0 and
		// full width, so it spans the row on its own.
		if(TextUtils.isEmpty(mBtnNegative.getText())){
			mBtnNegative.setVisibility(View.GONE);
			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) mBtnPositive.getLayoutParams();
			params.weight = 0;
			params.width = LinearLayout.LayoutParams.MATCH_PARENT;
			mBtnPositive.setLayoutParams(params);
		}
		// An empty title is hidden. With a title shown, the message is set to 16sp.
		if(TextUtils.isEmpty(mTextViewTitle.getText())){
			mTextViewTitle.setVisibility(View.GONE);
		}else{
			mTextViewMessage.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		}
		super.show();
	}

}
