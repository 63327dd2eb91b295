// Part of the stand-in for the app's backend (see ApiServer): the comic home feed, its "more" lists
// and the rank boards - controller MainRecommend (ads, sections, rising, weekly popular, guess-like,
// area / label / type lists, high score, rankings, rank labels), LogicCommon banner_list, the rank
// board of the novel-side URLs (MainCategory/get_tag_list = recommend page titles,
// PayRank/get_user_coin_rank = top spenders) and BookDetail/book_detail_list (topic books).
// Books are the rows of comics and strips (novels for the novel area). What ranks them is counted
// from the other tables at request time: read_history (reads), collects, comments, book_scores
// {bookid, userid, score 1-10} (average score) and coin_spends {userid, bookid, coin, time}
// (reader contribution, top spenders); book_meta {bookid, sex 0/1/2, gx_type, state, is_new_works,
// overseas, tag_name, hits, create_time, extention} adds what the book rows lack.
// Other tables: home_ads {id, type_var 1-5, sex, title, thumb, thumb_2, type, value},
// home_banners {type 0 banner / 3 topic slots, ...BannerItem fields, books}, home_options,
// rank_labels {rank_id, rank_name, pic, tab}, home_batches {userid, area, offset} (the "change batch"
// position of each user, moved by every request for a new batch).
// Paging: a list page answers end = (the page index sent) + 1 while it has items, 0 when empty.
package cn.qualelor.cartoon.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.ToDoubleFunction;

final class HomeApi implements ApiServer.Area {

	private static final int PAGE = 20;
	private static final long DAY = 24 * 3600;
	/** Rank periods (get_type): week, month, all time. */
	private static final int WEEK = 0;
	private static final int MONTH = 1;
	/** Rank labels. */
	private static final int POPULAR = 0;
	private static final int POTENTIAL = 1;
	private static final int FIGHT = 4;
	private static final int CLICK = 6;
	private static final int COLLECT = 7;
	private static final int GIRLS = 31;
	private static final int BOYS = 32;
	private static final int SAME_SEX = 33;

	@Override
	public void register(ApiServer.Routes r) {
		r.on("MainRecommend", "main_advertise", HomeApi::ads);
		r.on("MainRecommend", "main_recommend_works", HomeApi::sections);
		r.on("MainRecommend", "novel_area_recommend", HomeApi::novelArea);
		r.on("MainRecommend", "hot_up_list", req -> Reply.ok(items(sorted(books(0), HomeApi::rising), 9)));
		r.on("MainRecommend", "hot_weeks_list", HomeApi::hotWeeks);
		r.on("MainRecommend", "sm_rec_sign", HomeApi::guessLike);
		r.on("MainRecommend", "area_book_list", req -> areaList(req, req.num("start") - 1, "area_data"));
		r.on("MainRecommend", "high_score_books", req -> areaList(req, req.num("start") - 1, "area_data"));
		r.on("MainRecommend", "book_list_by_label", req -> Reply.ok(page(sorted(books(0), HomeApi::created), req.num("start"), "data")));
		r.on("MainRecommend", "label_book_list", req -> Reply.ok(page(sorted(books(0), HomeApi::created), req.num("start"), "data")));
		r.on("MainRecommend", "book_list_by_type", HomeApi::byType);
		r.on("MainRecommend", "type_book_list", HomeApi::position);
		r.on("MainRecommend", "popularity_ranking", req -> ranking(POPULAR, req.num("get_type"), req.num("start")));
		r.on("MainRecommend", "ranking", req -> ranking(req.num("label"), req.num("get_type"), req.num("start")));
		r.on("MainRecommend", "ranking_url_label_4", req -> ranking(FIGHT, req.num("get_type"), req.num("start")));
		r.on("MainRecommend", "rank_labels", HomeApi::rankLabels);
		r.on("MainCategory", "get_tag_list", req -> Reply.ok(ApiServer.store().table("home_options")));
		r.on("PayRank", "get_user_coin_rank", HomeApi::spenders);
		r.on("LogicCommon", "banner_list", HomeApi::banners);
		r.on("BookDetail", "book_detail_list", HomeApi::topic);
	}

	// ---- home feed ----

