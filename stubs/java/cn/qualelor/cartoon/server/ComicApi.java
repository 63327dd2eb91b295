// Part of the stand-in for the app's backend (see ApiServer): the comic detail page and what hangs
// off it - BookDetail (detail, chapter catalog, authors and following them, similar books,
// announcements, ratings and reviews, share rule and share reward), the fans' coin ranking
// (Pay coin_rank / contribution_rank / book_coin_rank / coin_give_info, coin_give_list), the detail and read-finish
// ad slots (LogicCommon/ad_info), the read-finish reward switch (Task/read_finish_reward), the
// detail's comment preview (BookComment/top_comments) and circle posts (Square/circle_work_list),
// and the shelf's "seen" mark the detail sends (BookShelf/collect_book, answered by hit_collect).
// Books are the rows of comics and strips. Tables: book_scores {cid, bookid, userid, score 1-10
// (= 2 x stars: the app rates with 1-5 stars, the home lists show the 10-point average), content,
// add_time}, score_praises {cid, userid}, score_reports {cid, userid, type, time},
// book_announcements {pid, bookid, title, type, value}, ad_slots {type_map, id, title, type, value,
// thumb}, share_rewards {userid, day}, recommend_batches {userid, bookid, offset}; read:
// coin_spends {userid, bookid, coin, time[, goods_name, goods_count]}, fans_medals, follows,
// chapter_buys {userid, cid} (bought chapters, lock_type 3), comments, circles, book_meta.
package cn.qualelor.cartoon.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class ComicApi implements ApiServer.Area {

	private static final int SCORE_PAGE = 10;
	private static final int RANK_PAGE = 20;
	private static final int SIMILAR = 3;
	private static final int SHARE_SCORE = 5;
	private static final int REVIEW_MAX = 140;

	@Override
	public void register(ApiServer.Routes r) {
		r.on("BookDetail", "url_book_detail", ComicApi::detail);
		r.on("BookDetail", "cartoon_detail", ComicApi::detail);
		r.on("BookDetail", "get_chapter_list240", ComicApi::chapters);
		r.on("BookDetail", "book_authors", ComicApi::authors);
		r.on("BookDetail", "follow_author", req -> MineApi.follow(req, true));
		r.on("BookDetail", "unfollow_author", req -> MineApi.follow(req, false));
		r.on("BookDetail", "recommend", ComicApi::similar);
		r.on("BookDetail", "book_announcements", ComicApi::announcements);
		r.on("BookDetail", "cartoon_score", ComicApi::scoreInfo);
		r.on("BookDetail", "book_score_info", ComicApi::scoreInfo);
		r.on("BookDetail", "book_user_score", ComicApi::scoreInfo);
		r.on("BookDetail", "score", ComicApi::rate);
		r.on("BookDetail", "score_submit", req -> review(req, false));
		r.on("BookDetail", "score_update", req -> review(req, true));
		r.on("BookDetail", "score_detail", ComicApi::scoreDetail);
		r.on("BookDetail", "score_list", ComicApi::scoreList);
		r.on("BookDetail", "score_praise", ComicApi::praise);
		r.on("BookDetail", "score_report", ComicApi::report);
		r.on("BookDetail", "url_share_rule", ComicApi::shareRule);
		r.on("BookDetail", "share_rule", ComicApi::shareRule);
		r.on("BookDetail", "url_share_success", ComicApi::shareReward);
		r.on("BookDetail", "share_score", ComicApi::shareReward);
		r.on("Pay", "coin_rank", ComicApi::coinRank);
		r.on("Pay", "contribution_rank", ComicApi::coinRank);
		r.on("Pay", "book_coin_rank", ComicApi::coinRank);
		r.on("Pay", "coin_give_info", ComicApi::giveInfo);
		r.on("Pay", "coin_give_list", ComicApi::giveInfo);
		r.on("LogicCommon", "ad_info", ComicApi::ad);
		r.on("Task", "read_finish_reward", ComicApi::rewardSwitch);
		r.on("BookComment", "top_comments", ComicApi::topComments);
		r.on("Square", "circle_work_list", ComicApi::circlePosts);
		r.on("BookShelf", "collect_book", req -> forward(req, "BookShelf", "hit_collect", "userid", "bid"));
	}

	// ---- the book ----

	/** The comic or strip bookid (bookid or id); refused with code 2 when there is none. */
	private static JsonObject book(Request req) {
		int bid = req.num("bookid", "book_id", "bid", "id");
		JsonObject book = ApiServer.store().find("comics", "bookid", bid);
		if (book == null) {
			book = ApiServer.store().find("strips", "bookid", bid);
		}
		if (book == null) {
			throw new Reply.Refusal(2, "作品不存在");
		}
		return book;
	}

	private static int bid(JsonObject book) {
		return Store.num(book, "bookid");
	}

	/** The detail of the book as CartoonBookDetailInfo reads it. */
	private static JsonObject detail(Request req) {
		JsonObject book = book(req);
		int bid = bid(book);
		JsonObject meta = ApiServer.store().find("book_meta", "bookid", bid);
		if (meta == null) {
			meta = new JsonObject();
		}
		JsonObject d = new JsonObject();
		d.addProperty("id", bid);
		d.addProperty("bookid", bid);
		d.addProperty("title", Store.str(book, "title"));
		String thumb = ApiServer.image(Store.str(book, "thumb"));
		d.addProperty("thumb", thumb);
		d.addProperty("thumb_large", thumb);
		d.addProperty("thumb_2", thumb);
		d.addProperty("author", Store.str(book, "author"));
		d.addProperty("author_userid", Store.num(book, "author_userid"));
		d.addProperty("description", Store.str(book, "description"));
		JsonArray labels = new JsonArray();
		if (book.has("label")) {
			JsonObject label = new JsonObject();
			label.addProperty("label_id", SearchApi.labelId(Store.str(book, "label")));
			label.addProperty("labelname", Store.str(book, "label"));
			labels.add(label);
		}
		d.add("label", labels);
		d.addProperty("view_type", Store.num(book, "view_type"));
		d.addProperty("state", Store.num(meta, "state"));
		d.addProperty("gx_type", Store.num(meta, "gx_type"));
		d.addProperty("tag_name", Store.str(meta, "tag_name"));
		int hits = Store.num(meta, "hits") + MineApi.rows("read_history", "bid", bid).size();
		d.addProperty("hit_num", hits);
		d.addProperty("views", String.valueOf(hits));
		d.addProperty("comment_num", MineApi.rows("comments", "bookid", bid).size());
		Map<Integer, Integer> coins = coinsByUser(bid);
		d.addProperty("total_give_num", String.valueOf(coins.size()));
		d.addProperty("contribute", sum(coins));
		d.addProperty("average_score", average(bid));
		d.addProperty("get_coin", 1);
		d.addProperty("lock_type", 0);
		d.addProperty("sale_des", "");
		d.addProperty("thid", circleOf(bid));
		d.addProperty("cdn", ApiServer.imageRoot());
		JsonArray chapters = book.getAsJsonArray("chapters");
		if (chapters != null && chapters.size() > 0) {
			d.addProperty("update_chapter_name", Store.str(chapters.get(chapters.size() - 1).getAsJsonObject(), "name"));
		}
		d.addProperty("updatetime", Store.num(book, "updatetime"));
		return Reply.ok(d);
	}

	/** The circle tied to the book (circles.relation_type 0), 0 when none. */
	private static int circleOf(int bid) {
		for (JsonElement e : ApiServer.store().table("circles")) {
			JsonObject c = e.getAsJsonObject();
			if (Store.num(c, "relation_type") == 0 && Store.num(c, "relation_id") == bid) {
				return Store.num(c, "thid");
			}
		}
		return 0;
	}

	/**
	 * The catalog: data{cdn, lock_type, data:[chapter]}; a locked chapter the user bought
	 * (chapter_buys) shows as bought (lock_type 3).
	 */
	private static JsonObject chapters(Request req) {
		JsonObject book = book(req);
		int userid = req.num("userid");
		JsonArray list = new JsonArray();
		JsonArray chapters = book.getAsJsonArray("chapters");
		long time = Store.num(book, "updatetime");
		for (int i = 0; chapters != null && i < chapters.size(); i++) {
			JsonObject ch = chapters.get(i).getAsJsonObject();
			int cid = Store.num(ch, "cid");
			int lock = Store.num(ch, "lock_type");
			if (lock != 0 && userid > 0 && bought(userid, cid)) {
				lock = 3;
			}
			JsonArray pages = ch.getAsJsonArray("pages");
			JsonObject item = new JsonObject();
			item.addProperty("cid", cid);
			item.addProperty("bid", bid(book));
			item.addProperty("name", Store.str(ch, "name"));
			item.addProperty("lock_type", lock);
			item.addProperty("price", Store.num(ch, "price"));
			item.addProperty("thumb", pages != null && pages.size() > 0 ? Store.str(pages.get(0).getAsJsonObject(), "image") : "");
			item.addProperty("time", time > 0 ? new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(new Date(time * 1000)) : "");
			item.addProperty("page", i + 1);
			long[] size = new long[3];
			for (int k = 0; pages != null && k < pages.size(); k++) {
				for (int q = 0; q < 3; q++) {
					size[q] += Png.size(Store.str(pages.get(k).getAsJsonObject(), "image"), q);
				}
			}
			item.addProperty("size", size[0]);
			item.addProperty("n_size", size[1]);
			item.addProperty("l_size", size[2]);
			item.addProperty("comment_nums", MineApi.rows("comments", "chapterid", cid).size());
			item.addProperty("unlock_schedule", 0);
			list.add(item);
		}
		JsonObject data = new JsonObject();
		data.addProperty("cdn", ApiServer.imageRoot());
		data.addProperty("lock_type", 0);
		data.add("data", list);
		return Reply.ok(data);
	}

	private static boolean bought(int userid, int cid) {
		for (JsonObject row : MineApi.rows("chapter_buys", "userid", userid)) {
			if (Store.num(row, "cid") == cid) {
				return true;
			}
		}
		return false;
	}

	/** The book's author: data[{author_id, author_userid, author, head, is_concern}]. */
	private static JsonObject authors(Request req) {
		JsonObject book = book(req);
		int author = Store.num(book, "author_userid");
		JsonArray list = new JsonArray();
		JsonObject user = ApiServer.store().find("users", "userid", author);
		if (user != null) {
			JsonObject item = new JsonObject();
			item.addProperty("author_id", String.valueOf(author));
			item.addProperty("author_userid", author);
			item.addProperty("author", Store.str(book, "author"));
			item.addProperty("head", ApiServer.image(Store.str(user, "head")));
			item.addProperty("is_concern", MineApi.following(req.num("userid"), author) ? 1 : 0);
			list.add(item);
		}
		return Reply.ok(list);
	}

	/**
	 * BookDetail/get_author_books for a comic or strip (bid): the author's other comics and strips
	 * (all of them; with except 0 the book itself too), data{end 0, data:[list items]}.
	 */
	static JsonObject authorBooks(Request req) {
		JsonObject book = book(req);
		boolean except = req.num("except") != 0;
		JsonArray list = new JsonArray();
		for (String table : new String[] { "comics", "strips" }) {
			for (JsonElement e : ApiServer.store().table(table)) {
				JsonObject o = e.getAsJsonObject();
				if (Store.str(o, "author").equals(Store.str(book, "author")) && !(except && bid(o) == bid(book))) {
					list.add(listItem(o));
				}
			}
		}
		JsonObject data = new JsonObject();
		data.addProperty("end", 0);
		data.add("data", list);
		return Reply.ok(data);
	}

	/**
	 * Similar books, SIMILAR at a time: the other comics and strips, same label first; each request
	 * of a user moves on to the next batch ("换一批").
	 */
	private static JsonObject similar(Request req) {
		final JsonObject book = book(req);
		List<JsonObject> others = new ArrayList<JsonObject>();
		for (String table : new String[] { "comics", "strips" }) {
			for (JsonElement e : ApiServer.store().table(table)) {
				if (bid(e.getAsJsonObject()) != bid(book)) {
					others.add(e.getAsJsonObject());
				}
			}
		}
		Collections.sort(others, new Comparator<JsonObject>() {
			@Override
			public int compare(JsonObject a, JsonObject b) {
				return Boolean.compare(!sameLabel(a), !sameLabel(b));
			}

			private boolean sameLabel(JsonObject o) {
				return Store.str(o, "label").equals(Store.str(book, "label"));
			}
		});
		JsonObject batch = null;
		for (JsonObject row : MineApi.rows("recommend_batches", "userid", req.num("userid"))) {
			if (Store.num(row, "bookid") == bid(book)) {
				batch = row;
			}
		}
		if (batch == null) {
			batch = new JsonObject();
			batch.addProperty("userid", req.num("userid"));
			batch.addProperty("bookid", bid(book));
			batch.addProperty("offset", 0);
			ApiServer.store().table("recommend_batches").add(batch);
		}
		int offset = others.isEmpty() ? 0 : Store.num(batch, "offset") % others.size();
		JsonArray list = new JsonArray();
		for (int i = 0; i < Math.min(SIMILAR, others.size()); i++) {
			list.add(listItem(others.get((offset + i) % others.size())));
		}
		batch.addProperty("offset", offset + SIMILAR);
		JsonObject data = new JsonObject();
		data.addProperty("end", "0");
		data.add("data", list);
		return Reply.ok(data);
	}

	/** A book in a list (CartoonBookDetailInfo fields the cards read). */
	private static JsonObject listItem(JsonObject book) {
		JsonObject item = MineApi.bookItem(book);
		item.addProperty("id", bid(book));
		JsonArray labels = new JsonArray();
		if (book.has("label")) {
			JsonObject label = new JsonObject();
			label.addProperty("labelname", Store.str(book, "label"));
			labels.add(label);
		}
		item.add("label", labels);
		JsonObject meta = ApiServer.store().find("book_meta", "bookid", bid(book));
		item.addProperty("state", meta == null ? 0 : Store.num(meta, "state"));
		item.addProperty("gx_type", meta == null ? 0 : Store.num(meta, "gx_type"));
		item.addProperty("average_score", average(bid(book)));
		return item;
	}

	private static JsonObject announcements(Request req) {
		JsonArray list = new JsonArray();
		for (JsonObject row : MineApi.rows("book_announcements", "bookid", bid(book(req)))) {
			list.add(row);
		}
		return Reply.ok(list);
	}

	// ---- ratings and reviews ----

	private static List<JsonObject> scores(int bid) {
		return MineApi.rows("book_scores", "bookid", bid);
	}

	private static JsonObject scoreOf(int bid, int userid) {
		for (JsonObject row : scores(bid)) {
			if (Store.num(row, "userid") == userid) {
				return row;
			}
		}
		return null;
	}

	/** Stars (1-5) of a stored 10-point score. */
	private static int stars(JsonObject row) {
		return (Store.num(row, "score") + 1) / 2;
	}

	/** The average in stars with one decimal, "0.0" when nobody rated the book. */
	private static String average(int bid) {
		List<JsonObject> rows = scores(bid);
		double sum = 0;
		for (JsonObject row : rows) {
			sum += Store.num(row, "score");
		}
		return String.format(Locale.US, "%.1f", rows.isEmpty() ? 0 : sum / rows.size() / 2);
	}

	/**
	 * CartoonScoreBean {title, thumb, average_score, grade_num, score, is_grade} for the user, with
	 * total_score (the stars of all ratings) for the score dialog.
	 */
	private static JsonObject scoreInfo(Request req) {
		JsonObject book = book(req);
		int bid = bid(book);
		JsonObject mine = scoreOf(bid, req.num("userid"));
		int total = 0;
		for (JsonObject row : scores(bid)) {
			total += stars(row);
		}
		JsonObject data = new JsonObject();
		data.addProperty("title", Store.str(book, "title"));
		data.addProperty("thumb", ApiServer.image(Store.str(book, "thumb")));
		data.addProperty("average_score", average(bid));
		data.addProperty("grade_num", String.valueOf(scores(bid).size()));
		data.addProperty("total_score", total);
		data.addProperty("score", mine == null ? 0 : stars(mine));
		data.addProperty("is_grade", mine == null ? 0 : 1);
		return Reply.ok(data);
	}

	/** A rating of 1-5 stars (star or score) by a signed-in user who has not rated the book. */
	private static JsonObject newScore(Request req, String content) {
		int userid = Store.num(MineApi.user(req), "userid");
		int bid = bid(book(req));
		int stars = req.num("star", "score");
		if (stars < 1 || stars > 5) {
			throw new Reply.Refusal(6, "评分为1到5星");
		}
		if (scoreOf(bid, userid) != null) {
			throw new Reply.Refusal(10, "你已经评过分啦");
		}
		JsonObject row = new JsonObject();
		row.addProperty("cid", ApiServer.store().nextId("book_scores", "cid"));
		row.addProperty("bookid", bid);
		row.addProperty("userid", userid);
		row.addProperty("score", stars * 2);
		row.addProperty("content", content);
		row.addProperty("add_time", Store.now());
		ApiServer.store().table("book_scores").add(row);
		return row;
	}

	/** The score dialog: data{total_score, grade_num, average_score} after the rating. */
	private static JsonObject rate(Request req) {
		JsonObject row = newScore(req, "");
		JsonObject info = scoreInfo(req).getAsJsonObject("data");
		JsonObject data = new JsonObject();
		data.addProperty("total_score", Store.num(info, "total_score"));
		data.addProperty("grade_num", Store.num(info, "grade_num"));
		data.addProperty("average_score", Double.parseDouble(Store.str(info, "average_score")));
		data.addProperty("score", stars(row));
		return Reply.ok(data);
	}

	/** A rating with its review text (ScoreSendActivity); update changes the user's own rating. */
	private static JsonObject review(Request req, boolean update) {
		String content = req.str("content").trim();
		if (content.length() > REVIEW_MAX) {
			throw new Reply.Refusal(6, "评论最多" + REVIEW_MAX + "字");
		}
		if (!update) {
			newScore(req, content);
			return Reply.ok();
		}
		int userid = Store.num(MineApi.user(req), "userid");
		JsonObject row = scoreOf(bid(book(req)), userid);
		if (row == null) {
			throw new Reply.Refusal(2, "你还没有评过分");
		}
		int stars = req.num("score");
		if (stars < 1 || stars > 5) {
			throw new Reply.Refusal(6, "评分为1到5星");
		}
		row.addProperty("score", stars * 2);
		row.addProperty("content", content);
		row.addProperty("add_time", Store.now());
		return Reply.ok();
	}

	/** A rating as ScoreDetailBean / ScoreItemDetailBean read it, for the viewer. */
	private static JsonObject scoreItem(JsonObject row, int viewer, boolean supportText) {
		int cid = Store.num(row, "cid");
		JsonObject user = ApiServer.store().find("users", "userid", Store.num(row, "userid"));
		int support = MineApi.rows("score_praises", "cid", cid).size();
		JsonObject item = new JsonObject();
		item.addProperty("cid", cid);
		item.addProperty("userid", Store.num(row, "userid"));
		item.addProperty("nickname", user == null ? "" : Store.str(user, "nickname"));
		item.addProperty("head", user == null ? "" : ApiServer.image(Store.str(user, "head")));
		item.addProperty("score", stars(row));
		item.addProperty("content", Store.str(row, "content"));
		item.addProperty("add_time", Store.num(row, "add_time"));
		if (supportText) {
			item.addProperty("support", String.valueOf(support));
		} else {
			item.addProperty("support", support);
		}
		item.addProperty("is_parise", praised(cid, viewer) ? 1 : 0);
		return item;
	}

	private static boolean praised(int cid, int userid) {
		for (JsonObject p : MineApi.rows("score_praises", "cid", cid)) {
			if (Store.num(p, "userid") == userid) {
				return true;
			}
		}
		return false;
	}

	/** The rating of userid on book_id, as seen by login_userid. */
	private static JsonObject scoreDetail(Request req) {
		JsonObject row = scoreOf(bid(book(req)), req.num("userid"));
		if (row == null) {
			throw new Reply.Refusal(2, "评分不存在");
		}
		return Reply.ok(scoreItem(row, req.num("login_userid"), true));
	}

	/**
	 * The ratings of a book from start, SCORE_PAGE at a time: sort 0 most praised first, 1 newest
	 * first; end is where the next page starts.
	 */
	private static JsonObject scoreList(Request req) {
		int bid = bid(book(req));
		final int viewer = req.num("userid");
		List<JsonObject> rows = new ArrayList<JsonObject>(scores(bid));
		final boolean newest = req.num("sort") == 1;
		Collections.sort(rows, new Comparator<JsonObject>() {
			@Override
			public int compare(JsonObject a, JsonObject b) {
				if (!newest) {
					int byPraise = Integer.compare(MineApi.rows("score_praises", "cid", Store.num(b, "cid")).size(),
							MineApi.rows("score_praises", "cid", Store.num(a, "cid")).size());
					if (byPraise != 0) {
						return byPraise;
					}
				}
				return Long.compare(Store.num(b, "add_time"), Store.num(a, "add_time"));
			}
		});
		int start = Math.max(0, req.num("start"));
		JsonArray list = new JsonArray();
		for (int i = start; i < rows.size() && list.size() < SCORE_PAGE; i++) {
			list.add(scoreItem(rows.get(i), viewer, false));
		}
		JsonObject data = new JsonObject();
		data.addProperty("end", start + list.size());
		data.add("data", list);
		return Reply.ok(data);
	}

	private static JsonObject rating(int cid) {
		JsonObject row = ApiServer.store().find("book_scores", "cid", cid);
		if (row == null) {
			throw new Reply.Refusal(2, "评分不存在");
		}
		return row;
	}

	/** type 1 praises the rating commentid, 0 takes the praise back: data{type, support}. */
	private static JsonObject praise(Request req) {
		int userid = Store.num(MineApi.user(req), "userid");
		int cid = Store.num(rating(req.num("commentid")), "cid");
		boolean on = req.num("type") == 1;
		JsonArray praises = ApiServer.store().table("score_praises");
		for (Iterator<JsonElement> it = praises.iterator(); it.hasNext();) {
			JsonObject p = it.next().getAsJsonObject();
			if (Store.num(p, "cid") == cid && Store.num(p, "userid") == userid) {
				it.remove();
			}
		}
		if (on) {
			JsonObject p = new JsonObject();
			p.addProperty("cid", cid);
			p.addProperty("userid", userid);
			praises.add(p);
		}
		JsonObject data = new JsonObject();
		data.addProperty("type", on ? 1 : 0);
		data.addProperty("support", MineApi.rows("score_praises", "cid", cid).size());
		return Reply.ok(data);
	}

	/** A report of the rating commentid with reason type, once per user. */
	private static JsonObject report(Request req) {
		int userid = Store.num(MineApi.user(req), "userid");
		int cid = Store.num(rating(req.num("commentid")), "cid");
		for (JsonObject r : MineApi.rows("score_reports", "cid", cid)) {
			if (Store.num(r, "userid") == userid) {
				throw new Reply.Refusal(10, "你已经举报过了");
			}
		}
		JsonObject r = new JsonObject();
		r.addProperty("cid", cid);
		r.addProperty("userid", userid);
		r.addProperty("type", req.num("type"));
		r.addProperty("time", Store.now());
		ApiServer.store().table("score_reports").add(r);
		return Reply.ok();
	}

	// ---- sharing ----

	private static boolean sharedToday(int userid) {
		String today = MineApi.today().toString();
		for (JsonObject row : MineApi.rows("share_rewards", "userid", userid)) {
			if (today.equals(Store.str(row, "day"))) {
				return true;
			}
		}
		return false;
	}

	/** data{prize}: 1 while the signed-in user's first share of the day is still to come. */
	private static JsonObject shareRule(Request req) {
		int userid = req.num("userid");
		JsonObject data = new JsonObject();
		data.addProperty("prize", userid > 0 && ApiServer.store().find("users", "userid", userid) != null
				&& !sharedToday(userid) ? 1 : 0);
		return Reply.ok(data);
	}

	/**
	 * A share of the book: the first of the day earns SHARE_SCORE points, answered as
	 * data{get_coins, get_score{add_score, add_exp, exp_lv_id}}; later shares get empty data.
	 */
	private static JsonObject shareReward(Request req) {
		JsonObject user = MineApi.user(req);
		book(req);
		int userid = Store.num(user, "userid");
		if (sharedToday(userid)) {
			return Reply.ok();
		}
		JsonObject row = new JsonObject();
		row.addProperty("userid", userid);
		row.addProperty("day", MineApi.today().toString());
		ApiServer.store().table("share_rewards").add(row);
		MineApi.addScore(user, SHARE_SCORE, "分享作品");
		JsonObject score = new JsonObject();
		score.addProperty("add_score", SHARE_SCORE);
		score.addProperty("add_exp", SHARE_SCORE);
		score.addProperty("exp_lv_id", String.valueOf(Store.num(UserApi.levelOf(user), "exp_lv_id")));
		JsonObject data = new JsonObject();
		data.addProperty("get_coins", 0);
		data.add("get_score", score);
		return Reply.ok(data);
	}

	// ---- fans' coins ----

	/** Coins given to the book per user, most first. */
	private static Map<Integer, Integer> coinsByUser(int bid) {
		final Map<Integer, Integer> coins = new HashMap<Integer, Integer>();
		for (JsonObject row : MineApi.rows("coin_spends", "bookid", bid)) {
			int userid = Store.num(row, "userid");
			Integer had = coins.get(userid);
			coins.put(userid, (had == null ? 0 : had) + Store.num(row, "coin"));
		}
		List<Integer> users = new ArrayList<Integer>(coins.keySet());
		Collections.sort(users, new Comparator<Integer>() {
			@Override
			public int compare(Integer a, Integer b) {
				return coins.get(b) - coins.get(a);
			}
		});
		Map<Integer, Integer> sorted = new LinkedHashMap<Integer, Integer>();
		for (Integer u : users) {
			sorted.put(u, coins.get(u));
		}
		return sorted;
	}

	private static int sum(Map<Integer, Integer> coins) {
		int total = 0;
		for (int c : coins.values()) {
			total += c;
		}
		return total;
	}

	private static JsonObject rankRow(int bid, int userid, int coins, int rank) {
		JsonObject user = ApiServer.store().find("users", "userid", userid);
		JsonObject row = new JsonObject();
		row.addProperty("userid", userid);
		row.addProperty("nickname", user == null ? "" : Store.str(user, "nickname"));
		row.addProperty("head", user == null ? "" : ApiServer.image(Store.str(user, "head")));
		String title = "";
		for (JsonObject medal : MineApi.rows("fans_medals", "userid", userid)) {
			if (Store.num(medal, "bookid") == bid) {
				title = Store.str(medal, "cur_title");
			}
		}
		row.addProperty("cur_title", title);
		row.addProperty("contribute", coins);
		row.addProperty("rank_id", rank);
		return row;
	}

	/** CoinRank {end, self, rank[]} of book_id from start; end 0 on the last page. */
	private static JsonObject coinRank(Request req) {
		int bid = bid(book(req));
		Map<Integer, Integer> coins = coinsByUser(bid);
		List<Integer> users = new ArrayList<Integer>(coins.keySet());
		int start = Math.max(0, req.num("start"));
		JsonArray rank = new JsonArray();
		for (int i = start; i < users.size() && rank.size() < RANK_PAGE; i++) {
			rank.add(rankRow(bid, users.get(i), coins.get(users.get(i)), i + 1));
		}
		JsonObject data = new JsonObject();
		data.addProperty("end", start + RANK_PAGE < users.size() ? start + RANK_PAGE : 0);
		int userid = req.num("userid");
		if (userid > 0 && ApiServer.store().find("users", "userid", userid) != null) {
			int mine = coins.containsKey(userid) ? coins.get(userid) : 0;
			data.add("self", rankRow(bid, userid, mine, users.indexOf(userid) + 1));
		}
		data.add("rank", rank);
		return Reply.ok(data);
	}

	/** CoinGiveInfo {contribute: all coins given to the book, data: the latest gifts}. */
	private static JsonObject giveInfo(Request req) {
		int bid = bid(book(req));
		List<JsonObject> gifts = MineApi.rows("coin_spends", "bookid", bid);
		JsonArray list = new JsonArray();
		for (int i = gifts.size() - 1; i >= 0 && list.size() < RANK_PAGE; i--) {
			JsonObject g = gifts.get(i);
			JsonObject user = ApiServer.store().find("users", "userid", Store.num(g, "userid"));
			JsonObject item = new JsonObject();
			item.addProperty("nickname", user == null ? "" : Store.str(user, "nickname"));
			item.addProperty("head", user == null ? "" : ApiServer.image(Store.str(user, "head")));
			item.addProperty("goods_name", g.has("goods_name") ? Store.str(g, "goods_name") : "金币");
			item.addProperty("goods_count", g.has("goods_count") ? Store.num(g, "goods_count") : Store.num(g, "coin"));
			item.addProperty("createtime", Store.num(g, "time"));
			list.add(item);
		}
		JsonObject data = new JsonObject();
		data.addProperty("contribute", sum(coinsByUser(bid)));
		data.add("data", list);
		return Reply.ok(data);
	}

	// ---- the rest of the detail and read-finish pages ----

	/** The ad of slot type_map (1 detail, 2 read-finish), refused with code 2 when the slot is empty. */
	private static JsonObject ad(Request req) {
		JsonObject slot = ApiServer.store().find("ad_slots", "type_map", req.num("type_map"));
		if (slot == null) {
			throw new Reply.Refusal(2, "暂无广告");
		}
		JsonObject ad = slot.deepCopy();
		ad.addProperty("thumb", ApiServer.image(Store.str(slot, "thumb")));
		return Reply.ok(ad);
	}

	/** data{get_coin}: "1" when the book takes coin rewards (every comic and strip here). */
	private static JsonObject rewardSwitch(Request req) {
		book(req);
		JsonObject data = new JsonObject();
		data.addProperty("get_coin", "1");
		return Reply.ok(data);
	}

	/**
	 * The comment preview of a book (bid): data{comment_num, top_comment, hot_comment[3]} from the
	 * comments table; top is a pinned comment (top_index 1) or "" when none, hot the most praised of
	 * the rest.
	 */
	private static JsonObject topComments(Request req) {
		JsonObject book = book(req);
		int bid = bid(book);
		int chapter = req.num("chapterid");
		List<JsonObject> roots = new ArrayList<JsonObject>();
		List<JsonObject> all = MineApi.rows("comments", "bookid", bid);
		for (JsonObject c : all) {
			if (Store.num(c, "reply_to") == 0 && (chapter == 0 || Store.num(c, "chapterid") == chapter)) {
				roots.add(c);
			}
		}
		JsonObject top = null;
		for (JsonObject c : roots) {
			if (Store.num(c, "top_index") == 1) {
				top = c;
			}
		}
		roots.remove(top);
		Collections.sort(roots, new Comparator<JsonObject>() {
			@Override
			public int compare(JsonObject a, JsonObject b) {
				int bySupport = Store.num(b, "support") - Store.num(a, "support");
				return bySupport != 0 ? bySupport : Store.num(b, "time") - Store.num(a, "time");
			}
		});
		JsonArray hot = new JsonArray();
		for (int i = 0; i < roots.size() && hot.size() < 3; i++) {
			hot.add(commentItem(book, roots.get(i), all));
		}
		JsonObject data = new JsonObject();
		data.addProperty("comment_num", all.size());
		if (top != null) {
			data.add("top_comment", commentItem(book, top, all));
		} else {
			data.addProperty("top_comment", "");
		}
		data.add("hot_comment", hot);
		return Reply.ok(data);
	}

	private static JsonObject commentItem(JsonObject book, JsonObject c, List<JsonObject> all) {
		int id = Store.num(c, "id");
		int replies = 0;
		for (JsonObject o : all) {
			if (Store.num(o, "reply_to") == id) {
				replies++;
			}
		}
		JsonObject user = ApiServer.store().find("users", "userid", Store.num(c, "userid"));
		String from = "";
		JsonArray chapters = book.getAsJsonArray("chapters");
		for (int i = 0; chapters != null && i < chapters.size(); i++) {
			if (Store.num(chapters.get(i).getAsJsonObject(), "cid") == Store.num(c, "chapterid")) {
				from = Store.str(chapters.get(i).getAsJsonObject(), "name");
			}
		}
		JsonObject item = new JsonObject();
		item.addProperty("id", id);
		item.addProperty("userid", Store.num(c, "userid"));
		item.addProperty("username", user == null ? "" : Store.str(user, "nickname"));
		item.addProperty("head", user == null ? "" : ApiServer.image(Store.str(user, "head")));
		item.addProperty("user_auth_url", user == null ? "" : ApiServer.image(Store.str(user, "user_auth_url")));
		if (user != null) {
			item.add("user_lv_title", UserApi.levelOf(user));
		}
		item.addProperty("content", Store.str(c, "content"));
		item.addProperty("creat_at", Store.num(c, "time"));
		item.addProperty("support", Store.num(c, "support"));
		item.addProperty("is_praise", 0);
		item.addProperty("reply_count", replies);
		item.addProperty("top_index", Store.num(c, "top_index"));
		item.addProperty("user_type", Store.num(c, "userid") == Store.num(book, "author_userid") ? 1 : 0);
		item.addProperty("from", from);
		item.addProperty("mes_id", 0);
		item.addProperty("bookid", Store.num(c, "bookid"));
		item.addProperty("chapterid", Store.num(c, "chapterid"));
		item.addProperty("author_userid", String.valueOf(Store.num(book, "author_userid")));
		return item;
	}

	/** The posts of the book's circle (bid): data{work_num, start, end, data} as the circle lists them. */
	private static JsonObject circlePosts(Request req) throws Exception {
		int thid = circleOf(bid(book(req)));
		if (thid == 0) {
			throw new Reply.Refusal(2, "该作品没有专区");
		}
		Map<String, String> params = new HashMap<String, String>();
		params.put("thid", String.valueOf(thid));
		params.put("userid", String.valueOf(req.num("userid")));
		params.put("start", String.valueOf(req.num("start")));
		JsonObject reply = forward(params, "Square", "circle_works_list");
		if (Store.num(reply, "code") == 0) {
			reply.getAsJsonObject("data").addProperty("work_num", MineApi.rows("posts", "thid", thid).size());
		}
		return reply;
	}

	/** Hands these parameters of the request to the handler of another action. */
	private static JsonObject forward(Request req, String controller, String action, String... names) throws Exception {
		Map<String, String> params = new HashMap<String, String>();
		for (String name : names) {
			params.put(name, req.str(name));
		}
		return forward(params, controller, action);
	}

	private static JsonObject forward(Map<String, String> params, String controller, String action) throws Exception {
		params.put("c", controller);
		params.put("a", action);
		return ApiServer.dispatch(Request.of("", params), "/");
	}
}
