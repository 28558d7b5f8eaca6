package com.garbenor.gallery;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.cache.DiskLruCacheWrapper;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * The test's media store: the "media" provider with an images and a video table in SQLite,
 * answering selections as the platform's store does. add() makes the file and its row.
 */
public class TestMediaStore extends ContentProvider {

	private SQLiteDatabase mDb;

	/**
	 * Registers a fresh store on empty external storage and clears what the gallery keeps for the
	 * process (the read configuration, the user and the image loader), as a fresh start of the app
	 * would. External storage stays at the folder the gallery's folder constants were made from
	 * (Robolectric gives each test another one).
	 */
	public static TestMediaStore install() throws Exception {
		File root = new File(GalleryFile.DCIM_FilePath).getParentFile();
		delete(root);
		root.mkdirs();
		ShadowEnvironment.setExternalStorageDirectory(root.toPath());
		Field config = GalleryFile.class.getDeclaredField("configStr");
		config.setAccessible(true);
		config.set(null, null);
		UserManager.getInstance().logout();
		// Glide lives as long as the JVM, and its loads post their end to the main looper of the test
		// that started them: each test gets a new loader with an empty disk cache.
		Method tearDown = Glide.class.getDeclaredMethod("tearDown");
		tearDown.setAccessible(true);
		tearDown.invoke(null);
		Field diskCache = DiskLruCacheWrapper.class.getDeclaredField("wrapper");
		diskCache.setAccessible(true);
		diskCache.set(null, null);
		return Robolectric.setupContentProvider(TestMediaStore.class, "media");
	}

	private static void delete(File file) {
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				delete(child);
			}
		}
		file.delete();
	}

	@Override
	public boolean onCreate() {
		mDb = SQLiteDatabase.create(null);
		for (String table : new String[] { "images", "video" }) {
			mDb.execSQL("create table " + table + " (_id integer primary key autoincrement, _data text,"
					+ " datetaken integer, title text, mini_thumb_magic integer, mime_type text,"
					+ " date_modified integer)");
		}
		return true;
	}

	/**
	 * A file at the path under external storage, with its row; returns the row's uri.
	 */
	public Uri add(String relativePath, String mimeType, long dateTaken) throws Exception {
		return addRow(file(relativePath), mimeType, dateTaken, 0);
	}

	/**
	 * Makes an empty file at the path under external storage; returns its full path.
	 */
	public static String file(String relativePath) throws Exception {
		File file = new File(Environment.getExternalStorageDirectory(), relativePath);
		file.getParentFile().mkdirs();
		new FileOutputStream(file).close();
		return file.getPath();
	}

	/**
	 * A width x height JPEG at the path under external storage, with its row; returns the row's uri.
	 */
	public Uri addPhoto(String relativePath, int width, int height) throws Exception {
		String path = file(relativePath);
		FileOutputStream out = new FileOutputStream(path);
		Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		return addRow(path, "image/jpeg", 1000000, 0);
	}

	public Uri addRow(String path, String mimeType, long dateTaken, long dateModified) {
		ContentValues values = new ContentValues();
		values.put("_data", path);
		values.put("datetaken", dateTaken);
		values.put("title", new File(path).getName());
		values.put("mime_type", mimeType);
		values.put("date_modified", dateModified);
		Uri base = mimeType.startsWith("video/") ? SimpleIMediaHanlder.VideoUri : SimpleIMediaHanlder.ImageUri;
		return ContentUris.withAppendedId(base, mDb.insert(table(base), null, values));
	}

	public int count(Uri base) {
		Cursor c = mDb.rawQuery("select count(*) from " + table(base), null);
		c.moveToFirst();
		int n = c.getInt(0);
		c.close();
		return n;
	}

	private static String table(Uri uri) {
		return uri.getPathSegments().get(1);
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return mDb.query(table(uri), projection, selection, selectionArgs, null, null, sortOrder);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		if (uri.getPathSegments().size() > 3) {
			return mDb.delete(table(uri), "_id=?", new String[] { uri.getLastPathSegment() });
		}
		return mDb.delete(table(uri), selection, selectionArgs);
	}

	/**
	 * The row's file, as the platform's store serves it.
	 */
	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		Cursor c = mDb.query(table(uri), new String[] { "_data" }, "_id=?", new String[] { uri.getLastPathSegment() },
				null, null, null);
		String path = c.moveToFirst() ? c.getString(0) : null;
		c.close();
		if (path == null) {
			throw new FileNotFoundException(uri.toString());
		}
		return ParcelFileDescriptor.open(new File(path), ParcelFileDescriptor.MODE_READ_ONLY);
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
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}