	/** data{"1".."5": ads of that slot for the sex asked (ads with sex 0 are for everyone)}. */
	private static JsonObject ads(Request req) {
		int sex = req.num("sex");
		JsonObject data = new JsonObject();
		for (int slot : slots(req.str("type_var"))) {
			JsonArray list = new JsonArray();
			for (JsonElement e : ApiServer.store().table("home_ads")) {
				JsonObject ad = e.getAsJsonObject();
				if (Store.num(ad, "type_var") == slot && (Store.num(ad, "sex") == 0 || Store.num(ad, "sex") == sex)) {
					JsonObject item = ad.deepCopy();
					item.addProperty("thumb", ApiServer.image(Store.str(ad, "thumb")));
					item.addProperty("thumb_2", ApiServer.image(Store.str(ad, "thumb_2")));
					list.add(item);
				}
			}
			data.add(String.valueOf(slot), list);
		}
		return Reply.ok(data);
	}

	/**
	 * data{"n": {area_title, area_data}} for the sections asked in type_var: 1 recommended for the
	 * sex (a batch of 4 that moves on when only section 1 is asked, "change batch"), 2 high score,
	 * 3 new works, 4 just updated, 5 three most collected, 6 most read of the sex, 7 overseas.
	 */
	private static JsonObject sections(Request req) {
		int sex = req.num("sex");
		List<Integer> asked = slots(req.str("type_var"));
		JsonObject data = new JsonObject();
		for (int slot : asked) {
			JsonObject area = new JsonObject();
			List<JsonObject> books;
			String title;
			switch (slot) {
			case 1:
				title = "为你推荐";
				books = batch(req.num("userid"), sorted(books(sex), HomeApi::popularity), asked.size() == 1);
				break;
			case 2:
				title = "高分神作";
				books = first(sorted(graded(books(0)), HomeApi::score), 6);
				break;
			case 3:
				title = "新作种草";
				books = first(sorted(newWorks(books(0)), HomeApi::created), 6);
				break;
			case 4:
				title = "刚刚更新";
				books = first(sorted(books(0), HomeApi::updated), 6);
				break;
			case 5:
				title = "友情推荐";
				books = first(sorted(books(0), HomeApi::collects), 3);
				break;
			case 6:
				title = sex == 2 ? "少女恋爱" : "热血高燃";
				books = first(sorted(books(sex), HomeApi::reads), 6);
				break;
			case 7:
				title = "精彩海外";
				books = first(sorted(overseas(books(0)), HomeApi::popularity), 6);
				break;
			default:
				continue;
			}
			area.addProperty("area_title", title);
			area.add("area_data", items(books, books.size()));
			data.add(String.valueOf(slot), area);
		}
		return Reply.ok(data);
	}

	/** data[]: the novels, most popular first. */
	private static JsonObject novelArea(Request req) {
		List<JsonObject> novels = new ArrayList<JsonObject>();
		for (JsonElement e : ApiServer.store().table("novels")) {
			novels.add(e.getAsJsonObject());
		}
		return Reply.ok(items(sorted(novels, HomeApi::popularity), 4));
	}

	/** The week's most popular: data.data (home=1: the first 9) or a page of data.data with end. */
	private static JsonObject hotWeeks(Request req) {
		List<JsonObject> books = sorted(books(0), b -> popularity(b, WEEK));
		if (req.num("home") == 1) {
			JsonObject data = new JsonObject();
			data.add("data", items(books, 9));
			return Reply.ok(data);
		}
		return Reply.ok(page(books, req.num("start"), "data"));
	}

	/**
	 * Guess-like: books the user has not read yet (everything once all are read), 6 at a time; each
	 * request moves the user's batch on. Refused when there is nothing to offer.
	 */
	private static JsonObject guessLike(Request req) {
		int userid = req.num("userid");
		Set<Integer> read = new HashSet<Integer>();
		for (JsonElement e : ApiServer.store().table("read_history")) {
			if (Store.num(e.getAsJsonObject(), "userid") == userid) {
				read.add(Store.num(e.getAsJsonObject(), "bid"));
			}
		}
		List<JsonObject> unread = new ArrayList<JsonObject>();
		for (JsonObject book : sorted(books(req.num("sex")), HomeApi::popularity)) {
			if (!read.contains(Store.num(book, "bookid"))) {
				unread.add(book);
			}
		}
		List<JsonObject> books = batch(userid, unread.isEmpty() ? sorted(books(0), HomeApi::popularity) : unread, 6, true,
				"guess_like");
		if (books.isEmpty()) {
			throw new Reply.Refusal(2, "暂无推荐");
		}
		return Reply.ok(items(books, books.size()));
	}

