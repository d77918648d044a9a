package com.garbenia.onlinechat.core.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.garbenia.onlinechat.App;
import com.garbenia.onlinechat.core.face.chat.struct.StructPreviewImage;

import java.util.HashMap;
import java.util.Map;

/**
 * Stored image previews of chat pictures, keyed by the original image URL. Shared by every
 * operator of the device (the previews depend only on the URL), kept in its own database and
 * mirrored in memory once read.
 */
public class ChatImagesDB extends SQLiteOpenHelper {
	private static final String db_name = "chat_images";
	private static final String tb = "previews";
	private static final String c_original = "original";
	private static final String c_preview = "preview";
	private static final String c_width = "width";
	private static final String c_height = "height";

	private static ChatImagesDB instance = null;
	private static final Map<String, StructPreviewImage> cache = new HashMap<>();

	private ChatImagesDB(Context context) {
		super(context, db_name, null, 1);
	}

	private static SQLiteDatabase db() {
		if (instance == null) instance = new ChatImagesDB(App.applicationContext);
		return instance.getWritableDatabase();
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE " + tb + " (" + c_original + " TEXT PRIMARY KEY," + c_preview + " TEXT NOT NULL,"
				+ c_width + " INTEGER NOT NULL," + c_height + " INTEGER NOT NULL)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {}

	/**
	 * The stored preview of this original, or null when none has been stored yet.
	 */
	public static synchronized StructPreviewImage GetPreview(String originalUrl) {
		StructPreviewImage p = cache.get(originalUrl);
		if (p != null) return p;
		Cursor c = db().query(tb, null, c_original + "=?", new String[]{originalUrl}, null, null, null);
		try {
			if (!c.moveToFirst()) return null;
			p = new StructPreviewImage(originalUrl, c.getString(c.getColumnIndexOrThrow(c_preview)),
					c.getInt(c.getColumnIndexOrThrow(c_width)), c.getInt(c.getColumnIndexOrThrow(c_height)));
		} finally {
			c.close();
		}
		cache.put(originalUrl, p);
		return p;
	}

	/**
	 * Stores a preview, replacing an earlier one of the same original.
	 */
	public static synchronized void AddPreview(StructPreviewImage p) {
		ContentValues cv = new ContentValues();
		cv.put(c_original, p.originalUrl);
		cv.put(c_preview, p.previewUrl);
		cv.put(c_width, p.previewWidth);
		cv.put(c_height, p.previewHeight);
		db().insertWithOnConflict(tb, null, cv, SQLiteDatabase.CONFLICT_REPLACE);
		cache.put(p.originalUrl, p);
	}
}
