// Part of the stand-in for the app's backend (see ApiServer): the comic page reader - the pages of a
// chapter (BookDetail/get_chapter_240; a locked chapter the user has not bought answers pop_data
// with an encrypted preview page instead of pages), buying chapters with coins (Pay/get_pay_ident,
// Pay/confirm_buy_chapter) and the recharge list shown when coins are short (Pay/goods_change),
// the book detail and share reward the reader asks for (BookDetail/book_detail, share_reward: the
// same answers as cartoon_detail and share_score), the reading reward (BookDetail/read_score), a
// chapter's comment count (BookComment/comment_count) and barrage comments on pages
// (BookDetail/danmu_list, danma_count, send_danmu).
// Tables: chapter_buys {userid, cid}, coin_spends {userid, bookid, coin, time}, auto_unlock {userid,
// bookid} (auto=1 on a purchase), pay_idents {ident, userid, time}, danmus {id, imgid, cid,
// comic_id, user_id, content, rgb, time}, task_done {userid, task_id 4, day} (the daily read
// task); read: comics, strips, users, comments, config.recharge_goods.
package cn.qualelor.cartoon.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

final class ReaderApi implements ApiServer.Area {

	/** The key the reader decodes preview page paths with (ImagePagerActivity.onPayRequired). */
	private static final String PREVIEW_KEY = "AES_KEY_PLACEHOLDER";
	/** The key of the strip reader (TiaomanReadActivity.onPayRequired), for the chapters of strips. */
	private static final String STRIP_PREVIEW_KEY = "AES_KEY_16_CHARS";
	private static final int PREVIEW_PAGES = 1;
	private static final int READ_TASK = 4;
	private static final int READ_SCORE = 5;
	private static final int DANMU_SCORE = 2;
	private static final int DANMU_MAX = 20;
	private static final int DANMU_PAGE = 20;
	private static final long IDENT_SECONDS = 600;

	@Override
	public void register(ApiServer.Routes r) {
		r.on("BookDetail", "get_chapter_240", ReaderApi::chapter);
		r.on("BookDetail", "book_detail", req -> ApiServer.dispatch(req, "/app/BookDetail/cartoon_detail"));
		r.on("BookDetail", "share_reward", req -> ApiServer.dispatch(req, "/app/BookDetail/share_score"));
		r.on("BookDetail", "read_score", ReaderApi::readScore);
		r.on("BookDetail", "danmu_list", ReaderApi::danmuList);
		r.on("BookDetail", "danma_count", ReaderApi::danmuCount);
		r.on("BookDetail", "send_danmu", ReaderApi::sendDanmu);
		r.on("BookComment", "comment_count", ReaderApi::commentCount);
		r.on("Pay", "get_pay_ident", ReaderApi::payIdent);
		r.on("Pay", "confirm_buy_chapter", ReaderApi::buy);
		r.on("Pay", "goods_change", ReaderApi::goods);
	}

	// ---- chapters ----

	/** A chapter and its book, found by cid among the comics and strips. */
	private static final class Found {
		final JsonObject book;
		final JsonObject chapter;

		Found(JsonObject book, JsonObject chapter) {
			this.book = book;
			this.chapter = chapter;
		}

		int cid() {
			return Store.num(chapter, "cid");
		}

		int bookid() {
			return Store.num(book, "bookid");
		}

		JsonArray pages() {
			JsonArray pages = chapter.getAsJsonArray("pages");
			return pages == null ? new JsonArray() : pages;
		}
	}

	private static Found find(int cid) {
		for (String table : new String[] { "comics", "strips" }) {
			for (JsonElement b : ApiServer.store().table(table)) {
				JsonArray chapters = b.getAsJsonObject().getAsJsonArray("chapters");
				for (int i = 0; chapters != null && i < chapters.size(); i++) {
					if (Store.num(chapters.get(i).getAsJsonObject(), "cid") == cid) {
						return new Found(b.getAsJsonObject(), chapters.get(i).getAsJsonObject());
					}
				}
			}
		}
		return null;
	}

	/** The chapter that has page image imgid, or null. */
	private static Found pageOwner(int imgid) {
		for (String table : new String[] { "comics", "strips" }) {
			for (JsonElement b : ApiServer.store().table(table)) {
				JsonArray chapters = b.getAsJsonObject().getAsJsonArray("chapters");
				for (int i = 0; chapters != null && i < chapters.size(); i++) {
					Found f = new Found(b.getAsJsonObject(), chapters.get(i).getAsJsonObject());
					if (hasPage(f, imgid)) {
						return f;
					}
				}
			}
		}
		return null;
	}

	private static Found chapterOf(int cid) {
		Found f = find(cid);
		if (f == null) {
			throw new Reply.Refusal(2, "章节不存在");
		}
		return f;
	}

