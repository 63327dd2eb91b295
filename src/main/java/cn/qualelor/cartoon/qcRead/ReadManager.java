/*
 * Lays out a novel chapter's paragraphs into pages that fit the current font and screen, keeps the
 * pages of every loaded chapter in one list, draws text pages, saves font size and night mode in
 * preferences, and reads and writes bookmark rows. One shared instance is fetched through
 * getInstance, which re-reads screen metrics and saved settings on every call. Each loaded
 * chapter's paragraphs stay in a cache keyed by chapter number. findPagePosition uses that cache
 * to lay out every chapter again after a font change, and setBookmark updates it so that flags
 * survive the new layout.
 */
package cn.qualelor.cartoon.qcRead;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.DisplayMetrics;

import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.api.CartoonDatabaseHelper;
import cn.qualelor.cartoon.qcbean.BookFlagBean;
import cn.qualelor.cartoon.qcbean.PageBean;
import cn.qualelor.cartoon.qcbean.ParagraphBean;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 小说阅读器的章节管理：读出章节目录下的内容（content.json），按当前字号和屏幕大小分页，
 * 保存阅读器里的全部页，记住字号、夜间模式和颜色，并读写书签（表 qc_novel_bookflag）。
 * 分页的顺序为 clearParagraphs、loadParagraphs、prepareParagraphs、paginate、finishPagination，
 * 之后 getParagraphs 为本章的各页，由 mergePages 并入 getPages。
 */
public class ReadManager {

	/** 可选的字号（sp），由小到大 */
	public final int[] fontSizes = {14, 16, 18, 20, 22, 24};

	/**
	 * Name of the JSON file inside a chapter directory that readChapterCache parses into
	 * paragraphs.
	 */
	static final String CONTENT_FILE = "content.json";
	private static final String PREFS = "ReadParams";
	private static final int DEFAULT_FONT_SIZE = 18;
	/** 书签内容取本页开头的字数 */
	private static final int FLAG_TEXT_LENGTH = 30;
	/**
	 * Two ideographic spaces are put before every text segment as a first-line indent, and
	 * breakText counts them toward the line width.
	 */
	private static final String INDENT = "\u3000\u3000";

	/**
	 * The single shared instance; attach does not reset pages or cache, so both carry over between
	 * activities that fetch it.
	 */
	private static ReadManager instance;
	/**
	 * The database helper is created on the first bookmark call and reused by every later one.
	 */
	private static CartoonDatabaseHelper flagDb;

	/**
	 * All pages of the loaded chapters in reading order. getPages hands out this same list, so
	 * mergePages and findPagePosition change what every holder of it sees.
	 */
	private final List<PageBean> pages = new ArrayList<PageBean>();
	/**
	 * Pages of the chapter paginated last. paginate appends to this list, so clearParagraphs must
	 * run first or the previous chapter's pages stay at the front.
	 */
	private final ArrayList<PageBean> chapterPages = new ArrayList<PageBean>();
	/** 章节在目录中的位置 -> 该章的段落，改字号时用来重新分页 */
	private final Map<Integer, ArrayList<ParagraphBean>> cache = new HashMap<Integer, ArrayList<ParagraphBean>>();
	/**
	 * Paragraphs passed to the last loadParagraphs call; clearParagraphs sets this to null, and
	 * paginate then does nothing.
	 */
	private ArrayList<ParagraphBean> paragraphs;
	private int chapterNumber;

	private SharedPreferences prefs;
	private int fontSize;
	private boolean nightMode;
	private int textColor;
	private int backgroundColor;

	/**
	 * The body paint's size drives breakText in layout and the drawing in drawPage, so both must
	 * use the same settings for lines to fit.
	 */
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint titlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private float scaledDensity;
	private int marginLeft;
	private int marginTop;
	private int pageWidth;
	private int pageHeight;
	/**
	 * Height of one line in pixels and the step between lines in drawPage; a title takes two of
	 * these.
	 */
	private int lineHeight;
	/**
	 * Number of lines a page holds; layout starts a new page once used() reaches it.
	 */
	private int linesPerPage;

