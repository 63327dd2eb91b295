/*
 * Keeps the app's local records in one SQLite database: collections, reading progress, catalogues,
 * splash and ad counters, pending payments, search history, editor drafts, upload queue and
 * downloads. Almost every public method is a thin wrapper that names a table and calls one of a
 * few private helpers, and many public methods are plain aliases of another. Reads go from cursor
 * to a Gson JsonObject (row) and then to a bean, so column names must match the bean's Gson field
 * names, or be renamed in SQL or through a renames list. Writes take the opposite path through
 * values(), or fill ContentValues by hand, then use REPLACE, delete-then-insert or
 * update-then-insert to keep one row per key. The only shared state is the helper and one Gson
 * instance, and each statement asks the helper for the writable database again.
 */
package cn.qualelor.cartoon.api;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.ImageView;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import cn.qualelor.cartoon.AppConstants;
import cn.qualelor.cartoon.AppContext;
import cn.qualelor.cartoon.api2.CollectBook;
import cn.qualelor.cartoon.api2.DownloadGroup;
import cn.qualelor.cartoon.api2.DownloadTask;
import cn.qualelor.cartoon.api2.StatusMessage;
import cn.qualelor.cartoon.bean.AdInfo;
import cn.qualelor.cartoon.bean.AdPostInfo;
import cn.qualelor.cartoon.bean.BookImageInfo;
import cn.qualelor.cartoon.bean.CardHistoryInfo;
import cn.qualelor.cartoon.bean.CartoonBookChapterInfo;
import cn.qualelor.cartoon.bean.CartoonBookReadStateInfo;
import cn.qualelor.cartoon.bean.DanmuBean;
import cn.qualelor.cartoon.bean.FailPayBean;
import cn.qualelor.cartoon.bean.GuideImage;
import cn.qualelor.cartoon.bean.PushRecordBean;
import cn.qualelor.cartoon.bean.ReadedChapterRecordBean;
import cn.qualelor.cartoon.bean.SplashImgInfo;
import cn.qualelor.cartoon.bean.SquareCircleTimesBean;
import cn.qualelor.cartoon.bean.SquareNewstInfo;
import cn.qualelor.cartoon.bean.ZpAnnouncementComicBead;
import cn.qualelor.cartoon.editor.canvas.EditImageItem;
import cn.qualelor.cartoon.editor.canvas.EditTextItem;
import cn.qualelor.cartoon.imagepages.ImagePageLoader;
import cn.qualelor.cartoon.qcbean.BookFlagBean;
import cn.qualelor.cartoon.qcbean.BookHistoryBean;
import cn.qualelor.cartoon.qcbean.ChapterInfo;

/**
 * 本地数据(ksPhone.db, 见 CartoonDatabaseHelper): 收藏、阅读记录与进度、章节目录、启动图与广告计数、
 * 未完成的支付、性别、搜索历史、草稿与待上传作品、下载任务、弹幕缓存等。
 * 表里的行按列名(必要时改名)转成 Gson 对象再转成 bean, 所以 bean 不需要 setter。
 */
public class ApiClient {

	/**
	 * Source of the database for every statement; db() asks it each time instead of keeping a
	 * database reference in this class.
	 */
	private final CartoonDatabaseHelper helper;
	/**
	 * One Gson shared by all conversions: row JSON to bean, bean to JSON tree for values() and
	 * field(), and the draft and download JSON columns.
	 */
	private final Gson gson = new Gson();

	/**
	 * Only builds the helper; no query runs here, so the first table access happens on the first
	 * db() call.
	 */
	public ApiClient(AppContext context) {
		helper = new CartoonDatabaseHelper(context);
	}

	// ---------------------------------------------------------------- 通用

	SQLiteDatabase db() {
		// Package-private, so classes in this package that hold an ApiClient can run their own
		// statements on the same database.
		return helper.getWritableDatabase();
	}

	/**
	 * Turns each value into selection-argument text with String.valueOf. For example, args(3, 7)
	 * gives {"3", "7"}, and a null value becomes the four-letter text "null" rather than SQL NULL.
	 */
	private static String[] args(Object... values) {
		String[] out = new String[values.length];
		for (int i = 0; i < values.length; i++) {
			out[i] = String.valueOf(values[i]);
		}
		return out;
	}

	/** 当前行转 JSON; renames 为 "列名", "字段名" 成对 */
	private static JsonObject row(Cursor c, String... renames) {
		// Builds one JSON property per column so Gson can fill a bean by name, which is why the
		// beans need no setters.
		JsonObject o = new JsonObject();
		for (int i = 0; i < c.getColumnCount(); i++) {
			String name = c.getColumnName(i);
			// Pairs are read as (column, field). An unpaired last entry is ignored because of the
			// k + 1 bound, and every pair is tested in order, so a later pair can rename a name
			// that an earlier pair already changed. For example, with {"name", "book_name"} the
			// column name becomes the property book_name.
			for (int k = 0; k + 1 < renames.length; k += 2) {
				if (renames[k].equals(name)) {
					name = renames[k + 1];
				}
			}
			// NULL and BLOB columns fall to default and add no property, so Gson leaves that bean
			// field at the value it gets on creation.
			switch (c.getType(i)) {
			case Cursor.FIELD_TYPE_INTEGER:
				// All integers are read as long; when Gson deserializes, it narrows the value to
				// the bean field's declared type, such as int.
				o.addProperty(name, c.getLong(i));
				break;
			case Cursor.FIELD_TYPE_FLOAT:
				o.addProperty(name, c.getDouble(i));
				break;
			case Cursor.FIELD_TYPE_STRING:
				o.addProperty(name, c.getString(i));
				break;
			default:
				break;
			}
		}
		return o;
	}

	/**
	 * Gives an empty list, never null, when nothing matches. The cursor is closed in finally, so a
	 * row that Gson cannot map still releases it before the exception leaves.
	 */
	private <T> ArrayList<T> all(Class<T> cls, String sql, String[] a, String... renames) {
		ArrayList<T> out = new ArrayList<T>();
		Cursor c = db().rawQuery(sql, a);
		try {
			while (c.moveToNext()) {
				out.add(gson.fromJson(row(c, renames), cls));
			}
		} finally {
			c.close();
		}
		return out;
	}

	private <T> T first(Class<T> cls, String sql, String[] a, String... renames) {
		// Adds " LIMIT 1" to the end, so the SQL passed in must not carry its own LIMIT. Any ORDER
		// BY inside it decides which row is returned. Gives null when there are no rows.
		ArrayList<T> list = all(cls, sql + " LIMIT 1", a, renames);
		return list.isEmpty() ? null : list.get(0);
	}

	private long number(String sql, String[] a, long def) {
		Cursor c = db().rawQuery(sql, a);
		try {
			// Reads column 0 of the first row. It falls back to def both when there is no row and
			// when the value is NULL; for example, MAX on an empty table gives NULL and so gives
			// def, while COUNT(*) is never NULL.
			return c.moveToFirst() && !c.isNull(0) ? c.getLong(0) : def;
		} finally {
			c.close();
		}
	}

	/**
	 * Gives null when there is no row; a NULL value in column 0 also comes back as null from
	 * getString.
	 */
	private String text(String sql, String[] a) {
		Cursor c = db().rawQuery(sql, a);
		try {
			return c.moveToFirst() ? c.getString(0) : null;
		} finally {
			c.close();
		}
	}

	/**
	 * True as soon as at least one row matches; the selected column's value is never read.
	 */
	private boolean exists(String sql, String[] a) {
		Cursor c = db().rawQuery(sql, a);
		try {
			return c.moveToFirst();
		} finally {
			c.close();
		}
	}

	private void replace(String table, ContentValues cv) {
		// With CONFLICT_REPLACE, a row that clashes with a UNIQUE or PRIMARY KEY constraint is
		// deleted before the new one is inserted. Columns that cv does not carry therefore revert
		// to their defaults instead of keeping old values. Where no constraint clashes, a new row
		// is simply added.
		db().insertWithOnConflict(table, null, cv, SQLiteDatabase.CONFLICT_REPLACE);
	}

	/** bean 的字段(按 Gson 名)中表里有的列写入 cv; renames 为 "字段名", "列名" 成对 */
	private ContentValues values(Object bean, String[] columns, String... renames) {
		// Goes through the bean's Gson JSON tree, so field names here are Gson names and not
		// getter names. Renames run in the opposite direction to row(): each pair is (field,
		// column).
		JsonObject o = gson.toJsonTree(bean).getAsJsonObject();
		ContentValues cv = new ContentValues();
		for (String col : columns) {
			String field = col;
			// For each wanted column, looks for the pair whose column side matches it. For
			// example, with ("title", "name") the column name is filled from the field title.
			// Columns whose field is missing or null are skipped and so are not written at all.
			for (int k = 0; k + 1 < renames.length; k += 2) {
				if (renames[k + 1].equals(col)) {
					field = renames[k];
				}
			}
			JsonElement e = o.get(field);
			if (e == null || e.isJsonNull()) {
				continue;
			}
			if (e.isJsonPrimitive() && e.getAsJsonPrimitive().isNumber()) {
				// Numbers are stored as their text form, for example a long 1500 as "1500" and a
				// double 3.0 as "3.0".
				cv.put(col, e.getAsNumber().toString());
			} else if (e.isJsonPrimitive() && e.getAsJsonPrimitive().isBoolean()) {
				// Booleans are written as 1 or 0, because ContentValues has no boolean column type
				// to map them to.
				cv.put(col, e.getAsBoolean() ? 1 : 0);
			} else if (e.isJsonPrimitive()) {
				cv.put(col, e.getAsString());
			} else {
				// Nested objects and arrays are stored as their JSON text.
				cv.put(col, e.toString());
			}
		}
		return cv;
	}

