// Part of the stand-in for the app's backend (see ApiServer): the novel section - recommend page
// (MainRecommend get_main_advertise / get_main_recommend / get_main_update / get_topic_info,
// LogicCommon get_main_recommend_title), ranks (MainRank, PayRank get_book_contribute_rank),
// categories (MainCategory), search (MainRecommend get_fiction_search_recommend /
// search_fiction_list / search_fiction_tips), the detail (BookDetail get_book_info / get_book_pic / get_author_books /
// get_same_books / get_chapter_list / get_book_give / view_book / share_success / get_book_coin_rank,
// and Pay coin_give_info for novels, book_type 1 - the rest goes on to ComicApi), the heat count
// (api.php?op=rgcount) and the chapter packages (/novel/<bookid>/<cid>.zip: content.json with the
// paragraphs - type 2 title, 1 illustration file, 0 text - and the illustration images).
// Tables: "novels" {bookid, title, author, thumb, tags[label ids], rank (board), status_bz, gx_type,
// get_coin, views, week_views, month_views, updatetime, images[], chapters[{cid, name, sid, sname,
// price, text, images[]}]}, "novel_tags", "novel_rank_boards", "novel_titles", "novel_ads"
// {category 0 banner / 3 recommend slots, advertise_type, type 0 book or topic / 1 web page,
// books[] of a topic}, "novel_hot_words", "novel_reads" {userid, bookid, time}; read: coin_spends
// {userid, bookid, coin, time[, goods_name, goods_count]}, users, collects. Registered after
// HomeApi: MainCategory/get_tag_list without "type" goes on to its handler.
package cn.qualelor.cartoon.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

final class NovelApi implements ApiServer.Area {

	private static final int PAGE = 5;
	/** Recommend page sections (home=1 / the page's grids) show this many books. */
	private static final int HOME = 6;
	private static final int STATUS_FINISHED = 3;

	@Override
	public void register(ApiServer.Routes r) {
		r.on("MainRecommend", "get_main_advertise", NovelApi::ads);
		r.on("LogicCommon", "get_main_recommend_title", req -> Reply.ok(table("novel_titles")));
		r.on("MainRecommend", "get_main_recommend", NovelApi::recommend);
		r.on("MainRecommend", "get_main_update", req -> Reply.ok(page(sorted(all(), UPDATED), req.num("start"))));
		r.on("MainRecommend", "get_topic_info", NovelApi::topic);
		r.on("MainRank", "get_label_rank", NovelApi::labelRank);
		r.on("MainRank", "get_label_rank_pic", NovelApi::rankBoards);
		r.on("PayRank", "get_book_contribute_rank", NovelApi::fightRank);
		// the comic home's navigation (HomeConfigLoader) asks the same action without "type"
		final ApiServer.Handler homeOptions = r.get("MainCategory", "get_tag_list");
		r.on("MainCategory", "get_tag_list", req -> req.has("type") || homeOptions == null ? tags(req) : homeOptions.handle(req));
		r.on("MainCategory", "get_tag_book", NovelApi::tagBooks);
		r.on("MainRecommend", "get_fiction_search_recommend", req -> Reply.ok(table("novel_hot_words")));
		r.on("MainRecommend", "search_fiction_list", NovelApi::search);
		r.on("MainRecommend", "search_fiction_tips", NovelApi::tips);
		r.on("BookDetail", "get_book_info", NovelApi::bookInfo);
		r.on("BookDetail", "get_book_pic", NovelApi::bookPics);
		r.on("BookDetail", "get_author_books", NovelApi::authorBooks);
		r.on("BookDetail", "get_same_books", NovelApi::sameBooks);
		r.on("BookDetail", "get_chapter_list", NovelApi::chapters);
		r.on("BookDetail", "get_book_give", NovelApi::give);
		r.on("BookDetail", "view_book", NovelApi::viewBook);
		r.on("BookDetail", "share_success", NovelApi::shared);
		r.on("BookDetail", "get_book_coin_rank", NovelApi::coinRank);
		// the comic detail's gift list (ComicApi) answers for comics and strips
		final ApiServer.Handler comicGifts = r.get("Pay", "coin_give_info");
		r.on("Pay", "coin_give_info", req -> req.num("book_type") == 1 || comicGifts == null ? gifts(req) : comicGifts.handle(req));
		r.on("api", "rgcount", NovelApi::heat);
	}