	/** Lock types 0 (free) and 2 (limited free) are open to everyone; 1 and 4 until bought. */
	private static boolean open(Found f, int userid) {
		int lock = Store.num(f.chapter, "lock_type");
		return lock == 0 || lock == 2 || (userid > 0 && bought(userid, f.cid()));
	}

	private static boolean bought(int userid, int cid) {
		for (JsonObject row : MineApi.rows("chapter_buys", "userid", userid)) {
			if (Store.num(row, "cid") == cid) {
				return true;
			}
		}
		return false;
	}

	private static boolean hasPage(Found f, int imgid) {
		for (JsonElement p : f.pages()) {
			if (Store.num(p.getAsJsonObject(), "id") == imgid) {
				return true;
			}
		}
		return false;
	}

	private static JsonObject page(Found f, JsonObject p, String image) {
		JsonObject item = new JsonObject();
		item.addProperty("id", Store.num(p, "id"));
		item.addProperty("carid", f.cid());
		item.addProperty("image", image);
		String path = Store.str(p, "image");
		item.addProperty("size", String.valueOf(Png.size(path, 0)));
		item.addProperty("n_size", String.valueOf(Png.size(path, 1)));
		item.addProperty("l_size", String.valueOf(Png.size(path, 2)));
		return item;
	}

	/**
	 * The pages of chapter cid for the user: data{data:[{id, image}], is_reduce 0}; a locked chapter
	 * the user has not bought answers data{data:[], is_reduce 0, pop_data{coin, limit_coin, price,
	 * discount, discount_sale, is_auto, cur_tt, charge_end, lock_data{page, data:[preview]}}}, the
	 * preview page paths encrypted.
	 */
	private static JsonObject chapter(Request req) {
		Found f = chapterOf(req.num("cid", "chapterid"));
		int userid = req.num("userid");
		JsonArray pages = f.pages();
		JsonArray images = new JsonArray();
		JsonObject data = new JsonObject();
		data.addProperty("is_reduce", 0);
		if (open(f, userid)) {
			for (JsonElement p : pages) {
				images.add(page(f, p.getAsJsonObject(), Store.str(p.getAsJsonObject(), "image")));
			}
		} else {
			JsonObject user = userid > 0 ? ApiServer.store().find("users", "userid", userid) : null;
			JsonArray preview = new JsonArray();
			for (int i = 0; i < pages.size() && i < PREVIEW_PAGES; i++) {
				JsonObject p = pages.get(i).getAsJsonObject();
				preview.add(page(f, p, Secrets.seal(Store.str(p, "image"),
						ApiServer.store().find("strips", "bookid", f.bookid()) != null ? STRIP_PREVIEW_KEY : PREVIEW_KEY)));
			}
			JsonObject lock = new JsonObject();
			lock.addProperty("page", preview.size());
			lock.add("data", preview);
			JsonObject pop = new JsonObject();
			pop.addProperty("coin", user == null ? 0 : Store.num(user, "coins"));
			pop.addProperty("limit_coin", user == null ? 0 : Store.num(user, "limit_coin"));
			pop.addProperty("price", Store.num(f.chapter, "price"));
			pop.addProperty("discount", 1);
			pop.addProperty("discount_sale", 0);
			pop.addProperty("is_auto", userid > 0 && autoUnlock(userid, f.bookid()) ? 1 : 0);
			pop.addProperty("cur_tt", Store.now());
			pop.addProperty("charge_end", 0);
			pop.add("lock_data", lock);
			data.add("pop_data", pop);
		}
		data.add("data", images);
		return Reply.ok(data);
	}

	private static boolean autoUnlock(int userid, int bookid) {
		for (JsonObject row : MineApi.rows("auto_unlock", "userid", userid)) {
			if (Store.num(row, "bookid") == bookid) {
				return true;
			}
		}
		return false;
	}

	// ---- buying chapters ----

	/** en_secrt (encrypted {userid}) -> data{pay_ident}: a one-time purchase identity, encrypted. */
	private static JsonObject payIdent(Request req) {
		JsonObject user = MineApi.user(req);
		Secrets.Opened secret = Secrets.open(req.str("en_secrt"));
		int userid = Store.num(user, "userid");
		if (Store.num(secret.json, "userid") != userid) {
			throw new Reply.Refusal(3, "身份校验失败");
		}
		String ident = UUID.randomUUID().toString().replace("-", "");
		JsonObject row = new JsonObject();
		row.addProperty("ident", ident);
		row.addProperty("userid", userid);
		row.addProperty("time", Store.now());
		ApiServer.store().table("pay_idents").add(row);
		JsonObject data = new JsonObject();
		data.addProperty("pay_ident", Secrets.seal(ident, secret.key));
		return Reply.ok(data);
	}