	private ReadManager() {
		titlePaint.setTypeface(Typeface.DEFAULT_BOLD);
	}

	/**
	 * Synchronized so that two callers cannot create two instances. attach runs even when the
	 * instance already exists, so screen size and saved settings are always fresh.
	 */
	public static synchronized ReadManager getInstance(ReadActivity activity) {
		if (instance == null) {
			instance = new ReadManager();
		}
		instance.attach(activity);
		return instance;
	}

	private void attach(ReadActivity activity) {
		DisplayMetrics dm = activity.getResources().getDisplayMetrics();
		scaledDensity = dm.scaledDensity;
		// The page keeps 16 dp at each side, 28 dp at the top and 36 dp at the bottom. On a 1080 x
		// 1920 px screen at density 3, marginLeft is 48, pageWidth is 984 and pageHeight is 1920 -
		// 84 - 108 = 1728.
		marginLeft = (int) (16 * dm.density);
		marginTop = (int) (28 * dm.density);
		pageWidth = dm.widthPixels - 2 * marginLeft;
		pageHeight = dm.heightPixels - marginTop - (int) (36 * dm.density);
		prefs = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		fontSize = prefs.getInt("fontSize", DEFAULT_FONT_SIZE);
		nightMode = prefs.getBoolean("isReadinNight", false);
		// Text and background colours come from different resources depending on the saved night
		// mode.
		textColor = activity.getResources().getColor(nightMode ? R.color.text_gray_1 : R.color.text_nomal);
		backgroundColor = activity.getResources().getColor(nightMode ? R.color.shape_sign : R.color.bg_day);
		// Recomputes the line metrics from the font size and density just read, so the next
		// pagination matches the current screen.
		prepareParagraphs();
	}

	/**
	 * 阅读器里的全部页（各章首尾相接）
	 */
	public List<PageBean> getPages() {
		return pages;
	}

	/**
	 * 最近一次分页得到的本章各页
	 */
	public ArrayList<PageBean> getParagraphs() {
		return chapterPages;
	}

	public Map<Integer, ArrayList<ParagraphBean>> getCache() {
		return cache;
	}

	public void clearParagraphs() {
		chapterPages.clear();
		paragraphs = null;
	}

	/**
	 * @param chapterNumber 本章在目录中的位置
	 * @param isPrevLoad 是否为预加载的上一章（段落的分页与方向无关）
	 */
	public void loadParagraphs(ArrayList<ParagraphBean> list, int chapterNumber, boolean isPrevLoad) {
		// The list is also cached by chapter number and replaces any earlier list for that number;
		// findPagePosition and setBookmark read it later.
		this.paragraphs = list;
		this.chapterNumber = chapterNumber;
		cache.put(chapterNumber, list);
	}

	/**
	 * 按当前字号算出行高和每页行数
	 */
	public void prepareParagraphs() {
		// Text size is the sp value times scaledDensity, and titles use 1.3 times that size.
		paint.setTextSize(fontSize * scaledDensity);
		paint.setColor(textColor);
		titlePaint.setTextSize(fontSize * scaledDensity * 1.3f);
		titlePaint.setColor(textColor);
		// Line height is the font spacing plus 40 percent, with a floor of 1 so the division below
		// cannot divide by zero. With a 63 px spacing, lineHeight is 88 and a 1728 px page holds
		// 19 lines; linesPerPage is also at least 1.
		lineHeight = Math.max(1, (int) (paint.getFontSpacing() * 1.4f));
		linesPerPage = Math.max(1, pageHeight / lineHeight);
	}

	public void paginate() throws UnsupportedEncodingException {
		// Appends rather than replaces, so it depends on clearParagraphs having emptied
		// chapterPages first.
		if (paragraphs != null) {
			chapterPages.addAll(layout(paragraphs));
		}
	}

	/**
	 * 给本章各页填上页序、页数、所属章节和书签标记
	 */
	public void finishPagination() {
		// Reads the paragraphs from loadParagraphs, so it has to run before the next
		// clearParagraphs.
		number(chapterPages, paragraphs, chapterNumber);
	}

