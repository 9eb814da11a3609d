/*
 * Wraps SQLite insert, update, query and delete calls in one static ReadWriteLock shared by every
 * caller: writes take the write lock, reads take the read lock, and each call opens a database
 * from the given helper and closes it afterwards. query returns an open cursor while still holding
 * the read lock, so each query call must be matched by closeQuery on the same thread. dbs links
 * each cursor to its database so closeQuery can close both. insertOrUpdate counts matching rows
 * under the read lock, releases it, then hands off to update or insert.
 */
package telvino.net;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class SQLiteHelper {
	/**
	 * Static, so one lock guards every database opened through this class: many readers at once,
	 * or one writer alone.
	 */
	public static final ReadWriteLock rwl = new ReentrantReadWriteLock();
	/**
	 * Synchronized because queries on different threads add and remove cursors at the same time.
	 */
	public static final Map<Cursor, SQLiteDatabase> dbs = Collections.synchronizedMap(new HashMap<Cursor, SQLiteDatabase>());

	/**
	 * 向数据库中插入一条新的数据。
	 * 
	 * @return 新插入行的行ID；插入失败为 -1，出现异常为 0
	 */
	public static long insert(SQLiteOpenHelper dbHelper, String tableName,
			ContentValues initialValues) {
		long rowId = 0;
		SQLiteDatabase db = null;
		try {
			rwl.writeLock().lock();
			Log.i("test", "------------insert : lock-------------");
			db = dbHelper.getWritableDatabase();
			if (db != null) {
				rowId = db.insert(tableName, null, initialValues);
			}
		} catch (Exception e) {
			Log.e("System.out", e.getMessage());
		} finally {
			if (db != null) {
				db.close();
			}
			// Unlocking in finally releases the write lock even when the insert throws; without it
			// every later reader and writer would block.
			rwl.writeLock().unlock();
			Log.i("test", "------------insert : unlock-------------");
		}
		return rowId;
	}

	/**
	 * 根据给定的WHERE子句更新数据库中的记录，WHERE子句中使用"？"为占位符，
	 * 他们的对应的真实值在whereArgs中，whereArgs中为null的值会被替换为空字符串
	 * 
	 * @return 如果数据库被更新，返回true，否则返回false
	 */
	public static boolean update(SQLiteOpenHelper dbHelper, String tableName,
			ContentValues values, String whereClause, String... whereArgs) {
		int rowCount = 0;
		// Nulls are replaced in the caller's own array, before the lock is taken.
		filterWhereArgs(whereArgs);
		SQLiteDatabase db = null;
		try {
			rwl.writeLock().lock();
			Log.i("test", "------------update : lock-------------");
			db = dbHelper.getWritableDatabase();
			if (db != null) {
				rowCount = db.update(tableName, values, whereClause, whereArgs);
			}
		} catch (Exception e) {
			Log.e("System.out", e.getMessage());
		} finally {
			if (db != null) {
				db.close();
			}
			rwl.writeLock().unlock();
			Log.i("test", "------------update : unlock-------------");
		}
		// rowCount stays 0 after an exception or a null database, so those cases return false.
		return rowCount > 0;
	}

	/**
	 * 根据给定的Where条件针对数据库进行插入更新
	 * 
	 * @return 如果数据库被更新，返回true，否则返回false
	 */
	public static boolean insertOrUpdate(SQLiteOpenHelper dbHelper,
			String tableName, ContentValues values, String whereClause,
			String... whereArgs) {
		SQLiteDatabase db = null;
		Cursor cursor = null;
		// -1 marks that the read lock is still held; once a real count (0 or more) is stored, the
		// lock has been released at the explicit unlock below.
		int count = -1;
		filterWhereArgs(whereArgs);
		try {
			rwl.readLock().lock();
			Log.i("test", "------------insertOrUpdate : lock-------------");
			db = dbHelper.getReadableDatabase();
			if (db == null) {
				// Returning here runs finally with count still -1, which releases the read lock.
				return false;
			}
			cursor = db.query(tableName, null, whereClause, whereArgs, null,
					null, null);
			if (cursor == null) {
				return false;
			}
			count = cursor.getCount();
			cursor.close();
			db.close();
			// The read lock must be dropped before update or insert, since ReentrantReadWriteLock
			// cannot upgrade a held read lock to the write lock and the call would block forever.
			rwl.readLock().unlock();
			Log.i("test", "------------insertOrUpdate : unlock-------------");
			
			if (count > 0) { // 执行更新操作
				return update(dbHelper, tableName, values, whereClause,
						whereArgs);
			} else { // 执行插入
				// insert gives -1 on failure and 0 on exception, so only a positive row ID counts
				// as success.
				return insert(dbHelper, tableName, values) > 0;
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
			if (db != null && db.isOpen()) {
				db.close();
			}
			// 读锁尚未释放时才在这里释放
			if(count == -1) {
				rwl.readLock().unlock();
			}
			Log.i("test", "------------insertOrUpdate : unlock-------------");
		}
		return false;
	}

	/**
	 * 根据给定条件在数据库中查询数据，读锁保持到调用{@link #closeQuery(Cursor)}为止
	 */
	public static Cursor query(SQLiteOpenHelper dbHelper, String tableName,
			String[] columns, String selection, String[] selectionArgs,
			String groupBy, String having, String orderBy) {
		Cursor cursor = null;
		try {
			// The lock is deliberately not released here; closeQuery releases it.
			rwl.readLock().lock();
			Log.i("test", "------------query : lock-------------");
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			if (db != null) {
				filterWhereArgs(selectionArgs);
				cursor = db.query(tableName, columns, selection, selectionArgs,
						groupBy, having, orderBy);
				dbs.put(cursor, db);
			}
		} catch (Exception e) {
			// Even after an exception the read lock stays held and null is returned, so the caller
			// must still call closeQuery.
			e.printStackTrace();
		}
		return cursor;
	}
	
	public static void closeQuery(final Cursor cursor) {
		if (cursor != null && !cursor.isClosed()) {
			cursor.close();
		}
		// remove yields null for a null or unknown cursor, and then no database is closed.
		SQLiteDatabase db = dbs.remove(cursor);
		if(db != null)  {
			db.close();
		}
		// Always unlocks, so call it exactly once per query call, from the thread that ran the
		// query.
		rwl.readLock().unlock();
		Log.i("test", "------------query : unlock-------------");
	}

	/**
	 * 根据给定的删除条件删除数据库里面的数据
	 * 
	 * @return 如果数据被删除，返回true，否则返回false
	 */
	public static boolean delete(SQLiteOpenHelper dbHelper, String tableName,
			String whereClause, String... whereArgs) {
		boolean ret = true;
		SQLiteDatabase db = null;
		try {
			rwl.writeLock().lock();
			Log.i("test", "------------delete : lock-------------");
			db = dbHelper.getWritableDatabase();
			if (db != null) {
				filterWhereArgs(whereArgs);
				int rowCount = db.delete(tableName, whereClause, whereArgs);
				// A delete that matches no rows returns false.
				if (rowCount > 0) {
					ret = true;
				} else {
					ret = false;
				}
			}
		} catch (SQLException e) {
			ret = false;
			e.printStackTrace();
		} catch (Exception e) {
			ret = false;
			e.printStackTrace();
		} finally {
			if (db != null) {
				db.close();
			}
			rwl.writeLock().unlock();
			Log.i("test", "------------delete : unlock-------------");
		}
		return ret;
	}

	/**
	 * Example: {"a", null} becomes {"a", ""}; a null or empty array is left unchanged.
	 */
	private static void filterWhereArgs(String[] whereArgs) {
		if(whereArgs != null && whereArgs.length > 0){
			for (int i = 0, j = whereArgs.length; i < j; i++) {
				if(whereArgs[i] == null) {
					whereArgs[i] = "";
				}
			}
		}
	}
}