	// ---- "more" lists ----

	/**
	 * area_book_list / high_score_books (start from 1): data{end, area_data, area_lable}. type: 2
	 * high score, 3 new works, 4 just updated, 5 most collected, 6 most read of the sex, 7 overseas;
	 * label_id narrows the books to one label. area_lable: the labels of the area's books with counts.
	 */
	private static JsonObject areaList(Request req, int page, String key) {
		int sex = req.num("sex");
		List<JsonObject> books;
		switch (req.num("type")) {
		case 2:
			books = sorted(graded(books(0)), HomeApi::score);
			break;
		case 3:
			books = sorted(newWorks(books(0)), HomeApi::created);
			break;
		case 5:
			books = sorted(books(0), HomeApi::collects);
			break;
		case 6:
			books = sorted(books(sex), HomeApi::reads);
			break;
		case 7:
			books = sorted(overseas(books(0)), HomeApi::popularity);
			break;
		default:
			books = sorted(books(0), HomeApi::updated);
			break;
		}
		JsonArray labels = new JsonArray();
		List<String> names = new ArrayList<String>();
		for (JsonObject book : books) {
			if (!names.contains(Store.str(book, "label"))) {
				names.add(Store.str(book, "label"));
			}
		}
		for (String name : names) {
			JsonObject label = new JsonObject();
			label.addProperty("label_id", name);
			label.addProperty("labelname", name);
			int count = 0;
			for (JsonObject book : books) {
				count += name.equals(Store.str(book, "label")) ? 1 : 0;
			}
			label.addProperty("lab_num", String.valueOf(count));
			labels.add(label);
		}
		if (req.has("label_id")) {
			List<JsonObject> labelled = new ArrayList<JsonObject>();
			for (JsonObject book : books) {
				if (req.str("label_id").equals(Store.str(book, "label"))) {
					labelled.add(book);
				}
			}
			books = labelled;
		}
		JsonObject data = page(books, page, key);
		data.addProperty("end", data.get("end").getAsInt() == 0 ? 0 : page + 2);
		data.add("area_lable", labels);
		return Reply.ok(data);
	}

	/** book_list_by_type: type 1 the finished books, any other type the serialised ones. */
	private static JsonObject byType(Request req) {
		List<JsonObject> books = new ArrayList<JsonObject>();
		for (JsonObject book : sorted(books(0), HomeApi::popularity)) {
			if ((meta(book, "state") == 1) != (req.num("type") == 1)) {
				books.add(book);
			}
		}
		return Reply.ok(page(books, req.num("start"), "data"));
	}

	/**
	 * type_book_list: the books of one recommend position, a page of "limit" (at most PAGE). 1 rising
	 * fastest, 19/20 newest, 21/24 most popular with boys, 22/25 with girls, 23/26 high score, 27/29
	 * just updated, 28/30 most collected, 32 most read; other positions most popular.
	 */
	private static JsonObject position(Request req) {
		List<JsonObject> books;
		switch (req.num("type")) {
		case 1:
			books = sorted(books(0), HomeApi::rising);
			break;
		case 19:
		case 20:
			books = sorted(books(0), HomeApi::created);
			break;
		case 21:
		case 24:
			books = sorted(books(1), HomeApi::popularity);
			break;
		case 22:
		case 25:
			books = sorted(books(2), HomeApi::popularity);
			break;
		case 23:
		case 26:
			books = sorted(graded(books(0)), HomeApi::score);
			break;
		case 27:
		case 29:
			books = sorted(books(0), HomeApi::updated);
			break;
		case 28:
		case 30:
			books = sorted(books(0), HomeApi::collects);
			break;
		case 32:
			books = sorted(books(0), HomeApi::reads);
			break;
		default:
			books = sorted(books(0), HomeApi::popularity);
			break;
		}
		int limit = req.num("limit") > 0 ? Math.min(req.num("limit"), PAGE) : PAGE;
		return Reply.ok(page(books, req.num("start"), "data", limit));
	}

	// ---- ranks ----

