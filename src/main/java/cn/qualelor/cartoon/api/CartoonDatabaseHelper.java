/*
 * Defines the app's on-device SQLite schema: string constants that name each table, and a
 * SQLiteOpenHelper subclass that builds those tables. The Android framework calls onCreate when
 * the database file has no schema yet, which creates the full current schema in one pass. It calls
 * onUpgrade when the stored version is below DATABASE_VERSION, and onUpgrade replays every
 * numbered step between the two versions in ascending order. Two groups of tables come from
 * ApiCache and ExtraTableSchema, each handed the same SQLiteDatabase. A new install gets its
 * columns from onCreate, while an older install gets them from the sum of the upgrade steps it
 * replays.
 */
package cn.qualelor.cartoon.api;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class CartoonDatabaseHelper extends SQLiteOpenHelper {

	/**
	 * Each constant's value is the table name stored in the database file, and other code finds
	 * the table through it. Changing a value makes the helper address a different table and leaves
	 * existing rows in the old one. These four tables hold a single history_content column with no
	 * key, so the same text can be stored more than once.
	 */
	public final static String SQUARE_SEARCH_THEME_HISTORY = "square_search_theme_history_data";// 趣圈搜索主题历史
	public final static String SQUARE_SEARCH_ALL_THEME_HISTORY = "square_search_all_theme_history_data";// 趣圈全部搜索主题历史
	public final static String SQUARE_SEARCH_DS_WORK_HISTORY = "square_search_ds_work_history_data";// 趣圈搜索好友历史
	public final static String SQUARE_SEARCH_ALL_DS_HISTORY = "square_search_all_ds_history_data";// 趣圈全部搜索好友历史

	/**
	 * Keyed by bid alone, so each book holds at most one score row and a second plain insert for
	 * the same bid violates the key.
	 */
	public final static String GRADE_BOOK = "grade_book";
	
	public final static String EDITOR_DRAFTS_TEXT = "editor_drafts_text";// 编辑稿件数据库表，用于存放草稿，存储文本标签
	
	public final static String EDITOR_DRAFTS_BITMAP = "editor_drafts_bitmap";// 编辑稿件数据库表，用于存放草稿，存储图片标签
	
	public final static String EDITOR_DRAFTS_NAME = "editor_drafts_name";// 用于存放草稿的草稿名称
    
	public final static String EDITOR_UPLOAD = "editor_upload";//用于存放上传漫画草稿的内容
	
	/**
	 * Keyed by ordernumber, so each order can appear only once in this table.
	 */
	public final static String FAIL_PAYLIST = "fail_paylist";// 打赏未及时上传的历史
	
	public final static String SAME_WORKS_TIME = "same_works_time";// 上传作品的时间
	
	/**
	 * Keyed by devicenumber, so each device keeps a single row holding its userid, nindex and last
	 * push time.
	 */
	public final static String COLLECT_PUSH_RECORD = "collect_push_record";// 收藏推送的章节记录和执行推送的时间
    
	/**
	 * The key is bookid only, so one row exists per book whatever devicenumber it carries.
	 */
	public final static String COLLECT_READED_CHAPTER = "collect_readed_chapter";// 收藏推送的章节是否曾经推送过
	
	public final static String CHAPTER_DANMU = "chapter_danmu";// 本地存储的章节弹幕的表
	
	public final static String EFFECTIVE_CLICK_TIME = "effective_click_time";// 记录每个广告的显示时间和点击时间以及页面
	
	public final static String COMMON_TAGS = "common_tags";//常用标签
	
	public final static String AD_EXPOSURE_STATISTICAL = "ad_exposure_statistical";//广告曝光统计
	
	public final static String NUMBER_LOCK_CHAPTER = "number_lock_chapter";//计数加锁章
	
	public final static String NUMBER_SEX_GENDER = "number_sex_gender";//性别的选择
	
	public final static String ENTER_SQUARE_DETAIL_TIMES = "enter_square_detail_times";// 进入趣圈圈子详情的次数和时间
	
	public final static String ANNOUNCEMENT_CLOSE_TABLE = "announcement_close_table";// 公告已去掉的表
	
	/**
	 * The table is created under this exact spelling, so the value must stay as it is for existing
	 * installs to keep finding their rows.
	 */
	public final static String WORK_LOOK_HISTORY = "work_look_histopry";//看过的作品历史

	/**
	 * File name of the database; a different value would make the helper open or create a
	 * separate, empty file.
	 */
	public static final String DATABASE_NAME = "ksPhone.db";
	/**
	 * SQLiteOpenHelper stores this number in the database file. Raising it to N makes onUpgrade
	 * run every step up to N, so each increase needs a matching case in the switch. Without that
	 * case the loop falls to default and the stored version still advances, with no schema change.
	 */
	public static final int DATABASE_VERSION = 27;
	// 启动页
	public final static String GUIDE_SPLASH = "guide_splash";
	// 广告相关图片
	public final static String AD_CHART = "ad_chart";
	// 已下载完成的章节表名
	public final static String DOWNLOAD_COMPLETE = "download_complete";
	/**
	 * The QC download tables use the key (bid, sid, cid), so one row exists per chapter within
	 * each sid of a book.
	 */
	public final static String QC_DOWNLOAD_COMPLETE = "qc_download_complete";

	public final static String DOWNLOAD_PAUSE = "download_pause";
	public final static String QC_DOWNLOAD_PAUSE = "qc_download_pause";
	public final static String QC_NOVEL_CATALOGUE = "qc_novel_catalogue";
	public final static String TIAOMAN_CATALOGUE = "tiaoman_catalogue";
	public final static String QC_NOVEL_BOOKFLAG = "qc_novel_bookflag";

	public final static String READ_BOOK_STATE = "read_book_state";
	public final static String QC_NOVEL_COLLECT = "qc_novel_collect";
	public final static String QC_READ_POSITION = "qc_read_position";
	public final static String QC_NOVEL_READED = "qc_novel_readed";
	
	public final static String READ_BOOK_CP_STATE = "read_book_CP_state";
	
	// 已收藏
	public final static String COLLECT_BOOK = "collect_book";

	//记录引导页加载的数据
	public final static String START_GUIDE = "start_guide";
	
	// 接口缓存表名
	public final static String CACHE_DATA = "cache_data";
	
	public final static String CACHE_ID_DATA = "cache_id_data";
	
	// 搜索 历史
	public final static String SEARCH_HISTORY = "search_history_data";
	// 趣小说搜索历史
	public final static String SEARCH_NOVEL_HISTORY = "search_novel_history_data";
	// 趣圈搜索历史
	public final static String SQUARE_SEARCH_HISTORY = "square_search_history_data";
	// 同事搜索历史
	public final static String COLLEAGUES_SEARCH_HISTORY = "colleagues_search_history_data";
	// 趣圈首页搜索历史
	public final static String SQUARE_MAIN_SEARCH_HISTORY = "square_main_search_history_data";
	// 趣圈首页搜索历史（主题）
	public final static String SQUARE_MAIN_SEARCH_THEME_HISTORY = "square_main_search_theme_history_data";

	/**
	 * A null CursorFactory makes queries use the default cursor. The framework opens the file only
	 * on the first getWritableDatabase or getReadableDatabase call, and that is when onCreate or
	 * onUpgrade runs.
	 */
	public CartoonDatabaseHelper(Context context) {
		// The fixed name and version mean every instance addresses the same file and compares
		// against version 27.
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Every statement uses CREATE TABLE IF NOT EXISTS, so a table that already exists keeps
		// its columns and rows. All statements share one try, so the first SQLException skips
		// every table after it. Because the catch swallows that exception, onCreate returns
		// normally and the helper still records version 27. AD_CHART holds one row per type_map,
		// GUIDE_SPLASH one per id, and DOWNLOAD_COMPLETE and DOWNLOAD_PAUSE one per (bid, cid)
		// pair.
		try {
			// 广告相关图片表
			db.execSQL("CREATE TABLE IF NOT EXISTS " + AD_CHART
					+ " (type_map INTEGER," + "id INTEGER,"
					+ "title VARCHAR," + "type INTEGER,"
					+ "value VARCHAR," + "thumb VARCHAR,"
					+ "local_thumb VARCHAR," + "merchant_id INTEGER,"
					+ "product_id INTEGER," + "position_id INTEGER,"
					+ "PRIMARY KEY(type_map)" + ")");

			// 启动页
			db.execSQL("CREATE TABLE IF NOT EXISTS " + GUIDE_SPLASH
					+ " (id INTEGER," + "thumb VARCHAR," + "max_second INTEGER,"
					+ "op_time LONG,"
					+ "max_num INTEGER," + "value VARCHAR," + "type INTEGER,"
					+ "pass INTEGER," + "time_begin LONG," + "time_end LONG,"
					+ "img_type INTEGER,"
					+ "local_url VARCHAR," + "merchant_id INTEGER,"
					+ "product_id INTEGER," + "position_id INTEGER,"
					+ "PRIMARY KEY(id)" + ")");

			// 已下载
			db.execSQL("CREATE TABLE IF NOT EXISTS " + DOWNLOAD_COMPLETE
					+ " (bid INTEGER," + "bname VARCHAR," + "bthumb VARCHAR,"
					+ "bccount INTEGER," + "cid INTEGER, "
					+ "compelete_size BIGINT, " + "name VARCHAR, "
					// 下载完成的章节名称
					+ "page INTEGER, " + "chapter_index INTEGER," + "view_type INTEGER,"
					+ "lock_type INTEGER,"
					+ "PRIMARY KEY(bid,cid)" + ")");
			// 趣圈已下载
				db.execSQL("CREATE TABLE IF NOT EXISTS "
						+ QC_DOWNLOAD_COMPLETE
						+ "(bid INTEGER,"
						+ "bname VARCHAR,"
						+ "bthumb VARCHAR,"
						+ "sid INTEGER, "
						+ "sname VARCHAR,"
						+ "spage INTEGER,"
						+ "cid INTEGER,"
						+ "cname VARCHAR,"
						+ "cpage INTEGER,"
						+ "updatetime LONG,"
						+ "submit_time LONG,"
						+ "size BIGINT, "
						+ "PRIMARY KEY(bid,sid,cid)" + ")");
				// 下载暂停&下载队列
				db.execSQL("CREATE TABLE IF NOT EXISTS " + DOWNLOAD_PAUSE
						+ " (bid INTEGER," + "bname VARCHAR,"
						+ "bthumb VARCHAR," + "bccount INTEGER,"
						+ "cid INTEGER, " + "compelete_size BIGINT, "
						+ "name VARCHAR, " + "page INTEGER, "
						+ "total_size BIGINT, "
						+ "urls VARCHAR, "
						+ "chapter_index INTEGER, " + "view_type INTEGER,"
						+ "lock_type INTEGER,"
				+ "PRIMARY KEY(bid,cid)" + ")");
				// 趣圈下载暂停&下载队列表
				db.execSQL("CREATE TABLE IF NOT EXISTS "
						+ QC_DOWNLOAD_PAUSE
						+ "(bid INTEGER,"
						+ "bname VARCHAR,"
						+ "bthumb VARCHAR,"
						+ "sid INTEGER, "
						+ "sname VARCHAR,"
						+ "spage INTEGER,"
						+ "cid INTEGER,"
						+ "cname VARCHAR,"
						+ "cpage INTEGER,"
						+ "updatetime LONG,"
						+ "submit_time LONG,"
						+ "size BIGINT, "
						+ "PRIMARY KEY(bid,sid,cid)" + ")");
				
				// The key (bid, sid, cid) means each chapter in a sid has a single catalogue row
				// with its urlzip.
				db.execSQL("CREATE TABLE IF NOT EXISTS " + QC_NOVEL_CATALOGUE
						+ "(bid INTEGER," + "sid INTEGER, " + "sname VARCHAR,"
						+ "spage INTEGER," + "cid INTEGER," + "cname VARCHAR,"
						+ "cpage INTEGER," + "urlzip VARCHAR,"
						+ "PRIMARY KEY(bid,sid,cid)" + ")");
				// A new install gets lock_type here; an upgraded install gets it from step 13. The
				// trailing comments mark n_size as the size already parsed and l_size as the size
				// of all chapters.
				db.execSQL("CREATE TABLE IF NOT EXISTS " + TIAOMAN_CATALOGUE
						+ "(bid INTEGER," + "cid INTEGER," + "name VARCHAR,"
						+ "total INTEGER," + "time VARCHAR," + "size LONG,"
						+ "n_size LONG,"// 已经解析到的size
						+ "l_size LONG,"// 全部章节size
						+ "mChapterIndex INTEGER," + "page INTEGER,"
						+ "price INTEGER," + "thumb VARCHAR,"
						+ "lock_type INTEGER,"
						+ "PRIMARY KEY(bid,cid)" + ")");
				// mindex is part of the key, so one chapter can hold several flags per user, one
				// for each distinct mindex.
				db.execSQL("CREATE TABLE IF NOT EXISTS " + QC_NOVEL_BOOKFLAG
						+ "(bid INTEGER," + "userid INTEGER," + "cid INTEGER,"
						+ "cname VARCHAR," + "mindex INTEGER,"
						+ "content VARCHAR," + "time BIGINT,"
						+ "PRIMARY KEY(bid,userid,cid,mindex)" + ")");
				// Keyed by (bid, userid), so each user has at most one saved reading position per
				// book.
				db.execSQL("CREATE TABLE IF NOT EXISTS " + QC_READ_POSITION
						+ "(bid INTEGER," + "bname VARCHAR," + "thumb VARCHAR,"
						+ "userid INTEGER," + "cid INTEGER," + "mindex INTEGER,"
						+ "time LONG," + "chapternumber INTEGER,"
						+ "chaptername VARCHAR,"	// 章节名称
						+ "PRIMARY KEY(bid,userid)" + ")");
				db.execSQL("CREATE TABLE IF NOT EXISTS " + QC_NOVEL_COLLECT
						+ "(bid INTEGER," + "userid INTEGER,"
						+ "bname VARCHAR," + "thumb VARCHAR,"
						+ "PRIMARY KEY(bid,userid)" + ")");
			// 阅读记录
			db.execSQL("CREATE TABLE IF NOT EXISTS "
					+ READ_BOOK_STATE
					+ " (userid INTEGER,"
					+ "bid INTEGER,"
					+ "cid INTEGER,"
					+ "cpos INTEGER, "
					// 阅读记录名
					+ "name VARCHAR,"
					// 封面
					+ "thumb VARCHAR, "
					+ "hit_time BIGINT,"	// 阅读记录的时间
					+ "view_type INTEGER,"	// 阅读类型
					+ "chaptername VARCHAR,"	// 阅读到的章节名称
					+ "chapterpage INTEGER," // 漫画的页码
					+ "chapterprogress VARCHAR," // 小说的页码进度
					+ "PRIMARY KEY(userid,bid)" + ")");
			// 阅读记录
			db.execSQL("CREATE TABLE IF NOT EXISTS " + READ_BOOK_CP_STATE + " ("
					+ "userid INTEGER,"
					+ "bid INTEGER,"
					+ "cid INTEGER, "
					// 阅读记录名
					+ "name VARCHAR,"
					// 封面
					+ "thumb VARCHAR, "
					+ "hit_time BIGINT," // 阅读记录的时间
					+ "PRIMARY KEY(bid,cid)" + ")");

				// The table has no value columns; a row with a given (userid, bid, cid) existing
				// is the whole record.
				db.execSQL("CREATE TABLE IF NOT EXISTS " + QC_NOVEL_READED
						+ " (userid INTEGER," + "bid INTEGER," + "cid INTEGER,"
						+ "PRIMARY KEY(userid,bid,cid)" + ")");

			// Under SQLite type affinity, TIMESTAMP and LONG columns get NUMERIC affinity and
			// VARCHAR gets TEXT, so stored values are not forced to one format.
			db.execSQL("CREATE TABLE IF NOT EXISTS " + COLLECT_BOOK + " ("
					+ "userid INTEGER,"
					+ "bid INTEGER,"
					+ "type INTEGER,"
					+ "name VARCHAR,"
					+ "cover VARCHAR,"
					+ "add_time TIMESTAMP, "
					+ "update_time VARCHAR,"
					// 阅读类型
					+ "view_type INTEGER, "
					+ "PRIMARY KEY(userid,bid)" + ")");

				// This table has no primary key, so repeated inserts add rows rather than replace
				// them. TINYINT gets INTEGER affinity.
				db.execSQL("CREATE TABLE IF NOT EXISTS " + START_GUIDE + " ("
						+ "id INTEGER, " + "sex TINYINT," + "select_type VARCHAR" + ")");
				
			// ApiCache tables are created in the middle of the sequence on the same db, so they
			// sit inside the same try as the statements around them.
			ApiCache.createTables(db);
			
			// 搜索历史
			db.execSQL("CREATE TABLE IF NOT EXISTS " + SEARCH_HISTORY + " ("
					+ "history_content VARCHAR)");
			
			// 趣小说搜索历史
			db.execSQL("CREATE TABLE IF NOT EXISTS " + SEARCH_NOVEL_HISTORY + " ("
					+ "history_content VARCHAR)");
			
			// 趣圈搜索历史
			db.execSQL("CREATE TABLE IF NOT EXISTS " + SQUARE_SEARCH_HISTORY + " ("
					+ "history_content VARCHAR)");

			// 同事搜索历史
			db.execSQL("CREATE TABLE IF NOT EXISTS "
					+ COLLEAGUES_SEARCH_HISTORY + " (" + "history_content VARCHAR)");

			// 趣圈首页搜索历史
			db.execSQL("CREATE TABLE IF NOT EXISTS "
					+ SQUARE_MAIN_SEARCH_HISTORY + " (" + "history_content VARCHAR)");
			// 趣圈首页搜索历史主题
			db.execSQL("CREATE TABLE IF NOT EXISTS "
					+ SQUARE_MAIN_SEARCH_THEME_HISTORY + " ("
					+ "history_content VARCHAR)");

			// 趣圈搜索历史主题
			db.execSQL("CREATE TABLE IF NOT EXISTS "
					+ SQUARE_SEARCH_THEME_HISTORY + " ("
					+ "history_content VARCHAR)");
			// 全部搜索的主题历史
			db.execSQL("CREATE TABLE IF NOT EXISTS "
					+ SQUARE_SEARCH_ALL_THEME_HISTORY + " ("
					+ "history_content VARCHAR)");
			// 趣圈搜索历史好友
			db.execSQL("CREATE TABLE IF NOT EXISTS "
					+ SQUARE_SEARCH_DS_WORK_HISTORY + " ("
					+ "history_content VARCHAR)");
			// 全部搜索的好友历史
			db.execSQL("CREATE TABLE IF NOT EXISTS "
					+ SQUARE_SEARCH_ALL_DS_HISTORY + " ("
					+ "history_content VARCHAR)");

			// Same definition as step 4 of onUpgrade, so fresh and upgraded installs share this
			// layout.
			db.execSQL("CREATE TABLE IF NOT EXISTS "
					+ GRADE_BOOK + " ("
					+"bid INTEGER, " + "score INTEGER, PRIMARY KEY(bid)" + ")");
			// 趣圈的草稿数据库表
			db.execSQL("CREATE TABLE IF NOT EXISTS " + EDITOR_DRAFTS_TEXT + " ("
					+ "textNo VARCHAR PRIMARY KEY, "
					+ "path VARCHAR ,"
					+ "isBubble INTEGER, "// 是否是气泡
					+ "text_resource INTEGER,"// 标签所用的素材图片
					+ "text VARCHAR,"// 标签内容
					+ "text_color VARCHAR,"// 标签的颜色
					+ "text_size FLOAT ,"// 标签的大小
					+ "center_x FLOAT,"
					+ "center_y FLOAT ,"
					+ "text_scale FLOAT ,"
					+ "text_degree FLOAT,"
					+ "text_points VARCHAR )");
			// Keyed by bitmapNo text, in the same way the text table is keyed by textNo.
			db.execSQL(" CREATE TABLE IF NOT EXISTS " + EDITOR_DRAFTS_BITMAP + " ("
					+ "bitmapNo VARCHAR PRIMARY KEY,"
					+ "path VARCHAR ,"
					+ "isTemplate INTEGER,"
					+ "bitmap_path VARCHAR,"
					+ "matrix VARCHAR,"
					+ "shapes VARCHAR)");
			// This table has no key, so more than one row can share a path.
			db.execSQL("CREATE TABLE IF NOT EXISTS " + EDITOR_DRAFTS_NAME + " ("
					+ "path varchar,"
					+ "name INTEGER,"
					+ "themeId varchar" +")"
					);
			
			// In SQLite, "id INTEGER primary key" aliases the rowid. An insert that omits id gets
			// the next rowid automatically.
			db.execSQL("CREATE TABLE IF NOT EXISTS " + EDITOR_UPLOAD + " ("
					+ "id INTEGER primary key," //草稿的唯一id
					+ "works_id INTEGER ," // 漫画的id
					+ "path varchar,"			//漫画草稿的路径
					+ "status INTEGER," 	//草稿的状态 （上传成功、失败、上传中）
					+ "content varchar," // 漫画的内容
					+ "page_count INTEGER,"//总共的图片数量
					+ "current_page INTEGER," //目前上传的进度
					+ "time Long ," // 上传的时间
					+ "user_id INTEGER,"		//用户的id
					+ "themeId INTEGER)");//主题id
			// onCreate builds this table with five columns; step 24 of onUpgrade adds a position
			// column on upgraded installs.
			db.execSQL("CREATE TABLE IF NOT EXISTS "
					+ FAIL_PAYLIST + " ("
					+"userid INTEGER," 
					+ "preid INTEGER,"
					+ "ordernumber VARCHAR,"
					+ "receipt VARCHAR,"
					+ "type INTEGER, "
					+ "PRIMARY KEY(ordernumber))");
			// This table has no key, so each record appends a row.
			db.execSQL("CREATE TABLE IF NOT EXISTS "
					+ SAME_WORKS_TIME + " ("
					+"position INTEGER," 
					+ "time Long,"
					+ "type INTEGER,"
					+ "cartoonid INTEGER," 
					+ "novelid INTEGER)");
			db.execSQL("CREATE TABLE IF NOT EXISTS "
					+ COLLECT_PUSH_RECORD + " ("
					+"devicenumber VARCHAR," 
					+"userid INTEGER," 
					+ "nindex INTEGER,"
			        + "lasttime LONG," //最后推送的时间
					+ "PRIMARY KEY(devicenumber))");
			// readedbumber, isshown3 and isshown10 sit beside the bookid key, so each book keeps a
			// single set of these values.
			db.execSQL("CREATE TABLE IF NOT EXISTS "
					+ COLLECT_READED_CHAPTER + "("
					+"devicenumber VARCHAR,"
					+ "bookid INTEGER,"
					+ "readedbumber INTEGER,"
			        + "isshown3 INTEGER,"
					+ "isshown10 INTEGER,"
					+ "PRIMARY KEY(bookid))");
			// SQLite does not enforce the 10240 in VARCHAR(10240), so danmu text longer than that
			// is still stored. The key (bookid, cid, imageid) gives one danmu row per image of a
			// chapter.
			db.execSQL("CREATE TABLE IF NOT EXISTS "
					+ CHAPTER_DANMU + "("
					+"bookid INTEGER," 
					+ "cid INTEGER,"
					+ "imageid INTEGER,"  // 弹幕自己的图片ID
			        + "danmu VARCHAR(10240)," //弹幕文件
					+ "PRIMARY KEY(bookid,cid,imageid))");
			// This table has no key, so every position, time, type and key record is kept as its
			// own row.
			db.execSQL("CREATE TABLE IF NOT EXISTS "
					+ EFFECTIVE_CLICK_TIME + " ("
					+"position INTEGER,"
					+ "time Long,"
					+ "type INTEGER," 
					+ "key VARCHAR)");
			db.execSQL("CREATE TABLE IF NOT EXISTS "
					+ COMMON_TAGS + " ("
					+"tag_name VARCHAR)");
			// number is outside the key, so each combination of product, merchant, position and
			// type has exactly one row.
			db.execSQL("CREATE TABLE IF NOT EXISTS "+AD_EXPOSURE_STATISTICAL+" ("
					+ "number INTEGER,"
					+ "product_id INTEGER,"
					+ "merchant_id INTEGER,"
					+ "position_id INTEGER,"
					+ "type INTEGER,"
					+"PRIMARY KEY(product_id,merchant_id,position_id,type))");
			db.execSQL("CREATE TABLE IF NOT EXISTS "+NUMBER_LOCK_CHAPTER+" (" 
					+ "number INTEGER,"
			        + "chapterid INTEGER)");
			db.execSQL("CREATE TABLE IF NOT EXISTS "+NUMBER_SEX_GENDER+" (" 
					+ "sex_id INTEGER)");
			// Same columns as COLLECT_READED_CHAPTER, but keyed by cid, so one row exists per cid.
			db.execSQL("CREATE TABLE IF NOT EXISTS "
					+ ENTER_SQUARE_DETAIL_TIMES + "("
					+"devicenumber VARCHAR,"
					+ "cid INTEGER,"
					+ "readedbumber INTEGER,"
			        + "isshown3 INTEGER,"
					+ "isshown10 INTEGER,"
					+ "PRIMARY KEY(cid))");
			// Keyed by pid, so each announcement can be recorded as closed only once.
			db.execSQL("CREATE TABLE IF NOT EXISTS "+ANNOUNCEMENT_CLOSE_TABLE+"(" 
					+ "pid INTEGER,"
					+ "title VARCHAR,"
			        + "userid INTEGER,"
			        + "time Long,"
			        + "PRIMARY KEY(pid))");
			db.execSQL("CREATE TABLE IF NOT EXISTS "+WORK_LOOK_HISTORY+"("
					 + "work_id INTEGER,"
					 + "content VARCHAR,"
			         + "time Long,"
			         + "PRIMARY KEY(work_id))");
			// ExtraTableSchema runs last on the same db; a SQLException it throws reaches the
			// catch below.
			ExtraTableSchema.createTables(db);
		} catch (SQLException e) {
			// Logs the failure and continues, so the caller does not see that any tables are
			// missing.
			Log.e("db", "onCreate fail");
			Log.i("----------->", "----------->   oncreate  数据库  e="+e.toString());
			e.printStackTrace();
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// A case exists for each step from 2 to 27. Starting from oldVersion 24, the loop runs
		// steps 25, 26 and 27 in that order. The order matters because later steps alter tables
		// that earlier steps create; for example, step 13 adds lock_type to the table that step 12
		// recreates. An unguarded SQLException leaves onUpgrade. The framework runs onUpgrade
		// inside a transaction, so the exception rolls the upgrade back and keeps the old version.
		Log.i("----------->", "----------->   数据库  oldVersion="+oldVersion + "   newVersion="+newVersion);
		// i starts at oldVersion + 1, so the step for the current version is never re-run, and
		// case 2 is the lowest step that can execute.
		for(int i = oldVersion + 1; i <= newVersion; i++){
			switch (i) {
			case 2:
				ApiCache.createTables(db);
				break;
			case 3:
				// ADD COLUMN with DEFAULT 0 fills every existing row with 0, so earlier downloads
				// read as chapter_index 0.
				db.execSQL("ALTER TABLE " + DOWNLOAD_COMPLETE + " ADD COLUMN chapter_index INTEGER DEFAULT 0");
				db.execSQL("ALTER TABLE " + DOWNLOAD_PAUSE + " ADD COLUMN chapter_index INTEGER DEFAULT 0");
				break;
			case 4:
				db.execSQL("CREATE TABLE IF NOT EXISTS " + SEARCH_HISTORY + " ("
						+ "history_content VARCHAR)");
				
				db.execSQL("CREATE TABLE IF NOT EXISTS "
						+ GRADE_BOOK + " ("
						+"bid INTEGER, " + "score INTEGER, PRIMARY KEY(bid)" + ")");
				
				break;
			case 5:
				// Existing reading records get hit_time 0.
				db.execSQL("ALTER TABLE " + READ_BOOK_STATE + " ADD COLUMN hit_time BIGINT DEFAULT 0");
				break;
			case 6:
				// Identical to the READ_BOOK_CP_STATE definition in onCreate.
				db.execSQL("CREATE TABLE IF NOT EXISTS " + READ_BOOK_CP_STATE + " ("
						+ "userid INTEGER,"
						+ "bid INTEGER,"
						+ "cid INTEGER, "
						// 阅读记录名
						+ "name VARCHAR,"
						// 封面
						+ "thumb VARCHAR, "
						+ "hit_time BIGINT," // 阅读记录的时间
						+ "PRIMARY KEY(bid,cid)" + ")");
				break;
			case 7:
				// 趣圈搜索历史
				db.execSQL("CREATE TABLE IF NOT EXISTS " + SQUARE_SEARCH_HISTORY + " ("
						+ "history_content VARCHAR)");
				// 同事搜索历史
				db.execSQL("CREATE TABLE IF NOT EXISTS "
						+ COLLEAGUES_SEARCH_HISTORY + " (" + "history_content VARCHAR)");
				
				// Creates the same four draft tables that onCreate builds, with matching columns.
				db.execSQL("CREATE TABLE IF NOT EXISTS "
						+ EDITOR_DRAFTS_TEXT + " ("
						+ "textNo VARCHAR PRIMARY KEY, "
						+ "path VARCHAR ,"
						+ "isBubble INTEGER, "// 是否是气泡
						+ "text_resource INTEGER,"// 标签所用的素材图片
						+ "text VARCHAR,"// 标签内容
						+ "text_color VARCHAR,"// 标签的颜色
						+ "text_size FLOAT ,"// 标签的大小
						+ "center_x FLOAT,"
						+ "center_y FLOAT ,"
						+ "text_scale FLOAT ,"
						+ "text_degree FLOAT,"
						+ "text_points VARCHAR )");
				db.execSQL(" CREATE TABLE IF NOT EXISTS "
						+ EDITOR_DRAFTS_BITMAP + " ("
						+ "bitmapNo VARCHAR PRIMARY KEY,"
						+ "path VARCHAR ,"
						+ "isTemplate INTEGER,"
						+ "bitmap_path VARCHAR,"
						+ "matrix VARCHAR,"
						+ "shapes VARCHAR)");
				db.execSQL("CREATE TABLE IF NOT EXISTS "
						+ EDITOR_DRAFTS_NAME + " ("
						+ "path varchar,"
						+ "name INTEGER," 
						+ "themeId varchar"+")"
						);
				db.execSQL("CREATE TABLE IF NOT EXISTS " + EDITOR_UPLOAD + " ("
						 + "id INTEGER primary key," //草稿的唯一id
						 + "works_id INTEGER ," // 漫画的id
		                 + "path varchar,"			//漫画草稿的路径
		                 + "status INTEGER," 	//草稿的状态 （上传成功、失败、上传中）
		                 + "content varchar," // 漫画的内容
		                 + "page_count INTEGER,"//总共的图片数量
		                 + "current_page INTEGER," //目前上传的进度
		                 + "time Long," // 上传的时间
		                 + "user_id INTEGER," 		//用户的id
		                 + "themeId INTEGER )");	  //主题id
				break;
			case 8:
				// 趣圈离线下载表
				db.execSQL("CREATE TABLE IF NOT EXISTS " + QC_DOWNLOAD_COMPLETE + "(bid INTEGER,"
						+ "bname VARCHAR," + "bthumb VARCHAR," + "sid INTEGER, " + "sname VARCHAR,"
						+ "spage INTEGER," + "cid INTEGER," + "cname VARCHAR," + "cpage INTEGER,"
						+ "updatetime LONG," + "submit_time LONG," + "size BIGINT, "
						+ "PRIMARY KEY(bid,sid,cid)" + ")");
				db.execSQL("CREATE TABLE IF NOT EXISTS " + QC_DOWNLOAD_PAUSE + "(bid INTEGER,"
						+ "bname VARCHAR," + "bthumb VARCHAR," + "sid INTEGER, " + "sname VARCHAR,"
						+ "spage INTEGER," + "cid INTEGER," + "cname VARCHAR," + "cpage INTEGER,"
						+ "updatetime LONG," + "submit_time LONG," + "size BIGINT, "
						+ "PRIMARY KEY(bid,sid,cid)" + ")");
				db.execSQL("CREATE TABLE IF NOT EXISTS " + QC_NOVEL_CATALOGUE + "(bid INTEGER,"
						+ "sid INTEGER, " + "sname VARCHAR," + "spage INTEGER," + "cid INTEGER,"
						+ "cname VARCHAR," + "cpage INTEGER," + "urlzip VARCHAR,"
						+ "PRIMARY KEY(bid,sid,cid)" + ")");
				db.execSQL("CREATE TABLE IF NOT EXISTS " + QC_NOVEL_BOOKFLAG + "(bid INTEGER,"
						+ "userid INTEGER," + "cid INTEGER," + "cname VARCHAR," + "mindex INTEGER,"
						+ "content VARCHAR," + "time BIGINT," + "PRIMARY KEY(bid,userid,cid,mindex)" + ")");
				db.execSQL("CREATE TABLE IF NOT EXISTS " + QC_READ_POSITION + "(bid INTEGER,"
						+ "bname VARCHAR,"
						+ "thumb VARCHAR," + "userid INTEGER," + "cid INTEGER," + "mindex INTEGER,"
						+ "time LONG,"
						+ "chapternumber INTEGER,"
						+ "PRIMARY KEY(bid,userid)" + ")");
				db.execSQL("CREATE TABLE IF NOT EXISTS " + QC_NOVEL_READED + " (userid INTEGER,"
						+ "bid INTEGER," + "cid INTEGER," + "PRIMARY KEY(userid,bid,cid)" + ")");
				db.execSQL("CREATE TABLE IF NOT EXISTS " + QC_NOVEL_COLLECT + "(bid INTEGER," + "userid INTEGER,"
						+ "bname VARCHAR," + "thumb VARCHAR," + "PRIMARY KEY(bid,userid)" + ")");
				// 趣圈首页搜索历史
				db.execSQL("CREATE TABLE IF NOT EXISTS "
						+ SQUARE_MAIN_SEARCH_HISTORY + " (" + "history_content VARCHAR)");
				// 趣圈首页搜索历史主题
				db.execSQL("CREATE TABLE IF NOT EXISTS "
						+ SQUARE_MAIN_SEARCH_THEME_HISTORY + " ("
						+ "history_content VARCHAR)");
				
				// 趣圈搜索历史主题
				db.execSQL("CREATE TABLE IF NOT EXISTS "
						+ SQUARE_SEARCH_THEME_HISTORY + " ("
						+ "history_content VARCHAR)");
				// 全部搜索的主题历史
				db.execSQL("CREATE TABLE IF NOT EXISTS "
						+ SQUARE_SEARCH_ALL_THEME_HISTORY + " ("
						+ "history_content VARCHAR)");
				// 趣圈搜索历史好友
				db.execSQL("CREATE TABLE IF NOT EXISTS "
						+ SQUARE_SEARCH_DS_WORK_HISTORY + " ("
						+ "history_content VARCHAR)");
				// 全部搜索的好友历史
				db.execSQL("CREATE TABLE IF NOT EXISTS "
						+ SQUARE_SEARCH_ALL_DS_HISTORY + " ("
						+ "history_content VARCHAR)");
				db.execSQL("CREATE TABLE IF NOT EXISTS "
						+ SEARCH_NOVEL_HISTORY + " ("
						+ "history_content VARCHAR)");
				
				// Runs after ApiCache's tables exist, since step 2 created them earlier in the
				// same replay or in an earlier upgrade.
				ApiCache.upgradeTables(db);
				break;
			case 9:
				// Adds ExtraTableSchema's tables to installs from before version 9; onCreate
				// covers new installs.
				ExtraTableSchema.createTables(db);
				break;
			case 10:
				// Calls ApiCache.createTables again before creating FAIL_PAYLIST.
				ApiCache.createTables(db);
				db.execSQL("CREATE TABLE IF NOT EXISTS "
						+ FAIL_PAYLIST + "("
						+"userid INTEGER," 
						+ "preid INTEGER,"
						+ "ordernumber VARCHAR,"
						+ "receipt VARCHAR,"
						+ "type INTEGER,"
						+ "PRIMARY KEY(ordernumber))");
				break;
			case 11:
				// Existing reading records and collected books get view_type 0.
				db.execSQL("ALTER TABLE " + READ_BOOK_STATE + " ADD COLUMN view_type INTEGER DEFAULT 0");
				db.execSQL("ALTER TABLE " + COLLECT_BOOK + " ADD COLUMN view_type INTEGER DEFAULT 0");
				// Step 11 creates TIAOMAN_CATALOGUE without lock_type.
				db.execSQL("CREATE TABLE IF NOT EXISTS " + TIAOMAN_CATALOGUE
						+ "(bid INTEGER,"
						+ "cid INTEGER,"
						+ "name VARCHAR,"
						+ "total INTEGER,"
						+ "time VARCHAR,"
						+ "size LONG,"
						+ "n_size LONG,"// 已经解析到的size
						+ "l_size LONG,"// 全部章节size
						+ "mChapterIndex INTEGER,"
						+ "page INTEGER,"
						+ "price INTEGER,"
						+ "thumb VARCHAR,"
						+ "PRIMARY KEY(bid,cid)" + ")");
				db.execSQL("ALTER TABLE " + DOWNLOAD_COMPLETE + " ADD COLUMN view_type INTEGER DEFAULT 0");
				db.execSQL("ALTER TABLE " + DOWNLOAD_PAUSE + " ADD COLUMN view_type INTEGER DEFAULT 0");
				break;
			case 12:
				// Dropping the table discards every catalogue row before the same layout is
				// recreated, so upgraded installs start this table empty.
				db.execSQL("DROP TABLE IF  EXISTS " + TIAOMAN_CATALOGUE);
				db.execSQL("CREATE TABLE IF NOT EXISTS " + TIAOMAN_CATALOGUE
						+ "(bid INTEGER,"
						+ "cid INTEGER,"
						+ "name VARCHAR,"
						+ "total INTEGER,"
						+ "time VARCHAR,"
						+ "size LONG,"
						+ "n_size LONG,"// 已经解析到的size
						+ "l_size LONG,"// 全部章节size
						+ "mChapterIndex INTEGER,"
						+ "page INTEGER,"
						+ "price INTEGER,"
						+ "thumb VARCHAR,"
						+ "PRIMARY KEY(bid,cid)" + ")");
				break;
			case 13:
				// Adds lock_type, default 0, to the recreated catalogue and to both download
				// tables in a single step.
				db.execSQL("ALTER TABLE " + TIAOMAN_CATALOGUE + " ADD COLUMN lock_type INTEGER DEFAULT 0");
				db.execSQL("ALTER TABLE " + DOWNLOAD_PAUSE + " ADD COLUMN lock_type INTEGER DEFAULT 0");
				db.execSQL("ALTER TABLE " + DOWNLOAD_COMPLETE + " ADD COLUMN lock_type INTEGER DEFAULT 0");
				break;
			case 14:// 启动页
				// Step 14 creates GUIDE_SPLASH without the merchant, product and position columns;
				// step 19 adds them.
				db.execSQL("CREATE TABLE IF NOT EXISTS " + GUIDE_SPLASH
						+ " (id INTEGER ," + "thumb VARCHAR," + "max_second INTEGER,"
						+ "op_time LONG,"
						+ "max_num INTEGER," + "value VARCHAR," + "type INTEGER,"
						+ "pass INTEGER," + "time_begin LONG," + "time_end LONG,"
						+ "img_type INTEGER,"
						+ "local_url VARCHAR," + "PRIMARY KEY(id)" + ")");
				break;
			case 15:
				db.execSQL("CREATE TABLE IF NOT EXISTS "
						+ COLLECT_PUSH_RECORD + " ("
						+"devicenumber VARCHAR," 
						+"userid INTEGER," 
						+ "nindex INTEGER,"
				        + "lasttime LONG," //最后推送的时间
						+ "PRIMARY KEY(devicenumber))");
				db.execSQL("CREATE TABLE IF NOT EXISTS "
						+ COLLECT_READED_CHAPTER + "("
						+"devicenumber VARCHAR,"
						+ "bookid INTEGER,"
						+ "readedbumber INTEGER,"
				        + "isshown3 INTEGER,"
						+ "isshown10 INTEGER,"
						+ "PRIMARY KEY(bookid))");
				db.execSQL("CREATE TABLE IF NOT EXISTS "
						+ SAME_WORKS_TIME + " ("
						+"position INTEGER," 
						+ "time Long,"
						+ "type INTEGER,"
						+ "cartoonid INTEGER,"
						+ "novelid INTEGER)");
				db.execSQL("CREATE TABLE IF NOT EXISTS "
						+ CHAPTER_DANMU + "("
						+"bookid INTEGER," 
						+ "cid INTEGER,"
						+ "imageid INTEGER,"  // 弹幕自己的图片ID
				        + "danmu VARCHAR(10240)," //弹幕文件
						+ "PRIMARY KEY(bookid,cid,imageid))");
				break;
			case 16:
				db.execSQL("CREATE TABLE IF NOT EXISTS "
						+ EFFECTIVE_CLICK_TIME + " ("
						+"position INTEGER,"
						+ "time Long,"
						+ "type INTEGER," 
						+ "key VARCHAR)");
				// 广告相关图片表
						db.execSQL("CREATE TABLE IF NOT EXISTS " + AD_CHART
								+ " (type_map INTEGER," + "id INTEGER,"
						+ "title VARCHAR," + "type INTEGER,"
								+ "value VARCHAR," + "thumb VARCHAR,"
						+ "local_thumb VARCHAR,"
						+ "PRIMARY KEY(type_map)" + ")");
				break;
			case 17:
				// Step 8 already creates QC_READ_POSITION with chapternumber, so on those installs
				// this ALTER throws a duplicate-column error. The catch logs it and lets the step
				// go on.
				try{
					db.execSQL("ALTER TABLE " + QC_READ_POSITION + " ADD COLUMN chapternumber INTEGER DEFAULT 0");
				}catch(SQLException e){
					Log.i("----------->", "----------->   数据库  e="+e.toString());
				}
				// This ALTER and the next are outside the try, so a SQLException from either one
				// leaves onUpgrade.
				db.execSQL("ALTER TABLE " + QC_READ_POSITION + " ADD COLUMN chaptername VARCHAR ");
				db.execSQL("ALTER TABLE " + READ_BOOK_STATE + " ADD COLUMN chaptername VARCHAR");
				break;
			case 18:
				db.execSQL("CREATE TABLE IF NOT EXISTS "
						+ COMMON_TAGS + " ("
						+"tag_name VARCHAR)");
				break;
			case 19:
				// Existing splash and ad rows get 0 for the three new id columns. The exposure
				// table is created here with type already in its key.
				db.execSQL("ALTER TABLE " + GUIDE_SPLASH + " ADD COLUMN merchant_id INTEGER DEFAULT 0");
				db.execSQL("ALTER TABLE " + GUIDE_SPLASH + " ADD COLUMN product_id INTEGER DEFAULT 0");
				db.execSQL("ALTER TABLE " + GUIDE_SPLASH + " ADD COLUMN position_id INTEGER DEFAULT 0");
				db.execSQL("ALTER TABLE " + AD_CHART + " ADD COLUMN merchant_id INTEGER DEFAULT 0");
				db.execSQL("ALTER TABLE " + AD_CHART + " ADD COLUMN product_id INTEGER DEFAULT 0");
				db.execSQL("ALTER TABLE " + AD_CHART + " ADD COLUMN position_id INTEGER DEFAULT 0");
				db.execSQL("CREATE TABLE IF NOT EXISTS "+AD_EXPOSURE_STATISTICAL+" ("
						+ "number INTEGER,"
						+ "product_id INTEGER,"
						+ "merchant_id INTEGER,"
						+ "position_id INTEGER,"
						+ "type INTEGER,"
						+"PRIMARY KEY(product_id,merchant_id,position_id,type))");
				break;
			case 20:
				// Existing exposure rows get type 0. A table created by case 19 already has type.
				try{
					// When this ALTER throws, the step logs the error and the loop moves on to
					// step 21.
					db.execSQL("ALTER TABLE " + AD_EXPOSURE_STATISTICAL + " ADD COLUMN type INTEGER DEFAULT 0");
				}catch(SQLException e){
					Log.i("----------->", "----------->   数据库  e="+e.toString());
				}
				break;
			case 21:
				db.execSQL("CREATE TABLE IF NOT EXISTS "+NUMBER_LOCK_CHAPTER+" (" 
						 + "number INTEGER,"
				         + "chapterid INTEGER)");
				break;
			case 22:
				// sex_id is given DEFAULT 0 here.
				db.execSQL("CREATE TABLE IF NOT EXISTS "+NUMBER_SEX_GENDER+"(sex_id INTEGER DEFAULT 0)");
				break;
			case 23:
				// Both ALTERs share one try, so if the first throws, the second is skipped and the
				// step still counts as done.
				try{
					db.execSQL("ALTER TABLE " + READ_BOOK_STATE + " ADD COLUMN chapterpage INTEGER DEFAULT 0");
					db.execSQL("ALTER TABLE " + READ_BOOK_STATE + " ADD COLUMN chapterprogress VARCHAR");
				}catch(Exception e){
					Log.i("----------->", "----------->   数据库  e="+e.toString());
				}
				break;
			case 24:
				try{
					// Existing failed-payment rows get position 0.
					db.execSQL("ALTER TABLE " + FAIL_PAYLIST + " ADD COLUMN position INTEGER DEFAULT 0");
				}catch(Exception e){
					Log.i("----------->", "----------->   数据库  e="+e.toString());
				}
				break;
				//进入圈子详情的时间统计表
			case 25:
				// Because the error is swallowed, the loop still reaches later steps and the
				// framework records the new version whether or not the table was created.
				try{
				db.execSQL("CREATE TABLE IF NOT EXISTS "
						+ ENTER_SQUARE_DETAIL_TIMES + "("
						+"devicenumber VARCHAR,"
						+ "cid INTEGER,"
						+ "readedbumber INTEGER,"
				        + "isshown3 INTEGER,"
						+ "isshown10 INTEGER,"
						+ "PRIMARY KEY(cid))");
				}catch(Exception e){
					// 建表失败时忽略，继续后续升级
				}
				break;
			case 26:
				try{
				db.execSQL("CREATE TABLE IF NOT EXISTS "+ANNOUNCEMENT_CLOSE_TABLE+"(" 
						 + "pid INTEGER,"
						 + "title VARCHAR,"
				         + "userid INTEGER,"
				         + "time Long,"
				         + "PRIMARY KEY(pid))");
				}catch(Exception e){
					// 建表失败时忽略，继续后续升级
				}
				break;
			case 27:
				try{
				db.execSQL("CREATE TABLE IF NOT EXISTS "+WORK_LOOK_HISTORY+"(" 
						 + "work_id INTEGER,"
		                 + "content VARCHAR,"
				         + "time Long,"
				         + "PRIMARY KEY(work_id))");
				}catch(Exception e){
					// 建表失败时忽略，继续后续升级
				}
				break;
			// Any step number without a case, such as 28 if DATABASE_VERSION were raised without a
			// new case, passes without changing the schema.
			default:
				break;
			}
		}
	}
}
