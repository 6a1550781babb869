/*
 * A single SQLiteOpenHelper over ptdata.db, schema version 1, with tables created from the TABLES
 * statements on first open. Reading and writing go through reflection: query builds objects from
 * the columns that match public field names, and toValues turns an object's public fields into
 * ContentValues for the columns the table really has. listinfo works as a key-value cache of list
 * replies, replaced per key. Many public methods are aliases of insertList, insert and delete.
 */
package com.pt.net;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.pt.app.ShareApplication;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 本地数据库：栏目、收藏、已读文章、列表缓存和通讯录。
 * Rows map onto the public fields of the entity classes by column name.
 */
public final class DatabaseHelper extends SQLiteOpenHelper {

	private static DatabaseHelper instance;

	/**
	 * Column names must match the public field names of the entity classes, or query and toValues
	 * skip them.
	 */
	private static final String[] TABLES = {
		// com.pt.entity.part
		"CREATE TABLE part_list (c_id INTEGER PRIMARY KEY AUTOINCREMENT, part_name TEXT, part_type TEXT,"
				+ " part_choise TEXT, part_index INTEGER, part_updatetime TEXT, part_sa TEXT)",
		// com.pt.entity.Listitem: the articles kept by the user, show_type = the owner's user id
		"CREATE TABLE listitemfa (nid TEXT, title TEXT, des TEXT, icon TEXT, u_date TEXT, n_mark TEXT,"
				+ " other TEXT, other1 TEXT, other2 TEXT, show_type TEXT, list_type TEXT, sugfrom INTEGER,"
				+ " author TEXT, share_image TEXT, ishead TEXT, sa TEXT)",
		// articles already read, by n_mark
		"CREATE TABLE readitem (n_mark TEXT, htmltext TEXT, shorturl TEXT, read TEXT)",
		// list pages as fetched: key = list type + page, json = the reply
		"CREATE TABLE listinfo (listkey TEXT PRIMARY KEY, json TEXT, listtype TEXT)",
		// com.welneren.project_jsnh.entity.ContactEntity
		"CREATE TABLE allcontacts (_id TEXT, name TEXT, number TEXT, photoURL TEXT, groups TEXT,"
				+ " namePinyin TEXT, brithDay TEXT, isSchool TEXT, isMatch TEXT, isTeacher TEXT,"
				+ " isSMSonline TEXT, isWebonline TEXT, isClientonline TEXT, letter TEXT, position TEXT,"
				+ " email TEXT, icCard TEXT, sex TEXT, stuNum TEXT, landline TEXT, family_contacts TEXT)"
	};

	private DatabaseHelper() {
		// ShareApplication.instance must already be set, so the first getInstance has to come
		// after the application's onCreate.
		super(ShareApplication.instance, "ptdata.db", null, 1);
	}

