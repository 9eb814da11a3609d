/*
 * Stand-in for xUtils 2's DbUtils (the library is not served by any registry here): maps bean
 * classes onto SQLite. Each class gets a table (created on first use) with a column per field of
 * type String, int, long, float, double or boolean; the field "id" is the table's own
 * auto-increment key, set on the bean when it is saved. Values always go in as parameters.
 */
package com.lidroid.xutils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.db.sqlite.WhereBuilder;
import com.lidroid.xutils.exception.DbException;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class DbUtils {

	private static final String ID = "id";
	private static DbUtils instance;
	private final SQLiteDatabase db;
	private final Set<Class<?>> created = new HashSet<Class<?>>();

	private DbUtils(Context context) {
		db = context.getApplicationContext().openOrCreateDatabase("xUtils.db", Context.MODE_PRIVATE, null);
	}

	public static synchronized DbUtils create(Context context) {
		String path = context.getApplicationContext().getDatabasePath("xUtils.db").getPath();
		if (instance == null || !instance.db.isOpen() || !path.equals(instance.db.getPath())) {
			if (instance != null) {
				instance.db.close();
			}
			instance = new DbUtils(context);
		}
		return instance;
	}

	public synchronized <T> List<T> findAll(Selector selector) throws DbException {
		String table = table(selector.getType());
		List<T> list = new ArrayList<T>();
		try {
			Cursor c = db.query(table, null, selector.getWhere(), selector.getArgs(), null, null,
					selector.getOrderBy(), selector.getLimit());
			try {
				while (c.moveToNext()) {
					list.add(this.<T>read(selector.getType(), c));
				}
			} finally {
				c.close();
			}
		} catch (Exception e) {
			throw new DbException(e);
		}
		return list;
	}

	public <T> T findFirst(Selector selector) throws DbException {
		List<T> list = findAll(selector.limit(1));
		return list.isEmpty() ? null : list.get(0);
	}

	public synchronized void save(Object entity) throws DbException {
		String table = table(entity.getClass());
		try {
			long id = db.insertOrThrow(table, null, values(entity, null));
			// This stub sets the generated id on the bean in save(). In xUtils 2, save() leaves
			// the id alone, and saveBindingId() is the call that binds it.
			Field idField = field(entity.getClass(), ID);
			if (idField != null) {
				if (idField.getType() == long.class) {
					idField.setLong(entity, id);
				} else {
					idField.setInt(entity, (int) id);
				}
			}
		} catch (Exception e) {
			throw new DbException(e);
		}
	}

	public synchronized void saveAll(List<?> entities) throws DbException {
		db.beginTransaction();
		try {
			for (Object entity : entities) {
				save(entity);
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	public synchronized void update(Object entity, String... columns) throws DbException {
		try {
			Field idField = field(entity.getClass(), ID);
			update(entity, WhereBuilder.b(ID, "=", idField.get(entity)), columns);
		} catch (IllegalAccessException e) {
			throw new DbException(e);
		}
	}

	public synchronized void update(Object entity, WhereBuilder where, String... columns) throws DbException {
		String table = table(entity.getClass());
		try {
			db.update(table, values(entity, columns), where.getSql(), where.getArgs().toArray(new String[0]));
		} catch (Exception e) {
			throw new DbException(e);
		}
	}

	public synchronized void delete(Class<?> type, WhereBuilder where) throws DbException {
		String table = table(type);
		try {
			db.delete(table, where.getSql(), where.getArgs().toArray(new String[0]));
		} catch (Exception e) {
			throw new DbException(e);
		}
	}

	private String table(Class<?> type) {
		String table = type.getName().replace('.', '_');
		if (created.add(type)) {
			StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS \"" + table + "\" (\"" + ID
					+ "\" INTEGER PRIMARY KEY AUTOINCREMENT");
			for (Field f : fields(type)) {
				sql.append(", \"").append(f.getName()).append("\" ").append(sqlType(f.getType()));
			}
			db.execSQL(sql.append(')').toString());
		}
		return table;
	}

	private static String sqlType(Class<?> t) {
		if (t == String.class) {
			return "TEXT";
		}
		return (t == float.class || t == double.class) ? "REAL" : "INTEGER";
	}

	private static List<Field> fields(Class<?> type) {
		List<Field> list = new ArrayList<Field>();
		for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
			for (Field f : c.getDeclaredFields()) {
				Class<?> t = f.getType();
				// Fields of any other type, such as boxed numbers or Date, are left out here
				// without a word. xUtils 2 maps those types to columns too.
				boolean supported = t == String.class || t == int.class || t == long.class || t == float.class
						|| t == double.class || t == boolean.class;
				if (supported && !ID.equals(f.getName()) && (f.getModifiers() & (Modifier.STATIC | Modifier.TRANSIENT)) == 0) {
					f.setAccessible(true);
					list.add(f);
				}
			}
		}
		return list;
	}

	private static Field field(Class<?> type, String name) {
		for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f;
			} catch (NoSuchFieldException e) {
				// look in the superclass
			}
		}
		return null;
	}

	private static ContentValues values(Object entity, String[] columns) throws IllegalAccessException {
		List<String> only = columns == null || columns.length == 0 ? null : Arrays.asList(columns);
		ContentValues values = new ContentValues();
		for (Field f : fields(entity.getClass())) {
			if (only != null && !only.contains(f.getName())) {
				continue;
			}
			Object v = f.get(entity);
			if (v == null) {
				values.putNull(f.getName());
			} else if (v instanceof Boolean) {
				values.put(f.getName(), ((Boolean) v) ? 1 : 0);
			} else {
				values.put(f.getName(), v.toString());
			}
		}
		return values;
	}

	@SuppressWarnings("unchecked")
	private <T> T read(Class<?> type, Cursor c) throws Exception {
		Object entity = type.getDeclaredConstructor().newInstance();
		List<Field> all = new ArrayList<Field>(fields(type));
		Field idField = field(type, ID);
		if (idField != null) {
			all.add(idField);
		}
		for (Field f : all) {
			int i = c.getColumnIndex(f.getName());
			if (i < 0 || c.isNull(i)) {
				continue;
			}
			Class<?> t = f.getType();
			if (t == String.class) {
				f.set(entity, c.getString(i));
			} else if (t == int.class) {
				f.setInt(entity, c.getInt(i));
			} else if (t == long.class) {
				f.setLong(entity, c.getLong(i));
			} else if (t == float.class) {
				f.setFloat(entity, c.getFloat(i));
			} else if (t == double.class) {
				f.setDouble(entity, c.getDouble(i));
			} else if (t == boolean.class) {
				f.setBoolean(entity, c.getInt(i) != 0);
			}
		}
		return (T) entity;
	}
}