	/** Uses up the user's purchase identity; refused when it is unknown, used or too old. */
	static void takeIdent(int userid, String ident) {
		JsonArray table = ApiServer.store().table("pay_idents");
		for (int i = 0; i < table.size(); i++) {
			JsonObject row = table.get(i).getAsJsonObject();
			if (Store.num(row, "userid") == userid && Store.str(row, "ident").equals(ident)) {
				table.remove(i);
				if (Store.now() - Store.num(row, "time") <= IDENT_SECONDS) {
					return;
				}
				break;
			}
		}
		throw new Reply.Refusal(3, "购买凭证无效，请重试");
	}

	/** The cids of the request: cid is a JSON array of chapters ({cid, ...}) or of ids, or one id. */
	private static List<Integer> cids(Request req) {
		List<Integer> list = new ArrayList<Integer>();
		String raw = req.str("cid");
		try {
			JsonElement e = new JsonParser().parse(raw);
			if (e.isJsonArray()) {
				for (JsonElement item : e.getAsJsonArray()) {
					list.add(item.isJsonObject() ? Store.num(item.getAsJsonObject(), "cid") : item.getAsInt());
				}
				return list;
			}
		} catch (RuntimeException notJson) {
			// one plain id
		}
		if (req.num("cid") > 0) {
			list.add(req.num("cid"));
		}
		return list;
	}

	/**
	 * Buys the chapters (cid) with the user's coins, limit_coin first: en_secrt (encrypted
	 * {pay_ident}), auto 1 also turns on auto-unlock for the book. data{cid:[bought]}. Too few
	 * coins: code 1; nothing left to buy (every chapter given is open, or none given): code 23.
	 */
	private static JsonObject buy(Request req) {
		JsonObject user = MineApi.user(req);
		int userid = Store.num(user, "userid");
		Secrets.Opened secret = Secrets.open(req.str("en_secrt"));
		takeIdent(userid, Store.str(secret.json, "pay_ident"));
		List<Found> toBuy = new ArrayList<Found>();
		int price = 0;
		for (int cid : cids(req)) {
			Found f = find(cid);
			if (f != null && !open(f, userid)) {
				toBuy.add(f);
				price += Store.num(f.chapter, "price");
			}
		}
		if (toBuy.isEmpty()) {
			throw new Reply.Refusal(23, "已购买");
		}
		int limit = Store.num(user, "limit_coin");
		int coins = Store.num(user, "coins");
		if (limit + coins < price) {
			throw new Reply.Refusal(1, "书币不足，请先充值");
		}
		int fromLimit = Math.min(limit, price);
		user.addProperty("limit_coin", limit - fromLimit);
		user.addProperty("coins", coins - (price - fromLimit));
		JsonArray cids = new JsonArray();
		for (Found f : toBuy) {
			JsonObject buy = new JsonObject();
			buy.addProperty("userid", userid);
			buy.addProperty("cid", f.cid());
			ApiServer.store().table("chapter_buys").add(buy);
			JsonObject spend = new JsonObject();
			spend.addProperty("userid", userid);
			spend.addProperty("bookid", f.bookid());
			spend.addProperty("coin", Store.num(f.chapter, "price"));
			spend.addProperty("time", Store.now());
			ApiServer.store().table("coin_spends").add(spend);
			if (req.num("auto") == 1 && !autoUnlock(userid, f.bookid())) {
				JsonObject auto = new JsonObject();
				auto.addProperty("userid", userid);
				auto.addProperty("bookid", f.bookid());
				ApiServer.store().table("auto_unlock").add(auto);
			}
			cids.add(f.cid());
		}
		JsonObject data = new JsonObject();
		data.add("cid", cids);
		return Reply.ok(data);
	}

	/** The recharge choices: data{extra_ratio, data:[{coin, price, ...}]} from config.recharge_goods. */
	private static JsonObject goods(Request req) {
		MineApi.user(req);
		JsonObject data = new JsonObject();
		data.addProperty("extra_ratio", 0);
		JsonArray goods = ApiServer.store().config().getAsJsonArray("recharge_goods");
		data.add("data", goods == null ? new JsonArray() : goods);
		return Reply.ok(data);
	}

	// ---- reading reward ----

