/*
 * Shows a full-width overlay strip, 40 dp tall, at the top of the screen with an animated
 * recording indicator and a status text, and removes it on request. Each public show variant first
 * calls showPopupWindow, which inflates the layout and fills the recordball, statu and recordbg
 * fields; only then does it start the animation and set the text, so those fields exist when used.
 * isShown tracks whether the view is attached, so the window is added and removed only once.
 * Tapping the strip resumes the live camera activity and broadcasts an unlock request.
 */
package com.garbenor.waiqing.vediolive;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.graphics.drawable.AnimationDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garbenor.core.XApplication;
import com.garbenor.utils.SystemUtils;
import com.garbenor.video.R;

@SuppressLint("NewApi")
public class FloatViewManager implements View.OnClickListener{

	private Context activity;
	private View mView = null;
	private WindowManager mWindowManager;
	public Boolean isShown = false;
	private ImageView recordball;
	private TextView statu;
	private LinearLayout recordbg;
	private int mTaskId = -1;
	private boolean backliving;
	private boolean recording;

	/**
	 * Stores the activity's task id; the Context constructor leaves it at -1 until setTaskId is
	 * called.
	 */
	public FloatViewManager(Activity activity) {
		this.activity = activity;
		mTaskId = activity.getTaskId();
	}

	public FloatViewManager(Context activity) {
		this.activity = activity;
	}

	public void setTaskId(int taskId) {
		mTaskId = taskId;
	}

	private void startRecordAnimation() {
		AnimationDrawable anim = (AnimationDrawable) activity.getResources()
				.getDrawable(R.drawable.anima_top_recording);
		recordball.setImageDrawable(anim);
		anim.start();
		recordbg.setVisibility(View.VISIBLE);
		recordball.setVisibility(View.VISIBLE);
	}
	
	private void stopRecordAnimation(){
		recordbg.setVisibility(View.GONE);
		recordball.setImageDrawable(null);
		recordball.setVisibility(View.GONE);
	}
	
	private void showPopupWindow() {
		// A second call while the strip is shown keeps the existing window, so the caller's
		// following animation and text calls update the views already attached.
		if (isShown) {
			return;
		}
		isShown = true;
		mWindowManager = (WindowManager) XApplication.getApplication()
				.getSystemService(Context.WINDOW_SERVICE);
		mView = setUpView(XApplication.getApplication());
		LayoutParams params = new LayoutParams();
		// TYPE_SYSTEM_ALERT draws above other applications and needs the SYSTEM_ALERT_WINDOW
		// permission.
		params.type = LayoutParams.TYPE_SYSTEM_ALERT;
		// Not focusable and not touch-modal, so keys go to the app underneath and touches outside
		// the strip pass through.
		params.flags = LayoutParams.FLAG_NOT_FOCUSABLE
				| LayoutParams.FLAG_NOT_TOUCH_MODAL
				| LayoutParams.FLAG_ALT_FOCUSABLE_IM;
		params.format = PixelFormat.TRANSLUCENT;

		params.width = LayoutParams.MATCH_PARENT;
		params.height = SystemUtils.dipToPixel(XApplication.getApplication(),
				40);
		params.gravity = Gravity.TOP;
		mWindowManager.addView(mView, params);
		mView.setOnClickListener(this);
	}
	
	public void showPopupWindowWithOpenBackLive(String text) {
		showPopupWindow();
		startRecordAnimation();
		statu.setVisibility(View.VISIBLE);
		statu.setText(text);
	}

	public void showPopupWindowWithCloseBackLive() {
		showPopupWindow();
		startRecordAnimation();
		statu.setText(R.string.video_closebackuping);
		statu.setVisibility(View.VISIBLE);
	}

	public void showPopupWindowWithBackLive() {
		showPopupWindow();
		startRecordAnimation();
		statu.setVisibility(View.VISIBLE);
		statu.setText(R.string.video_backuping);
		backliving = true;
	}

	public void showPopupWindowWithRecord() {
		showPopupWindow();
		startRecordAnimation();
		statu.setVisibility(View.VISIBLE);
		statu.setText(R.string.video_recording);
		recording = true;
	}

	public void hidePopupWindow() {
		// The null check covers a manager whose window was never built; calling this twice removes
		// the view only once.
		if (isShown && null != mView) {
			stopRecordAnimation();
			mWindowManager.removeView(mView);
			isShown = false;
		}
	}

	private View setUpView(final Context context) {
		LayoutInflater inflater = LayoutInflater.from(context);
		View view = inflater.inflate(R.layout.floaview_popupwindow, null);
		recordball = (ImageView) view.findViewById(R.id.recordball);
		statu = (TextView) view.findViewById(R.id.statu);
		recordbg = (LinearLayout) view.findViewById(R.id.recordbg);
		return view;
	}

	@Override
	public void onClick(View v) {
		OnLiveCameraActivity.resumeActivity(activity);
		activity.sendBroadcast(new Intent("com.garbenor.xlockscreen.broadcast.do_unlock_screen"));
	}
}