	// ---- recommend page ----

	/** Ads of one category (type): 0 the banner, 3 the recommend page's topic slots. */
	private static JsonObject ads(Request req) {
		JsonArray list = new JsonArray();
		for (JsonElement e : table("novel_ads")) {
			JsonObject ad = e.getAsJsonObject();
			if (Store.num(ad, "category") == req.num("type")) {
				JsonObject item = new JsonObject();
				item.addProperty("title", Store.str(ad, "title"));
				item.addProperty("cover", ApiServer.image(Store.str(ad, "cover")));
				item.addProperty("type", Store.num(ad, "type"));
				item.addProperty("type_str", Store.str(ad, "type_str"));
				item.addProperty("advertise_type", Store.num(ad, "advertise_type"));
				item.addProperty("man_id", ad.has("page") ? webPage(Store.str(ad, "page")) : Store.str(ad, "man_id"));
				list.add(item);
			}
		}
		return Reply.ok(list);
	}

	/**
	 * A recommend position (type): 1 hot, 18 free, 20 new, 21 finished, 22 this month, 23 this week,
	 * 27 updated; the "more" pages ask 19, 24, 25, 26, 29 for 1, 21, 22, 23, 27.
	 */
	private static JsonObject recommend(Request req) {
		List<JsonObject> books;
		switch (req.num("type")) {
		case 1:
		case 19:
			books = sorted(all(), field("views"));
			break;
		case 18:
			books = filter(all(), NovelApi::free);
			break;
		case 20:
			books = sorted(all(), field("bookid"));
			break;
		case 21:
		case 24:
			books = filter(all(), b -> Store.num(b, "status_bz") == STATUS_FINISHED);
			break;
		case 22:
		case 25:
			books = sorted(all(), field("month_views"));
			break;
		case 23:
		case 26:
			books = sorted(all(), field("week_views"));
			break;
		case 27:
		case 29:
			books = sorted(all(), UPDATED);
			break;
		default:
			throw new Reply.Refusal(6, "推荐位不存在");
		}
		return Reply.ok(page(books, req.num("start")));
	}

	/** A topic (the recommend slot's advertise_type): its picture, text and books. */
	private static JsonObject topic(Request req) {
		JsonObject ad = null;
		for (JsonElement e : table("novel_ads")) {
			JsonObject a = e.getAsJsonObject();
			if (Store.num(a, "category") == 3 && Store.num(a, "advertise_type") == req.num("type") && a.has("books")) {
				ad = a;
			}
		}
		if (ad == null) {
			throw new Reply.Refusal(2, "专题不存在");
		}
		List<JsonObject> books = new ArrayList<JsonObject>();
		for (JsonElement id : ad.getAsJsonArray("books")) {
			JsonObject book = novel(id.getAsInt());
			if (book != null) {
				books.add(book);
			}
		}
		JsonObject data = page(books, req.num("start"));
		data.addProperty("thumb", ApiServer.image(Store.str(ad, "thumb")));
		data.addProperty("description", Store.str(ad, "description"));
		return Reply.ok(data);
	}

	// ---- ranks ----

	/**
	 * Board label (0 all novels, else the novels of that board), period get_type (0 week, 1 month,
	 * else all time); home=1 answers the first page only, without paging.
	 */
	private static JsonObject labelRank(Request req) {
		final int label = req.num("label");
		List<JsonObject> books = filter(all(), b -> label == 0 || Store.num(b, "rank") == label);
		books = sorted(books, field(period(req.num("get_type"))));
		if (req.num("home") == 1) {
			JsonObject data = page(books.subList(0, Math.min(HOME, books.size())), 0);
			data.addProperty("end", 0);
			return Reply.ok(data);
		}
		return Reply.ok(page(books, req.num("start")));
	}

