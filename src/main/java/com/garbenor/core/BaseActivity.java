package com.garbenor.core;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.garbenor.core.http.XHttpException;
import com.garbenor.core.module.ActivityPauseListener;
import com.garbenor.core.module.ActivityResumeListener;
import com.garbenor.video.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Base activity. It wraps itself in a screen (content view, title bar, progress dialog), hosts
 * plugins and forwards its life cycle, back key, touches and activity results to them, and
 * pushes events whose end it reports to handlers and plugins.
 */
public class BaseActivity extends Activity implements EventManager.OnEventListener {

	/**
	 * What a subclass chooses in onInitAttribute, before the screen is built.
	 */
	public static class BaseAttribute {
		/**
		 * The layout set as content view by onCreate; 0 for none.
		 */
		public int mActivityLayoutId;
		/**
		 * false hides the layout's title bar. The intent extra "hastitle" gives the value
		 * onInitAttribute starts from.
		 */
		public boolean mHasTitle = true;
		public int mTitleTextStringId;
		public boolean mAddBackButton;
		/**
		 * false: onCreate sets no content view.
		 */
		public boolean mSetContentView = true;
	}

	/**
	 * Told when an event with the code it was registered for ends at this activity.
	 */
	public interface ActivityEventHandler {
		public void onHandleEventEnd(Event event, BaseActivity activity);
	}

	/**
	 * A plugin told about every event that ends at this activity.
	 */
	public interface OnActivityEventEndPlugin extends ActivityBasePlugin {
		public void onActivityEventEnd(Event event);
	}

	/**
	 * When true the activity finishes as soon as EventCode.LoginActivityLaunched is fired. A
	 * subclass that handles that code itself sets it false before super.onCreate.
	 */
	protected boolean mDestroyWhenLoginActivityLaunch = true;

	protected ToastManager mToastManager;

	protected ActivityScreen mScreen;

	private boolean mIsResume;

	private View mViewTitleRight;

	private FrameLayout mRootView;

	private final Handler mHandler = new Handler(Looper.getMainLooper());

	private final PluginHelper<ActivityBasePlugin> mPluginHelper = new PluginHelper<ActivityBasePlugin>();

	private final Map<Integer, List<ActivityEventHandler>> mIntCodeHandlers = new HashMap<Integer, List<ActivityEventHandler>>();
	private final Map<String, List<ActivityEventHandler>> mStringCodeHandlers = new HashMap<String, List<ActivityEventHandler>>();

	/**
	 * Codes this activity listens to app-wide; the listeners are removed in onDestroy.
	 */
	private final Set<Integer> mManagedEventCodes = new HashSet<Integer>();

	/**
	 * Events pushed with the progress dialog that have not ended yet.
	 */
	private final Set<Event> mProgressEvents = new HashSet<Event>();

	private List<EditText> mEditTextsHideIMM;

	private HashMap<String, Object> mIdTags;

	private final View.OnClickListener mTitleRightClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			onTitleRightButtonClicked(v);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mToastManager = ToastManager.getInstance(this);
		ActivityLaunchManager.getInstance().onActivityCreate(this);

		BaseAttribute attribute = new BaseAttribute();
		// Read before onInitAttribute, so a subclass that insists on a title keeps it inside a
		// tab group that asks for none.
		attribute.mHasTitle = getIntent().getBooleanExtra("hastitle", attribute.mHasTitle);
		onInitAttribute(attribute);
		mScreen = XScreenFactory.wrap(this, attribute);
		mScreen.onCreate();

