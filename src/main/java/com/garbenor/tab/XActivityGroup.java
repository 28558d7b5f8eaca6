/*
 * ActivityGroup base that sends view inflation and resources through XUIProvider and wraps itself
 * in an ActivityScreen for the title bar, progress dialog and fail view. It also reports itself to
 * ActivityLaunchManager. An optional pull-to-refresh list works as follows: pushRefreshEvent shows
 * progress and remembers its event, onEventRunEnd matches that event, and onRefreshEventEnd either
 * hides the list and fail view or shows the failure. Children are started by id through
 * startChildActivity and removed through destroy.
 */
package com.garbenor.tab;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.LocalActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.gallery.R;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.garbenor.core.ActivityLaunchManager;
import com.garbenor.core.ActivityScreen;
import com.garbenor.core.AndroidEventManager;
import com.garbenor.core.BaseActivity;
import com.garbenor.core.BaseScreen;
import com.garbenor.core.Event;
import com.garbenor.core.EventManager;
import com.garbenor.core.StringIdException;
import com.garbenor.core.ToastManager;
import com.garbenor.core.XScreenFactory;
import com.garbenor.core.XUIProvider;
import com.garbenor.core.http.XHttpException;
import com.garbenor.utils.SystemUtils;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Map;

public class XActivityGroup extends ActivityGroup implements View.OnClickListener,
		EventManager.OnEventListener,PullToRefreshBase.OnRefreshListener<ListView> {

	/**
	 * True between onResume and onPause. handleEventFail only shows messages while it holds.
	 */
	protected boolean mIsResume;
	protected TextView mTextViewTitle;
	protected View mViewBack;
	protected View mViewTitleRight;
	private LayoutInflater.Factory mLayoutInflateFactory;
	protected ActivityScreen mScreen;
	protected RelativeLayout mRelativeLayoutTitle;
	protected boolean mDispatchBackPressed;
	private PullToRefreshBase<ListView> mRefreshView;
	private Event mRefreshEvent;

	public XActivityGroup() {
		super();
	}

	public XActivityGroup(boolean singleActivityMode) {
		super(singleActivityMode);
	}

	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		if (SystemUtils.isDebug()) {
			System.out.println("finalize:" + this.getClass().getName());
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Created before super.onCreate, so onCreateView can already use it for any inflation from
		// this point on.
		mLayoutInflateFactory = XUIProvider.getInstance()
				.createLayoutInflateFactory(this);

		super.onCreate(savedInstanceState);
		ActivityLaunchManager.getInstance().onActivityCreate(this);
		
		BaseActivity.BaseAttribute attribute = new BaseActivity.BaseAttribute();
		// Subclasses fill in the attribute here before the screen wrapper is built from it.
		onInitAttribute(attribute);
		mScreen = XScreenFactory.wrap(this, attribute);
		mScreen.onCreate();
		
		mRelativeLayoutTitle = mScreen.getViewTitle();
		mTextViewTitle = mScreen.getTextViewTitle();
		mViewBack = mScreen.getButtonBack();
		
		// The refresh list is optional. It starts hidden and is shown again only by
		// handleEventFail.
		mRefreshView = (PullToRefreshBase<ListView>) findViewById(R.id.prlv);
		if(mRefreshView != null){
			mRefreshView.setVisibility(View.GONE);
			mRefreshView.setOnRefreshListener(this);
			mRefreshView.setScrollingWhileRefreshingEnabled(true);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		ActivityLaunchManager.getInstance().onActivityDestory(this);
		mScreen.onDestory();
	}
	
	public View getRefreshView(){
		return mRefreshView;
	}
	
	@Override
	public Resources getResources() {
		// Every call hands the platform resources to XUIProvider and returns what it produces.
		return XUIProvider.getInstance().createResources(super.getResources());
	}

	@Override
	public View onCreateView(String name, Context context, AttributeSet attrs) {
		if (mLayoutInflateFactory != null) {
			// A null from the factory falls back to the default inflation.
			View view = mLayoutInflateFactory.onCreateView(name, context, attrs);
			if(view != null){
				return view;
			}
		}
		return super.onCreateView(name, context, attrs);
	}

	protected void onInitAttribute(BaseActivity.BaseAttribute attribute) {
	}

	public BaseScreen getBaseScreen() {
		return mScreen;
	}
	
	public void pushRefreshEvent(int code, Object... objs) {
		showXProgressDialog();
		// Only the most recent event is kept, so completion of an earlier refresh event is ignored
		// by onEventRunEnd.
		mRefreshEvent = AndroidEventManager.getInstance().pushEventEx(code, this, objs);
	}

	@Override
	public void onRefresh(PullToRefreshBase<ListView> refreshView) {
		
	}
	
	public void completeRefresh(){
		if(mRefreshView != null){
			// Posted to the view's queue so onRefreshComplete runs on the UI thread, after work
			// already queued there.
			mRefreshView.post(new Runnable() {
				
				@Override
				public void run() {
					mRefreshView.onRefreshComplete();
				}
			});
		}
	}
	
	public View startChildActivity(String id,Intent i){
		ActivityLaunchManager.getInstance().onStartActivity(i, this);
		// Starts or reuses the child registered under id and returns its window's decor view for
		// embedding in a page.
		return getLocalActivityManager().startActivity(id, i).getDecorView();
	}

	@Override
	public void onEventRunEnd(Event event) {
		if (event.equals(mRefreshEvent)) {
			onRefreshEventEnd(event);
		}
	}

	public void onRefreshEventEnd(Event event) {
		dismissXProgressDialog();
		// On success the refresh list is hidden along with the fail view, so it only stays visible
		// after a failure.
		if (event.isSuccess()) {
			if (mRefreshView != null) {
				mRefreshView.setVisibility(View.GONE);
			}
			hideFailView();
		} else {
			handleEventFail(event);
		}
	}
	
	@Override
	public void startActivityForResult(Intent intent, int requestCode) {
		ActivityLaunchManager.getInstance().onStartActivity(intent, this);
		super.startActivityForResult(intent, requestCode);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		mIsResume = true;
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		mIsResume = false;
	}
	
	protected void onTitleRightButtonClicked(View v){
		
	}
	
	@Override
	public void onClick(View v) {
		if(v == mViewBack){
			onBackPressed();
		}else if(v == mViewTitleRight){
			onTitleRightButtonClicked(v);
		}
	}
	
	public View getViewTitleRight(){
		return mViewTitleRight;
	}
	
	public View addTextButtonInTitleRight(int res,Activity activity){
		return null;
	}
	
	protected void addTextButtonInTitleRight(int resID){
		// Only the first call creates the right button. Later calls keep the existing one.
		if(mViewTitleRight == null){
			mViewTitleRight = mScreen.addTextButtonInTitleRight(resID);
			mViewTitleRight.setOnClickListener(this);
		}
	}
	
	protected View addImageButtonInTitleRight(int resID){
		View v = mScreen.addImageButtonInTitleRight(resID);
		v.setOnClickListener(this);
		// Unlike the text variant, each call replaces the remembered right view, so onClick only
		// reacts to the latest one.
		mViewTitleRight = v;
		return v;
	}
	
	/**
	 * 设置XProgress 是否可以聚焦
	 * 
	 * @param isFocused
	 *            为true 则不能操作其他UI
	 */
	public void setIsXProgressFocusable(boolean isFocused) {
		mScreen.setIsXProgressFocusable(isFocused);
	}

	protected void hideFailView() {
		mScreen.hideFailView();
	}
	
	protected void handleEventFail(Event event) {
		if (mRefreshView != null) {
			mRefreshView.setVisibility(View.VISIBLE);
		}
		mScreen.showFailView();
		// The fail view is shown regardless, but messages appear only while the activity is
		// resumed. Exceptions other than the two handled types produce no message.
		if(mIsResume){
			Exception exception = event.getFailException();
			if (exception != null) {
				if(exception instanceof StringIdException){
					StringIdException e = (StringIdException) exception;
					// The disconnect string gets the screen's network tip instead of fail text and
					// a toast.
					if(e.getStringId() == R.string.toast_disconnect){
						mScreen.showNetworkErrorTip();
					}else{
						mScreen.setFailText(getString(e.getStringId()));
						ToastManager.getInstance(this).show(e.getStringId());
					}
				}else if(exception instanceof XHttpException){
					XHttpException e = (XHttpException) exception;
					ToastManager.getInstance(this).show(e.getMessage());
					mScreen.setFailText(e.getMessage());
				}
			}
		}
	}

	protected void showXProgressDialog() {
		showXProgressDialog(null);
	}

	protected void showXProgressDialog(String text) {
		mScreen.showXProgressDialog(text);
	}

	public void setXProgressText(String text) {
		mScreen.setXProgressText(text);
	}

	protected void dismissXProgressDialog() {
		mScreen.dismissXProgressDialog();
	}

	protected FrameLayout addCoverView() {
		return mScreen.addCoverView();
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// An exception thrown during touch dispatch is printed and the event reported as unhandled
		// instead of ending the process.
		try {
			return super.dispatchTouchEvent(ev);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	// Destroys the child activity and also drops it from LocalActivityManager's internal records via reflection
	@SuppressWarnings("deprecation")
	protected boolean destroy(String id) {
		LocalActivityManager localActivityManager = getLocalActivityManager();
		if(localActivityManager != null){
			localActivityManager.destroyActivity(id, true);
			try{
				Field field = LocalActivityManager.class.getDeclaredField("mActivities");
				if(field != null){
					field.setAccessible(true);
					@SuppressWarnings("unchecked")
					Map<String, Object> mActivities = (Map<String, Object>)field.get(localActivityManager);
					if(mActivities != null){
						mActivities.remove(id);
					}
					field = LocalActivityManager.class.getDeclaredField("mActivityArray");
					if(field != null){
						field.setAccessible(true);
						@SuppressWarnings("unchecked")
						ArrayList<Object> mActivityArray = (ArrayList<Object>)field.get(localActivityManager);
						if(mActivityArray != null){
							for(Object obj : mActivityArray){
								field = obj.getClass().getDeclaredField("id");
								if(field != null){
									field.setAccessible(true);
									if(id.equals((String) field.get(obj))){
										// The loop stops right after the removal, because
										// continuing a for-each over a list just modified would
										// throw ConcurrentModificationException. Only the first
										// entry with a matching id is dropped.
										mActivityArray.remove(obj);
										break;
									}
								}
							}
						}
					}
				}
			}catch(Exception e){
				e.printStackTrace();
			}
			// Returns true whenever a manager exists, even if the reflective cleanup failed and
			// was only printed.
			return true;
		}
		return false;
	}
}