	/** bean 转 JSON 后按字段名取文本(取不到为 "") */
	private String field(Object bean, String name) {
		// Gives "" when the field is absent or JSON null, so callers such as saveImageItem always
		// get a non-null string for a primitive field.
		JsonElement e = gson.toJsonTree(bean).getAsJsonObject().get(name);
		return e == null || e.isJsonNull() ? "" : e.getAsString();
	}

	// ---------------------------------------------------------------- 小说收藏 (qc_novel_collect)

	public void addCollect(int bookId, int userId, String name, String thumb) {
		// One row per book and user as far as the table's key allows, since replace() overwrites a
		// clashing row as a whole.
		ContentValues cv = new ContentValues();
		cv.put("bid", bookId);
		cv.put("userid", userId);
		cv.put("bname", name);
		cv.put("thumb", thumb);
		replace(CartoonDatabaseHelper.QC_NOVEL_COLLECT, cv);
	}

	public void saveCollect(int bookId, int userId, String name, String thumb) {
		addCollect(bookId, userId, name, thumb);
	}

	/** 本地收藏了这本书时为书的 id, 否则为 null */
	public Integer getCollect(int bookId, int userId) {
		// The -1 default tells "no row" apart from a stored id; a book with id 0 still returns 0,
		// not null.
		long bid = number("SELECT bid FROM " + CartoonDatabaseHelper.QC_NOVEL_COLLECT + " WHERE bid=? AND userid=?",
				args(bookId, userId), -1);
		return bid < 0 ? null : (int) bid;
	}

	public Integer isCollected(int bookId, int userId) {
		return getCollect(bookId, userId);
	}

	public Integer findCollect(int bookId, int userId) {
		return getCollect(bookId, userId);
	}

	public void removeCollect(int bookId, int userId) {
		db().delete(CartoonDatabaseHelper.QC_NOVEL_COLLECT, "bid=? AND userid=?", args(bookId, userId));
	}

	public void deleteLocalCollect(int bookId, int userId) {
		removeCollect(bookId, userId);
	}

	/** 用户收藏的小说及其阅读位置 */
	public ArrayList<BookHistoryBean> getLocalCollects(int userId) {
		// LEFT JOIN keeps collected books that have no read position, and IFNULL then gives cid 0
		// and mindex 0. The SQL aliases already match the bean's field names, so no renames are
		// passed.
		return all(BookHistoryBean.class, "SELECT c.bid AS bid, c.bname AS bookname, c.thumb AS thumb, "
				+ "IFNULL(p.cid,0) AS cid, IFNULL(p.mindex,0) AS mindex FROM " + CartoonDatabaseHelper.QC_NOVEL_COLLECT
				+ " c LEFT JOIN " + CartoonDatabaseHelper.QC_READ_POSITION
				+ " p ON p.bid=c.bid AND p.userid=c.userid WHERE c.userid=?", args(userId));
	}

	// ---------------------------------------------------------------- 书架收藏 (collect_book)

	private static final String[] COLLECT_COLUMNS = {"userid", "bid", "type", "name", "cover", "add_time",
			"update_time", "view_type"};

	public void addCollect(CollectBook book, int userId) {
		// Renames are (field, column) pairs: title to name, thumb to cover, adddate to add_time,
		// updatetime to update_time and source to type. queryCollects reverses them so a saved
		// book reads back with the same fields.
		ContentValues cv = values(book, COLLECT_COLUMNS, "title", "name", "thumb", "cover", "adddate", "add_time",
				"updatetime", "update_time", "source", "type");
		// Set after values(), so the userId argument always wins over any userid field on the
		// bean.
		cv.put("userid", userId);
		if (!cv.containsKey("add_time")) {
			// Fallback add time in seconds, not milliseconds, used only when the bean gave no
			// adddate; queryCollects sorts on this value.
			cv.put("add_time", System.currentTimeMillis() / 1000);
		}
		replace(CartoonDatabaseHelper.COLLECT_BOOK, cv);
	}

	public void addCollectBook(CollectBook book, int userId) {
		addCollect(book, userId);
	}

	public boolean hasCollect(int bookId, int userId) {
		// Looks only at the shelf table; a book saved through the novel addCollect overload in
		// qc_novel_collect is not seen here.
		return exists("SELECT bid FROM " + CartoonDatabaseHelper.COLLECT_BOOK + " WHERE bid=? AND userid=?",
				args(bookId, userId));
	}

	/** 从书架与小说收藏中删除, 删掉了返回 1, 没有这条收藏返回 0 */
	public int deleteCollect(int bookId, int userId) {
		// Rows removed from both tables are added together, then collapsed to 1 or 0. For example,
		// 1 shelf row plus 1 novel row gives n = 2, which returns 1.
		int n = db().delete(CartoonDatabaseHelper.COLLECT_BOOK, "bid=? AND userid=?", args(bookId, userId));
		n += db().delete(CartoonDatabaseHelper.QC_NOVEL_COLLECT, "bid=? AND userid=?", args(bookId, userId));
		return n > 0 ? 1 : 0;
	}

	/** 书架, 按收藏时间倒序, 每页 20 本, 从 start 开始 */
	public List<CollectBook> queryCollects(int userId, int start) {
		// Page size is fixed at 20 and start is a row offset clamped at 0. So start 40 returns
		// rows 41 to 60 in add_time order, and start -5 acts as 0. The renames here are (column,
		// field), the reverse of addCollect's.
		return all(CollectBook.class, "SELECT * FROM " + CartoonDatabaseHelper.COLLECT_BOOK
				+ " WHERE userid=? ORDER BY add_time DESC LIMIT 20 OFFSET ?", args(userId, Math.max(start, 0)),
				"userid", "userId", "name", "title", "cover", "thumb", "add_time", "adddate", "update_time",
				"updatetime", "type", "source");
	}

	public int countCollects(int userId) {
		// COUNT(*) always yields a row, so the 0 default is never used.
		return (int) number("SELECT COUNT(*) FROM " + CartoonDatabaseHelper.COLLECT_BOOK + " WHERE userid=?",
				args(userId), 0);
	}

	public int getCollectCount(int userId) {
		return countCollects(userId);
	}

	/** 删掉一本小说的本地目录与阅读位置 */
	public void deleteBookData(int bookId) {
		// Filters on bid only, so the catalogue and read positions of that book are removed for
		// every user.
		db().delete(CartoonDatabaseHelper.QC_NOVEL_CATALOGUE, "bid=?", args(bookId));
		db().delete(CartoonDatabaseHelper.QC_READ_POSITION, "bid=?", args(bookId));
	}

	// ---------------------------------------------------------------- 漫画阅读记录 (read_book_state / read_book_CP_state)

	private static final String[] READ_RENAMES = {"name", "book_name", "chaptername",
			"chapter_name", "hit_time", "insert_time"};

	/** 用户在这本书的阅读记录, 没有时为 cid -1 的记录 */
	public CartoonBookReadStateInfo getReadState(int userId, int bookId) {
		// READ_RENAMES maps columns to fields: name to book_name, chaptername to chapter_name and
		// hit_time to insert_time.
		CartoonBookReadStateInfo state = first(CartoonBookReadStateInfo.class, "SELECT * FROM "
				+ CartoonDatabaseHelper.READ_BOOK_STATE + " WHERE userid=? AND bid=?", args(userId, bookId), READ_RENAMES);
		// When there is no record, a bean is built from {"cid":-1}, so callers get a non-null
		// object and test cid. All its other fields keep their creation defaults.
		return state != null ? state : gson.fromJson("{\"cid\":-1}", CartoonBookReadStateInfo.class);
	}

	public CartoonBookReadStateInfo getBookReadState(int userId, int bookId) {
		return getReadState(userId, bookId);
	}

	public CartoonBookReadStateInfo getLastReadState(int userId, int bookId) {
		return getReadState(userId, bookId);
	}

	public CartoonBookReadStateInfo queryReadState(int userId, int bookId) {
		return getReadState(userId, bookId);
	}

	public CartoonBookReadStateInfo getReadingRecord(int userId, int bookId) {
		return getReadState(userId, bookId);
	}

	/** 用户的阅读记录(bookId 为 -1 时为全部), 最近读的在前 */
	public List<CartoonBookReadStateInfo> getReadStates(int userId, int bookId) {
		// -1 is the sentinel for all of the user's books, sorted by hit_time; any other value
		// selects that single book, unsorted.
		if (bookId == -1) {
			return all(CartoonBookReadStateInfo.class, "SELECT * FROM " + CartoonDatabaseHelper.READ_BOOK_STATE
					+ " WHERE userid=? ORDER BY hit_time DESC", args(userId), READ_RENAMES);
		}
		return all(CartoonBookReadStateInfo.class, "SELECT * FROM " + CartoonDatabaseHelper.READ_BOOK_STATE
				+ " WHERE userid=? AND bid=?", args(userId, bookId), READ_RENAMES);
	}

	/** 记一本书的阅读记录(不改已有的章节进度) */
	public void saveReadState(int userId, int bookId, String name, String thumb, long time) {
		ContentValues cv = new ContentValues();
		cv.put("name", name);
		cv.put("thumb", thumb);
		cv.put("hit_time", time);
		// Updates only name, thumb and hit_time, so an existing row keeps its cid and position. An
		// insert happens only when update touched no row, and that new row leaves every chapter
		// column at its default.
		if (db().update(CartoonDatabaseHelper.READ_BOOK_STATE, cv, "userid=? AND bid=?", args(userId, bookId)) == 0) {
			cv.put("userid", userId);
			cv.put("bid", bookId);
			db().insert(CartoonDatabaseHelper.READ_BOOK_STATE, null, cv);
		}
	}

