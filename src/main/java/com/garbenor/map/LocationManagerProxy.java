package com.garbenor.map;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.garbenor.core.XApplication;

import java.util.HashMap;

/**
 * Location updates from Android's LocationManager in the shape of the AMap location client: each
 * fix is made into an XLocation by XMap's creator (its address looked up off the main thread) and
 * handed to the listener on the main thread, unless the listener was removed in between.
 */
public class LocationManagerProxy {

	private static LocationManagerProxy sInstance;

	private final Context mContext;
	private final LocationManager mLocationManager;
	private boolean mGpsEnable;
	private final HashMap<LocationListener, Transport> mTransports = new HashMap<LocationListener, Transport>();

	/**
	 * One per application (a new one when the application changes, as from test to test).
	 */
	public static synchronized LocationManagerProxy getInstance(Context context) {
		if (sInstance == null || sInstance.mContext != context.getApplicationContext()) {
			sInstance = new LocationManagerProxy(context.getApplicationContext());
		}
		return sInstance;
	}

	private LocationManagerProxy(Context context) {
		mContext = context;
		mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	/**
	 * Whether the following requests use GPS too.
	 */
	public void setGpsEnable(boolean enable) {
		mGpsEnable = enable;
	}

	/**
	 * Fixes of provider, and of "gps" too while GPS is enabled, at most every minTime ms and
	 * minDistance m, with their addresses. A listener asked again replaces its earlier request.
	 */
	public void requestLocationData(String provider, long minTime, float minDistance, LocationListener listener) {
		request(provider, mGpsEnable, minTime, minDistance, listener, true);
	}

	public void removeUpdates(LocationListener listener) {
		Transport transport = mTransports.remove(listener);
		if (transport != null) {
			mLocationManager.removeUpdates(transport);
		}
	}

	/**
	 * Returns false when no provider could be asked: none of them on the device, or no
	 * permission.
	 */
	boolean request(String provider, boolean gps, long minTime, float minDistance, LocationListener listener, boolean needDesc) {
		removeUpdates(listener);
		Transport transport = new Transport(listener, needDesc);
		boolean requested = false;
		for (String p : gps && !LocationManager.GPS_PROVIDER.equals(provider)
				? new String[] { provider, LocationManager.GPS_PROVIDER } : new String[] { provider }) {
			if (mLocationManager.getAllProviders().contains(p)) {
				try {
					mLocationManager.requestLocationUpdates(p, minTime, minDistance, transport, Looper.getMainLooper());
					requested = true;
				} catch (SecurityException e) {
					XApplication.getLogger().warning("no location permission: " + e.getMessage());
				}
			}
		}
		if (requested) {
			mTransports.put(listener, transport);
		}
		return requested;
	}

	private class Transport implements android.location.LocationListener {

		final LocationListener mListener;
		final boolean mNeedDesc;

		Transport(LocationListener listener, boolean needDesc) {
			mListener = listener;
			mNeedDesc = needDesc;
		}

		boolean isRequested() {
			return mTransports.get(mListener) == this;
		}

		@Override
		public void onLocationChanged(final Location fix) {
			XApplication.runOnBackground(new Runnable() {
				@Override
				public void run() {
					final XLocation location = XMap.getMapCreator().createLocation(mContext, fix, mNeedDesc);
					XApplication.getMainThreadHandler().post(new Runnable() {
						@Override
						public void run() {
							if (isRequested()) {
								mListener.onLocationChanged(location);
							}
						}
					});
				}
			});
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
			mListener.onStatusChanged(provider, status, extras);
		}

		@Override
		public void onProviderEnabled(String provider) {
			mListener.onProviderEnabled(provider);
		}

		@Override
		public void onProviderDisabled(String provider) {
			mListener.onProviderDisabled(provider);
		}
	}
}