	private static JsonObject rankBoards(Request req) {
		JsonArray list = new JsonArray();
		for (JsonElement e : table("novel_rank_boards")) {
			JsonObject board = e.getAsJsonObject();
			JsonObject item = new JsonObject();
			item.addProperty("id", Store.num(board, "id"));
			item.addProperty("name", Store.str(board, "name"));
			item.addProperty("description", Store.str(board, "description"));
			item.addProperty("pic_url", Store.str(board, "pic"));
			list.add(item);
		}
		JsonObject data = new JsonObject();
		data.addProperty("src_host", ApiServer.imageRoot());
		data.add("data", list);
		return Reply.ok(data);
	}

	/** The power ranking: the board's novels by the coins readers gave them, then popularity. */
	private static JsonObject fightRank(Request req) {
		final int label = req.num("label");
		List<JsonObject> books = filter(all(), b -> label == 0 || Store.num(b, "rank") == label);
		final String period = period(req.num("get_type"));
		books.sort(Comparator.comparingInt((JsonObject b) -> coins(Store.num(b, "bookid")))
				.thenComparingInt(b -> Store.num(b, period)).reversed());
		return Reply.ok(page(books, req.num("start")));
	}

	private static String period(int type) {
		return type == 0 ? "week_views" : type == 1 ? "month_views" : "views";
	}

	// ---- categories and search ----

	private static JsonObject tags(Request req) {
		JsonArray list = new JsonArray();
		for (JsonElement e : table("novel_tags")) {
			JsonObject tag = e.getAsJsonObject();
			JsonObject item = new JsonObject();
			item.addProperty("label_id", Store.num(tag, "label_id"));
			item.addProperty("labelname", Store.str(tag, "labelname"));
			item.addProperty("pic_url", Store.str(tag, "pic"));
			list.add(item);
		}
		JsonObject data = new JsonObject();
		data.addProperty("src_host", ApiServer.imageRoot());
		data.add("data", list);
		return Reply.ok(data);
	}

	/** The novels with label "tag", sorted by type: 0 latest update, 1 popularity, 2 finished only. */
	private static JsonObject tagBooks(Request req) {
		final int tag = req.num("tag");
		if (find("novel_tags", "label_id", tag) == null) {
			throw new Reply.Refusal(2, "分类不存在");
		}
		List<JsonObject> books = filter(all(), b -> tags(b).contains(tag));
		int type = req.num("type");
		if (type == 1) {
			books = sorted(books, field("views"));
		} else {
			books = sorted(books, UPDATED);
		}
		if (type == 2) {
			books = filter(books, b -> Store.num(b, "status_bz") == STATUS_FINISHED);
		}
		return Reply.ok(page(books, req.num("start")));
	}

	/**
	 * Novels whose title, author or label contains the words (the app URL-encodes "content" once
	 * more); a hot word's book (hot_id) comes first.
	 */
	private static JsonObject search(Request req) throws UnsupportedEncodingException {
		final String words = URLDecoder.decode(req.str("content"), "UTF-8").trim();
		if (words.isEmpty()) {
			throw new Reply.Refusal(6, "请输入关键字");
		}
		final int hotId = req.num("hot_id");
		List<JsonObject> books = filter(all(), b -> Store.num(b, "bookid") == hotId || matches(b, words));
		books.sort(Comparator.comparingInt((JsonObject b) -> Store.num(b, "bookid") == hotId ? 0 : 1)
				.thenComparing(Comparator.comparingInt((JsonObject b) -> Store.num(b, "views")).reversed()));
		return Reply.ok(page(books, req.num("start")));
	}

	/** [{title}] of the novels (at most 10) whose title contains the typed text (content, or str). */
	private static JsonObject tips(Request req) throws UnsupportedEncodingException {
		String words = URLDecoder.decode(req.has("content") ? req.str("content") : req.str("str"), "UTF-8").trim();
		JsonArray list = new JsonArray();
		for (JsonObject book : all()) {
			if (!words.isEmpty() && Store.str(book, "title").contains(words) && list.size() < 10) {
				JsonObject item = new JsonObject();
				item.addProperty("title", Store.str(book, "title"));
				list.add(item);
			}
		}
		return Reply.ok(list);
	}