	public static synchronized DatabaseHelper getInstance() {
		// Created lazily under the class lock, so concurrent first calls share one helper.
		if (instance == null) {
			instance = new DatabaseHelper();
		}
		return instance;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		for (String sql : TABLES) {
			db.execSQL(sql);
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Any version change drops every table and recreates it empty, so all stored rows are
		// lost.
		for (String table : new String[] { "part_list", "listitemfa", "readitem", "listinfo", "allcontacts" }) {
			db.execSQL("DROP TABLE IF EXISTS " + table);
		}
		onCreate(db);
	}

	/**
	 * Rows offset..offset+limit-1 of the table that match where (null for all), in insertion
	 * order, each as a new object whose public fields are set from the columns of the same name.
	 */
	public <T> ArrayList<T> query(String table, Class<T> clazz, String where, int offset, int limit) {
		return query(table, clazz, where, null, offset, limit);
	}

	public <T> ArrayList<T> query(String table, Class<T> clazz, String where, String[] args, int offset, int limit) {
		ArrayList<T> list = new ArrayList<T>();
		// Android appends this string after LIMIT, and SQLite reads it as offset then count:
		// offset 20 with limit 10 gives rows 21 to 30.
		Cursor cursor = getReadableDatabase().query(table, null, where, args, null, null, null, offset + "," + limit);
		try {
			while (cursor.moveToNext()) {
				// Needs a public no-argument constructor; a failure here or in field access is
				// rethrown as RuntimeException.
				T row = clazz.newInstance();
				for (Field f : fields(clazz)) {
					int column = cursor.getColumnIndex(f.getName());
					// Fields with no matching column, or a NULL value, keep their initial value,
					// such as the "" of Items.
					if (column < 0 || cursor.isNull(column)) {
						continue;
					}
					Class<?> type = f.getType();
					if (type == Integer.class || type == int.class) {
						f.set(row, cursor.getInt(column));
					} else if (type == Long.class || type == long.class) {
						f.set(row, cursor.getLong(column));
					} else if (type == Boolean.class || type == boolean.class) {
						// Booleans are stored as text, so "true" reads back as true and any other
						// text as false.
						f.set(row, Boolean.valueOf(cursor.getString(column)));
					} else if (type == String.class) {
						f.set(row, cursor.getString(column));
					}
				}
				list.add(row);
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		} finally {
			// Closed in finally, even when mapping throws.
			cursor.close();
		}
		return list;
	}

	/** The public instance fields, inherited ones included. */
	private static List<Field> fields(Class<?> clazz) {
		List<Field> fields = new ArrayList<Field>();
		for (Field f : clazz.getFields()) {
			if (!Modifier.isStatic(f.getModifiers())) {
				fields.add(f);
			}
		}
		return fields;
	}

	/** The object's non-null public fields that are columns of the table. */
	private ContentValues toValues(Object object, String table) {
		// A query with limit "0" returns no rows but still reports the table's column names.
		Cursor cursor = getReadableDatabase().query(table, null, null, null, null, null, null, "0");
		List<String> columns = Arrays.asList(cursor.getColumnNames());
		cursor.close();
		ContentValues values = new ContentValues();
		try {
			for (Field f : fields(object.getClass())) {
				Object value = f.get(object);
				// Null fields are left out, so their columns get NULL or the table default; fields
				// the table lacks are skipped.
				if (value == null || !columns.contains(f.getName())) {
					continue;
				}
				if (value instanceof Integer) {
					values.put(f.getName(), (Integer) value);
				} else if (value instanceof Long) {
					values.put(f.getName(), (Long) value);
				} else {
					// Booleans and every other type go in as String.valueOf text, for example
					// "true".
					values.put(f.getName(), String.valueOf(value));
				}
			}
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
		return values;
	}

	/** Inserts every object of the list in one transaction. */
	public void insertList(List<?> list, String table, Class<?> clazz) {
		SQLiteDatabase db = getWritableDatabase();
		db.beginTransaction();
		try {
			for (Object object : list) {
				// toValues reads the table's column list again for every object.
				db.insert(table, null, toValues(object, table));
			}
			// If any object throws while it is being converted, endTransaction runs without this
			// call and rolls back every earlier insert of the list.
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	public void save(List<?> list, String table, Class<?> clazz) {
		insertList(list, table, clazz);
	}

	public void insert(List<?> list, String table, Class<?> clazz) {
		insertList(list, table, clazz);
	}

	public long insert(Object object, String table) {
		return insert(table, toValues(object, table));
	}

	public long insert(String table, ContentValues values) {
		return getWritableDatabase().insert(table, null, values);
	}

	/** Keeps the JSON of one list page under its key, replacing an older copy. */
	public long insert(String key, String json, String type) {
		ContentValues values = new ContentValues();
		values.put("listkey", key);
		values.put("json", json);
		values.put("listtype", type);
		// listkey is the primary key, so CONFLICT_REPLACE removes the earlier row with that key
		// before the new row goes in.
		return getWritableDatabase().insertWithOnConflict("listinfo", null, values, SQLiteDatabase.CONFLICT_REPLACE);
	}

	public long insertRecord(String key, String json, String type) {
		return insert(key, json, type);
	}

	public long saveCache(String key, String json, String type) {
		return insert(key, json, type);
	}

	public int delete(String table, String where, String[] args) {
		return getWritableDatabase().delete(table, where, args);
	}

	public int deleteWhere(String table, String where, String[] args) {
		return delete(table, where, args);
	}

	/** The number of rows that match where (null for all). */
	public long count(String table, String where) {
		// A null where counts every row.
		return DatabaseUtils.queryNumEntries(getReadableDatabase(), table, where);
	}

	/** The column of the first matching row, or null when no row matches. */
	public String queryField(String table, String column, String where, String[] args) {
		// Reads only the one column and at most one row.
		Cursor cursor = getReadableDatabase().query(table, new String[] { column }, where, args, null, null, null, "1");
		try {
			return cursor.moveToFirst() ? cursor.getString(0) : null;
		} finally {
			cursor.close();
		}
	}

	/** Sets column to value in the rows whose keyColumn is keyValue. */
	public int update(String table, String keyColumn, String keyValue, String column, String value) {
		ContentValues values = new ContentValues();
		values.put(column, value);
		// keyValue is passed as a bound argument; the result is the number of rows changed, 0 when
		// none match.
		return getWritableDatabase().update(table, values, keyColumn + "=?", new String[] { keyValue });
	}
}