	/**
	 * 把一章的页放到全部页的前面（prepend 为 true）或后面
	 */
	public void mergePages(List<PageBean> chapter, boolean prepend) {
		// After a prepend, every earlier index into pages moves up by chapter.size().
		if (prepend) {
			pages.addAll(0, chapter);
		} else {
			pages.addAll(chapter);
		}
	}

	/**
	 * Each image paragraph (type 1) gets a page of its own. A paragraph marked as a new chapter
	 * opens a fresh page that carries its title. Text is split at newlines, indented and broken
	 * into lines that fit pageWidth. Each page records the indices of the paragraphs it shows, and
	 * number and findPagePosition rely on these.
	 */
	private List<PageBean> layout(ArrayList<ParagraphBean> list) {
		List<PageBean> out = new ArrayList<PageBean>();
		PageBean page = null;
		for (int i = 0; i < list.size(); i++) {
			ParagraphBean p = list.get(i);
			if (p.getType() == 1) {
				PageBean image = new PageBean();
				image.setType(1);
				image.setImage(p.getValue());
				image.setStartLineParagraphNum(i);
				image.getParagraphlist().add(i);
				out.add(image);
				// Setting page to null makes the text after an image start on a new page instead
				// of continuing the page before the image.
				page = null;
				continue;
			}
			if (p.isNewChapter()) {
				page = newPage(out, i);
				page.setTitle(p.getTitle());
			}
			// Each segment between newlines becomes its own indented run of lines; a blank segment
			// still yields one line holding only the indent.
			for (String segment : String.valueOf(p.getValue()).split("\n")) {
				String rest = INDENT + segment.trim();
				while (rest.length() > 0) {
					// A page is full when its lines, plus two for a title, reach linesPerPage.
					// With 19 lines, a titled page holds 17 lines of text.
					if (page == null || used(page) >= linesPerPage) {
						page = newPage(out, i);
					}
					// breakText returns how many leading characters fit in pageWidth. The floor of
					// 1 keeps the loop moving even when a single character is wider than the page.
					int n = Math.max(1, paint.breakText(rest, true, pageWidth, null));
					page.getLines().add(rest.substring(0, n));
					// A paragraph that spans many lines is listed once per page, so the list stays
					// short and in paragraph order.
					if (!page.getParagraphlist().contains(i)) {
						page.getParagraphlist().add(i);
					}
					rest = rest.substring(n);
				}
			}
		}
		return out;
	}

	/**
	 * The starting paragraph identifies the page when a bookmark is added and when the page is
	 * relocated after a new layout.
	 */
	private PageBean newPage(List<PageBean> out, int paragraph) {
		PageBean page = new PageBean();
		page.setStartLineParagraphNum(paragraph);
		out.add(page);
		return page;
	}

	/** 页上已用的行数，标题占两行 */
	private int used(PageBean page) {
		return page.getLines().size() + (page.getTitle() != null ? 2 : 0);
	}

	/**
	 * Sets each page's index, the chapter's page count and the chapter number. It copies bid, cid,
	 * sid and the chapter name from the first paragraph, so an empty list leaves them unset. Every
	 * paragraph index on a page must be valid in list.
	 */
	private static void number(List<PageBean> chapter, ArrayList<ParagraphBean> list, int chapterNumber) {
		ParagraphBean first = list != null && !list.isEmpty() ? list.get(0) : null;
		for (int i = 0; i < chapter.size(); i++) {
			PageBean page = chapter.get(i);
			page.setIndex(i);
			page.setPagecount(chapter.size());
			page.setChapterNumber(chapterNumber);
			if (first != null) {
				page.setBid(first.getBid());
				page.setCid(first.getCid());
				page.setSid(first.getSid());
				page.setChapterName(first.getChapterName());
			}
			boolean flag = false;
			for (int p : page.getParagraphlist()) {
				// A logical OR over the page's paragraphs, so one bookmarked paragraph marks the
				// whole page.
				flag |= list.get(p).isFlag();
			}
			page.setFlag(flag);
		}
	}

