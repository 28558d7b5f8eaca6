/*
 * Builds a modal dialog from a fixed layout with a title, a message and up to two text buttons,
 * set up through chainable setters before show. Each button dismisses the dialog, then calls its
 * listener with this dialog and BUTTON_POSITIVE or BUTTON_NEGATIVE. show adjusts the layout to the
 * text set so far: a button with no text is hidden and the other is widened to full width with a
 * rounded background, and an empty title is hidden.
 */
package com.garbenor.videolive;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garbenor.utils.SystemUtils;
import com.garbenor.video.R;

public class XDialog extends Dialog {

	private TextView mTextViewTitle;
	private TextView mTextViewMessage;
	private TextView mBtnPositive;
	private TextView mBtnNegative;
	
	public XDialog(Context context) {
		super(context, R.style.dialog);
		setContentView(R.layout.vedioback_xdialog);
		mTextViewTitle = (TextView) findViewById(R.id.tvTitle);
		mTextViewMessage = (TextView) findViewById(R.id.tvMessage);
		mBtnPositive = (TextView) findViewById(R.id.btnOK);
		mBtnNegative = (TextView) findViewById(R.id.btnCancel);
		// Touches outside the window do not close the dialog.
		setCanceledOnTouchOutside(false);
	}
	
	public XDialog setMessage(CharSequence cs){
		mTextViewMessage.setText(cs);
		return this;
	}
	public XDialog setMessage(int resid) {
		mTextViewMessage.setText(resid);
		return this;
	}
	
	/**
	 * A null listener still gives a button that only dismisses the dialog.
	 */
	public XDialog setPositiveButton(String btnName,
			final OnClickListener listener) {
		mBtnPositive.setText(btnName);
		mBtnPositive.setOnClickListener(new android.view.View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// dismiss runs before the listener, so the dialog is already closing when the
				// callback fires.
				dismiss();
				if(listener != null){
					listener.onClick(XDialog.this, DialogInterface.BUTTON_POSITIVE);
				}
			}
		});
		return this;
	}
	
	public XDialog setNegativeButton(String btnName,
			final OnClickListener listener) {

		mBtnNegative.setText(btnName);
		mBtnNegative.setOnClickListener(new android.view.View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dismiss();
				if(listener != null){
					listener.onClick(XDialog.this, DialogInterface.BUTTON_NEGATIVE);
				}
			}
		});
		return this;
	}
	
	/**
	 * Unlike the other setters this returns nothing, because it overrides
	 * Dialog.setTitle(CharSequence), which returns void.
	 */
	public void setTitle(CharSequence title){
		mTextViewTitle.setText(title);
	}
	
	@Override
	public void show() {
		// Button text is checked at show time, so the setters must be called before show. These
		// layout changes are not undone if text is set later.
		if(TextUtils.isEmpty(mBtnNegative.getText())){
			mBtnNegative.setVisibility(View.GONE);
			// Weight 0 with MATCH_PARENT lets the remaining button fill the whole row instead of
			// sharing it by weight.
			LinearLayout.LayoutParams param = (LinearLayout.LayoutParams) mBtnPositive.getLayoutParams();
			param.weight = 0;
			param.width = ViewGroup.LayoutParams.MATCH_PARENT;
			mBtnPositive.setLayoutParams(param);
			mBtnPositive.setBackgroundResource(R.drawable.vedioback_selector_btn_round_80h);
			View viewBtn = findViewById(R.id.viewBtn);

			ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) viewBtn.getLayoutParams();
			// 24dp is converted to pixels for the current screen density and set as the button
			// row's top margin.
			params.topMargin = SystemUtils.dipToPixel(getContext(), 24);
			viewBtn.setLayoutParams(params);
			
		}else if(TextUtils.isEmpty(mBtnPositive.getText())){
			mBtnPositive.setVisibility(View.GONE);
			LinearLayout.LayoutParams param = (LinearLayout.LayoutParams) mBtnNegative.getLayoutParams();
			param.weight = 0;
			param.width = ViewGroup.LayoutParams.MATCH_PARENT;
			mBtnNegative.setLayoutParams(param);
			mBtnNegative.setBackgroundResource(R.drawable.vedioback_selector_btn_round_80h);
			
			View viewBtn = findViewById(R.id.viewBtn);

			ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) viewBtn.getLayoutParams();
			params.topMargin = SystemUtils.dipToPixel(getContext(), 24);
			viewBtn.setLayoutParams(params);
		}
		
		// With a title present the message drops to 16sp; without one the message keeps the size
		// from the layout.
		if(TextUtils.isEmpty(mTextViewTitle.getText())){
			mTextViewTitle.setVisibility(View.GONE);
		}else{
			mTextViewMessage.setTextSize(TypedValue.COMPLEX_UNIT_SP,16);
		}
		
		super.show();
	}
}