	/** 用服务端的阅读记录更新本地; replaceAll 时先清空该用户的记录 */
	public void saveReadStates(int userId, List<CartoonBookReadStateInfo> states, boolean replaceAll) {
		SQLiteDatabase d = db();
		// Runs the optional clear and all writes in one transaction; if anything throws before
		// setTransactionSuccessful, endTransaction rolls back and the user's previous records
		// stay.
		d.beginTransaction();
		try {
			if (replaceAll) {
				clearReadStates(userId);
			}
			if (states != null) {
				for (CartoonBookReadStateInfo s : states) {
					// The field-to-column pairs (book_name to name, chapter_name to chaptername,
					// insert_time to hit_time) are the inverse of READ_RENAMES, so beans read by
					// getReadStates can be written back. chapterprogress is not in the column
					// list, so a replaced row loses any stored percent.
					ContentValues cv = values(s, new String[] {"bid", "cid", "cpos", "name", "thumb", "hit_time",
							"view_type", "chaptername", "chapterpage"}, "book_name", "name", "chapter_name",
							"chaptername", "insert_time", "hit_time");
					// Forced after values(), so every row is filed under the given user whatever
					// the bean holds.
					cv.put("userid", userId);
					replace(CartoonDatabaseHelper.READ_BOOK_STATE, cv);
				}
			}
			d.setTransactionSuccessful();
		} finally {
			d.endTransaction();
		}
	}

	public void clearReadStates(int userId) {
		db().delete(CartoonDatabaseHelper.READ_BOOK_STATE, "userid=?", args(userId));
	}

	/** 保存阅读进度: 章节、章节位置、页内位置与百分比 */
	public void saveReadProgress(int userId, int bookId, int chapterId, int chapterPos, String bookName,
			String thumb, long time, int chapterPage, String chapterName, int pagePos, String percent) {
		ContentValues cv = new ContentValues();
		cv.put("userid", userId);
		cv.put("bid", bookId);
		cv.put("cid", chapterId);
		// cpos falls back to chapterPage when chapterPos is not positive. For example, chapterPos
		// 0 with chapterPage 5 stores 5, and chapterPos 3 stores 3.
		cv.put("cpos", chapterPos > 0 ? chapterPos : chapterPage);
		cv.put("name", bookName);
		cv.put("thumb", thumb);
		cv.put("hit_time", time);
		cv.put("chaptername", chapterName);
		// The chapterpage column gets pagePos, the position within the page, not the chapterPage
		// argument used above.
		cv.put("chapterpage", pagePos);
		cv.put("chapterprogress", percent);
		replace(CartoonDatabaseHelper.READ_BOOK_STATE, cv);
	}

	/** 用户阅读记录的条数 */
	public int getLastReadChapter(int userId) {
		return (int) number("SELECT COUNT(*) FROM " + CartoonDatabaseHelper.READ_BOOK_STATE + " WHERE userid=?",
				args(userId), 0);
	}

	/** 只留最近的 80 条阅读记录 */
	public void deleteReadState(int userId) {
		// The subquery keeps the bids of the 80 newest rows by hit_time; every other row of the
		// user is deleted. Both placeholders take the same userId, so a user with 85 records loses
		// the 5 oldest and other users are untouched.
		db().execSQL("DELETE FROM " + CartoonDatabaseHelper.READ_BOOK_STATE + " WHERE userid=? AND bid NOT IN "
				+ "(SELECT bid FROM " + CartoonDatabaseHelper.READ_BOOK_STATE
				+ " WHERE userid=? ORDER BY hit_time DESC LIMIT 80)", args(userId, userId));
	}

	/** 删掉一本书的阅读记录 */
	public void markChapterRead(int bookId, int userId) {
		db().delete(CartoonDatabaseHelper.READ_BOOK_STATE, "userid=? AND bid=?", args(userId, bookId));
	}

	/** 记下读过的章节 */
	public void saveReadRecord(int userId, int bookId, int chapterId, String bookName, String thumb, long time) {
		ContentValues cv = new ContentValues();
		cv.put("userid", userId);
		cv.put("bid", bookId);
		cv.put("cid", chapterId);
		cv.put("name", bookName);
		cv.put("thumb", thumb);
		cv.put("hit_time", time);
		// One row per chapter read, in the chapter table, separate from the per-book state that
		// saveReadProgress keeps.
		replace(CartoonDatabaseHelper.READ_BOOK_CP_STATE, cv);
	}

	/** 章节读过时返回记录, 否则为 null */
	public CartoonBookReadStateInfo getChapterReadState(int bookId, int chapterId) {
		// Not filtered by user, so a chapter read under any account counts as read.
		return first(CartoonBookReadStateInfo.class, "SELECT * FROM " + CartoonDatabaseHelper.READ_BOOK_CP_STATE
				+ " WHERE bid=? AND cid=?", args(bookId, chapterId), READ_RENAMES);
	}

	/** 这本书读过的章节 */
	public ArrayList<CartoonBookReadStateInfo> getReadStateList(int bookId) {
		// Also not filtered by user, and returned in no set order.
		return all(CartoonBookReadStateInfo.class, "SELECT * FROM " + CartoonDatabaseHelper.READ_BOOK_CP_STATE
				+ " WHERE bid=?", args(bookId), READ_RENAMES);
	}

	// ---------------------------------------------------------------- 小说阅读位置 (qc_read_position) 与已读章节 (qc_novel_readed)

	private static final String[] POSITION_RENAMES = {"bname", "bookname"};

	/** 保存小说阅读位置: 章节与段落 */
	public void saveProgress(int bookId, String bookName, String thumb, int userId, int chapterId, int paragraph,
			long time, int chapterNumber, String chapterName) {
		ContentValues cv = new ContentValues();
		cv.put("bid", bookId);
		cv.put("bname", bookName);
		cv.put("thumb", thumb);
		cv.put("userid", userId);
		cv.put("cid", chapterId);
		cv.put("mindex", paragraph);
		cv.put("time", time);
		cv.put("chapternumber", chapterNumber);
		cv.put("chaptername", chapterName);
		// Replaces the whole row, so every position column is written together with the new time.
		replace(CartoonDatabaseHelper.QC_READ_POSITION, cv);
	}

	/** 记一本小说的阅读(不改已有位置) */
	public void saveReadHistory(int userId, int bookId, String bookName, String thumb, long time) {
		ContentValues cv = new ContentValues();
		cv.put("bname", bookName);
		cv.put("thumb", thumb);
		cv.put("time", time);
		// Same update-then-insert pattern as saveReadState: an existing row keeps its cid, mindex
		// and chapter fields, and only name, cover and time change.
		if (db().update(CartoonDatabaseHelper.QC_READ_POSITION, cv, "bid=? AND userid=?", args(bookId, userId)) == 0) {
			cv.put("bid", bookId);
			cv.put("userid", userId);
			db().insert(CartoonDatabaseHelper.QC_READ_POSITION, null, cv);
		}
	}

	public BookHistoryBean getBookHistory(int bookId, int userId) {
		// POSITION_RENAMES turns the bname column into the bean's bookname field.
		return first(BookHistoryBean.class, "SELECT * FROM " + CartoonDatabaseHelper.QC_READ_POSITION
				+ " WHERE bid=? AND userid=?", args(bookId, userId), POSITION_RENAMES);
	}

	public BookHistoryBean getHistory(int bookId, int userId) {
		return getBookHistory(bookId, userId);
	}

	public BookHistoryBean getReadHistory(int bookId, int userId) {
		return getBookHistory(bookId, userId);
	}

	/** 用户读过的小说, 最近的在前 */
	public ArrayList<BookHistoryBean> getBookHistory(int userId) {
		return all(BookHistoryBean.class, "SELECT * FROM " + CartoonDatabaseHelper.QC_READ_POSITION
				+ " WHERE userid=? ORDER BY time DESC", args(userId), POSITION_RENAMES);
	}

	public List<BookHistoryBean> getReadHistory(int userId) {
		return getBookHistory(userId);
	}

	public void deleteReadHistory(int bookId, int userId) {
		db().delete(CartoonDatabaseHelper.QC_READ_POSITION, "bid=? AND userid=?", args(bookId, userId));
	}

	/** 这一章读过时不为 null */
	public Integer findReadHistory(int userId, int bookId, int chapterId) {
		// Gives back the chapterId that was asked for, boxed, rather than a value read from the
		// table.
		return exists("SELECT cid FROM " + CartoonDatabaseHelper.QC_NOVEL_READED + " WHERE userid=? AND bid=? AND cid=?",
				args(userId, bookId, chapterId)) ? chapterId : null;
	}

	public Integer getChapterHistory(int userId, int bookId, int chapterId) {
		return findReadHistory(userId, bookId, chapterId);
	}

	public Integer getReadRecord(int userId, int bookId, int chapterId) {
		return findReadHistory(userId, bookId, chapterId);
	}

	public void addReadHistory(int userId, int bookId, int chapterId) {
		ContentValues cv = new ContentValues();
		cv.put("userid", userId);
		cv.put("bid", bookId);
		cv.put("cid", chapterId);
		// Primary read-marker write for novels; findReadHistory and its aliases only test that
		// this row exists.
		replace(CartoonDatabaseHelper.QC_NOVEL_READED, cv);
	}

	/** 下载过这本书的章节 (它的下载目录在) 时不为 null */
	public Integer findPurchase(int bookId, int userId) {
		// The id is appended directly to the directory constant; for example, book 42 checks
		// BOOK_DOWNLOAD_DIR + "42". Only the path's existence is tested, not its contents, and
		// userId plays no part.
		return new File(AppConstants.BOOK_DOWNLOAD_DIR + bookId).exists() ? bookId : null;
	}

	/** 本章的书签 */
	public ArrayList<BookFlagBean> getBookFlags(int userId, int bookId, int chapterId) {
		// Bookmarks are ordered by paragraph index. The renames (column, field) map mindex to
		// index and content to value.
		return all(BookFlagBean.class, "SELECT * FROM " + CartoonDatabaseHelper.QC_NOVEL_BOOKFLAG
				+ " WHERE userid=? AND bid=? AND cid=? ORDER BY mindex", args(userId, bookId, chapterId), "mindex", "index",
				"content", "value");
	}

