/*
 * Stand-in for the PullToRefresh library, which no registry serves as a jar: a FrameLayout whose
 * first child is the refreshable view (a ListView for the app). Pulling down while that view is at
 * its top moves it down by half the drag; released past the threshold it stays there, the state is
 * refreshing and the listener's onRefresh runs, until onRefreshComplete() puts it back. While
 * refreshing, the view can be scrolled only if setScrollingWhileRefreshingEnabled(true).
 */
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

public class PullToRefreshBase<T extends View> extends FrameLayout {

	public interface OnRefreshListener<V extends View> {
		void onRefresh(PullToRefreshBase<V> refreshView);
	}

	private static final int THRESHOLD_DIP = 64;

	private final int mTouchSlop;
	private final int mThreshold;
	private OnRefreshListener<T> mOnRefreshListener;
	private boolean mScrollingWhileRefreshingEnabled;
	private boolean mRefreshing;
	private boolean mPulling;
	private float mDownY;

	public PullToRefreshBase(Context context) {
		this(context, null);
	}

	public PullToRefreshBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		mThreshold = (int) (THRESHOLD_DIP * context.getResources().getDisplayMetrics().density);
	}

	public void setOnRefreshListener(OnRefreshListener<T> listener) {
		mOnRefreshListener = listener;
	}

	public void setScrollingWhileRefreshingEnabled(boolean enabled) {
		mScrollingWhileRefreshingEnabled = enabled;
	}

	public void onRefreshComplete() {
		mRefreshing = false;
		View view = getRefreshable();
		if (view != null) {
			view.setTranslationY(0);
		}
	}

	private View getRefreshable() {
		return getChildCount() > 0 ? getChildAt(0) : null;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (mRefreshing) {
			return !mScrollingWhileRefreshingEnabled;
		}
		View view = getRefreshable();
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mDownY = ev.getY();
			mPulling = false;
			break;
		case MotionEvent.ACTION_MOVE:
			if (!mPulling && view != null && ev.getY() - mDownY > mTouchSlop
					&& !view.canScrollVertically(-1)) {
				mPulling = true;
			}
			break;
		default:
			break;
		}
		return mPulling;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		View view = getRefreshable();
		if (mRefreshing || view == null) {
			return mRefreshing;
		}
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_MOVE:
			if (mPulling) {
				view.setTranslationY(Math.max(0, ev.getY() - mDownY) / 2);
			}
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (mPulling) {
				mPulling = false;
				if (view.getTranslationY() >= mThreshold) {
					mRefreshing = true;
					view.setTranslationY(mThreshold);
					if (mOnRefreshListener != null) {
						mOnRefreshListener.onRefresh(this);
					}
				} else {
					view.setTranslationY(0);
				}
			}
			return true;
		default:
			return true;
		}
	}
}
