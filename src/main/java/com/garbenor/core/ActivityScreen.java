package com.garbenor.core;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.garbenor.utils.SystemUtils;
import com.garbenor.utils.ViewUtils;
import com.garbenor.video.R;

/**
 * The screen around an activity: it sets the content view, fills the title bar, and shows the
 * progress dialog, the fail view, cover views and yes/no dialogs.
 * <p>
 * The title bar is the RelativeLayout with id viewTitle that the activity's layout includes
 * (layout xlibrary_title). Without one the screen has no title, and the title getters return
 * null.
 */
public class ActivityScreen implements BaseScreen {

	protected Activity mActivity;
	protected Context mContext;
	/**
	 * Kept by reference and read only from onCreate on, so a subclass constructor may still
	 * change it.
	 */
	protected BaseActivity.BaseAttribute mAttribute;

	protected RelativeLayout mViewTitle;
	protected TextView mTextViewTitle;
	protected View mButtonBack;
	/**
	 * The most recently added right-hand title button.
	 */
	protected View mViewTitleRight;

	private Dialog mXProgressDialog;
	private TextView mTextViewXProgress;
	private String mXProgressText;
	private boolean mIsXProgressFocusable = true;

	private View mViewFail;
	private TextView mTextViewFail;

	public ActivityScreen(Activity activity, BaseActivity.BaseAttribute attribute) {
		mActivity = activity;
		mContext = activity;
		mAttribute = attribute;
	}

	@Override
	public void onCreate() {
		if (mAttribute.mSetContentView && mAttribute.mActivityLayoutId != 0) {
			mActivity.setContentView(mAttribute.mActivityLayoutId);
		}
		initTitle();
	}

	@Override
	public void onDestory() {
		dismissXProgressDialog();
	}

	/**
	 * Finds the layout's title bar. With mHasTitle false it is hidden and left out (mViewTitle
	 * stays null). Otherwise it gets the title text and, if asked for, a back button that acts
	 * as the back key.
	 */
	public void initTitle() {
		View viewTitle = mActivity.findViewById(R.id.viewTitle);
		if (viewTitle == null) {
			return;
		}
		if (!mAttribute.mHasTitle) {
			viewTitle.setVisibility(View.GONE);
			return;
		}
		mViewTitle = (RelativeLayout) viewTitle;

		String text = mAttribute.mTitleTextStringId == 0 ? null
				: mContext.getString(mAttribute.mTitleTextStringId);
		mTextViewTitle = onCreateTitleTextView(text);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.CENTER_IN_PARENT);
		mViewTitle.addView(mTextViewTitle, params);

