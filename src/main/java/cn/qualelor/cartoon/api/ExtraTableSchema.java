/*
 * Creates the counter table kept in the API client's database, and empties it together with the
 * click-time table.
 */
package cn.qualelor.cartoon.api;

import android.database.sqlite.SQLiteDatabase;

/**
 * ApiClient 另外用到的表: 推荐位曝光、点击等计数。
 */
public class ExtraTableSchema {

	public static final String STAT_COUNT = "stat_count";

	public static void createTables(SQLiteDatabase db) {
		// IF NOT EXISTS lets this run on every open without touching an existing table. The
		// composite key keeps one row per k1, k2, k3 and type.
		db.execSQL("CREATE TABLE IF NOT EXISTS " + STAT_COUNT + " (k1 VARCHAR, k2 VARCHAR, k3 VARCHAR, "
				+ "type INTEGER, number INTEGER, PRIMARY KEY(k1,k2,k3,type))");
	}

	/** 清缓存时清掉计数与上次点击/访问时间 */
	public static void clear(ApiClient client) {
		SQLiteDatabase db = client.db();
		db.delete(STAT_COUNT, null, null);
		db.delete(CartoonDatabaseHelper.EFFECTIVE_CLICK_TIME, null, null);
	}
}