		if (mDestroyWhenLoginActivityLaunch) {
			addAndManageEventListener(EventCode.LoginActivityLaunched);
		}
	}

	protected void onInitAttribute(BaseAttribute attribute) {
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		for (ActivityPlugin<?> plugin : getActivityPlugins()) {
			plugin.onPostCreate(savedInstanceState);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		mIsResume = true;
		for (ActivityPlugin<?> plugin : getActivityPlugins()) {
			plugin.onResume();
		}
		for (ActivityResumeListener listener : XApplication.getManagers(ActivityResumeListener.class)) {
			listener.onActivityResume(this);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		mIsResume = false;
		for (ActivityPlugin<?> plugin : getActivityPlugins()) {
			plugin.onPause();
		}
		for (ActivityPauseListener listener : XApplication.getManagers(ActivityPauseListener.class)) {
			listener.onActivityPause(this);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// getActivityPlugins returns a copy, so plugins may remove themselves in onDestroy.
		for (ActivityPlugin<?> plugin : getActivityPlugins()) {
			plugin.onDestroy();
		}
		mPluginHelper.clear();

		AndroidEventManager eventManager = AndroidEventManager.getInstance();
		for (Integer code : mManagedEventCodes) {
			eventManager.removeEventListener(code, this);
		}
		mManagedEventCodes.clear();
		mIntCodeHandlers.clear();
		mStringCodeHandlers.clear();

		mHandler.removeCallbacksAndMessages(null);
		ActivityLaunchManager.getInstance().onActivityDestory(this);
		mScreen.onDestory();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		for (ActivityPlugin<?> plugin : getActivityPlugins()) {
			plugin.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * The first plugin that handles the key ends it; otherwise the activity's default runs.
	 */
	@Override
	public void onBackPressed() {
		for (ActivityPlugin<?> plugin : getActivityPlugins()) {
			if (plugin.onBackPressed()) {
				return;
			}
		}
		super.onBackPressed();
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			checkHideIMM(ev);
		}
		for (ActivityPlugin<?> plugin : getActivityPlugins()) {
			if (plugin.dispatchTouchEvent(ev)) {
				return true;
			}
		}
		// A throw during dispatch is printed and the event is reported as unhandled.
		try {
			return super.dispatchTouchEvent(ev);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	@Override
	public void startActivityForResult(Intent intent, int requestCode) {
		ActivityLaunchManager.getInstance().onStartActivity(intent, this);
		super.startActivityForResult(intent, requestCode);
	}

	// ------------------------------ plugins

	/**
	 * Adds the plugin at the end of the registry. An ActivityPlugin is attached at once; one
	 * registered after onResume does not get onResume.
	 */
	@SuppressWarnings("unchecked")
	public void registerPlugin(ActivityBasePlugin plugin) {
		mPluginHelper.addManager(plugin);
		if (plugin instanceof ActivityPlugin) {
			((ActivityPlugin<Activity>) plugin).setActivity(this);
		}
	}

	/**
	 * Takes the plugin out of the registry without calling its onDestroy.
	 */
	public void removePlugin(ActivityBasePlugin plugin) {
		mPluginHelper.removeManager(plugin);
	}

	/**
	 * Every registered plugin that is an instance of c, in registration order. The result is a
	 * copy.
	 */
	@SuppressWarnings("unchecked")
	public <T extends ActivityBasePlugin> Collection<T> getPlugins(Class<? extends T> c) {
		return (Collection<T>) mPluginHelper.getManagers(c);
	}

	@SuppressWarnings("rawtypes")
	private Collection<ActivityPlugin> getActivityPlugins() {
		return getPlugins(ActivityPlugin.class);
	}

	// ------------------------------ events

	/**
	 * Runs the code's runner with the progress dialog up until the event ends.
	 */
	public Event pushEvent(String code, Object... params) {
		mScreen.showXProgressDialog(null);
		Event event = AndroidEventManager.getInstance().pushEventEx(code, this, params);
		mProgressEvents.add(event);
		return event;
	}

	public Event pushEventNoProgress(String code, Object... params) {
		return AndroidEventManager.getInstance().pushEventEx(code, this, params);
	}

	/**
	 * Listens to the code app-wide (not only to events pushed here) until onDestroy.
	 */
	public void addAndManageEventListener(int code) {
		if (mManagedEventCodes.add(code)) {
			AndroidEventManager.getInstance().addEventListener(code, this);
		}
	}

	public void registerActivityEventHandlerEx(int code, ActivityEventHandler handler) {
		List<ActivityEventHandler> handlers = mIntCodeHandlers.get(code);
		if (handlers == null) {
			handlers = new ArrayList<ActivityEventHandler>();
			mIntCodeHandlers.put(code, handlers);
		}
		handlers.add(handler);
	}

	public void registerActivityEventHandlerEx(String code, ActivityEventHandler handler) {
		List<ActivityEventHandler> handlers = mStringCodeHandlers.get(code);
		if (handlers == null) {
			handlers = new ArrayList<ActivityEventHandler>();
			mStringCodeHandlers.put(code, handlers);
		}
		handlers.add(handler);
	}

	/**
	 * Ends an event pushed here or listened to with addAndManageEventListener: drops the progress
	 * dialog when no pushed event is left, reports a failure, then tells the handlers of its code
	 * and every OnActivityEventEndPlugin.
	 */
	@Override
	public void onEventRunEnd(Event event) {
		if (mProgressEvents.remove(event) && mProgressEvents.isEmpty()) {
			mScreen.dismissXProgressDialog();
		}
		if (!event.isSuccess()) {
			handleEventFail(event);
		}

		if (mDestroyWhenLoginActivityLaunch
				&& event.getEventCode() == EventCode.LoginActivityLaunched) {
			finish();
		}

		List<ActivityEventHandler> handlers = new ArrayList<ActivityEventHandler>();
		List<ActivityEventHandler> intHandlers = mIntCodeHandlers.get(event.getEventCode());
		if (intHandlers != null) {
			handlers.addAll(intHandlers);
		}
		for (Map.Entry<String, List<ActivityEventHandler>> e : mStringCodeHandlers.entrySet()) {
			if (event.isEventCode(e.getKey())) {
				handlers.addAll(e.getValue());
			}
		}
		for (ActivityEventHandler handler : handlers) {
			handler.onHandleEventEnd(event, this);
		}

		for (OnActivityEventEndPlugin plugin : getPlugins(OnActivityEventEndPlugin.class)) {
			plugin.onActivityEventEnd(event);
		}
	}

	/**
	 * While resumed, a failure with a string id or a server message is toasted; a disconnect
	 * shows the network tip instead. Other failures show nothing.
	 */
	private void handleEventFail(Event event) {
		if (!mIsResume) {
			return;
		}
		Exception exception = event.getFailException();
		if (exception instanceof StringIdException) {
			StringIdException e = (StringIdException) exception;
			if (e.getStringId() == R.string.toast_disconnect) {
				mScreen.showNetworkErrorTip();
			} else {
				mToastManager.show(e.getStringId());
			}
		} else if (exception instanceof XHttpException) {
			mToastManager.show(exception.getMessage());
		}
	}

	// ------------------------------ main thread

	public void post(Runnable r) {
		mHandler.post(r);
	}

	public void postDelayed(Runnable r, long delayMillis) {
		mHandler.postDelayed(r, delayMillis);
	}

	public void removeCallbacks(Runnable r) {
		mHandler.removeCallbacks(r);
	}

	/**
	 * true between onResume and onPause.
	 */
	public boolean isResume() {
		return mIsResume;
	}

	// ------------------------------ screen

	/**
	 * A yes/no dialog; 0 for no leaves that button out.
	 */
	public Dialog showYesNoDialog(int yes, int no, int message,
			DialogInterface.OnClickListener listener) {
		return showYesNoDialog(yes == 0 ? null : getString(yes),
				no == 0 ? null : getString(no),
				getString(message), 0, null, listener);
	}

	public Dialog showYesNoDialog(int message, DialogInterface.OnClickListener listener) {
		return showYesNoDialog(R.string.yes, R.string.no, message, listener);
	}

	/**
	 * @param text
	 *            the dialog's text
	 * @param icon
	 *            0 for none
	 * @param title
	 *            null for none
	 * @return the dialog, already showing
	 */
	public Dialog showYesNoDialog(String yes, String no, String text, int icon,
			String title, DialogInterface.OnClickListener listener) {
		return mScreen.createYesNoDialog(getDialogContext(), yes, no, text, icon, title, listener);
	}

	/**
	 * The activity dialogs must belong to: the parent when this one runs inside an
	 * ActivityGroup.
	 */
	public Context getDialogContext() {
		return getParent() != null ? getParent() : this;
	}

	public FrameLayout addCoverView() {
		return mScreen.addCoverView();
	}

	/**
	 * A full-size layer over the content, made on first use and hidden until a user shows it.
	 */
	public FrameLayout getRootView() {
		if (mRootView == null) {
			mRootView = addCoverView();
			mRootView.setVisibility(View.GONE);
		}
		return mRootView;
	}

	public TextView getTextViewTitle() {
		return mScreen.getTextViewTitle();
	}

	public View getButtonBack() {
		return mScreen.getButtonBack();
	}

	/**
	 * Adds the text button once (later calls return the first one); a click on it goes to
	 * onTitleRightButtonClicked.
	 */
	public View addTextButtonInTitleRight(int textRes) {
		if (mViewTitleRight == null) {
			mViewTitleRight = mScreen.addTextButtonInTitleRight(textRes);
			mViewTitleRight.setOnClickListener(mTitleRightClickListener);
		}
		return mViewTitleRight;
	}

	protected void onTitleRightButtonClicked(View v) {
	}

	/**
	 * While one of the registered EditTexts has focus, a touch outside all of them hides the
	 * soft keyboard.
	 */
	public void registerEditTextForClickOutSideHideIMM(EditText editText) {
		if (mEditTextsHideIMM == null) {
			mEditTextsHideIMM = new ArrayList<EditText>();
		}
		mEditTextsHideIMM.add(editText);
	}

	/**
	 * ev is in window coordinates here, as are the global visible rects.
	 */
	private void checkHideIMM(MotionEvent ev) {
		if (mEditTextsHideIMM == null) {
			return;
		}
		View focus = getCurrentFocus();
		if (focus == null || !mEditTextsHideIMM.contains(focus)) {
			return;
		}
		Rect rect = new Rect();
		for (EditText editText : mEditTextsHideIMM) {
			if (editText.isShown() && editText.getGlobalVisibleRect(rect)
					&& rect.contains((int) ev.getX(), (int) ev.getY())) {
				return;
			}
		}
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
	}

	// ------------------------------ tags

	public void setIdTag(String key, Object value) {
		if (mIdTags == null) {
			mIdTags = new HashMap<String, Object>();
		}
		mIdTags.put(key, value);
	}

	/**
	 * @return null when nothing was set for the key
	 */
	public Object getIdTag(String key) {
		return mIdTags == null ? null : mIdTags.get(key);
	}
}
