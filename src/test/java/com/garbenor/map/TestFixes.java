package com.garbenor.map;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import java.util.Locale;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;

/**
 * The device's location fixes in the tests: Robolectric's LocationManager, which hands the
 * fixes a test makes to the listeners that asked for their provider.
 */
public final class TestFixes {

	public static ShadowLocationManager locations() {
		return shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE));
	}

	public static Location fix(double latitude, double longitude, long time) {
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(latitude);
		fix.setLongitude(longitude);
		fix.setTime(time);
		return fix;
	}

	/** The address text of a fix where no geocoder answers: its coordinates. */
	public static String coordinates(Location fix) {
		return String.format(Locale.US, "%.6f,%.6f", fix.getLatitude(), fix.getLongitude());
	}

	/** How many requests ask the GPS for fixes. */
	public static int gpsRequests() {
		return locations().getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size();
	}
}
