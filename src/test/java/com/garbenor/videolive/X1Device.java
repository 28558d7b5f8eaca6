package com.garbenor.videolive;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowSystemProperties;

/**
 * The app on an X1 body camera: the serial number in the system properties, and the device
 * daemon's two providers, the system account (signed in as demo, number 0001) and the app
 * settings (rows selected by name). Install it before the application is made (a test class with
 * {@code @LazyApplication(LazyLoad.ON)}), as the device has them before the app starts. Making the
 * application puts Robolectric's own media store back: set up the camera device after it.
 */
public final class X1Device extends ContentProvider {

	private static final String[] ACCOUNT = { "com_name", "account", "pwd", "com_id", "uid", "pwdex", "code",
			"name", "modules", "imid" };
	private static final String[] SETTING = { "id", "name", "value", "switch_on" };
	private static final Pattern NAME = Pattern.compile("name\\s*(?:=|like)\\s*'([^']*)'");

	private final List<Object[]> mSettings = new ArrayList<Object[]>();

	public static X1Device install() {
		ShadowSystemProperties.override("gsm.serial", "X1A0000001");
		X1Device device = new X1Device();
		ShadowContentResolver.registerProviderInternal("com.garbenor.xdeamon.xaccount.XAccountContentProvider", device);
		ShadowContentResolver.registerProviderInternal("com.garbenor.xdeamon.appsettings.AppSettingsContentProvider", device);
		return device;
	}

	private X1Device() {
		setting("can_switch_account", "", "0");
		setting("app_preview_status", "", "0");
	}

	/** Writes one row of the app settings, as the device's settings screen does. */
	public void setting(String name, String value, String switchOn) {
		for (int i = mSettings.size() - 1; i >= 0; i--) {
			if (name.equals(mSettings.get(i)[1])) {
				mSettings.remove(i);
			}
		}
		mSettings.add(new Object[] { mSettings.size() + 1, name, value, switchOn });
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		boolean account = "xaccount".equals(uri.getLastPathSegment());
		String[] columns = account ? ACCOUNT : SETTING;
		List<Object[]> rows = new ArrayList<Object[]>();
		if (account) {
			rows.add(new Object[] { "Demo", "demo", "demo123", "1", "1001", "", "0001", "Demo User", "video_back", "" });
		} else {
			String name = selectionArgs != null ? selectionArgs[0] : null;
			Matcher m = selection == null ? null : NAME.matcher(selection);
			if (m != null && m.find()) {
				name = m.group(1);
			}
			for (Object[] row : mSettings) {
				if (name == null || name.equals(row[1])) {
					rows.add(row);
				}
			}
		}
		String[] names = projection != null ? projection : columns;
		MatrixCursor cursor = new MatrixCursor(names);
		for (Object[] row : rows) {
			Object[] values = new Object[names.length];
			for (int i = 0; i < names.length; i++) {
				values[i] = row[Arrays.asList(columns).indexOf(names[i])];
			}
			cursor.addRow(values);
		}
		return cursor;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}