	// ---------------------------------------------------------------- 小说目录 (qc_novel_catalogue)

	private static final String[] CATALOGUE_RENAMES = {"bid", "bookid", "cname", "name", "cpage", "page"};

	public void saveChapter(ChapterInfo chapter) {
		// Field-to-column renames: bookid to bid, name to cname and page to cpage.
		// CATALOGUE_RENAMES on the read side reverses them.
		ContentValues cv = values(chapter, new String[] {"bid", "sid", "sname", "spage", "cid", "cname", "cpage",
				"urlzip"}, "bookid", "bid", "name", "cname", "page", "cpage");
		replace(CartoonDatabaseHelper.QC_NOVEL_CATALOGUE, cv);
	}

	public ArrayList<ChapterInfo> getChapters(int bookId) {
		// Sorted by sid and then cid, so chapters come grouped by their sid section.
		return all(ChapterInfo.class, "SELECT * FROM " + CartoonDatabaseHelper.QC_NOVEL_CATALOGUE
				+ " WHERE bid=? ORDER BY sid, cid", args(bookId), CATALOGUE_RENAMES);
	}

	public ArrayList<ChapterInfo> queryChapters(int bookId) {
		return getChapters(bookId);
	}

	public void deleteChapters(int bookId) {
		db().delete(CartoonDatabaseHelper.QC_NOVEL_CATALOGUE, "bid=?", args(bookId));
	}

	// ---------------------------------------------------------------- 条漫目录 (tiaoman_catalogue)

	public void saveChapter(int bookId, CartoonBookChapterInfo chapter) {
		// The bean's chapterIndex field lands in the mChapterIndex column; bid comes from the
		// argument and is not read from the bean.
		ContentValues cv = values(chapter, new String[] {"cid", "name", "total", "time", "size", "n_size", "l_size",
				"mChapterIndex", "page", "price", "thumb", "lock_type"}, "chapterIndex", "mChapterIndex");
		cv.put("bid", bookId);
		replace(CartoonDatabaseHelper.TIAOMAN_CATALOGUE, cv);
	}

	public void clearChapters(int bookId) {
		db().delete(CartoonDatabaseHelper.TIAOMAN_CATALOGUE, "bid=?", args(bookId));
	}

	// ---------------------------------------------------------------- 启动图 (guide_splash) 与广告位 (ad_chart)

	private static final String[] SPLASH_COLUMNS = {"id", "thumb", "max_second", "op_time", "max_num", "value",
			"type", "pass", "local_url", "merchant_id", "product_id", "position_id"};

	public void saveSplashInfo(SplashImgInfo info) {
		// SPLASH_COLUMNS match the bean's field names one to one, so no renames are needed.
		replace(CartoonDatabaseHelper.GUIDE_SPLASH, values(info, SPLASH_COLUMNS));
	}

	public void saveSplashImg(SplashImgInfo info) {
		saveSplashInfo(info);
	}

	public void updateSplashInfo(SplashImgInfo info) {
		saveSplashInfo(info);
	}

	public void updateSplashImg(SplashImgInfo info) {
		saveSplashInfo(info);
	}

	/** 最近保存的启动图 */
	public SplashImgInfo getSplashInfo() {
		// No placeholders, so null is passed as the arguments. The newest op_time wins among all
		// splash rows of any type.
		return first(SplashImgInfo.class, "SELECT * FROM " + CartoonDatabaseHelper.GUIDE_SPLASH
				+ " ORDER BY op_time DESC", null);
	}

	/** 某类(type)的启动图 */
	public SplashImgInfo getSplashInfo(int type) {
		return first(SplashImgInfo.class, "SELECT * FROM " + CartoonDatabaseHelper.GUIDE_SPLASH + " WHERE type=?",
				args(type));
	}

	public SplashImgInfo getSplashImg(int type) {
		return getSplashInfo(type);
	}

	public void deleteSplashInfo(int id) {
		db().delete(CartoonDatabaseHelper.GUIDE_SPLASH, "id=?", args(id));
	}

	public void deleteSplashImg(int id) {
		deleteSplashInfo(id);
	}

	/** 接口的启动图数据转成本地保存的启动图(字段同名) */
	public SplashImgInfo toSplashImgInfo(GuideImage image) {
		// Copies fields through a JSON tree, so only fields whose Gson names are the same in both
		// classes carry over. op_time is then set to now in milliseconds, which makes this the row
		// getSplashInfo() picks once saved.
		SplashImgInfo info = gson.fromJson(gson.toJsonTree(image), SplashImgInfo.class);
		info.op_time = System.currentTimeMillis();
		return info;
	}

	public AdInfo getAdInfo(int typeMap) {
		return first(AdInfo.class, "SELECT * FROM " + CartoonDatabaseHelper.AD_CHART + " WHERE type_map=?",
				args(typeMap));
	}

	// ---------------------------------------------------------------- 广告展示/点击次数 (ad_exposure_statistical)

	/** type 1 展示, 2 点击 */
	public int getAdCount(int productId, int merchantId, int positionId, int type) {
		// Gives 0 when the key triple and type have no row yet, so a first increment starts from
		// 0.
		return (int) number("SELECT number FROM " + CartoonDatabaseHelper.AD_EXPOSURE_STATISTICAL
				+ " WHERE product_id=? AND merchant_id=? AND position_id=? AND type=?",
				args(productId, merchantId, positionId, type), 0);
	}

	public void saveAdCount(int productId, int merchantId, int positionId, int count, int type) {
		ContentValues cv = new ContentValues();
		cv.put("product_id", productId);
		cv.put("merchant_id", merchantId);
		cv.put("position_id", positionId);
		cv.put("type", type);
		cv.put("number", count);
		// The four key values plus the count are written as one row; replace() overwrites an
		// existing row only where the table's key clashes.
		replace(CartoonDatabaseHelper.AD_EXPOSURE_STATISTICAL, cv);
	}

	public void setAdCount(int productId, int merchantId, int positionId, int count, int type) {
		saveAdCount(productId, merchantId, positionId, count, type);
	}

	/** 待上报的广告计数 */
	public ArrayList<AdPostInfo> getAdPosts(int type) {
		return all(AdPostInfo.class, "SELECT * FROM " + CartoonDatabaseHelper.AD_EXPOSURE_STATISTICAL
				+ " WHERE type=?", args(type));
	}

	/** 上报后清零 */
	public void clearAdPosts(int type) {
		// Deleting rows resets the counts, since getAdCount gives 0 for a missing row.
		db().delete(CartoonDatabaseHelper.AD_EXPOSURE_STATISTICAL, "type=?", args(type));
	}

	// ---------------------------------------------------------------- 其他计数 (ExtraTableSchema.STAT_COUNT, number_lock_chapter)

	private int getCount(Object a, Object b, Object c, int type) {
		// The keys are compared as text. setCount stores String.valueOf of each key, and args does
		// the same, so channel 5 matches as "5".
		return (int) number("SELECT number FROM " + ExtraTableSchema.STAT_COUNT
				+ " WHERE k1=? AND k2=? AND k3=? AND type=?", args(a, b, c, type), 0);
	}

	private void setCount(Object a, Object b, Object c, int count, int type) {
		ContentValues cv = new ContentValues();
		cv.put("k1", String.valueOf(a));
		cv.put("k2", String.valueOf(b));
		cv.put("k3", String.valueOf(c));
		cv.put("type", type);
		cv.put("number", count);
		replace(ExtraTableSchema.STAT_COUNT, cv);
	}

	/** 推荐位的曝光次数 */
	public int getExposure(int channelId, int bookId, int chapterId, int type) {
		return getCount(channelId, bookId, chapterId, type);
	}

	public void setExposure(int channelId, int bookId, int chapterId, int count, int type) {
		setCount(channelId, bookId, chapterId, count, type);
	}

	public int getClickCount(int a, int b, int c, int type) {
		return getCount(a, b, c, type);
	}

	public void setClickCount(int a, int b, int c, int count, int type) {
		setCount(a, b, c, count, type);
	}

	/** 阅读历史"合并到云端"的标记 */
	public void setHistoryMergeFlag(int flag) {
		// Uses fixed keys "history", "merge", "" with type 0 to file a single flag row in the
		// generic counter table.
		setCount("history", "merge", "", flag, 0);
	}

	/** 付费章节被点了几次 */
	public int getPayClickCount(int chapterId) {
		return (int) number("SELECT number FROM " + CartoonDatabaseHelper.NUMBER_LOCK_CHAPTER + " WHERE chapterid=?",
				args(chapterId), 0);
	}

	public void setPayClickCount(int count, int chapterId) {
		// Delete then insert keeps at most one counter row per chapter, whatever constraints the
		// table has.
		db().delete(CartoonDatabaseHelper.NUMBER_LOCK_CHAPTER, "chapterid=?", args(chapterId));
		ContentValues cv = new ContentValues();
		cv.put("number", count);
		cv.put("chapterid", chapterId);
		db().insert(CartoonDatabaseHelper.NUMBER_LOCK_CHAPTER, null, cv);
	}

	// ---------------------------------------------------------------- 上次的点击/访问/上报时间 (effective_click_time)

	private long getTime(int position, int type, String key) {
		// If several rows share a key, ORDER BY time DESC makes the newest win. Gives 0 when
		// nothing is stored.
		return number("SELECT time FROM " + CartoonDatabaseHelper.EFFECTIVE_CLICK_TIME
				+ " WHERE position=? AND type=? AND key=? ORDER BY time DESC", args(position, type, key), 0);
	}

