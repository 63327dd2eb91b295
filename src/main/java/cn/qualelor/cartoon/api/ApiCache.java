/*
 * Caches API response text in two SQLite tables: one keyed by a numeric id, the other by a key
 * plus an id. Each write records the current time and replaces any row with the same key. The
 * int-keyed methods take an ApiClient for its database, while the key-based ones reach the
 * database through the AppContext singleton. Several methods are plain aliases of readCache or
 * writeCache.
 */
package cn.qualelor.cartoon.api;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import cn.qualelor.cartoon.AppContext;

/**
 * 接口返回内容的本地缓存: 按编号(cache_data)或按 键+编号(cache_id_data)存一段 JSON, 没有网络或先显示时读。
 */
public class ApiCache {

	/**
	 * cache_data has id as its primary key; cache_id_data uses the pair (id, type), so one key can
	 * hold one entry per id.
	 */
	public static void createTables(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE IF NOT EXISTS " + CartoonDatabaseHelper.CACHE_DATA
				+ " (id INTEGER PRIMARY KEY, content TEXT, time LONG)");
		db.execSQL("CREATE TABLE IF NOT EXISTS " + CartoonDatabaseHelper.CACHE_ID_DATA
				+ " (id INTEGER, type INTEGER, content TEXT, time LONG, PRIMARY KEY(id,type))");
	}

	/** 旧版本的缓存表结构不同, 重建 */
	public static void upgradeTables(SQLiteDatabase db) {
		// Dropping both tables discards every cached entry before they are created again.
		db.execSQL("DROP TABLE IF EXISTS " + CartoonDatabaseHelper.CACHE_DATA);
		db.execSQL("DROP TABLE IF EXISTS " + CartoonDatabaseHelper.CACHE_ID_DATA);
		createTables(db);
	}

	/** 编号为 id 的缓存, 没有时为 "" (调用处多直接 isEmpty()) */
	public static String readCache(ApiClient client, int id) {
		// The id is passed as a bound argument instead of being built into the SQL.
		Cursor c = client.db().rawQuery("SELECT content FROM " + CartoonDatabaseHelper.CACHE_DATA + " WHERE id=?",
				new String[] {String.valueOf(id)});
		try {
			// A missing row gives an empty string, never null; the cursor is closed in every case.
			return c.moveToFirst() ? c.getString(0) : "";
		} finally {
			c.close();
		}
	}

	/**
	 * Same as readCache.
	 */
	public static String getCache(ApiClient client, int id) {
		return readCache(client, id);
	}

	public static String load(ApiClient client, int id) {
		return readCache(client, id);
	}

	public static String loadCachedJson(ApiClient client, int id) {
		return readCache(client, id);
	}

	public static String read(ApiClient client, int id) {
		return readCache(client, id);
	}

	/**
	 * CONFLICT_REPLACE makes a second write with the same id overwrite the content and refresh the
	 * time.
	 */
	public static void writeCache(ApiClient client, int id, String content) {
		ContentValues cv = new ContentValues();
		cv.put("id", id);
		cv.put("content", content);
		cv.put("time", System.currentTimeMillis());
		client.db().insertWithOnConflict(CartoonDatabaseHelper.CACHE_DATA, null, cv, SQLiteDatabase.CONFLICT_REPLACE);
	}

	public static void saveCache(ApiClient client, int id, String content) {
		writeCache(client, id, content);
	}

	public static void save(ApiClient client, int id, String content) {
		writeCache(client, id, content);
	}

	public static void write(ApiClient client, int id, String content) {
		writeCache(client, id, content);
	}

	/**
	 * Removes only the entry with this id.
	 */
	public static void clearCache(ApiClient client, int id) {
		client.db().delete(CartoonDatabaseHelper.CACHE_DATA, "id=?", new String[] {String.valueOf(id)});
	}

	/** 按 键(如书号) + 编号 的缓存 */
	public static String getCache(String key, int id) {
		Cursor c = AppContext.getInstance().getApiClient().db().rawQuery("SELECT content FROM "
				+ CartoonDatabaseHelper.CACHE_ID_DATA + " WHERE id=? AND type=?", new String[] {key, String.valueOf(id)});
		try {
			return c.moveToFirst() ? c.getString(0) : null;
		} finally {
			c.close();
		}
	}

	public static void saveCache(String key, int id, String content) {
		ContentValues cv = new ContentValues();
		// The key goes into the id column and the id into the type column, matching the WHERE
		// clause in getCache above.
		cv.put("id", key);
		cv.put("type", id);
		cv.put("content", content);
		cv.put("time", System.currentTimeMillis());
		AppContext.getInstance().getApiClient().db().insertWithOnConflict(CartoonDatabaseHelper.CACHE_ID_DATA, null,
				cv, SQLiteDatabase.CONFLICT_REPLACE);
	}

	/** 清掉全部接口缓存 */
	public static void clear(ApiClient client) {
		// Passing null as the where clause deletes every row in each table.
		client.db().delete(CartoonDatabaseHelper.CACHE_DATA, null, null);
		client.db().delete(CartoonDatabaseHelper.CACHE_ID_DATA, null, null);
	}
}
