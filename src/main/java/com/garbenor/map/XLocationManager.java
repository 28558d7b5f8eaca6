package com.garbenor.map;

import android.app.ActivityManager;
import android.location.LocationManager;
import android.os.Bundle;

import com.garbenor.core.XApplication;

import java.util.HashMap;
import java.util.WeakHashMap;

/**
 * One-off location requests (GPS and network) for screens: requestGetLocation starts one for a
 * listener, cancelLocationListener stops it. A fix reaches onGetLocationFinished(location, isNew),
 * isNew being false when the fix is not newer than the last one this listener got (a provider
 * repeating an old fix). A request that gets no fix within its time-out, or cannot ask any provider, fails:
 * onGetLocationFail(MapException) for an OnGetLocationListener2, onGetLocationFinished(null,
 * false) for a plain listener. With auto clear the request ends after its first answer, fix or
 * failure; otherwise fixes keep coming until it is cancelled.
 */
public class XLocationManager {

	public interface OnGetLocationListener {
		public void onGetLocationFinished(XLocation location, boolean isNew);
	}

	public interface OnGetLocationListener2 extends OnGetLocationListener {
		public void onGetLocationFail(MapException e);
	}

	public static class LocateParamBuilder {
		boolean mBackgroundPause;
		boolean mAutoClear;
		long mTimeOut;
		boolean mNeedDesc;

		/** While the app is not in the foreground, fixes are held back from the request. */
		public LocateParamBuilder setBackgroundPause(boolean backgroundPause) {
			mBackgroundPause = backgroundPause;
			return this;
		}

		public LocateParamBuilder setAutoClear(boolean autoClear) {
			mAutoClear = autoClear;
			return this;
		}

		/** ms to wait for the first fix; 0 waits without end. */
		public LocateParamBuilder setTimeOut(long timeOut) {
			mTimeOut = timeOut;
			return this;
		}

		/** Whether the address text is looked up. */
		public LocateParamBuilder setNeedDesc(boolean needDesc) {
			mNeedDesc = needDesc;
			return this;
		}
	}

	private static final HashMap<OnGetLocationListener, Request> sRequests = new HashMap<OnGetLocationListener, Request>();
	/** Time of the newest fix each listener got. */
	private static final WeakHashMap<OnGetLocationListener, Long> sLastFixTimes = new WeakHashMap<OnGetLocationListener, Long>();

	/**
	 * Call on the main thread; the answers come there too. A listener asked again replaces its
	 * earlier request.
	 */
	public static void requestGetLocation(OnGetLocationListener listener, LocateParamBuilder params) {
		cancelLocationListener(listener);
		Request request = new Request(listener, params);
		sRequests.put(listener, request);
		if (!LocationManagerProxy.getInstance(XApplication.getApplication()).request(
				LocationManager.NETWORK_PROVIDER, true, 0, 0, request, params.mNeedDesc)) {
			request.fail(new MapException(MapException.ERROR_NO_PROVIDER, "no location provider can be asked"));
		} else if (params.mTimeOut > 0) {
			XApplication.getMainThreadHandler().postDelayed(request, params.mTimeOut);
		}
	}

	public static void cancelLocationListener(OnGetLocationListener listener) {
		Request request = sRequests.remove(listener);
		if (request != null) {
			request.stop();
		}
	}

	/**
	 * A request: the proxy's listener for its fixes, and the Runnable of its time-out.
	 */
	private static class Request implements LocationListener, Runnable {

		final OnGetLocationListener mListener;
		final LocateParamBuilder mParams;

		Request(OnGetLocationListener listener, LocateParamBuilder params) {
			mListener = listener;
			mParams = params;
		}

		void stop() {
			XApplication.getMainThreadHandler().removeCallbacks(this);
			LocationManagerProxy.getInstance(XApplication.getApplication()).removeUpdates(this);
		}

		void answered() {
			XApplication.getMainThreadHandler().removeCallbacks(this);
			if (mParams.mAutoClear) {
				cancelLocationListener(mListener);
			}
		}

		void fail(MapException e) {
			answered();
			if (mListener instanceof OnGetLocationListener2) {
				((OnGetLocationListener2) mListener).onGetLocationFail(e);
			} else {
				mListener.onGetLocationFinished(null, false);
			}
		}

		@Override
		public void run() {
			fail(new MapException(MapException.ERROR_TIMEOUT, "no fix within " + mParams.mTimeOut + " ms"));
		}

		@Override
		public void onLocationChanged(XLocation location) {
			if (mParams.mBackgroundPause && !isForeground()) {
				return;
			}
			Long last = sLastFixTimes.get(mListener);
			boolean isNew = last == null || location.getTime() > last;
			if (isNew) {
				sLastFixTimes.put(mListener, location.getTime());
			}
			answered();
			mListener.onGetLocationFinished(location, isNew);
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onProviderDisabled(String provider) {
		}
	}

	private static boolean isForeground() {
		ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo();
		ActivityManager.getMyMemoryState(info);
		return info.importance <= ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
	}
}