	private void setTime(int position, long time, int type, String key) {
		// Removes every old row for the position, type and key before inserting, so each key holds
		// a single time.
		db().delete(CartoonDatabaseHelper.EFFECTIVE_CLICK_TIME, "position=? AND type=? AND key=?",
				args(position, type, key));
		ContentValues cv = new ContentValues();
		cv.put("position", position);
		cv.put("time", time);
		cv.put("type", type);
		cv.put("key", key);
		db().insert(CartoonDatabaseHelper.EFFECTIVE_CLICK_TIME, null, cv);
	}

	private static String key(Object a, Object b) {
		// Joins two values with a slash; for example, a = 3 and b = 7 give "3/7", and a null b
		// gives "3/null".
		return a + "/" + b;
	}

	/** 没有记录时为 0 */
	public Long getClickTime(int position, int type, Object a, Object b) {
		// Always a non-null Long, since number() falls back to 0.
		return getTime(position, type, key(a, b));
	}

	public void setClickTime(int position, long time, int type, Object a, Object b) {
		setTime(position, time, type, key(a, b));
	}

	public void saveClickTime(int position, long time, int type, Object a, Object b) {
		setTime(position, time, type, key(a, b));
	}

	public Long getAdTime(int position, int type, Object a, Object b) {
		return getClickTime(position, type, a, b);
	}

	public void saveAdTime(int position, long time, int type, Object a, Object b) {
		setClickTime(position, time, type, a, b);
	}

	public Long getRecordTime(int position, int type, Object a, Object b) {
		return getClickTime(position, type, a, b);
	}

	public void saveRecordTime(int position, long time, int type, Object a, Object b) {
		setClickTime(position, time, type, a, b);
	}

	/**
	 * The string-key overloads skip key(), so saveRecordTime(p, t, type, "3/7") writes the same
	 * row that getClickTime(p, type, 3, 7) reads. All of these time methods share one table, keyed
	 * only by position, type and key.
	 */
	public Long getRecordTime(int position, int type, String key) {
		return getTime(position, type, key);
	}

	public void saveRecordTime(int position, long time, int type, String key) {
		setTime(position, time, type, key);
	}

	public Long queryReportTime(int position, int type, Object a, Object b) {
		return getClickTime(position, type, a, b);
	}

	public void saveReportTime(int position, long time, int type, Object a, Object b) {
		setClickTime(position, time, type, a, b);
	}

	public Long getLastTrackTime(int position, int type, Object a, Object b) {
		return getClickTime(position, type, a, b);
	}

	public void saveTrack(int position, long time, int type, Object a, Object b) {
		setClickTime(position, time, type, a, b);
	}

	public Long getVisitTime(int position, int type, String key) {
		return getTime(position, type, key);
	}

	public Long getLastVisitTime(int position, int type, String key) {
		return getTime(position, type, key);
	}

	public void saveVisitTime(int position, long time, int type, String key) {
		setTime(position, time, type, key);
	}

	/**
	 * The search word itself is the key, so the same word under the same position and type always
	 * updates one row.
	 */
	public Long getHotWordClickTime(int position, int type, String word) {
		return getTime(position, type, word);
	}

	public void saveHotWordClickTime(int position, long time, int type, String word) {
		setTime(position, time, type, word);
	}

	public void saveHotWordClick(int position, long time, int type, String word) {
		setTime(position, time, type, word);
	}

	public Long getLastRefreshTime(int position, int type, String key) {
		return getTime(position, type, key);
	}

	public Long getCacheLastTime(int position, int type, String key) {
		return getTime(position, type, key);
	}

	// ---------------------------------------------------------------- 未完成的支付 (fail_paylist)

	public ArrayList<FailPayBean> getFailPays(int userId) {
		// Renames the ordernumber column to the bean's order field.
		return all(FailPayBean.class, "SELECT * FROM " + CartoonDatabaseHelper.FAIL_PAYLIST + " WHERE userid=?",
				args(userId), "ordernumber", "order");
	}

	public ArrayList<FailPayBean> getFailPayList(int userId) {
		return getFailPays(userId);
	}

	/** 记下上报服务端失败的支付, 以后重试 (表 fail_paylist 不存 position) */
	public void reportPayFailure(int userId, int preId, String order, String receipt, int type, int position) {
		ContentValues cv = new ContentValues();
		cv.put("userid", userId);
		cv.put("preid", preId);
		cv.put("ordernumber", order);
		cv.put("receipt", receipt);
		cv.put("type", type);
		// position is not written, so only the listed columns identify a retry.
		replace(CartoonDatabaseHelper.FAIL_PAYLIST, cv);
	}

	public void deleteFailPay(String order) {
		// Removes by order number alone, for any user.
		db().delete(CartoonDatabaseHelper.FAIL_PAYLIST, "ordernumber=?", args(order));
	}

	// ---------------------------------------------------------------- 性别 (number_sex_gender) 与评分 (grade_book)

	/** 选过的性别, 没选过为 0 */
	public int getGender() {
		// No WHERE clause: the first row is read, and setSex keeps the table at a single row.
		return (int) number("SELECT sex_id FROM " + CartoonDatabaseHelper.NUMBER_SEX_GENDER, null, 0);
	}

	public int getSex() {
		return getGender();
	}

	public void setSex(int sex) {
		// Clearing the table first keeps exactly one stored choice.
		db().delete(CartoonDatabaseHelper.NUMBER_SEX_GENDER, null, null);
		ContentValues cv = new ContentValues();
		cv.put("sex_id", sex);
		db().insert(CartoonDatabaseHelper.NUMBER_SEX_GENDER, null, cv);
	}

	/** 还没选过性别时记下默认值 */
	public void initSex(int sex) {
		// Writes only when the table is empty, so any earlier choice, even a stored 0, is kept.
		if (!exists("SELECT sex_id FROM " + CartoonDatabaseHelper.NUMBER_SEX_GENDER, null)) {
			setSex(sex);
		}
	}

	public void saveBookStar(int bookId, int score) {
		ContentValues cv = new ContentValues();
		cv.put("bid", bookId);
		cv.put("score", score);
		replace(CartoonDatabaseHelper.GRADE_BOOK, cv);
	}

	public void saveGrade(int score, int key) {
		// The arguments are in the opposite order to saveBookStar: key is the book id and score
		// comes first.
		saveBookStar(key, score);
	}

	public int getGrade(int key) {
		return (int) number("SELECT score FROM " + CartoonDatabaseHelper.GRADE_BOOK + " WHERE bid=?", args(key), 0);
	}

	// ---------------------------------------------------------------- 搜索历史 (history_content 表)

	private List<StatusMessage> history(String table) {
		List<StatusMessage> out = new ArrayList<StatusMessage>();
		// New inserts get the largest rowid, so rowid DESC is newest first. Only 10 are returned,
		// but older rows stay in the table.
		Cursor c = db().rawQuery("SELECT history_content FROM " + table + " ORDER BY rowid DESC LIMIT 10", null);
		try {
			while (c.moveToNext()) {
				out.add(new StatusMessage(c.getString(0)));
			}
		} finally {
			c.close();
		}
		return out;
	}

	/** 同一关键词只留最新一条 */
	private void addHistory(String table, String keyword) {
		// Blank or whitespace-only keywords are dropped. The trim is used only for this test, so "
		// abc" is stored with its leading space.
		if (keyword == null || keyword.trim().length() == 0) {
			return;
		}
		// Deleting the old copy before inserting moves a repeated keyword to the top of the list
		// instead of showing it twice.
		db().delete(table, "history_content=?", args(keyword));
		ContentValues cv = new ContentValues();
		cv.put("history_content", keyword);
		db().insert(table, null, cv);
	}

	public List<StatusMessage> getSearchHistory() {
		return history(CartoonDatabaseHelper.SEARCH_HISTORY);
	}

	public void saveSearchHistory(String keyword) {
		addHistory(CartoonDatabaseHelper.SEARCH_HISTORY, keyword);
	}

	public void addSearchHistory(String keyword) {
		addHistory(CartoonDatabaseHelper.SEARCH_HISTORY, keyword);
	}

	public void updateSearchHistory(String keyword) {
		addHistory(CartoonDatabaseHelper.SEARCH_HISTORY, keyword);
	}

	public void saveSearchKeyword(String keyword) {
		addHistory(CartoonDatabaseHelper.SEARCH_HISTORY, keyword);
	}

	public void clearSearchHistory() {
		db().delete(CartoonDatabaseHelper.SEARCH_HISTORY, null, null);
	}

	public List<StatusMessage> getThemeSearchHistory() {
		return history(CartoonDatabaseHelper.SQUARE_MAIN_SEARCH_THEME_HISTORY);
	}

	public void addThemeSearchHistory(String keyword) {
		addHistory(CartoonDatabaseHelper.SQUARE_MAIN_SEARCH_THEME_HISTORY, keyword);
	}

	public void clearThemeSearchHistory() {
		db().delete(CartoonDatabaseHelper.SQUARE_MAIN_SEARCH_THEME_HISTORY, null, null);
	}

	public List<StatusMessage> getWorkSearchHistory() {
		return history(CartoonDatabaseHelper.SQUARE_MAIN_SEARCH_HISTORY);
	}

	public void addWorkSearchHistory(String keyword) {
		addHistory(CartoonDatabaseHelper.SQUARE_MAIN_SEARCH_HISTORY, keyword);
	}

	public void clearWorkSearchHistory() {
		db().delete(CartoonDatabaseHelper.SQUARE_MAIN_SEARCH_HISTORY, null, null);
	}

	public List<StatusMessage> getCircleSearchHistory() {
		return history(CartoonDatabaseHelper.SQUARE_SEARCH_HISTORY);
	}

	public void saveCircleSearchHistory(String keyword) {
		addHistory(CartoonDatabaseHelper.SQUARE_SEARCH_HISTORY, keyword);
	}