	/**
	 * A page of a rank board (data{end, total, data}), books ordered by the label's measure over the
	 * period: 0 popularity, 1 popular new works, 4 reader contribution, 6 reads, 7 collects, 31/32
	 * popularity with girls/boys, 33 popularity of same-sex stories.
	 */
	private static JsonObject ranking(int label, int period, int page) {
		List<JsonObject> books;
		switch (label) {
		case POTENTIAL:
			books = sorted(newWorks(books(0)), b -> popularity(b, period));
			break;
		case FIGHT:
			books = sorted(books(0), b -> contribution(b, period));
			break;
		case CLICK:
			books = sorted(books(0), b -> reads(b, period));
			break;
		case COLLECT:
			books = sorted(books(0), b -> collects(b, period));
			break;
		case GIRLS:
		case BOYS:
			books = sorted(books(label == BOYS ? 1 : 2), b -> popularity(b, period));
			break;
		case SAME_SEX:
			books = new ArrayList<JsonObject>();
			for (JsonObject book : sorted(books(0), b -> popularity(b, period))) {
				if (meta(book, "same_sex") == 1) {
					books.add(book);
				}
			}
			break;
		case POPULAR:
			books = sorted(books(0), b -> popularity(b, period));
			break;
		default:
			throw new Reply.Refusal(2, "榜单不存在");
		}
		JsonObject data = page(books, page, "data");
		data.addProperty("end", String.valueOf(data.get("end").getAsInt()));
		// each row shows the figures of the board's period: the fight board its contribution, the
		// others the measure they are ordered by
		JsonArray rows = data.getAsJsonArray("data");
		for (int i = 0; i < rows.size(); i++) {
			JsonObject book = books.get(Math.max(page, 0) * PAGE + i);
			int shown = (int) (label == CLICK ? reads(book, period)
					: label == COLLECT ? collects(book, period) : hits(book, period));
			JsonObject row = rows.get(i).getAsJsonObject();
			row.addProperty("hit", String.valueOf(shown));
			row.addProperty("views", String.valueOf(shown));
			row.addProperty("contribute", (int) contribution(book, period));
		}
		return Reply.ok(data);
	}

	/**
	 * data{pic_url, data:[{rank_id, rank_name, pic_url2}]}: type 0 the book boards shown as tabs of
	 * the rank screen, type 1 every board with its picture.
	 */
	private static JsonObject rankLabels(Request req) {
		JsonArray list = new JsonArray();
		for (JsonElement e : ApiServer.store().table("rank_labels")) {
			JsonObject label = e.getAsJsonObject();
			if (req.num("type") == 1 || Store.num(label, "tab") == 1) {
				JsonObject item = new JsonObject();
				item.addProperty("rank_id", Store.num(label, "rank_id"));
				item.addProperty("rank_name", Store.str(label, "rank_name"));
				item.addProperty("pic_url2", Store.str(label, "pic"));
				list.add(item);
			}
		}
		JsonObject data = new JsonObject();
		data.addProperty("pic_url", ApiServer.imageRoot());
		data.add("data", list);
		return Reply.ok(data);
	}

	/** Top spenders: readers by coins spent (coin_spends), a page of data{end, data:[{userid, nickname, head, coin}]}. */
	private static JsonObject spenders(Request req) {
		List<JsonObject> users = new ArrayList<JsonObject>();
		for (JsonElement e : ApiServer.store().table("users")) {
			JsonObject user = e.getAsJsonObject();
			int coin = spent(Store.num(user, "userid"));
			if (coin > 0) {
				JsonObject item = new JsonObject();
				item.addProperty("userid", Store.num(user, "userid"));
				item.addProperty("nickname", Store.str(user, "nickname"));
				item.addProperty("head", ApiServer.image(Store.str(user, "head")));
				item.addProperty("coin", coin);
				users.add(item);
			}
		}
		users.sort((a, b) -> Store.num(b, "coin") - Store.num(a, "coin"));
		JsonArray all = new JsonArray();
		for (JsonObject user : users) {
			all.add(user);
		}
		return Reply.ok(slice(all, req.num("start"), PAGE));
	}

	// ---- recommend page ----

	/** banner_list: data[] of the banners (type 0) or the topic slots (type 3). */
	private static JsonObject banners(Request req) {
		JsonArray list = new JsonArray();
		for (JsonElement e : ApiServer.store().table("home_banners")) {
			JsonObject banner = e.getAsJsonObject();
			if (Store.num(banner, "type") == req.num("type")) {
				JsonObject item = banner.deepCopy();
				item.remove("books");
				item.addProperty("thumb", ApiServer.image(Store.str(banner, "thumb")));
				list.add(item);
			}
		}
		return Reply.ok(list);
	}

