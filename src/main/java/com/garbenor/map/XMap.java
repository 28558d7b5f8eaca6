package com.garbenor.map;

import android.content.Context;
import android.location.Location;

/**
 * The map SDK in use, chosen once by the application (XMap.setMapCreator); its creator turns the
 * fixes of Android's LocationManager into the SDK's XLocation.
 */
public class XMap {

	public interface MapCreator {
		/**
		 * Wraps fix in the SDK's fix object and, if needDesc, looks up its address. May block (the
		 * lookup can go over the network), so it is not called on the main thread.
		 */
		public XLocation createLocation(Context context, Location fix, boolean needDesc);
	}

	private static MapCreator sMapCreator;

	public static void setMapCreator(MapCreator creator) {
		sMapCreator = creator;
	}

	public static MapCreator getMapCreator() {
		return sMapCreator;
	}
}