	/**
	 * 按新字号把阅读器里的各章重新分页，返回原来那一页所在位置的新序号（失败时为 -1）
	 */
	public synchronized int findPagePosition(int currentPageIndex) {
		// An index outside pages returns -1 and changes nothing; every other path returns at least
		// 0. Chapters with cached paragraphs are laid out again when their first page is met.
		// Placeholder pages (type 2) and pages of uncached chapters are kept as they are. The old
		// page maps to the first new page of its chapter that holds its start paragraph: if
		// paragraph 12 now spans new pages 4 and 5, page 4 is chosen.
		if (currentPageIndex < 0 || currentPageIndex >= pages.size()) {
			return -1;
		}
		PageBean current = pages.get(currentPageIndex);
		// Metrics are recomputed first because setFontSize changes only the stored size.
		prepareParagraphs();
		List<PageBean> result = new ArrayList<PageBean>();
		int position = -1;
		int lastChapter = Integer.MIN_VALUE;
		// The loop runs over a copy and builds a separate result, so pages is replaced only once
		// the whole pass is done.
		for (PageBean page : new ArrayList<PageBean>(pages)) {
			ArrayList<ParagraphBean> list = cache.get(page.getChapterNumber());
			if (page.getType() == 2 || list == null) {
				if (page == current) {
					position = result.size();
				}
				result.add(page);
				continue;
			}
			// The remaining pages of a chapter already laid out are dropped, because their
			// replacements were added at the chapter's first page; this assumes each chapter's
			// pages are contiguous.
			if (page.getChapterNumber() == lastChapter) {
				continue;
			}
			lastChapter = page.getChapterNumber();
			List<PageBean> chapter = layout(list);
			number(chapter, list, lastChapter);
			for (PageBean p : chapter) {
				if (position == -1 && lastChapter == current.getChapterNumber()
						&& p.getParagraphlist().contains(current.getStartLineParagraphNum())) {
					position = result.size();
				}
				result.add(p);
			}
		}
		pages.clear();
		pages.addAll(result);
		// If no new page holds the old start paragraph, position stays -1 and the first page, 0,
		// is returned.
		return Math.max(position, 0);
	}

	public int getFontSize() {
		return fontSize;
	}

	/**
	 * Stores and saves only the size; the paints pick it up the next time prepareParagraphs runs.
	 */
	public void setFontSize(int size) {
		fontSize = size;
		prefs.edit().putInt("fontSize", size).commit();
	}