	/** The topic of a slot (type): data{thumb, description, data:[its books from start]}. */
	private static JsonObject topic(Request req) {
		JsonObject topic = null;
		for (JsonElement e : ApiServer.store().table("home_banners")) {
			JsonObject banner = e.getAsJsonObject();
			if (Store.num(banner, "type") == 3 && Store.num(banner, "slot") == req.num("type")) {
				topic = banner;
			}
		}
		if (topic == null) {
			throw new Reply.Refusal(2, "专题不存在");
		}
		JsonArray books = new JsonArray();
		for (JsonElement id : topic.has("books") ? topic.getAsJsonArray("books") : new JsonArray()) {
			JsonObject book = book(id.getAsInt());
			if (book != null) {
				books.add(detailItem(book));
			}
		}
		JsonObject data = slice(books, req.num("start"), PAGE);
		data.addProperty("thumb", ApiServer.image(Store.str(topic, "thumb")));
		data.addProperty("description", Store.str(topic, "description"));
		return Reply.ok(data);
	}

	// ---- books and their measures ----

	/** Comics and strips for a sex (1 boys, 2 girls: books for both count too; 0 all). */
	static List<JsonObject> books(int sex) {
		List<JsonObject> books = new ArrayList<JsonObject>();
		for (String table : new String[] { "comics", "strips" }) {
			for (JsonElement e : ApiServer.store().table(table)) {
				JsonObject book = e.getAsJsonObject();
				if (sex == 0 || meta(book, "sex") == 0 || meta(book, "sex") == sex) {
					books.add(book);
				}
			}
		}
		return books;
	}

	private static JsonObject book(int bookid) {
		for (String table : new String[] { "comics", "strips", "novels" }) {
			JsonObject book = ApiServer.store().find(table, "bookid", bookid);
			if (book != null) {
				return book;
			}
		}
		return null;
	}

	private static List<JsonObject> graded(List<JsonObject> books) {
		List<JsonObject> graded = new ArrayList<JsonObject>();
		for (JsonObject book : books) {
			if (grades(book) > 0) {
				graded.add(book);
			}
		}
		return graded;
	}

	private static List<JsonObject> newWorks(List<JsonObject> books) {
		List<JsonObject> fresh = new ArrayList<JsonObject>();
		for (JsonObject book : books) {
			if (meta(book, "is_new_works") == 1) {
				fresh.add(book);
			}
		}
		return fresh;
	}

	private static List<JsonObject> overseas(List<JsonObject> books) {
		List<JsonObject> foreign = new ArrayList<JsonObject>();
		for (JsonObject book : books) {
			if (meta(book, "overseas") == 1) {
				foreign.add(book);
			}
		}
		return foreign;
	}

	/** Highest measure first (ties: lower bookid first). */
	static List<JsonObject> sorted(List<JsonObject> books, ToDoubleFunction<JsonObject> measure) {
		List<JsonObject> copy = new ArrayList<JsonObject>(books);
		copy.sort(Comparator.comparingDouble(measure).reversed().thenComparingInt(b -> Store.num(b, "bookid")));
		return copy;
	}

	private static List<JsonObject> first(List<JsonObject> books, int n) {
		return new ArrayList<JsonObject>(books.subList(0, Math.min(n, books.size())));
	}

	/** The meta row of a book (book_meta), or an empty one. */
	private static JsonObject meta(JsonObject book) {
		JsonObject meta = ApiServer.store().find("book_meta", "bookid", Store.num(book, "bookid"));
		return meta != null ? meta : new JsonObject();
	}

	static int meta(JsonObject book, String field) {
		return Store.num(meta(book), field);
	}

	/** Seconds since the period's start (0 for all time). */
	private static long since(int period) {
		return period == WEEK ? Store.now() - 7 * DAY : period == MONTH ? Store.now() - 30 * DAY : 0;
	}

	/** Rows of a table about the book (by its id field) whose time field is within the period. */
	private static int count(String table, String idField, String timeField, JsonObject book, int period) {
		int n = 0;
		for (JsonElement e : ApiServer.store().table(table)) {
			JsonObject row = e.getAsJsonObject();
			if (Store.num(row, idField) == Store.num(book, "bookid") && (period < 0 || timeOf(row, timeField) >= since(period))) {
				n++;
			}
		}
		return n;
	}

