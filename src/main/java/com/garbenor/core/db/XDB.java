package com.garbenor.core.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.garbenor.core.IDObject;
import com.garbenor.core.XApplication;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * A small object store: IDObjects are serialized and kept in one SQLite table, keyed by their
 * class name and id.
 */
public class XDB {
	
	private static final String DB_NAME = "xdb.db";
	private static final String TABLE = "idobject";
	private static final String COLUMN_CLASS = "class";
	private static final String COLUMN_ID = "id";
	private static final String COLUMN_DATA = "data";
	
	private static XDB sInstance;
	
	public static synchronized XDB getInstance() {
		if (sInstance == null) {
			sInstance = new XDB();
		}
		return sInstance;
	}
	
	private final SQLiteOpenHelper mHelper;
	
	private XDB() {
		mHelper = new SQLiteOpenHelper(XApplication.getApplication(), DB_NAME, null, 1) {
			
			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL("CREATE TABLE " + TABLE + " (" + COLUMN_CLASS + " TEXT NOT NULL, "
						+ COLUMN_ID + " TEXT NOT NULL, " + COLUMN_DATA + " BLOB, "
						+ "PRIMARY KEY (" + COLUMN_CLASS + ", " + COLUMN_ID + "))");
			}
			
			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
	}
	
	/**
	 * Stores obj, replacing the stored object of the same class and id. The flag is false at every
	 * call in the app and is not used.
	 */
	public synchronized void updateOrInsert(IDObject obj, boolean flag) {
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			ObjectOutputStream oos = new ObjectOutputStream(bos);
			oos.writeObject(obj);
			oos.close();
			ContentValues values = new ContentValues();
			values.put(COLUMN_CLASS, obj.getClass().getName());
			values.put(COLUMN_ID, obj.getId());
			values.put(COLUMN_DATA, bos.toByteArray());
			mHelper.getWritableDatabase().insertWithOnConflict(TABLE, null, values,
					SQLiteDatabase.CONFLICT_REPLACE);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * The stored object of class c with this id, or null when there is none (or it cannot be
	 * read back). The flag is false at every call in the app and is not used.
	 */
	public synchronized <T extends IDObject> T readById(String id, Class<T> c, boolean flag) {
		Cursor cursor = null;
		try {
			cursor = mHelper.getReadableDatabase().query(TABLE, new String[]{COLUMN_DATA},
					COLUMN_CLASS + "=? AND " + COLUMN_ID + "=?", new String[]{c.getName(), id},
					null, null, null);
			if (cursor.moveToFirst()) {
				ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(cursor.getBlob(0)));
				try {
					return c.cast(ois.readObject());
				} finally {
					ois.close();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return null;
	}
}