	private static boolean matches(JsonObject book, String words) {
		if (Store.str(book, "title").contains(words) || Store.str(book, "author").contains(words)) {
			return true;
		}
		for (int id : tags(book)) {
			if (Store.str(find("novel_tags", "label_id", id), "labelname").contains(words)) {
				return true;
			}
		}
		return false;
	}

	// ---- detail ----

	/** {data: the detail, collect: whether userid has it on the shelf}; counts as a view. */
	private static JsonObject bookInfo(Request req) {
		JsonObject book = book(req.num("id", "bid"));
		JsonObject data = new JsonObject();
		data.add("data", detail(book));
		data.addProperty("collect", collected(req.num("userid"), Store.num(book, "bookid")));
		return Reply.ok(data);
	}

	private static JsonObject bookPics(Request req) {
		JsonObject book = book(req.num("id", "bid"));
		JsonArray list = new JsonArray();
		JsonArray images = book.getAsJsonArray("images");
		for (int i = Math.max(req.num("start"), 0); images != null && i < images.size(); i++) {
			JsonObject item = new JsonObject();
			item.addProperty("bookid", Store.num(book, "bookid"));
			item.addProperty("url", images.get(i).getAsString());
			list.add(item);
		}
		JsonObject data = new JsonObject();
		data.addProperty("src_host", ApiServer.imageRoot());
		data.add("data", list);
		return Reply.ok(data);
	}

	/** The other novels of the author of bid (except: the id left out, 0 none). */
	private static JsonObject authorBooks(Request req) {
		if (novel(req.num("bid")) == null) {
			return ComicApi.authorBooks(req);
		}
		JsonObject book = book(req.num("bid"));
		final String author = Store.str(book, "author");
		final int except = req.num("except");
		List<JsonObject> books = filter(all(), b -> Store.str(b, "author").equals(author) && Store.num(b, "bookid") != except);
		JsonObject data = page(books, req.num("start"));
		data.addProperty("more", Store.num(data, "end") > 0 ? 1 : 0);
		return Reply.ok(data);
	}

	/** Novels sharing a label with bid, most popular first. */
	private static JsonObject sameBooks(Request req) {
		final JsonObject book = book(req.num("bid"));
		final List<Integer> labels = tags(book);
		List<JsonObject> books = filter(all(), b -> b != book && !java.util.Collections.disjoint(tags(b), labels));
		JsonObject data = page(sorted(books, field("views")), 0);
		data.addProperty("more", Store.num(data, "end") > 0 ? 1 : 0);
		return Reply.ok(data);
	}

	/** {cdn, data: chapters}; a chapter's package is cdn + urlzip. */
	private static JsonObject chapters(Request req) {
		JsonObject book = book(req.num("id"));
		int bid = Store.num(book, "bookid");
		JsonArray list = new JsonArray();
		for (JsonElement e : book.getAsJsonArray("chapters")) {
			JsonObject c = e.getAsJsonObject();
			JsonObject item = new JsonObject();
			item.addProperty("cid", Store.num(c, "cid"));
			item.addProperty("bookid", bid);
			item.addProperty("sid", Store.num(c, "sid"));
			item.addProperty("sname", Store.str(c, "sname"));
			item.addProperty("spage", 0);
			item.addProperty("name", Store.str(c, "name"));
			item.addProperty("page", 1);
			item.addProperty("price", Store.num(c, "price"));
			item.addProperty("size", Store.str(c, "text").length());
			item.addProperty("submit_time", Store.num(book, "updatetime"));
			item.addProperty("updatetime", Store.num(book, "updatetime"));
			item.addProperty("urlzip", "novel/" + bid + "/" + Store.num(c, "cid") + ".zip");
			list.add(item);
		}
		JsonObject data = new JsonObject();
		data.addProperty("cdn", "https://" + ApiServer.host() + "/");
		data.add("data", list);
		return Reply.ok(data);
	}