	private static long timeOf(JsonObject row, String field) {
		return row.has(field) && !row.get(field).isJsonNull() ? row.get(field).getAsLong() : 0;
	}

	private static double reads(JsonObject book) {
		return reads(book, -1);
	}

	private static double reads(JsonObject book, int period) {
		return count("read_history", "bid", "insert_time", book, period);
	}

	private static double collects(JsonObject book) {
		return collects(book, -1);
	}

	private static double collects(JsonObject book, int period) {
		return count("collects", "bookid", "adddate", book, period);
	}

	/** Reads in the last week, then all reads. */
	private static double rising(JsonObject book) {
		return reads(book, WEEK) * 1000 + reads(book);
	}

	static double popularity(JsonObject book) {
		return popularity(book, -1);
	}

	/**
	 * hits: the book's base hits (book_meta, all time only) + 10 per read + 20 per collect + 5 per
	 * comment within the period.
	 */
	private static int hits(JsonObject book, int period) {
		return (period < 0 || period > MONTH ? meta(book, "hits") + Store.num(book, "views") : 0)
				+ 10 * count("read_history", "bid", "insert_time", book, period)
				+ 20 * count("collects", "bookid", "adddate", book, period)
				+ 5 * count("comments", "bookid", "time", book, period);
	}

	private static double popularity(JsonObject book, int period) {
		return hits(book, period);
	}

	private static double contribution(JsonObject book, int period) {
		int coins = 0;
		for (JsonElement e : ApiServer.store().table("coin_spends")) {
			JsonObject row = e.getAsJsonObject();
			if (Store.num(row, "bookid") == Store.num(book, "bookid") && timeOf(row, "time") >= since(period)) {
				coins += Store.num(row, "coin");
			}
		}
		return coins;
	}

	private static int spent(int userid) {
		int coins = 0;
		for (JsonElement e : ApiServer.store().table("coin_spends")) {
			if (Store.num(e.getAsJsonObject(), "userid") == userid) {
				coins += Store.num(e.getAsJsonObject(), "coin");
			}
		}
		return coins;
	}

	private static int grades(JsonObject book) {
		return ApiServer.store().count("book_scores", "bookid", Store.num(book, "bookid"));
	}

	/** Average of book_scores, 0 when nobody graded the book. */
	private static double score(JsonObject book) {
		int sum = 0;
		for (JsonElement e : ApiServer.store().table("book_scores")) {
			if (Store.num(e.getAsJsonObject(), "bookid") == Store.num(book, "bookid")) {
				sum += Store.num(e.getAsJsonObject(), "score");
			}
		}
		int n = grades(book);
		return n == 0 ? 0 : (double) sum / n;
	}

	private static double created(JsonObject book) {
		return meta(book, "create_time");
	}

	static double updated(JsonObject book) {
		return Math.max(Store.num(book, "updatetime"), meta(book, "create_time"));
	}

	// ---- replies ----

	/** A home section item (MyAreaData, ZpRisingBean, ZpHotWeeksBead) for the first n books. */
	private static JsonArray items(List<JsonObject> books, int n) {
		JsonArray list = new JsonArray();
		for (JsonObject book : first(books, n)) {
			list.add(detailItem(book));
		}
		return list;
	}

