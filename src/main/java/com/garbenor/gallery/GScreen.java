/*
 * Customizes the shared activity screen for the gallery. The constructor reads the title
 * background, back-arrow drawable and title text color from the theme's Title attributes, and the
 * title-building overrides apply them. Right-side buttons are pinned to the right edge and
 * vertically centered. Yes/no prompts are built as an XDialog that is already shown.
 */
package com.garbenor.gallery;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.gallery.R;
import com.garbenor.core.ActivityScreen;
import com.garbenor.core.BaseActivity;
import com.garbenor.utils.SystemUtils;

public class GScreen extends ActivityScreen{

	public GScreen(Activity activity, BaseActivity.BaseAttribute attr) {
		super(activity, attr);
		
		// Passing a null attribute set reads only theme values; the TypedArray is recycled once
		// the three values are copied into fields.
		TypedArray ta = activity.getTheme().obtainStyledAttributes(null, 
				R.styleable.Title, 0, 0);
		mTitleBgId = ta.getResourceId(R.styleable.Title_titleBg, 0);
		mBackBtnResId = ta.getResourceId(R.styleable.Title_backBtnBg, 
				R.drawable.top_arrow);
		mTextColor = ta.getColor(R.styleable.Title_titleTextColor, 
				Color.parseColor("#E0E0E0"));
		ta.recycle();
		
		// An activity with no parent runs on its own rather than embedded in another activity, so
		// it gets a back button; the flag is written after the base constructor has run.
		if(activity.getParent() == null){
			attr.mAddBackButton = true;
		}
	}

	@Override
	public void initTitle() {
		super.initTitle();
		
		if(mViewTitle!=null){
			// Zero means the theme gave no titleBg, so the base background is left as it is.
			if(mTitleBgId != 0){
				mViewTitle.setBackgroundResource(mTitleBgId);
			}
		}
	}
	
	@Override
	public TextView onCreateTitleTextView(String text) {
		TextView textView = super.onCreateTitleTextView(text);
		textView.setTextColor(mTextColor);
		return textView;
	}
	
	@Override
	public View onCreateTitleBackButton() {
		// The back button is a TextView showing the theme's drawable on its left, padded 10dp
		// sideways and 5dp vertically.
		TextView textView = new TextView(mContext);
		textView.setCompoundDrawablesWithIntrinsicBounds(mBackBtnResId, 0, 0, 0);
		int pixelH = SystemUtils.dipToPixel(mContext, 10);
		int pixelV = SystemUtils.dipToPixel(mContext, 5);
		textView.setPadding(pixelH, pixelV, pixelH, pixelV);
		textView.setGravity(Gravity.CENTER);
		return textView;
	}
	
	@Override
	public RelativeLayout.LayoutParams onCreateBackButtonLayoutParams() {
		RelativeLayout.LayoutParams params = super.onCreateBackButtonLayoutParams();
		params.leftMargin = SystemUtils.dipToPixel(mContext, 7);
		return params;
	}
	@Override
	public int getTitleRightTextButtonRightMargin() {
		return SystemUtils.dipToPixel(mContext, 7);
	}

	@Override
	public int getTitleRightTextButtonTopMargin() {
		return 0;
	}
	@Override
	public int getTitleRightImageButtonRightMargin() {
		return 0;
	}
	@Override
	public int getTitleRightImageButtonTopMargin() {
		return 0;
	}
	@Override
	public View createTitleRightImageButton(int resid) {
		ImageView imageView = new ImageView(mContext);
		imageView.setImageResource(resid);
		return imageView;
	}
	@Override
	public View createTitleRightTextButton(int text){
		return super.createTitleRightTextButton(text);
	}
	
	@Override
	public View addImageButtonInTitleRight(int resid) {
		// Requires mViewTitle to exist already; each call adds another view, and mViewTitleRight
		// keeps only the latest one.
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		params.addRule(RelativeLayout.CENTER_VERTICAL);
		params.rightMargin = getTitleRightImageButtonRightMargin();
		mViewTitle.addView(mViewTitleRight = createTitleRightImageButton(resid), params);
		return mViewTitleRight;
	}
	
	@Override
	public View addTextButtonInTitleRight(int text) {
		// Same placement as the image button, but with the 7dp text-button margin from
		// getTitleRightTextButtonRightMargin.
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		params.addRule(RelativeLayout.CENTER_VERTICAL);
		params.rightMargin = getTitleRightTextButtonRightMargin();
		mViewTitle.addView(mViewTitleRight = createTitleRightTextButton(text), params);
		return mViewTitleRight;
	}

	/**
	 * Title background resource from the theme, or 0 when the theme sets none.
	 */
	private int mTitleBgId;
	private int mBackBtnResId;
	private int mTextColor;
	
	@Override
	public Dialog createYesNoDialog(Context context, 
			String pos, String neg,
			String title, int icon, String message, DialogInterface.OnClickListener onclickListener) {
		// The dialog is shown here, before it is returned to the caller.
		XDialog dialog = new XDialog(context);
		dialog.setOnClickListener(onclickListener);
		dialog.setMessage(title);
		dialog.setNegative(neg);
		dialog.setPositive(pos);
		dialog.show();
		return dialog;
	}
}