	/** Whether readers may reward the book (get_coin 1). */
	private static JsonObject give(Request req) {
		JsonObject data = new JsonObject();
		data.addProperty("get_coin", String.valueOf(Store.num(book(req.num("bookid", "bid")), "get_coin")));
		return Reply.ok(data);
	}

	/** A reader opened the book: recorded once per user and book (the power ranking counts them). */
	private static JsonObject viewBook(Request req) {
		int bid = Store.num(book(req.num("bid")), "bookid");
		int userid = req.num("userid");
		if (userid > 0) {
			UserApi.user(userid);
			boolean known = false;
			for (JsonElement e : table("novel_reads")) {
				JsonObject r = e.getAsJsonObject();
				known |= Store.num(r, "userid") == userid && Store.num(r, "bookid") == bid;
			}
			if (!known) {
				JsonObject row = new JsonObject();
				row.addProperty("userid", userid);
				row.addProperty("bookid", bid);
				row.addProperty("time", Store.now());
				table("novel_reads").add(row);
			}
		}
		JsonObject data = new JsonObject();
		data.addProperty("reads", reads(bid));
		return Reply.ok(data);
	}

	private static JsonObject shared(Request req) {
		UserApi.user(req.num("userid"));
		book(req.num("bid"));
		return Reply.ok();
	}

	/**
	 * The novel's fans by the coins they gave it (coin_spends): {end, self (the asking user, or
	 * null), rank}.
	 */
	private static JsonObject coinRank(Request req) {
		int bid = Store.num(book(req.num("book_id", "bookid")), "bookid");
		final Map<Integer, Integer> given = new HashMap<Integer, Integer>();
		for (JsonObject row : MineApi.rows("coin_spends", "bookid", bid)) {
			given.merge(Store.num(row, "userid"), Store.num(row, "coin"), Integer::sum);
		}
		List<Integer> users = new ArrayList<Integer>(given.keySet());
		users.sort((a, b) -> given.get(b) - given.get(a));
		JsonArray rank = new JsonArray();
		JsonObject self = null;
		for (int i = 0; i < users.size(); i++) {
			JsonObject user = find("users", "userid", users.get(i));
			JsonObject row = new JsonObject();
			row.addProperty("userid", users.get(i));
			row.addProperty("nickname", user == null ? "" : Store.str(user, "nickname"));
			row.addProperty("head", user == null ? "" : ApiServer.image(Store.str(user, "head")));
			row.addProperty("contribute", given.get(users.get(i)));
			row.addProperty("rank_id", i + 1);
			if (i >= req.num("start") && rank.size() < PAGE) {
				rank.add(row);
			}
			if (users.get(i) == req.num("userid")) {
				self = row;
			}
		}
		JsonObject data = new JsonObject();
		data.addProperty("end", 0);
		data.add("self", self);
		data.add("rank", rank);
		return Reply.ok(data);
	}

	/** The latest gifts readers gave the novel, with the coins given in all (contribute). */
	private static JsonObject gifts(Request req) {
		int bid = Store.num(book(req.num("bookid", "book_id", "bid")), "bookid");
		List<JsonObject> spends = MineApi.rows("coin_spends", "bookid", bid);
		JsonArray list = new JsonArray();
		for (int i = spends.size() - 1; i >= 0 && list.size() < PAGE; i--) {
			JsonObject g = spends.get(i);
			JsonObject user = find("users", "userid", Store.num(g, "userid"));
			JsonObject item = new JsonObject();
			item.addProperty("nickname", user == null ? "" : Store.str(user, "nickname"));
			item.addProperty("head", user == null ? "" : ApiServer.image(Store.str(user, "head")));
			item.addProperty("goods_name", g.has("goods_name") ? Store.str(g, "goods_name") : "金币");
			item.addProperty("goods_count", g.has("goods_count") ? Store.num(g, "goods_count") : Store.num(g, "coin"));
			item.addProperty("createtime", Store.num(g, "time"));
			list.add(item);
		}
		JsonObject data = new JsonObject();
		data.addProperty("contribute", coins(bid));
		data.add("data", list);
		return Reply.ok(data);
	}