	/** A book as the list screens read it (CartoonBookDetailInfo and the home beans). */
	static JsonObject detailItem(JsonObject book) {
		JsonObject meta = meta(book);
		int bid = Store.num(book, "bookid");
		JsonObject item = new JsonObject();
		item.addProperty("id", bid);
		item.addProperty("bookid", bid);
		item.addProperty("title", Store.str(book, "title"));
		item.addProperty("author", Store.str(book, "author"));
		String thumb = ApiServer.image(Store.str(book, "thumb"));
		item.addProperty("thumb", thumb);
		item.addProperty("thumb_3", thumb);
		item.addProperty("description", Store.str(book, "description"));
		item.addProperty("extention", meta.has("extention") ? Store.str(meta, "extention") : Store.str(book, "description"));
		JsonArray labels = new JsonArray();
		if (book.has("label")) {
			JsonObject label = new JsonObject();
			label.addProperty("labelname", Store.str(book, "label"));
			labels.add(label);
		}
		item.add("label", labels);
		item.addProperty("tag_name", Store.str(meta, "tag_name"));
		item.addProperty("view_type", Store.num(book, "view_type"));
		item.addProperty("state", Store.num(meta, "state"));
		item.addProperty("status_bz", Store.num(meta, "state"));
		item.addProperty("gx_type", Store.num(meta, "gx_type"));
		item.addProperty("is_new_works", Store.num(meta, "is_new_works"));
		int grades = grades(book);
		item.addProperty("grade_num", String.valueOf(grades));
		item.addProperty("average_score", String.format(java.util.Locale.US, "%.1f", score(book)));
		int hits = hits(book, -1);
		item.addProperty("hit", String.valueOf(hits));
		item.addProperty("views", String.valueOf(hits));
		item.addProperty("contribute", (int) contribution(book, -1));
		item.addProperty("updatetime", (long) updated(book));
		JsonArray chapters = book.getAsJsonArray("chapters");
		if (chapters != null && chapters.size() > 0) {
			JsonObject last = chapters.get(chapters.size() - 1).getAsJsonObject();
			item.addProperty("update_chapter_name", Store.str(last, "name"));
		}
		return item;
	}

	/** data{end, total, offset, <key>} for the page index (from 0) of PAGE books. */
	private static JsonObject page(List<JsonObject> books, int page, String key) {
		return page(books, page, key, PAGE);
	}

	private static JsonObject page(List<JsonObject> books, int page, String key, int size) {
		JsonArray list = new JsonArray();
		int from = Math.max(page, 0) * size;
		for (int i = from; i < books.size() && list.size() < size; i++) {
			list.add(detailItem(books.get(i)));
		}
		JsonObject data = new JsonObject();
		data.addProperty("end", list.size() > 0 ? Math.max(page, 0) + 1 : 0);
		data.addProperty("total", books.size());
		data.addProperty("offset", from);
		data.add(key, list);
		return data;
	}

	/** The same paging over ready items. */
	private static JsonObject slice(JsonArray all, int page, int size) {
		JsonArray list = new JsonArray();
		for (int i = Math.max(page, 0) * size; i < all.size() && list.size() < size; i++) {
			list.add(all.get(i));
		}
		JsonObject data = new JsonObject();
		data.addProperty("end", list.size() > 0 ? Math.max(page, 0) + 1 : 0);
		data.add("data", list);
		return data;
	}

	/**
	 * The user's batch of 4 from the books; advance = true moves the user's position on first, so
	 * every "change batch" request shows the next 4 (wrapping round). A user's first request starts
	 * at the first book.
	 */
	private static List<JsonObject> batch(int userid, List<JsonObject> books, boolean advance) {
		return batch(userid, books, 4, advance, "recommend");
	}

	private static List<JsonObject> batch(int userid, List<JsonObject> books, int size, boolean advance, String area) {
		if (books.isEmpty()) {
			return books;
		}
		JsonObject row = null;
		for (JsonElement e : ApiServer.store().table("home_batches")) {
			JsonObject r = e.getAsJsonObject();
			if (Store.num(r, "userid") == userid && area.equals(Store.str(r, "area"))) {
				row = r;
			}
		}
		if (row == null) {
			row = new JsonObject();
			row.addProperty("userid", userid);
			row.addProperty("area", area);
			row.addProperty("offset", books.size() > size ? -size : -1);
			ApiServer.store().table("home_batches").add(row);
			advance = true;
		}
		int offset = Store.num(row, "offset");
		if (advance) {
			// fewer books than a batch: the next batch starts one book further on
			offset = (offset + (books.size() > size ? size : 1)) % books.size();
			row.addProperty("offset", offset);
		}
		List<JsonObject> batch = new ArrayList<JsonObject>();
		for (int i = 0; i < Math.min(size, books.size()); i++) {
			batch.add(books.get((offset + i) % books.size()));
		}
		return batch;
	}

	/** The numbers of a type_var such as "[1,2,3]"; refused when it is not a list of numbers. */
	private static List<Integer> slots(String typeVar) {
		List<Integer> slots = new ArrayList<Integer>();
		try {
			for (JsonElement e : new JsonParser().parse(typeVar).getAsJsonArray()) {
				slots.add(e.getAsInt());
			}
		} catch (RuntimeException e) {
			throw new Reply.Refusal(6, "参数错误");
		}
		return slots;
	}
}