	public void clearCircleSearchHistory() {
		db().delete(CartoonDatabaseHelper.SQUARE_SEARCH_HISTORY, null, null);
	}

	/** 广场二级搜索的历史, table 为 CartoonDatabaseHelper 的 SQUARE_SEARCH_*_HISTORY 之一 */
	public List<StatusMessage> getSquareHistory(String table) {
		// table is joined straight into the SQL text, so it must be a table-name constant and
		// never user input.
		return history(table);
	}

	public void addSquareHistory(String table, String keyword) {
		addHistory(table, keyword);
	}

	public void clearSquareHistory(String table) {
		db().delete(table, null, null);
	}

	// ---------------------------------------------------------------- 常用标签 (common_tags)

	public List<String> getHotTags() {
		List<String> out = new ArrayList<String>();
		// Returns every tag, newest first, with no limit.
		Cursor c = db().rawQuery("SELECT tag_name FROM " + CartoonDatabaseHelper.COMMON_TAGS + " ORDER BY rowid DESC",
				null);
		try {
			while (c.moveToNext()) {
				out.add(c.getString(0));
			}
		} finally {
			c.close();
		}
		return out;
	}

	/** 记下用过的标签(不重复) */
	public void saveLabel(String label) {
		// Delete then insert moves an already used tag to the front of getHotTags.
		db().delete(CartoonDatabaseHelper.COMMON_TAGS, "tag_name=?", args(label));
		ContentValues cv = new ContentValues();
		cv.put("tag_name", label);
		db().insert(CartoonDatabaseHelper.COMMON_TAGS, null, cv);
	}

	// ---------------------------------------------------------------- 圈子/收藏提示次数, 推送记录

	public void saveCircleTimes(SquareCircleTimesBean bean) {
		// The listed columns match the bean's field names as written.
		replace(CartoonDatabaseHelper.ENTER_SQUARE_DETAIL_TIMES, values(bean, new String[] {"devicenumber", "cid",
				"readedbumber", "isshown3", "isshown10"}));
	}

	public SquareCircleTimesBean getCircleTimes(int circleId) {
		return first(SquareCircleTimesBean.class, "SELECT * FROM " + CartoonDatabaseHelper.ENTER_SQUARE_DETAIL_TIMES
				+ " WHERE cid=?", args(circleId));
	}

	public SquareCircleTimesBean queryCircleTimes(int circleId) {
		return getCircleTimes(circleId);
	}

	public void saveReadedChapterRecord(ReadedChapterRecordBean bean) {
		replace(CartoonDatabaseHelper.COLLECT_READED_CHAPTER, values(bean, new String[] {"devicenumber", "bookid",
				"readedbumber", "isshown3", "isshown10"}));
	}

	public ReadedChapterRecordBean getReadedChapterRecord(int bookId) {
		return first(ReadedChapterRecordBean.class, "SELECT * FROM " + CartoonDatabaseHelper.COLLECT_READED_CHAPTER
				+ " WHERE bookid=?", args(bookId));
	}

	public void savePushRecord(PushRecordBean bean) {
		// Renames (field, column): deviceNumber to devicenumber and index to nindex. getPushRecord
		// applies the reverse pairs.
		replace(CartoonDatabaseHelper.COLLECT_PUSH_RECORD, values(bean, new String[] {"devicenumber", "userid",
				"nindex", "lasttime"}, "deviceNumber", "devicenumber", "index", "nindex"));
	}

	public PushRecordBean getPushRecord(String deviceNumber) {
		return first(PushRecordBean.class, "SELECT * FROM " + CartoonDatabaseHelper.COLLECT_PUSH_RECORD
				+ " WHERE devicenumber=?", args(deviceNumber), "devicenumber", "deviceNumber", "nindex", "index");
	}

	// ---------------------------------------------------------------- 公告 (announcement_close_table)

	private void saveAnnouncement(ZpAnnouncementComicBead bead, int userId) {
		ContentValues cv = new ContentValues();
		cv.put("pid", bead.getPid());
		cv.put("title", bead.getTitle());
		cv.put("userid", userId);
		// Time here is in milliseconds, unlike the second-based add_time on the shelf.
		cv.put("time", System.currentTimeMillis());
		replace(CartoonDatabaseHelper.ANNOUNCEMENT_CLOSE_TABLE, cv);
	}

	/** 关掉/读过的公告不再显示 */
	public void saveClosedAnnouncement(ZpAnnouncementComicBead bead, int userId) {
		saveAnnouncement(bead, userId);
	}

	public void markAnnouncementRead(ZpAnnouncementComicBead bead, int userId) {
		saveAnnouncement(bead, userId);
	}

	public boolean isAnnouncementClosed(int pid) {
		// The check is by pid only, so an announcement closed under one user counts as closed for
		// all.
		return exists("SELECT pid FROM " + CartoonDatabaseHelper.ANNOUNCEMENT_CLOSE_TABLE + " WHERE pid=?", args(pid));
	}

	public boolean isAnnouncementRead(int pid) {
		return isAnnouncementClosed(pid);
	}

	// ---------------------------------------------------------------- 看过的帖子 (work_look_histopry)

	public List<CardHistoryInfo> getCardHistoryList() {
		// The time column is renamed to the bean's insert_time field, the same value
		// addCardHistory took from getInsert_time.
		return all(CardHistoryInfo.class, "SELECT * FROM " + CartoonDatabaseHelper.WORK_LOOK_HISTORY
				+ " ORDER BY time DESC", null, "time", "insert_time");
	}

	public void addCardHistory(CardHistoryInfo card) {
		ContentValues cv = new ContentValues();
		cv.put("work_id", card.getWork_id());
		cv.put("content", card.getContent());
		cv.put("time", card.getInsert_time());
		replace(CartoonDatabaseHelper.WORK_LOOK_HISTORY, cv);
	}

	public void deleteCardHistory(int workId) {
		db().delete(CartoonDatabaseHelper.WORK_LOOK_HISTORY, "work_id=?", args(workId));
	}

	// ---------------------------------------------------------------- 弹幕缓存 (chapter_danmu)

	/** 一张图的弹幕缓存行; 每行的 content 为该图全部弹幕的 JSON 数组 */
	public ArrayList<DanmuBean> getDanmuCache(int imageId) {
		// The SQL aliases give DanmuBean field names. content holds the cached JSON text as stored
		// and is not parsed here.
		return all(DanmuBean.class, "SELECT bookid AS comic_id, cid, imageid AS imgid, danmu AS content FROM "
				+ CartoonDatabaseHelper.CHAPTER_DANMU + " WHERE imageid=?", args(imageId));
	}

	public void saveDanmuCache(int bookId, int chapterId, int imageId, String json) {
		ContentValues cv = new ContentValues();
		cv.put("bookid", bookId);
		cv.put("cid", chapterId);
		cv.put("imageid", imageId);
		cv.put("danmu", json);
		replace(CartoonDatabaseHelper.CHAPTER_DANMU, cv);
	}

	// ---------------------------------------------------------------- 编辑器草稿 (editor_drafts_*)

	/** 图片层与文字层整条以 JSON 保存, 按所在草稿目录(draftPath)归档 */
	public void saveImageItem(EditImageItem item) {
		ContentValues cv = new ContentValues();
		// A fresh random UUID is the row number, so every call adds a row. Saving the same layer
		// twice stores it twice unless clearDraftItems runs first.
		cv.put("bitmapNo", java.util.UUID.randomUUID().toString());
		cv.put("path", field(item, "draftPath"));
		cv.put("bitmap_path", field(item, "imagePath"));
		// The whole layer is stored as Gson JSON; getImageItems rebuilds it from this column. path
		// and bitmap_path are "" when the item has no such field.
		cv.put("shapes", gson.toJson(item));
		db().insert(CartoonDatabaseHelper.EDITOR_DRAFTS_BITMAP, null, cv);
	}

	public void saveTextItem(EditTextItem item) {
		ContentValues cv = new ContentValues();
		cv.put("textNo", java.util.UUID.randomUUID().toString());
		cv.put("path", field(item, "draftPath"));
		cv.put("text", gson.toJson(item));
		db().insert(CartoonDatabaseHelper.EDITOR_DRAFTS_TEXT, null, cv);
	}

	/**
	 * Expects the JSON text in column 0 and parses each row as cls; the path is the only bound
	 * argument.
	 */
	private <T> List<T> items(String sql, String path, Class<T> cls) {
		List<T> out = new ArrayList<T>();
		Cursor c = db().rawQuery(sql, args(path));
		try {
			while (c.moveToNext()) {
				out.add(gson.fromJson(c.getString(0), cls));
			}
		} finally {
			c.close();
		}
		return out;
	}

	public List<EditImageItem> getImageItems(String draftPath) {
		// rowid order is insertion order, so layers come back in the order they were saved, which
		// sets their stacking.
		return items("SELECT shapes FROM " + CartoonDatabaseHelper.EDITOR_DRAFTS_BITMAP + " WHERE path=? ORDER BY rowid",
				draftPath, EditImageItem.class);
	}

	public List<EditTextItem> getTextItems(String draftPath) {
		return items("SELECT text FROM " + CartoonDatabaseHelper.EDITOR_DRAFTS_TEXT + " WHERE path=? ORDER BY rowid",
				draftPath, EditTextItem.class);
	}

	/** 去掉草稿页的图片层 */
	public void clearDraftItems(String draftPath) {
		db().delete(CartoonDatabaseHelper.EDITOR_DRAFTS_BITMAP, "path=?", args(draftPath));
	}

	/** 去掉草稿页的文字层 */
	public void clearDraftLayer(String draftPath) {
		db().delete(CartoonDatabaseHelper.EDITOR_DRAFTS_TEXT, "path=?", args(draftPath));
	}