	/** The heat count: each opening of the book by a reader adds to its popularity. */
	private static JsonObject heat(Request req) {
		JsonObject book = book(req.num("id"));
		for (String f : new String[] { "views", "week_views", "month_views" }) {
			book.addProperty(f, Store.num(book, f) + 1);
		}
		JsonObject data = new JsonObject();
		data.addProperty("views", Store.num(book, "views"));
		return Reply.ok(data);
	}

	// ---- chapter packages ----

	/** The package at /novel/<bookid>/<cid>.zip, or null when there is no such chapter. */
	static byte[] chapterZip(String path) throws IOException {
		String[] parts = path.split("/");
		if (parts.length != 4 || !parts[3].endsWith(".zip")) {
			return null;
		}
		JsonObject book;
		int cid;
		try {
			book = novel(Integer.parseInt(parts[2]));
			cid = Integer.parseInt(parts[3].substring(0, parts[3].length() - 4));
		} catch (NumberFormatException e) {
			return null;
		}
		JsonObject chapter = null;
		for (JsonElement e : book == null ? new JsonArray() : book.getAsJsonArray("chapters")) {
			if (Store.num(e.getAsJsonObject(), "cid") == cid) {
				chapter = e.getAsJsonObject();
			}
		}
		if (chapter == null) {
			return null;
		}
		JsonArray content = new JsonArray();
		content.add(paragraph(2, Store.str(chapter, "name")));
		for (String line : Store.str(chapter, "text").split("\n")) {
			content.add(paragraph(0, line));
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ZipOutputStream zip = new ZipOutputStream(bytes);
		JsonArray images = chapter.getAsJsonArray("images");
		for (int i = 0; images != null && i < images.size(); i++) {
			String image = images.get(i).getAsString();
			String name = image.substring(image.lastIndexOf('/') + 1);
			content.add(paragraph(1, name));
			zip.putNextEntry(new ZipEntry(name));
			zip.write(Png.placeholder(image));
			zip.closeEntry();
		}
		zip.putNextEntry(new ZipEntry("content.json"));
		zip.write(content.toString().getBytes("UTF-8"));
		zip.closeEntry();
		zip.close();
		return bytes.toByteArray();
	}

	private static JsonObject paragraph(int type, String value) {
		JsonObject p = new JsonObject();
		p.addProperty("type", type);
		p.addProperty("value", value);
		return p;
	}

	// ---- rows ----

	private static final Comparator<JsonObject> UPDATED = field("updatetime");

	/** Larger values of the field first. */
	private static Comparator<JsonObject> field(final String name) {
		return Comparator.comparingInt((JsonObject b) -> Store.num(b, name)).reversed();
	}

	private static JsonArray table(String name) {
		return ApiServer.store().table(name);
	}

	private static JsonObject find(String table, String field, int value) {
		return ApiServer.store().find(table, field, value);
	}

	private static List<JsonObject> all() {
		List<JsonObject> books = new ArrayList<JsonObject>();
		for (JsonElement e : table("novels")) {
			books.add(e.getAsJsonObject());
		}
		return books;
	}

	private static List<JsonObject> sorted(List<JsonObject> books, Comparator<JsonObject> order) {
		List<JsonObject> out = new ArrayList<JsonObject>(books);
		out.sort(order);
		return out;
	}

	private static List<JsonObject> filter(List<JsonObject> books, Predicate<JsonObject> keep) {
		List<JsonObject> out = new ArrayList<JsonObject>();
		for (JsonObject b : books) {
			if (keep.test(b)) {
				out.add(b);
			}
		}
		return out;
	}

	private static boolean free(JsonObject book) {
		for (JsonElement c : book.getAsJsonArray("chapters")) {
			if (Store.num(c.getAsJsonObject(), "price") > 0) {
				return false;
			}
		}
		return true;
	}

	private static JsonObject novel(int bid) {
		return find("novels", "bookid", bid);
	}

	private static JsonObject book(int bid) {
		JsonObject book = novel(bid);
		if (book == null) {
			throw new Reply.Refusal(2, "作品不存在");
		}
		return book;
	}

	private static List<Integer> tags(JsonObject book) {
		List<Integer> ids = new ArrayList<Integer>();
		JsonArray tags = book.getAsJsonArray("tags");
		for (int i = 0; tags != null && i < tags.size(); i++) {
			ids.add(tags.get(i).getAsInt());
		}
		return ids;
	}

	/** Coins readers gave the book in all. */
	private static int coins(int bid) {
		int total = 0;
		for (JsonObject row : MineApi.rows("coin_spends", "bookid", bid)) {
			total += Store.num(row, "coin");
		}
		return total;
	}

	private static int reads(int bid) {
		return ApiServer.store().count("novel_reads", "bookid", bid);
	}

	private static boolean collected(int userid, int bid) {
		for (JsonElement e : table("collects")) {
			JsonObject r = e.getAsJsonObject();
			if (Store.num(r, "userid") == userid && Store.num(r, "bookid") == bid && "novel".equals(Store.str(r, "kind"))) {
				return true;
			}
		}
		return false;
	}

	private static String webPage(String page) {
		return "https://" + ApiServer.host() + "/index.php?m=web_app&a=" + page;
	}

	/** A page of books: {start, end (next start, 0 when no more), data}. */
	private static JsonObject page(List<JsonObject> books, int start) {
		start = Math.max(start, 0);
		JsonArray list = new JsonArray();
		for (int i = start; i < books.size() && list.size() < PAGE; i++) {
			list.add(item(books.get(i)));
		}
		JsonObject data = new JsonObject();
		data.addProperty("start", start);
		data.addProperty("end", start + list.size() < books.size() ? start + list.size() : 0);
		data.add("data", list);
		return data;
	}

	/** A novel in a list (NovelDetailInfo). */
	private static JsonObject item(JsonObject book) {
		JsonObject item = new JsonObject();
		item.addProperty("bookid", Store.num(book, "bookid"));
		item.addProperty("title", Store.str(book, "title"));
		item.addProperty("author", Store.str(book, "author"));
		item.addProperty("thumb", ApiServer.image(Store.str(book, "thumb")));
		item.addProperty("description", Store.str(book, "description"));
		item.addProperty("views", Store.num(book, "views"));
		item.addProperty("status_bz", Store.num(book, "status_bz"));
		item.addProperty("gx_type", Store.num(book, "gx_type"));
		item.addProperty("updatetime", Store.num(book, "updatetime"));
		String status = Store.num(book, "status_bz") == STATUS_FINISHED ? "完结" : "";
		item.addProperty("show_str", status);
		JsonArray labels = labels(book);
		item.add("label", labels);
		JsonArray show = new JsonArray();
		if (labels.size() > 0) {
			JsonArray first = new JsonArray();
			first.add(labels.get(0).getAsJsonObject().get("label_id"));
			first.add(labels.get(0).getAsJsonObject().get("labelname"));
			show.add(first);
		}
		item.addProperty("show_label", show.toString());
		return item;
	}

	/** The full detail (NovelDetailInfo). */
	private static JsonObject detail(JsonObject book) {
		JsonObject d = item(book);
		d.addProperty("author_userid", Store.num(book, "author_userid"));
		d.addProperty("inset_author_name", Store.str(book, "inset_author_name"));
		d.addProperty("thumb_big", ApiServer.image(Store.str(book, "thumb")));
		d.addProperty("thumb_large", ApiServer.image(Store.str(book, "thumb")));
		d.addProperty("get_coin", Store.num(book, "get_coin"));
		d.add("labeltwo", new JsonArray());
		return d;
	}

	private static JsonArray labels(JsonObject book) {
		JsonArray labels = new JsonArray();
		for (int id : tags(book)) {
			JsonObject tag = find("novel_tags", "label_id", id);
			if (tag != null) {
				JsonObject label = new JsonObject();
				label.addProperty("label_id", id);
				label.addProperty("labelname", Store.str(tag, "labelname"));
				labels.add(label);
			}
		}
		return labels;
	}
}
