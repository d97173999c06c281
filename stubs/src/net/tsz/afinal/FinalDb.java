package net.tsz.afinal;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * Stand-in for the afinal ORM (net.tsz.afinal.FinalDb), which no registry serves.
 * A small replacement over android.database.sqlite: one table per model class (its simple name),
 * one column per declared non-static String, int or long field, "id" (int) the autoincrement key.
 * Where clauses are SQL text; values go in as the optional arguments.
 */
public class FinalDb {

	private static final Map<String, FinalDb> dbs = new HashMap<String, FinalDb>();
	private final SQLiteDatabase db;
	private final Set<Class<?>> tables = new HashSet<Class<?>>();

	private FinalDb(SQLiteDatabase db) {
		this.db = db;
	}

	/** One instance per database file (afinal's default name "afinal.db"). */
	public static synchronized FinalDb create(Context context) {
		String path = context.getDatabasePath("afinal.db").getAbsolutePath();
		FinalDb fd = dbs.get(path);
		if (fd == null || !fd.db.isOpen()) {
			fd = new FinalDb(context.openOrCreateDatabase("afinal.db", Context.MODE_PRIVATE, null));
			dbs.put(path, fd);
		}
		return fd;
	}

	/** Inserts the object; its id is set to the new key (an id above 0 is kept as given). */
	public void save(Object entity) {
		Class<?> c = entity.getClass();
		ContentValues cv = values(entity);
		if (((Number) cv.get("id")).intValue() <= 0) {
			cv.remove("id");
		}
		long rowId = table(c).insert(c.getSimpleName(), null, cv);
		set(field(c, "id"), entity, (int) rowId);
	}

	public void update(Object entity) {
		ContentValues cv = values(entity);
		Object id = cv.get("id");
		table(entity.getClass()).update(entity.getClass().getSimpleName(), cv, "id=?", new String[] { "" + id });
	}

	public void delete(Object entity) {
		deleteById(entity.getClass(), values(entity).get("id"));
	}

	public void deleteById(Class<?> clazz, Object id) {
		deleteByWhere(clazz, "id=?", "" + id);
	}

	public void deleteByWhere(Class<?> clazz, String strWhere, String... args) {
		table(clazz).delete(clazz.getSimpleName(), strWhere, args);
	}

	public <T> List<T> findAll(Class<T> clazz) {
		return find(clazz, null, null, null);
	}

	public <T> List<T> findAll(Class<T> clazz, String orderBy) {
		return find(clazz, null, null, orderBy);
	}

	public <T> T findById(Object id, Class<T> clazz) {
		List<T> list = find(clazz, "id=?", new String[] { "" + id }, null);
		return list.isEmpty() ? null : list.get(0);
	}

	public <T> List<T> findAllByWhere(Class<T> clazz, String strWhere, String... args) {
		return find(clazz, strWhere, args, null);
	}

	private <T> List<T> find(Class<T> clazz, String where, String[] args, String orderBy) {
		List<T> list = new ArrayList<T>();
		Cursor cursor = table(clazz).query(clazz.getSimpleName(), null, where, args, null, null, orderBy);
		try {
			while (cursor.moveToNext()) {
				T entity = clazz.newInstance();
				for (Field f : fields(clazz)) {
					int i = cursor.getColumnIndex(f.getName());
					if (i < 0 || cursor.isNull(i)) {
						continue;
					}
					Class<?> t = f.getType();
					set(f, entity, t == String.class ? cursor.getString(i) : t == long.class ? (Object) cursor.getLong(i) : cursor.getInt(i));
				}
				list.add(entity);
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		} finally {
			cursor.close();
		}
		return list;
	}

	/** The database, with the table of the class made on first use. */
	private synchronized SQLiteDatabase table(Class<?> clazz) {
		if (tables.add(clazz)) {
			StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS " + clazz.getSimpleName()
					+ " (id INTEGER PRIMARY KEY AUTOINCREMENT");
			for (Field f : fields(clazz)) {
				if (f.getName().equals("id")) {
					continue;
				}
				sql.append(", ").append(f.getName()).append(f.getType() == String.class ? " TEXT" : " INTEGER");
			}
			db.execSQL(sql.append(')').toString());
		}
		return db;
	}

	/** Declared non-static fields of the types the models use (String, int, long). */
	private static List<Field> fields(Class<?> clazz) {
		List<Field> list = new ArrayList<Field>();
		for (Field f : clazz.getDeclaredFields()) {
			Class<?> t = f.getType();
			if (Modifier.isStatic(f.getModifiers()) || !(t == String.class || t == int.class || t == long.class)) {
				continue;
			}
			f.setAccessible(true);
			list.add(f);
		}
		return list;
	}

	private static ContentValues values(Object entity) {
		ContentValues cv = new ContentValues();
		try {
			for (Field f : fields(entity.getClass())) {
				Object v = f.get(entity);
				if (v == null) {
					cv.putNull(f.getName());
				} else if (v instanceof String) {
					cv.put(f.getName(), (String) v);
				} else {
					cv.put(f.getName(), ((Number) v).longValue());
				}
			}
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
		return cv;
	}

	private static Field field(Class<?> clazz, String name) {
		for (Field f : fields(clazz)) {
			if (f.getName().equals(name)) {
				return f;
			}
		}
		return null;
	}

	private static void set(Field f, Object entity, Object v) {
		try {
			f.set(entity, v);
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
	}
}
