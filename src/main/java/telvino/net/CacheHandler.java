/*
 * Keeps a SQLite table that maps a picture key to a local file path and the time the entry was
 * last stored or read, and deletes the files along with their rows. Building an instance with just
 * a Context opens the helper and at once purges entries older than one week. A read through
 * queryByPicture refreshes update_time, so an entry that keeps being looked up is never purged.
 * insert also calls queryByPicture, so it refreshes an existing entry instead of adding a second
 * one. Every method that deletes files uses the context field, which only the one-argument
 * constructor sets.
 */
package telvino.net;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import telvino.tool.FileHandler;
import telvino.util.StringHandler;

import java.util.Date;

public class CacheHandler extends SQLiteOpenHelper {
	/**
	 * Schema of the only table. update_time defaults to the insert time, so insert does not set
	 * it.
	 */
	private static final String SQL = "create table telvino_cache_1018(id integer primary key, picture varchar(50) not null, local varchar(50) not null, update_time datetime DEFAULT CURRENT_TIMESTAMP)";
	private static final int VERSION = 1;
	private Context context;
	
	public CacheHandler(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, version);
	}
	
	public CacheHandler(Context context, String name, int version) {
		this(context, name, null, version);
	}
	
	public CacheHandler(Context context) {
		this(context, "telvino_cache_1018", VERSION);
		this.context = context;
		// Runs on every construction, so each new instance does a full expiry pass before any
		// lookup.
		deleteCachesOverdue();
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(SQL);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	public void insert(Cache cache) {
		// An existing row with the same picture is kept as is, apart from the time refresh that
		// queryByPicture performs, and its local path is not replaced.
		Cache temp = queryByPicture(cache.getPicture());
		if (temp == null) {
			ContentValues value = new ContentValues();
			value.put("picture", cache.getPicture());
			value.put("local", cache.getLocal());
			SQLiteHelper.insert(this, "telvino_cache_1018", value);
		}
	}
	
	/**
	 * 更新缓存
	 * @param cache
	 */
	public void update(Cache cache) {
		ContentValues value = new ContentValues();
		value.put("picture", cache.getPicture());
		value.put("local", cache.getLocal());
		// Sets update_time explicitly because the column default applies only on insert.
		value.put("update_time", StringHandler.formatDate(new Date()));
		SQLiteHelper.update(this, "telvino_cache_1018", value, "id=?", cache.getId()+"");
	}
	
	/**
	 * 更新获取时间
	 * @param cache
	 */
	public void updateTime(Cache cache) {
		ContentValues value = new ContentValues();
		value.put("update_time", StringHandler.formatDate(new Date()));
		SQLiteHelper.update(this, "telvino_cache_1018", value, "id=?", cache.getId()+"");
	}
	
	/**
	 * 移除过期缓存(1周)
	 */
	public void deleteCachesOverdue() {
		Date date = new Date();
		// 7*86400000 = 604,800,000 ms, which is one week, and the product still fits in an int.
		date.setTime(date.getTime()-7*86400000);
		Cursor cursor = SQLiteHelper.query(this, "telvino_cache_1018", new String[]{"local"}, "update_time<?", new String[] { StringHandler.formatDate(date) }, null, null, null);
		FileHandler fh = new FileHandler(context);
		// Files are removed before the rows, because once the rows are deleted their local paths
		// can no longer be read.
		while (cursor.moveToNext()) {
			String path = cursor.getString(cursor.getColumnIndex("local"));
			fh.deleteFile(path);
		}
		SQLiteHelper.closeQuery(cursor);
		// Uses the same cutoff text as the query, so the rows removed match the files just
		// deleted.
		SQLiteHelper.delete(this, "telvino_cache_1018", "update_time<?", StringHandler.formatDate(date));
	}
	
	/**
	 * 删除所有缓存
	 */
	public void deleteAllCaches() {
		Cursor cursor = SQLiteHelper.query(this, "telvino_cache_1018", new String[]{"local"}, null, new String[]{}, null, null, null);
		FileHandler fh = new FileHandler(context);
		while (cursor.moveToNext()) {
			String path = cursor.getString(cursor.getColumnIndex("local"));
			fh.deleteFile(path);
		}
		SQLiteHelper.closeQuery(cursor);
		SQLiteHelper.delete(this, "telvino_cache_1018", null);
	}
	
	public Cache queryByPicture(String picture) {
		Cursor cursor = SQLiteHelper.query(this, 
				"telvino_cache_1018",
				new String[] { "id",  "picture", "local", "update_time", }, 
				"picture=?", 
				new String[] { picture }, 
				null, null, null);
		Cache cache = null;
		// Only the first matching row is read. The picture column has no unique constraint, but
		// insert avoids adding a second row for a picture that already exists.
		if (cursor.moveToNext()) {
			cache = new Cache();
			cache.setId(cursor.getInt(cursor.getColumnIndex("id")));
			cache.setPicture(cursor.getString(cursor.getColumnIndex("picture")));
			cache.setLocal(cursor.getString(cursor.getColumnIndex("local")));
		}
		SQLiteHelper.closeQuery(cursor);
		if (cache != null) {
			// Reading an entry counts as use and moves its expiry to one week after now.
			updateTime(cache);
		}
		return cache;
	}
	
	public void delete(Cache cache) {
		// The row is deleted first, then the file. The path comes from the Cache passed in, not
		// from the database.
		SQLiteHelper.delete(this, "telvino_cache_1018", "id=?", cache.getId()+"");
		FileHandler fh = new FileHandler(context);
		fh.deleteFile(cache.getLocal());
	}
}
