/*
 * Two-level cache of JSON strings keyed by an id and a type. An access-ordered in-memory map of
 * recent entries sits in front of the cache_id_data table. getCache checks memory first, falls
 * back to the table and promotes the row into memory, then applies the expiry. putCache writes
 * both levels. All reads and writes end in these two synchronized methods, so every alias method
 * shares one lock on the instance.
 */
package cn.qualelor.cartoon.api;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.LinkedHashMap;
import java.util.Map;

import cn.qualelor.cartoon.AppContext;

/**
 * 按 书号 + 类别 缓存接口返回的 JSON(1 漫画详情, 2 章节目录, 3 小说详情, 4 小说目录 …),
 * 存在数据库(cache_id_data), 常用的留在内存里。有效期以分钟计, -1 为一直有效。
 */
public class CacheManager {

	private static final int MEMORY_ENTRIES = 32;

	private final AppContext app;
	/**
	 * Access order (third argument true) plus removeEldestEntry makes this an LRU map. When a put
	 * brings it to 33 entries, the least recently read or written entry is dropped from memory;
	 * the table still holds it.
	 */
	private final Map<String, CacheEntry> memory = new LinkedHashMap<String, CacheEntry>(16, 0.75f, true) {
		@Override
		protected boolean removeEldestEntry(Map.Entry<String, CacheEntry> eldest) {
			return size() > MEMORY_ENTRIES;
		}
	};

	private static class CacheEntry {
		final String content;
		final long expire;

		CacheEntry(String content, long expire) {
			this.content = content;
			this.expire = expire;
		}
	}

	public CacheManager(AppContext app) {
		this.app = app;
	}

	private SQLiteDatabase db() {
		return app.getApiClient().db();
	}

	/** 有效期内的缓存, 没有或过期时为 null */
	public synchronized String getCache(int id, int type) {
		// The key joins both numbers; for example, id 12 with type 2 gives "12/2", so equal ids of
		// different types do not collide.
		String k = id + "/" + type;
		CacheEntry e = memory.get(k);
		if (e == null) {
			Cursor c = db().rawQuery("SELECT content, time FROM " + CartoonDatabaseHelper.CACHE_ID_DATA
					+ " WHERE id=? AND type=?", new String[] {String.valueOf(id), String.valueOf(type)});
			try {
				if (c.moveToFirst()) {
					e = new CacheEntry(c.getString(0), c.getLong(1));
					// A row found in the table is kept in memory even when it has already expired.
					// The check below still rejects it, and expired rows are not deleted here.
					memory.put(k, e);
				}
			} finally {
				c.close();
			}
		}
		// Only positive expiries are compared with the clock, so the 0 stored for a negative
		// minutes value never expires.
		if (e == null || e.expire > 0 && e.expire < System.currentTimeMillis()) {
			return null;
		}
		return e.content;
	}

	/** minutes 为有效分钟数, -1 为一直有效 */
	public synchronized void putCache(int id, int type, String content, long minutes) {
		// Absolute expiry in epoch milliseconds. For example, 30 minutes at time T gives T +
		// 1,800,000; 0 minutes gives T, which goes stale as soon as the clock moves on; -1 gives
		// 0.
		long expire = minutes < 0 ? 0 : System.currentTimeMillis() + minutes * 60 * 1000L;
		memory.put(id + "/" + type, new CacheEntry(content, expire));
		ContentValues cv = new ContentValues();
		cv.put("id", id);
		cv.put("type", type);
		cv.put("content", content);
		cv.put("time", expire);
		// The time column stores this expiry, not the write time. With REPLACE conflict handling,
		// a row that collides on a unique key overwrites the older row instead of failing.
		db().insertWithOnConflict(CartoonDatabaseHelper.CACHE_ID_DATA, null, cv, SQLiteDatabase.CONFLICT_REPLACE);
	}

	public String get(int id, int type) {
		return getCache(id, type);
	}

	public String getRecord(int id, int type) {
		return getCache(id, type);
	}

	public String load(int id, int type) {
		return getCache(id, type);
	}

	public String readCache(int id, int type) {
		return getCache(id, type);
	}

	public String getCachedJson(int id, int type) {
		return getCache(id, type);
	}

	public String getCachedChapterJson(int id, int type) {
		return getCache(id, type);
	}

	public String getChapterCache(int id, int type) {
		return getCache(id, type);
	}

	public void put(int id, int type, String content, long minutes) {
		putCache(id, type, content, minutes);
	}

	public void saveCache(int id, int type, String content, long minutes) {
		putCache(id, type, content, minutes);
	}

	public void saveRecord(int id, int type, String content, long minutes) {
		putCache(id, type, content, minutes);
	}

	public void writeCache(int id, int type, String content, long minutes) {
		putCache(id, type, content, minutes);
	}

	public void save(int id, int type, String content, long minutes) {
		putCache(id, type, content, minutes);
	}

	public void cacheChapterList(int id, int type, String content, long minutes) {
		putCache(id, type, content, minutes);
	}

	/** 内存不足时丢掉内存里的缓存 */
	public synchronized void clearMemory() {
		memory.clear();
	}

	/** 清掉全部缓存 */
	public synchronized void clearDisk() {
		memory.clear();
		// The memory map is emptied first, so no stale entry can be served after the table rows
		// are gone.
		db().delete(CartoonDatabaseHelper.CACHE_ID_DATA, null, null);
	}
}
