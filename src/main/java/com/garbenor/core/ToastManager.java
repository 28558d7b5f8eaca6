package com.garbenor.core;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * One application-wide toast. It may be called from any thread; the toast is shown on the main
 * thread, and a new text replaces the one still showing.
 */
public class ToastManager {

	private static ToastManager sInstance;

	private final Context mContext;
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private Toast mToast;

	private ToastManager(Context context) {
		mContext = context;
	}

	public static synchronized ToastManager getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new ToastManager(context.getApplicationContext());
		}
		return sInstance;
	}

	public static ToastManager getInstance() {
		return getInstance(XApplication.getApplication());
	}

	public void show(int resId) {
		show(mContext.getString(resId));
	}

	public void show(final CharSequence text) {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			doShow(text);
		} else {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					doShow(text);
				}
			});
		}
	}

	private void doShow(CharSequence text) {
		if (mToast == null) {
			mToast = Toast.makeText(mContext, text, Toast.LENGTH_SHORT);
		} else {
			mToast.setText(text);
		}
		mToast.show();
	}
}