	/** 草稿目录下的各页(图层所属的页路径), 按保存顺序 */
	public List<String> loadDraftImagePaths(String draftDir) {
		List<String> out = new ArrayList<String>();
		// Prefix match through LIKE, so '%' and '_' inside draftDir act as wildcards. Grouping by
		// path with MIN(rowid) lists each page once, ordered by its first saved layer.
		Cursor c = db().rawQuery("SELECT path FROM " + CartoonDatabaseHelper.EDITOR_DRAFTS_BITMAP
				+ " WHERE path LIKE ? GROUP BY path ORDER BY MIN(rowid)", args(draftDir + "%"));
		try {
			while (c.moveToNext()) {
				out.add(c.getString(0));
			}
		} finally {
			c.close();
		}
		return out;
	}

	/** 草稿的名字: 路径最后一段 */
	public String getDraftKey(String draftPath) {
		if (draftPath == null) {
			return null;
		}
		// One trailing slash is dropped first, so "a/b/c/" gives "c". A path without any slash has
		// lastIndexOf -1 and comes back whole.
		String p = draftPath.endsWith("/") ? draftPath.substring(0, draftPath.length() - 1) : draftPath;
		return p.substring(p.lastIndexOf('/') + 1);
	}

	/** 登记一份草稿; name 为 null 时编号取下一个 */
	public void saveDraft(String draftPath, String name, String themeId) {
		// The old entry is removed before MAX is taken, so it does not count. With drafts 1, 2 and
		// 3, re-saving draft 3 with name null deletes it, finds MAX 2 and stores "3" again. On an
		// empty table IFNULL gives 0 + 1 = 1.
		db().delete(CartoonDatabaseHelper.EDITOR_DRAFTS_NAME, "path=?", args(draftPath));
		ContentValues cv = new ContentValues();
		cv.put("path", draftPath);
		cv.put("name", name != null ? name : String.valueOf(number("SELECT IFNULL(MAX(name),0)+1 FROM "
				+ CartoonDatabaseHelper.EDITOR_DRAFTS_NAME, null, 1)));
		cv.put("themeId", themeId);
		db().insert(CartoonDatabaseHelper.EDITOR_DRAFTS_NAME, null, cv);
	}

	public void saveDraftInfo(String draftPath, String name, String themeId) {
		saveDraft(draftPath, name, themeId);
	}

	/** 草稿编号, 用于显示 "草稿N" */
	public String getDraftNumber(String draftPath) {
		// Matches the stored path with or without a trailing slash, and gives "" rather than null
		// when no draft is registered.
		String name = text("SELECT name FROM " + CartoonDatabaseHelper.EDITOR_DRAFTS_NAME + " WHERE path=? OR path=?",
				args(draftPath, draftPath + "/"));
		return name == null ? "" : name;
	}

	/** 全部草稿目录 */
	public List<String> getDraftList() {
		List<String> out = new ArrayList<String>();
		Cursor c = db().rawQuery("SELECT path FROM " + CartoonDatabaseHelper.EDITOR_DRAFTS_NAME + " ORDER BY rowid",
				null);
		try {
			while (c.moveToNext()) {
				out.add(c.getString(0));
			}
		} finally {
			c.close();
		}
		return out;
	}

	public void deleteDraft(String draftPath) {
		db().delete(CartoonDatabaseHelper.EDITOR_DRAFTS_NAME, "path=?", args(draftPath));
		// dir always ends in a slash; a null draftPath becomes the text "null/".
		String dir = draftPath != null && draftPath.endsWith("/") ? draftPath : draftPath + "/";
		// substr compares a plain prefix without LIKE wildcards. So "/x/d1" removes layers at
		// "/x/d1" and under "/x/d1/", but not under "/x/d10/".
		db().delete(CartoonDatabaseHelper.EDITOR_DRAFTS_BITMAP, "path=? OR substr(path,1,length(?))=?",
				args(draftPath, dir, dir));
		db().delete(CartoonDatabaseHelper.EDITOR_DRAFTS_TEXT, "path=? OR substr(path,1,length(?))=?",
				args(draftPath, dir, dir));
	}

	// ---------------------------------------------------------------- 待上传/上传失败的作品 (editor_upload)

	private static final String[] WORK_RENAMES = {"id", "rowId", "works_id", "id", "page_count", "page_count",
			"user_id", "userid"};

	/** 记下要上传的作品, 返回本地编号 */
	public int saveWork(SquareNewstInfo info) {
		ContentValues cv = new ContentValues();
		cv.put("works_id", info.getId());
		cv.put("path", info.getPath());
		cv.put("status", info.getStatus());
		cv.put("content", info.getContent());
		cv.put("page_count", info.getPage_count());
		// Every new work starts with current_page at 0, whatever page the bean holds.
		cv.put("current_page", 0);
		cv.put("time", info.getTime());
		cv.put("user_id", info.getUserid());
		cv.put("themeId", info.getThemeId());
		// insert returns the new row id, or -1 when the row cannot be inserted. The cast to int is
		// what callers later pass as rowId.
		return (int) db().insert(CartoonDatabaseHelper.EDITOR_UPLOAD, null, cv);
	}

	/** 用户本地的作品(未传完或失败), 最新的在前 */
	public List<SquareNewstInfo> getLocalWorks(int userId) {
		// WORK_RENAMES map columns to fields: id to rowId, works_id to id and user_id to userid.
		// So the bean's id is the server id and rowId is the local key used by removeLocalWork and
		// updateWorkState.
		List<SquareNewstInfo> list = all(SquareNewstInfo.class, "SELECT * FROM " + CartoonDatabaseHelper.EDITOR_UPLOAD
				+ " WHERE user_id=? ORDER BY time DESC", args(userId), WORK_RENAMES);
		for (SquareNewstInfo info : list) {
			// Marked local so that callers can tell these rows from works loaded from the server.
			info.setIsLocal(true);
		}
		return list;
	}

	/** 上传失败(状态 2, 见 WorkUploader)的作品 */
	public List<SquareNewstInfo> getFailedUploads(int userId) {
		// Same mapping as getLocalWorks, limited to rows whose status is 2.
		List<SquareNewstInfo> list = all(SquareNewstInfo.class, "SELECT * FROM " + CartoonDatabaseHelper.EDITOR_UPLOAD
				+ " WHERE user_id=? AND status=2 ORDER BY time DESC", args(userId), WORK_RENAMES);
		for (SquareNewstInfo info : list) {
			info.setIsLocal(true);
		}
		return list;
	}

	public List<SquareNewstInfo> getFailedList(int userId) {
		return getFailedUploads(userId);
	}

	public void removeLocalWork(int rowId) {
		db().delete(CartoonDatabaseHelper.EDITOR_UPLOAD, "id=?", args(rowId));
	}

	public void deleteRecord(int rowId) {
		removeLocalWork(rowId);
	}

	public void deleteWorkByPath(String path) {
		db().delete(CartoonDatabaseHelper.EDITOR_UPLOAD, "path=?", args(path));
	}

	public void updateWorkState(int rowId, int state) {
		ContentValues cv = new ContentValues();
		cv.put("status", state);
		db().update(CartoonDatabaseHelper.EDITOR_UPLOAD, cv, "id=?", args(rowId));
	}

	public int getWorkState(int rowId) {
		// -1 means no row with that local id exists.
		return (int) number("SELECT status FROM " + CartoonDatabaseHelper.EDITOR_UPLOAD + " WHERE id=?", args(rowId), -1);
	}

	/** 服务端给作品分配的编号 */
	public void updateWorksId(int rowId, int worksId) {
		ContentValues cv = new ContentValues();
		cv.put("works_id", worksId);
		// Stores the server id in works_id, which getLocalWorks exposes as the bean's id.
		db().update(CartoonDatabaseHelper.EDITOR_UPLOAD, cv, "id=?", args(rowId));
	}

	/** 书架上这本书的更新标记 */
	public void setItemStatus(int bookId, int status) {
		ContentValues cv = new ContentValues();
		cv.put("type", status);
		// Writes the type column, the same column that addCollect fills from source and that
		// queryCollects reads back as source. It filters on bid only, so every user's shelf row
		// for the book changes.
		db().update(CartoonDatabaseHelper.COLLECT_BOOK, cv, "bid=?", args(bookId));
	}

	// ---------------------------------------------------------------- 下载 (download_pause 下载中, download_complete 已下载)

	private DownloadTask toTask(Cursor c, boolean complete) {
		DownloadTask t = new DownloadTask();
		// Columns are found by name. cid becomes the task id, and the name column feeds both name
		// and title.
		t.setId(c.getInt(c.getColumnIndex("cid")));
		t.setBookId(c.getInt(c.getColumnIndex("bid")));
		t.setBookTitle(c.getString(c.getColumnIndex("bname")));
		t.setCoverUrl(c.getString(c.getColumnIndex("bthumb")));
		t.setName(c.getString(c.getColumnIndex("name")));
		t.setTitle(c.getString(c.getColumnIndex("name")));
		t.setPageCount(c.getInt(c.getColumnIndex("page")));
		t.setChapterIndex(c.getInt(c.getColumnIndex("chapter_index")));
		t.setDownloadedSize(c.getLong(c.getColumnIndex("compelete_size")));
		t.setViewType(c.getInt(c.getColumnIndex("view_type")));
		if (complete) {
			// Finished rows keep no separate total, so the total size is set to the downloaded
			// size.
			t.setTotalSize(c.getLong(c.getColumnIndex("compelete_size")));
			t.markComplete();
		} else {
			t.setTotalSize(c.getLong(c.getColumnIndex("total_size")));
			String urls = c.getString(c.getColumnIndex("urls"));
			if (urls != null && urls.length() > 0) {
				// The anonymous TypeToken keeps the List<BookImageInfo> element type for Gson. A
				// stored "null" parses to null, so images stay unset.
				List<BookImageInfo> images = gson.fromJson(urls, new TypeToken<List<BookImageInfo>>() {
				}.getType());
				t.setImages(images);
			}
			t.markPaused();
		}
		return t;
	}