	/**
	 * 字号在 fontSizes 中的位置，不在其中时为 -1
	 */
	public int findFontIndex(int size) {
		for (int i = 0; i < fontSizes.length; i++) {
			if (fontSizes[i] == size) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Stores only the flag; the colours change through setTextColor and setBackgroundColor.
	 */
	public void setNightMode(boolean nightMode) {
		this.nightMode = nightMode;
		prefs.edit().putBoolean("isReadinNight", nightMode).commit();
	}

	public void setTextColor(int color) {
		textColor = color;
		paint.setColor(color);
		titlePaint.setColor(color);
	}

	public void setBackgroundColor(int color) {
		backgroundColor = color;
	}

	/**
	 * 离开阅读页时保存阅读设置
	 */
	public void release(ReadActivity activity) {
		// Saves the in-memory font size and night flag together in one commit.
		prefs.edit().putInt("fontSize", fontSize).putBoolean("isReadinNight", nightMode).commit();
	}

	/**
	 * 绘制一个文字页：背景、本章第一页的标题和各行文字
	 */
	void drawPage(Canvas canvas, PageBean page) {
		// The background is painted first so it covers the whole page.
		canvas.drawColor(backgroundColor);
		int y = marginTop;
		if (page.getTitle() != null) {
			// Drawing at y minus ascent puts the top of the text at y, because ascent is negative.
			// The title advances y by two lines, which matches the two lines that used() reserves.
			canvas.drawText(page.getTitle(), marginLeft, y - titlePaint.ascent(), titlePaint);
			y += 2 * lineHeight;
		}
		for (String line : page.getLines()) {
			canvas.drawText(line, marginLeft, y - paint.ascent(), paint);
			y += lineHeight;
		}
	}

	int getBackgroundColor() {
		return backgroundColor;
	}

	// ---------------------------------------------------------------- 书签

	/**
	 * 给第 pageIndex 页加上（add）或去掉书签。加书签记在本页第一段上，去掉时删除本页各段的书签。
	 */
	public void setBookmark(ReadActivity activity, boolean add, int userId, int pageIndex) {
		// pageIndex is an index into the combined pages list, not into a single chapter.
		PageBean page = pages.get(pageIndex);
		page.setFlag(add);
		ArrayList<ParagraphBean> list = cache.get(page.getChapterNumber());
		SQLiteDatabase db = flagDb(activity);
		if (add) {
			// The row is keyed to the page's start paragraph. The preview is the page's lines,
			// each trimmed and then joined, cut to the first 30 characters.
			int index = page.getStartLineParagraphNum();
			StringBuilder text = new StringBuilder();
			for (String line : page.getLines()) {
				text.append(line.trim());
			}
			ContentValues cv = new ContentValues();
			cv.put("bid", page.getBid());
			cv.put("userid", userId);
			cv.put("cid", page.getCid());
			cv.put("cname", page.getChapterName());
			cv.put("mindex", index);
			cv.put("content", text.length() > FLAG_TEXT_LENGTH ? text.substring(0, FLAG_TEXT_LENGTH) : text.toString());
			cv.put("time", System.currentTimeMillis());
			// A row that conflicts under the table's constraints is replaced rather than rejected.
			db.insertWithOnConflict(CartoonDatabaseHelper.QC_NOVEL_BOOKFLAG, null, cv, SQLiteDatabase.CONFLICT_REPLACE);
			// The cached paragraph is flagged as well, so the flag survives a later
			// findPagePosition layout.
			if (list != null && index < list.size()) {
				list.get(index).setIsFlag(true);
			}
		} else {
			// Removal covers every paragraph on the page, because a bookmark added under another
			// font size may sit on any of them.
			for (int index : page.getParagraphlist()) {
				deleteFlag(db, page.getBid(), userId, page.getCid(), index);
				if (list != null && index < list.size()) {
					list.get(index).setIsFlag(false);
				}
			}
		}
	}

	/**
	 * 删除一个书签（书签页的编辑）
	 */
	static void deleteBookmark(Context context, BookFlagBean flag, int userId) {
		// Deletes the row for this user, book, chapter and paragraph index; cached paragraphs and
		// pages are left unchanged.
		deleteFlag(flagDb(context), flag.getBid(), userId, flag.getCid(), flag.getIndex());
	}

	private static void deleteFlag(SQLiteDatabase db, int bid, int userId, int cid, int index) {
		// A row is deleted only when bid, userid, cid and mindex all match.
		db.delete(CartoonDatabaseHelper.QC_NOVEL_BOOKFLAG, "bid=? AND userid=? AND cid=? AND mindex=?",
				new String[] {String.valueOf(bid), String.valueOf(userId), String.valueOf(cid), String.valueOf(index)});
	}

	/**
	 * Creates the helper lazily under synchronization, using the application context so that no
	 * activity is held; the writable database is requested on each call.
	 */
	private static synchronized SQLiteDatabase flagDb(Context context) {
		if (flagDb == null) {
			flagDb = new CartoonDatabaseHelper(context.getApplicationContext());
		}
		return flagDb.getWritableDatabase();
	}

	// ---------------------------------------------------------------- 章节内容

	/**
	 * 读出章节目录（章节包解压后的目录）中的 content.json；没有或读不出时为 null
	 */
	public ArrayList<ParagraphBean> readChapterCache(String dir) {
		// A missing file returns null at once. A read error or malformed JSON is printed and also
		// returns null, and the reader is closed in every case.
		File file = new File(dir, CONTENT_FILE);
		if (!file.isFile()) {
			return null;
		}
		try {
			Reader in = new InputStreamReader(new FileInputStream(file), "UTF-8");
			try {
				return new Gson().fromJson(in, new TypeToken<ArrayList<ParagraphBean>>() {
				}.getType());
			} finally {
				in.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} catch (RuntimeException e) {
			e.printStackTrace();
			return null;
		}
	}
}