	/**
	 * Reading a comic (bid): the first read of the day does the daily read task and earns
	 * READ_SCORE points, data{get_score{add_score, add_exp, exp_lv_id, time}}; later reads get
	 * empty data.
	 */
	private static JsonObject readScore(Request req) {
		JsonObject user = MineApi.user(req);
		int userid = Store.num(user, "userid");
		if (ApiServer.store().find("comics", "bookid", req.num("bid")) == null
				&& ApiServer.store().find("strips", "bookid", req.num("bid")) == null) {
			throw new Reply.Refusal(2, "作品不存在");
		}
		String today = MineApi.today().toString();
		for (JsonObject row : MineApi.rows("task_done", "userid", userid)) {
			if (Store.num(row, "task_id") == READ_TASK && today.equals(Store.str(row, "day"))) {
				return Reply.ok();
			}
		}
		JsonObject done = new JsonObject();
		done.addProperty("userid", userid);
		done.addProperty("task_id", READ_TASK);
		done.addProperty("day", today);
		ApiServer.store().table("task_done").add(done);
		MineApi.addScore(user, READ_SCORE, "阅读漫画");
		JsonObject data = new JsonObject();
		data.add("get_score", score(user, READ_SCORE));
		return Reply.ok(data);
	}

	private static JsonObject score(JsonObject user, int points) {
		JsonObject score = new JsonObject();
		score.addProperty("add_score", String.valueOf(points));
		score.addProperty("add_exp", String.valueOf(points));
		score.addProperty("exp_lv_id", Store.num(UserApi.levelOf(user), "exp_lv_id"));
		score.addProperty("time", Store.now());
		return score;
	}

	/** data{comment_num}: the comments on chapter chapterid of book bookid. */
	private static JsonObject commentCount(Request req) {
		int bookid = req.num("bookid", "bid");
		int chapter = req.num("chapterid", "cid");
		int n = 0;
		for (JsonObject c : MineApi.rows("comments", "bookid", bookid)) {
			if (Store.num(c, "chapterid") == chapter) {
				n++;
			}
		}
		JsonObject data = new JsonObject();
		data.addProperty("comment_num", String.valueOf(n));
		return Reply.ok(data);
	}

	// ---- barrage comments (danmu) on a page image ----

	private static JsonObject danmuItem(JsonObject row) {
		JsonObject item = new JsonObject();
		for (String field : new String[] { "id", "user_id", "cid", "comic_id", "imgid", "rgb", "time" }) {
			item.addProperty(field, row.get(field).getAsLong());
		}
		item.addProperty("content", Store.str(row, "content"));
		return item;
	}

	/** The barrage of page image cid after id endid, oldest first, count (20) at most: data[]. */
	private static JsonObject danmuList(Request req) {
		int imgid = req.num("cid", "imgid");
		int after = req.num("endid");
		int max = req.num("count") > 0 ? req.num("count") : DANMU_PAGE;
		JsonArray list = new JsonArray();
		for (JsonObject row : MineApi.rows("danmus", "imgid", imgid)) {
			if (Store.num(row, "id") > after && list.size() < max) {
				list.add(danmuItem(row));
			}
		}
		return Reply.ok(list);
	}

	/** data{row_sum}: how many barrage comments page image cid has. */
	private static JsonObject danmuCount(Request req) {
		JsonObject data = new JsonObject();
		data.addProperty("row_sum", MineApi.rows("danmus", "imgid", req.num("cid", "imgid")).size());
		return Reply.ok(data);
	}

	/**
	 * A barrage comment of the user (userid) on page image imgid: content (1 to DANMU_MAX
	 * characters), rgb. The first of the day earns DANMU_SCORE points: data{id, get_score}.
	 */
	private static JsonObject sendDanmu(Request req) {
		JsonObject user = MineApi.user(req);
		int userid = Store.num(user, "userid");
		String content = req.str("content").trim();
		if (content.length() == 0 || content.length() > DANMU_MAX) {
			throw new Reply.Refusal(6, "弹幕为1到" + DANMU_MAX + "个字");
		}
		int imgid = req.num("imgid");
		Found f = pageOwner(imgid);
		if (f == null) {
			throw new Reply.Refusal(2, "图片不存在");
		}
		boolean firstToday = true;
		for (JsonObject row : MineApi.rows("danmus", "user_id", userid)) {
			if (MineApi.dayOf(Store.num(row, "time")).equals(MineApi.today())) {
				firstToday = false;
			}
		}
		JsonObject row = new JsonObject();
		row.addProperty("id", ApiServer.store().nextId("danmus", "id"));
		row.addProperty("imgid", imgid);
		row.addProperty("cid", f.cid());
		row.addProperty("comic_id", f.bookid());
		row.addProperty("user_id", userid);
		row.addProperty("content", content);
		row.addProperty("rgb", req.num("rgb"));
		row.addProperty("time", Store.now());
		ApiServer.store().table("danmus").add(row);
		JsonObject data = new JsonObject();
		data.addProperty("id", Store.num(row, "id"));
		if (firstToday) {
			MineApi.addScore(user, DANMU_SCORE, "发弹幕");
			data.add("get_score", score(user, DANMU_SCORE));
		}
		return Reply.ok(data);
	}
}