	private DownloadGroup group(boolean complete, String where, String[] a) {
		DownloadGroup g = new DownloadGroup();
		String table = complete ? CartoonDatabaseHelper.DOWNLOAD_COMPLETE : CartoonDatabaseHelper.DOWNLOAD_PAUSE;
		// where is optional and its arguments go in a. Rows sort by book, then chapter_index, then
		// cid, so each book's chapters come in reading order.
		Cursor c = db().rawQuery("SELECT * FROM " + table + (where == null ? "" : " WHERE " + where)
				+ " ORDER BY bid, chapter_index, cid", a);
		try {
			while (c.moveToNext()) {
				g.addItem(toTask(c, complete));
			}
		} finally {
			c.close();
		}
		return g;
	}

	/** 一本书正在下载的章节 */
	public DownloadGroup fetchDownloadingGroup(int bookId) {
		return group(false, "bid=?", args(bookId));
	}

	public DownloadGroup getNormalGroupById(int bookId) {
		return fetchDownloadingGroup(bookId);
	}

	/** 一本书已下载的章节 */
	public DownloadGroup fetchFinishGroup(int bookId) {
		return group(true, "bid=?", args(bookId));
	}

	public DownloadGroup getDownloadGroupById(int bookId) {
		return fetchFinishGroup(bookId);
	}

	public DownloadGroup getDownloadGroup(int bookId) {
		return fetchFinishGroup(bookId);
	}

	/** 有已下载章节的书, 每本一项(编号为书号) */
	public DownloadGroup getCombineDownloads() {
		return books(true);
	}

	/** 有下载中章节的书, 每本一项(编号为书号) */
	public DownloadGroup getNormalDownloads() {
		return books(false);
	}

	private DownloadGroup books(boolean complete) {
		DownloadGroup g = new DownloadGroup();
		String table = complete ? CartoonDatabaseHelper.DOWNLOAD_COMPLETE : CartoonDatabaseHelper.DOWNLOAD_PAUSE;
		// One task per book: its id is the book id, pageCount holds the number of chapter rows and
		// the sizes are summed. For example, three chapters of 10, 20 and 30 bytes give pageCount
		// 3 and a size of 60.
		Cursor c = db().rawQuery("SELECT bid, bname, bthumb, COUNT(*), SUM(compelete_size), MAX(view_type) FROM " + table
				+ " GROUP BY bid ORDER BY bid", null);
		try {
			while (c.moveToNext()) {
				DownloadTask t = new DownloadTask();
				t.setId(c.getInt(0));
				t.setBookId(c.getInt(0));
				t.setBookTitle(c.getString(1));
				t.setTitle(c.getString(1));
				t.setCoverUrl(c.getString(2));
				t.setPageCount(c.getInt(3));
				t.setDownloadedSize(c.getLong(4));
				t.setViewType(c.getInt(5));
				if (complete) {
					t.markComplete();
				} else {
					t.markPaused();
				}
				g.addItem(t);
			}
		} finally {
			c.close();
		}
		return g;
	}

	/** 已下载的章节(离线阅读用) */
	public ArrayList<CartoonBookChapterInfo> getChapterList(int bookId, Context context) {
		// The SQL aliases map chapter_index to chapterIndex and compelete_size to size, so the
		// rows fit CartoonBookChapterInfo.
		return all(CartoonBookChapterInfo.class, "SELECT bid, cid, name, page, chapter_index AS chapterIndex, "
				+ "compelete_size AS size, lock_type FROM " + CartoonDatabaseHelper.DOWNLOAD_COMPLETE
				+ " WHERE bid=? ORDER BY chapter_index, cid", args(bookId));
	}

	public ArrayList<CartoonBookChapterInfo> getLocalChapters(int bookId, Context context) {
		return getChapterList(bookId, context);
	}

	/** 加入下载队列 */
	public void saveWaitTask(ImagePageLoader loader) {
		ContentValues cv = new ContentValues();
		cv.put("bid", loader.getBookId());
		cv.put("cid", loader.getChapterId());
		cv.put("bname", loader.getComicTitle());
		cv.put("name", loader.getChapterTitle());
		cv.put("page", loader.getPage());
		// A new queued chapter starts with both sizes at 0; cover, chapter index and image list
		// are left for updateDownTask to fill.
		cv.put("compelete_size", 0);
		cv.put("total_size", 0);
		replace(CartoonDatabaseHelper.DOWNLOAD_PAUSE, cv);
	}

	/** 更新下载中章节的图片与大小 */
	public void updateDownTask(DownloadTask task, List<BookImageInfo> images) {
		ContentValues cv = new ContentValues();
		cv.put("bname", task.getBookTitle());
		cv.put("bthumb", task.getCoverUrl());
		cv.put("name", task.getName());
		// With images, page is their count; without them it keeps the task's own page count.
		cv.put("page", images == null ? task.getPageCount() : images.size());
		cv.put("chapter_index", task.getChapterIndex());
		cv.put("total_size", task.getTotalSize());
		cv.put("compelete_size", task.getDownloadedSize());
		// Gson writes the text "null" when images is null. toTask then parses that back to a null
		// image list.
		cv.put("urls", gson.toJson(images));
		cv.put("view_type", task.getViewType());
		// Update first so a queued row keeps its other columns; insert, with the keys, only when
		// no row matched.
		if (db().update(CartoonDatabaseHelper.DOWNLOAD_PAUSE, cv, "bid=? AND cid=?",
				args(task.getBookId(), task.getId())) == 0) {
			cv.put("bid", task.getBookId());
			cv.put("cid", task.getId());
			db().insert(CartoonDatabaseHelper.DOWNLOAD_PAUSE, null, cv);
		}
	}

	/** 章节下载完成: 从下载中移到已下载 */
	public void setDownloadTaskDone(DownloadTask task) {
		if (task == null) {
			return;
		}
		// Removes the in-progress row first, then writes the finished row, so one chapter ends up
		// in the finished table only.
		deleteDownloadTask(task.getBookId(), task.getId());
		ContentValues cv = new ContentValues();
		cv.put("bid", task.getBookId());
		cv.put("cid", task.getId());
		cv.put("bname", task.getBookTitle());
		cv.put("bthumb", task.getCoverUrl());
		cv.put("name", task.getName());
		cv.put("page", task.getPageCount());
		cv.put("chapter_index", task.getChapterIndex());
		cv.put("compelete_size", task.getDownloadedSize());
		cv.put("view_type", task.getViewType());
		replace(CartoonDatabaseHelper.DOWNLOAD_COMPLETE, cv);
	}

	public void deleteDownloadTask(int bookId, int chapterId) {
		db().delete(CartoonDatabaseHelper.DOWNLOAD_PAUSE, "bid=? AND cid=?", args(bookId, chapterId));
	}

	public void deleteNormalChapter(int bookId, int chapterId) {
		deleteDownloadTask(bookId, chapterId);
	}

	public void removeChapterRecord(int bookId, int chapterId) {
		deleteDownloadTask(bookId, chapterId);
	}

	public void deleteCombineChapter(int bookId, int chapterId) {
		db().delete(CartoonDatabaseHelper.DOWNLOAD_COMPLETE, "bid=? AND cid=?", args(bookId, chapterId));
	}

	public void removeBookRecord(int bookId, int chapterId) {
		deleteCombineChapter(bookId, chapterId);
	}

	/** 已下载的章节重新下载: 移回下载中 */
	public void refreshRecord(int bookId, int chapterId) {
		Cursor c = db().rawQuery("SELECT * FROM " + CartoonDatabaseHelper.DOWNLOAD_COMPLETE + " WHERE bid=? AND cid=?",
				args(bookId, chapterId));
		try {
			if (c.moveToFirst()) {
				// Built as finished, so its total equals the stored downloaded size. The
				// downloaded size is then zeroed and the task is written back to the in-progress
				// table with no image list.
				DownloadTask t = toTask(c, true);
				t.setDownloadedSize(0);
				updateDownTask(t, null);
			}
		} finally {
			c.close();
		}
		// Runs even when no finished row was found, in which case nothing is moved and the delete
		// matches nothing.
		deleteCombineChapter(bookId, chapterId);
	}

	/** 删掉一本书的全部下载记录 */
	public void deleteCartoon(int bookId) {
		// Clears both the in-progress and finished rows of the book for every chapter.
		db().delete(CartoonDatabaseHelper.DOWNLOAD_PAUSE, "bid=?", args(bookId));
		db().delete(CartoonDatabaseHelper.DOWNLOAD_COMPLETE, "bid=?", args(bookId));
	}

	// ---------------------------------------------------------------- 缓存

	/** 清掉接口缓存与统计时间 */
	public void clearCache() {
		// Passes this client to both, so they reach the same database.
		ApiCache.clear(this);
		ExtraTableSchema.clear(this);
	}

	public static bitmap.cache.loader.ImageLoader getImageLoader(Context context) {
		// Creates a new loader on each call; nothing is cached here.
		return new bitmap.cache.loader.ImageLoader(context);
	}

	/** 把网址的图片显示到 ImageView */
	public static void displayImage(bitmap.cache.loader.ImageLoader loader, ImageView view, String url, int type) {
		// Glide ties the request to the view's Context and loads the URL straight into it.
		com.bumptech.glide.Glide.with(view.getContext()).load(url).into(view);
	}

	/** 秒级时间戳显示为 "刚刚/x分钟前/..." */
	public static String formatTime(long seconds) {
		// Seconds are multiplied by 1000 before formatting; for example, 60 becomes 60000
		// milliseconds.
		return cn.qualelor.cartoon.common.StringUtils.friendlyTime(seconds * 1000);
	}
}
