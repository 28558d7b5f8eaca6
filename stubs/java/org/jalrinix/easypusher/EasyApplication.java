/*
 * Stand-in for the EasyPusher push SDK, which no registry serves: its start-up hook. It stores the
 * preview sizes of the first camera as "WxH;WxH;..." under k_resolution in the easy_pref
 * preferences, the list the push quality choice is made from. The camera is asked once; while it
 * cannot be opened (none, busy, no permission) nothing is stored and the next start asks again.
 */
package org.jalrinix.easypusher;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.Camera;

import java.util.List;

public class EasyApplication {

	private static final String PREF = "easy_pref";
	private static final String KEY_RESOLUTION = "k_resolution";

	private static EasyApplication sInstance;

	public static synchronized EasyApplication getEasyApplication() {
		if (sInstance == null) {
			sInstance = new EasyApplication();
		}
		return sInstance;
	}

	public void onCreate(Application application) {
		SharedPreferences sp = application.getSharedPreferences(PREF, Context.MODE_PRIVATE);
		if (sp.contains(KEY_RESOLUTION)) {
			return;
		}
		Camera camera = null;
		try {
			camera = Camera.open(0);
			List<Camera.Size> sizes = camera.getParameters().getSupportedPreviewSizes();
			StringBuilder sb = new StringBuilder();
			for (Camera.Size size : sizes) {
				if (sb.length() > 0) {
					sb.append(';');
				}
				sb.append(size.width).append('x').append(size.height);
			}
			sp.edit().putString(KEY_RESOLUTION, sb.toString()).commit();
		} catch (RuntimeException e) {
			e.printStackTrace();
		} finally {
			if (camera != null) {
				camera.release();
			}
		}
	}
}