		if (mAttribute.mAddBackButton) {
			mButtonBack = onCreateTitleBackButton();
			mButtonBack.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mActivity.onBackPressed();
				}
			});
			mViewTitle.addView(mButtonBack, onCreateBackButtonLayoutParams());
		}
	}

	public TextView onCreateTitleTextView(String text) {
		TextView textView = (TextView) inflate(R.layout.xlibrary_textview_title);
		textView.setText(text);
		return textView;
	}

	public View onCreateTitleBackButton() {
		TextView textView = new TextView(mContext);
		textView.setText(R.string.back);
		textView.setGravity(Gravity.CENTER);
		int pixelH = SystemUtils.dipToPixel(mContext, 10);
		int pixelV = SystemUtils.dipToPixel(mContext, 5);
		textView.setPadding(pixelH, pixelV, pixelH, pixelV);
		return textView;
	}

	public RelativeLayout.LayoutParams onCreateBackButtonLayoutParams() {
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		params.addRule(RelativeLayout.CENTER_VERTICAL);
		return params;
	}

	public int getTitleRightTextButtonRightMargin() {
		return SystemUtils.dipToPixel(mContext, 10);
	}

	public int getTitleRightTextButtonTopMargin() {
		return 0;
	}

	public int getTitleRightImageButtonRightMargin() {
		return SystemUtils.dipToPixel(mContext, 10);
	}

	public int getTitleRightImageButtonTopMargin() {
		return 0;
	}

	public View createTitleRightImageButton(int resid) {
		ImageView imageView = new ImageView(mContext);
		imageView.setImageResource(resid);
		return imageView;
	}

	public View createTitleRightTextButton(int text) {
		TextView textView = (TextView) inflate(R.layout.xlibrary_textview_titleright);
		textView.setText(text);
		return textView;
	}

	/**
	 * Needs a title bar (mViewTitle non-null).
	 */
	public View addImageButtonInTitleRight(int resid) {
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		params.addRule(RelativeLayout.CENTER_VERTICAL);
		params.rightMargin = getTitleRightImageButtonRightMargin();
		params.topMargin = getTitleRightImageButtonTopMargin();
		mViewTitle.addView(mViewTitleRight = createTitleRightImageButton(resid), params);
		return mViewTitleRight;
	}

	/**
	 * Needs a title bar (mViewTitle non-null).
	 */
	public View addTextButtonInTitleRight(int text) {
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		params.addRule(RelativeLayout.CENTER_VERTICAL);
		params.rightMargin = getTitleRightTextButtonRightMargin();
		params.topMargin = getTitleRightTextButtonTopMargin();
		mViewTitle.addView(mViewTitleRight = createTitleRightTextButton(text), params);
		return mViewTitleRight;
	}

	public RelativeLayout getViewTitle() {
		return mViewTitle;
	}

	public TextView getTextViewTitle() {
		return mTextViewTitle;
	}

	public View getButtonBack() {
		return mButtonBack;
	}

	/**
	 * Adds an empty full-size layer on top of the activity's content and returns it.
	 */
	public FrameLayout addCoverView() {
		FrameLayout coverView = new FrameLayout(mContext);
		mActivity.addContentView(coverView, new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		return coverView;
	}

	/**
	 * Shows the dialog with its button texts and the listener for both buttons; the 3rd argument
	 * is the dialog's text and the 6th its title (null for none). The dialog is already showing
	 * when returned.
	 */
	public Dialog createYesNoDialog(Context context, String pos, String neg,
			String text, int icon, String title, DialogInterface.OnClickListener listener) {
		return new AlertDialog.Builder(context)
				.setMessage(text)
				.setTitle(title)
				.setIcon(icon)
				.setPositiveButton(pos, listener)
				.setNegativeButton(neg, listener)
				.show();
	}

	/**
	 * @param isFocused
	 *            true (the default) makes the progress dialog modal, so the rest of the UI
	 *            cannot be operated; false lets touches pass to the activity
	 */
	public void setIsXProgressFocusable(boolean isFocused) {
		mIsXProgressFocusable = isFocused;
		if (mXProgressDialog != null) {
			applyXProgressFocusable();
		}
	}

	/**
	 * @param text
	 *            the text under the progress, or null for none
	 */
	public void showXProgressDialog(String text) {
		if (mXProgressDialog == null) {
			mXProgressDialog = new Dialog(getDialogContext(), R.style.dialog);
			mXProgressDialog.setContentView(R.layout.xlibrary_xprogress);
			mTextViewXProgress = (TextView) mXProgressDialog.findViewById(R.id.tvMessage);
			applyXProgressFocusable();
		}
		setXProgressText(text);
		if (!mXProgressDialog.isShowing()) {
			mXProgressDialog.show();
		}
	}

	public void setXProgressText(String text) {
		mXProgressText = text;
		if (mTextViewXProgress != null) {
			ViewUtils.setTextEmptyGone(mTextViewXProgress, mXProgressText);
		}
	}

	public void dismissXProgressDialog() {
		if (mXProgressDialog != null && mXProgressDialog.isShowing()) {
			mXProgressDialog.dismiss();
		}
	}

	private void applyXProgressFocusable() {
		Window window = mXProgressDialog.getWindow();
		int flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
				| WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
		if (mIsXProgressFocusable) {
			window.clearFlags(flags);
		} else {
			window.addFlags(flags);
		}
	}

	/**
	 * The fail view sits centred over the content until hidden.
	 */
	public void showFailView() {
		getFailView().setVisibility(View.VISIBLE);
	}

	public void hideFailView() {
		if (mViewFail != null) {
			mViewFail.setVisibility(View.GONE);
		}
	}

	public void setFailText(String text) {
		getFailView();
		mTextViewFail.setText(text);
	}

	private View getFailView() {
		if (mViewFail == null) {
			mViewFail = inflate(R.layout.xlibrary_view_fail);
			mTextViewFail = (TextView) mViewFail.findViewById(R.id.tvFail);
			mViewFail.setVisibility(View.GONE);
			mActivity.addContentView(mViewFail, new FrameLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
					Gravity.CENTER));
		}
		return mViewFail;
	}

	/**
	 * A banner across the top of the screen saying the network cannot be reached; it goes away
	 * by itself.
	 */
	public void showNetworkErrorTip() {
		Toast toast = new Toast(mContext.getApplicationContext());
		toast.setView(inflate(R.layout.xlibrary_prompt_connection));
		toast.setGravity(Gravity.TOP | Gravity.FILL_HORIZONTAL, 0, 0);
		toast.setDuration(Toast.LENGTH_LONG);
		toast.show();
	}

	/**
	 * Windows of a child activity inside an ActivityGroup must belong to the parent.
	 */
	private Context getDialogContext() {
		return mActivity.getParent() != null ? mActivity.getParent() : mActivity;
	}

	private View inflate(int layoutId) {
		return LayoutInflater.from(mContext).inflate(layoutId, null);
	}
}
