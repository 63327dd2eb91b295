// Part of the stand-in for the app's backend (see ApiServer): the bookshelf and reading history,
// controller BookShelf - comic shelf (collect_*), novel shelf (add_collect, get_collect, ...),
// update reminders (bpush) and read marks (hit_time), recommendations for an empty shelf, the comic
// reading history (history; also BookDetail/history, which the readers write) - and the viewed
// community posts (Square/card_history_*).
// Tables: "collects" {userid, bookid, kind "comic"|"novel", adddate, hit_time, bpush, coid},
// "read_history" {userid, bid, cid, cpos, chapterpage, insert_time},
// "card_history" {userid, work_id, insert_time, top}. A book's updatetime is the field of its row in
// comics / strips / novels (0 when absent); it is newer than hit_time until the user opens it.
package cn.qualelor.cartoon.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

final class ShelfApi implements ApiServer.Area {

	/** Shelf limits of the app (CollectManager / CollectManager2). */
	private static final int MAX_COMICS = 100;
	private static final int MAX_NOVELS = 80;
	private static final int PAGE = 30;
	private static final int CARD_PAGE = 20;

	@Override
	public void register(ApiServer.Routes r) {
		r.on("BookShelf", "collect_add", ShelfApi::comicAdd);
		r.on("BookShelf", "collect_delete", req -> remove(req, "comic", String.valueOf(req.num("bid"))));
		r.on("BookShelf", "collect_info", ShelfApi::comicInfo);
		r.on("BookShelf", "collect_list", ShelfApi::comicList);
		r.on("BookShelf", "collect_updates", ShelfApi::comicUpdates);
		r.on("BookShelf", "sm_rec_sign", ShelfApi::comicRecommend);
		r.on("BookShelf", "add_collect", ShelfApi::novelAdd);
		r.on("BookShelf", "del_collect", req -> remove(req, "novel", req.str("bid")));
		r.on("BookShelf", "get_collect", ShelfApi::novelList);
		r.on("BookShelf", "get_collect_update", ShelfApi::novelUpdates);
		r.on("BookShelf", "get_collect_recommend_list", ShelfApi::novelRecommend);
		r.on("BookShelf", "change_book_push", ShelfApi::changePush);
		r.on("BookShelf", "hit_collect", ShelfApi::hit);
		r.on("BookShelf", "history", ShelfApi::history);
		r.on("BookDetail", "history", ShelfApi::readRecord);
		r.on("Square", "card_history_list", ShelfApi::cardHistory);
		r.on("Square", "card_history_delete", ShelfApi::cardHistoryDelete);
	}

	// ---- comic shelf ----

	/**
	 * One book (bid), answered with the shelf entry (also when it is there already); or, with
	 * "list", several books whose update reminder is set to "push" (books not yet on the shelf are
	 * added): data.insert counts them.
	 */
	private static JsonObject comicAdd(Request req) {
		int userid = userid(req);
		if (req.has("list")) {
			int push = req.num("push");
			int insert = 0;
			JsonObject data = new JsonObject();
			for (int bid : ids(req.str("list"))) {
				JsonObject row = collect(userid, bid);
				boolean added = row == null && comic(bid) != null && count(userid, "comic") < MAX_COMICS;
				if (added) {
					row = addRow(userid, bid, "comic");
					insert++;
				}
				if (row != null) {
					row.addProperty("bpush", push);
				}
				if (added) {
					data = comicItem(row);
				}
			}
			data.addProperty("insert", insert);
			return Reply.ok(data);
		}
		int bid = req.num("bid");
		if (comic(bid) == null) {
			throw new Reply.Refusal(2, "作品不存在");
		}
		JsonObject existing = collect(userid, bid);
		if (existing != null) {
			return Reply.ok(comicItem(existing));
		}
		if (count(userid, "comic") >= MAX_COMICS) {
			throw new Reply.Refusal(30, "收藏数量已达上限");
		}
		JsonObject data = comicItem(addRow(userid, bid, "comic"));
		// the new-user task "添加收藏": get_score on the user's first collect here
		ProfileApi.addReward(data, UserApi.user(userid), "collect");
		return Reply.ok(data);
	}

	private static JsonObject comicInfo(Request req) {
		JsonObject row = collect(userid(req), req.num("bid"));
		if (row == null || !"comic".equals(Store.str(row, "kind"))) {
			throw new Reply.Refusal(2, "未收藏该作品");
		}
		return Reply.ok(comicItem(row));
	}

	/** The comic shelf of target_id (default: userid), newest first: data{start, end, data}. */
	private static JsonObject comicList(Request req) {
		userid(req);
		int owner = req.has("target_id") && req.num("target_id") > 0 ? req.num("target_id") : req.num("userid");
		JsonArray items = new JsonArray();
		for (JsonObject row : shelf(owner, "comic")) {
			items.add(comicItem(row));
		}
		return Reply.ok(page(items, req.num("start"), PAGE));
	}

	/** Latest update times of the books on the comic shelf: data{end, info:[{bid, updatetime}]}. */
	private static JsonObject comicUpdates(Request req) {
		JsonArray info = new JsonArray();
		for (JsonObject row : shelf(userid(req), "comic")) {
			JsonObject item = new JsonObject();
			item.addProperty("bid", Store.num(row, "bookid"));
			item.addProperty("updatetime", Store.num(comic(Store.num(row, "bookid")), "updatetime"));
			info.add(item);
		}
		JsonObject data = new JsonObject();
		data.addProperty("start", req.num("start"));
		data.addProperty("end", req.num("start") + info.size());
		data.add("info", info);
		return Reply.ok(data);
	}

	/** Comics and strips the user has not collected (guests: all of them). */
	private static JsonObject comicRecommend(Request req) {
		int userid = req.num("userid");
		JsonArray list = new JsonArray();
		for (String table : new String[] { "comics", "strips" }) {
			for (JsonElement e : ApiServer.store().table(table)) {
				JsonObject book = e.getAsJsonObject();
				if (collect(userid, Store.num(book, "bookid")) == null) {
					JsonObject item = recommendItem(book);
					item.addProperty("view_type", Store.num(book, "view_type"));
					list.add(item);
				}
			}
		}
		return Reply.ok(list);
	}

	// ---- novel shelf ----

	private static JsonObject novelAdd(Request req) {
		int userid = userid(req);
		int bid = req.num("bid");
		if (novel(bid) == null) {
			throw new Reply.Refusal(2, "作品不存在");
		}
		JsonObject row = collect(userid, bid);
		if (row == null && count(userid, "novel") >= MAX_NOVELS) {
			throw new Reply.Refusal(30, "收藏数量已达上限");
		}
		if (row == null) {
			row = addRow(userid, bid, "novel");
		}
		JsonObject data = novelItem(row);
		data.addProperty("push", Store.num(row, "bpush"));
		return Reply.ok(data);
	}

	private static JsonObject novelList(Request req) {
		userid(req);
		int owner = req.has("target_id") && req.num("target_id") > 0 ? req.num("target_id") : req.num("userid");
		JsonArray items = new JsonArray();
		for (JsonObject row : shelf(owner, "novel")) {
			items.add(novelItem(row));
		}
		return Reply.ok(page(items, req.num("start"), PAGE));
	}

	private static JsonObject novelUpdates(Request req) {
		JsonArray list = new JsonArray();
		for (JsonObject row : shelf(userid(req), "novel")) {
			JsonObject item = new JsonObject();
			item.addProperty("bookid", Store.num(row, "bookid"));
			item.addProperty("updatetime", Store.num(novel(Store.num(row, "bookid")), "updatetime"));
			list.add(item);
		}
		JsonObject data = new JsonObject();
		data.add("data", list);
		return Reply.ok(data);
	}

	/** Novels the user has not collected, from "start": data{end, data}. */
	private static JsonObject novelRecommend(Request req) {
		int userid = req.num("userid");
		JsonArray list = new JsonArray();
		for (JsonElement e : ApiServer.store().table("novels")) {
			JsonObject book = e.getAsJsonObject();
			if (collect(userid, Store.num(book, "bookid")) == null) {
				JsonObject item = recommendItem(book);
				item.addProperty("thumb_big", Store.str(item, "thumb"));
				list.add(item);
			}
		}
		JsonObject data = page(list, req.num("start"), PAGE);
		data.remove("start");
		return Reply.ok(data);
	}

	// ---- shared by both shelves ----

	/** Removes books (one id, or a JSON array of ids) of one kind from the user's shelf. */
	private static JsonObject remove(Request req, String kind, String bids) {
		int userid = userid(req);
		List<Integer> ids = bids.trim().startsWith("[") ? ids(bids) : single(bids);
		if (ids.isEmpty()) {
			throw new Reply.Refusal(6, "参数错误");
		}
		Iterator<JsonElement> it = ApiServer.store().table("collects").iterator();
		while (it.hasNext()) {
			JsonObject row = it.next().getAsJsonObject();
			if (Store.num(row, "userid") == userid && kind.equals(Store.str(row, "kind"))
					&& ids.contains(Store.num(row, "bookid"))) {
				it.remove();
			}
		}
		return Reply.ok();
	}

	/** Turns the update reminder of the listed shelf books on (push=1) or off (push=0). */
	private static JsonObject changePush(Request req) {
		int userid = userid(req);
		int push = req.num("push") == 1 ? 1 : 0;
		for (int bid : ids(req.str("list"))) {
			JsonObject row = collect(userid, bid);
			if (row != null) {
				row.addProperty("bpush", push);
			}
		}
		return Reply.ok();
	}

	/** The user opened a shelf book: its update mark is cleared. */
	private static JsonObject hit(Request req) {
		int userid = userid(req);
		int bid = req.num("bid");
		JsonObject row = collect(userid, bid);
		if (row == null) {
			throw new Reply.Refusal(2, "未收藏该作品");
		}
		row.addProperty("hit_time", Store.now());
		JsonObject data = new JsonObject();
		data.addProperty("bid", bid);
		data.addProperty("time", Store.num(row, "hit_time"));
		return Reply.ok(data);
	}

	// ---- comic reading history ----

	/**
	 * The user's comic history: del_arr (JSON ids) deletes, cid_arr (JSON read states) merges
	 * (per book the newer insert_time wins); the answer is data{data:[read states]}, newest first.
	 */
	private static JsonObject history(Request req) {
		int userid = userid(req);
		Store store = ApiServer.store();
		if (req.has("del_arr")) {
			List<Integer> bids = ids(req.str("del_arr"));
			Iterator<JsonElement> it = store.table("read_history").iterator();
			while (it.hasNext()) {
				JsonObject row = it.next().getAsJsonObject();
				if (Store.num(row, "userid") == userid && bids.contains(Store.num(row, "bid"))) {
					it.remove();
				}
			}
			return Reply.ok();
		}
		if (req.has("cid_arr")) {
			for (JsonElement e : array(req.str("cid_arr"))) {
				JsonObject state = e.getAsJsonObject();
				int bid = Store.num(state, "bid");
				if (comic(bid) == null) {
					continue;
				}
				JsonObject row = readRow(userid, bid);
				int time = Store.num(state, "insert_time");
				if (row == null || Store.num(row, "insert_time") < time) {
					row = row != null ? row : newReadRow(userid, bid);
					row.addProperty("cid", Store.num(state, "cid"));
					row.addProperty("cpos", Store.num(state, "cpos"));
					row.addProperty("chapterpage", Store.num(state, "chapterpage"));
					row.addProperty("insert_time", time);
				}
			}
		}
		List<JsonObject> rows = new ArrayList<JsonObject>();
		for (JsonElement e : store.table("read_history")) {
			if (Store.num(e.getAsJsonObject(), "userid") == userid) {
				rows.add(e.getAsJsonObject());
			}
		}
		rows.sort((a, b) -> Store.num(b, "insert_time") - Store.num(a, "insert_time"));
		JsonArray list = new JsonArray();
		for (JsonObject row : rows) {
			list.add(readState(row));
		}
		JsonObject data = new JsonObject();
		data.add("data", list);
		return Reply.ok(data);
	}

	/** A reader records the chapter it opened (cid); without cid the book's read state is read. */
	private static JsonObject readRecord(Request req) {
		int userid = userid(req);
		int bid = req.num("bid");
		JsonObject book = comic(bid);
		if (book == null) {
			throw new Reply.Refusal(2, "作品不存在");
		}
		JsonObject row = readRow(userid, bid);
		if (req.has("cid")) {
			if (chapter(book, req.num("cid")) == null) {
				throw new Reply.Refusal(2, "章节不存在");
			}
			row = row != null ? row : newReadRow(userid, bid);
			row.addProperty("cid", req.num("cid"));
			row.addProperty("cpos", req.num("cpos"));
			row.addProperty("insert_time", Store.now());
		} else if (row == null) {
			throw new Reply.Refusal(2, "暂无阅读记录");
		}
		return Reply.ok(readState(row));
	}

	// ---- viewed community posts ----

	/** Records that a user viewed a post (for the community's post detail). */
	static void viewedPost(int userid, int workId) {
		if (userid <= 0 || ApiServer.store().find("posts", "id", workId) == null) {
			return;
		}
		JsonObject row = null;
		for (JsonElement e : ApiServer.store().table("card_history")) {
			JsonObject r = e.getAsJsonObject();
			if (Store.num(r, "userid") == userid && Store.num(r, "work_id") == workId) {
				row = r;
			}
		}
		if (row == null) {
			row = new JsonObject();
			row.addProperty("userid", userid);
			row.addProperty("work_id", workId);
			row.addProperty("top", 0);
			ApiServer.store().table("card_history").add(row);
		}
		row.addProperty("insert_time", Store.now());
	}

	/** The posts the user viewed, newest first, CARD_PAGE a page (page from 1): data = [..]. */
	private static JsonObject cardHistory(Request req) {
		int userid = userid(req);
		List<JsonObject> rows = new ArrayList<JsonObject>();
		for (JsonElement e : ApiServer.store().table("card_history")) {
			JsonObject row = e.getAsJsonObject();
			if (Store.num(row, "userid") == userid && ApiServer.store().find("posts", "id", Store.num(row, "work_id")) != null) {
				rows.add(row);
			}
		}
		rows.sort((a, b) -> Store.num(b, "insert_time") - Store.num(a, "insert_time"));
		int from = (Math.max(req.num("page"), 1) - 1) * CARD_PAGE;
		JsonArray list = new JsonArray();
		for (int i = from; i < rows.size() && i < from + CARD_PAGE; i++) {
			JsonObject row = rows.get(i);
			JsonObject item = new JsonObject();
			item.addProperty("work_id", Store.num(row, "work_id"));
			item.addProperty("content", Store.str(ApiServer.store().find("posts", "id", Store.num(row, "work_id")), "content"));
			item.addProperty("insert_time", Store.num(row, "insert_time"));
			item.addProperty("top", Store.num(row, "top"));
			list.add(item);
		}
		return Reply.ok(list);
	}

	private static JsonObject cardHistoryDelete(Request req) {
		int userid = userid(req);
		List<Integer> ids = ids(req.str("del_arr"));
		if (ids.isEmpty()) {
			throw new Reply.Refusal(6, "参数错误");
		}
		Iterator<JsonElement> it = ApiServer.store().table("card_history").iterator();
		while (it.hasNext()) {
			JsonObject row = it.next().getAsJsonObject();
			if (Store.num(row, "userid") == userid && ids.contains(Store.num(row, "work_id"))) {
				it.remove();
			}
		}
		return Reply.ok();
	}

	// ---- helpers ----

	/** The signed-in user of the request; refused when the user does not exist. */
	private static int userid(Request req) {
		return Store.num(UserApi.user(req.num("userid")), "userid");
	}

	private static JsonObject comic(int bid) {
		JsonObject book = ApiServer.store().find("comics", "bookid", bid);
		return book != null ? book : ApiServer.store().find("strips", "bookid", bid);
	}

	private static JsonObject novel(int bid) {
		return ApiServer.store().find("novels", "bookid", bid);
	}

	private static JsonObject chapter(JsonObject book, int cid) {
		for (JsonElement e : book.getAsJsonArray("chapters")) {
			if (Store.num(e.getAsJsonObject(), "cid") == cid) {
				return e.getAsJsonObject();
			}
		}
		return null;
	}

	private static JsonObject collect(int userid, int bid) {
		for (JsonElement e : ApiServer.store().table("collects")) {
			JsonObject row = e.getAsJsonObject();
			if (Store.num(row, "userid") == userid && Store.num(row, "bookid") == bid) {
				return row;
			}
		}
		return null;
	}

	private static int count(int userid, String kind) {
		return shelf(userid, kind).size();
	}

	/** The user's shelf of one kind, newest first. */
	private static List<JsonObject> shelf(int userid, String kind) {
		List<JsonObject> rows = new ArrayList<JsonObject>();
		for (JsonElement e : ApiServer.store().table("collects")) {
			JsonObject row = e.getAsJsonObject();
			if (Store.num(row, "userid") == userid && kind.equals(Store.str(row, "kind"))) {
				rows.add(row);
			}
		}
		rows.sort((a, b) -> Store.num(b, "adddate") - Store.num(a, "adddate"));
		return rows;
	}

	private static JsonObject addRow(int userid, int bid, String kind) {
		JsonObject row = new JsonObject();
		row.addProperty("coid", ApiServer.store().nextId("collects", "coid"));
		row.addProperty("userid", userid);
		row.addProperty("bookid", bid);
		row.addProperty("kind", kind);
		row.addProperty("adddate", Store.now());
		row.addProperty("hit_time", Store.now());
		row.addProperty("bpush", 1);
		ApiServer.store().table("collects").add(row);
		return row;
	}

	/** A comic shelf entry as the app parses it (CollectManager.parseCollect). */
	private static JsonObject comicItem(JsonObject row) {
		JsonObject book = comic(Store.num(row, "bookid"));
		JsonObject item = shelfItem(row, book);
		item.addProperty("view_type", Store.num(book, "view_type"));
		return item;
	}

	/** A novel shelf entry (NovelBookCollect). */
	private static JsonObject novelItem(JsonObject row) {
		JsonObject item = shelfItem(row, novel(Store.num(row, "bookid")));
		item.addProperty("author", Store.str(novel(Store.num(row, "bookid")), "author"));
		return item;
	}

	private static JsonObject shelfItem(JsonObject row, JsonObject book) {
		JsonObject item = new JsonObject();
		item.addProperty("bid", Store.num(row, "bookid"));
		item.addProperty("title", Store.str(book, "title"));
		item.addProperty("thumb", ApiServer.image(Store.str(book, "thumb")));
		item.addProperty("adddate", Store.num(row, "adddate"));
		item.addProperty("updatetime", Store.num(book, "updatetime"));
		item.addProperty("hit_time", Store.num(row, "hit_time"));
		item.addProperty("coid", Store.num(row, "coid"));
		item.addProperty("bpush", Store.num(row, "bpush"));
		return item;
	}

	/** A recommended book (RecomBook / NovRecomBook); views = readers who have it in history. */
	private static JsonObject recommendItem(JsonObject book) {
		int bid = Store.num(book, "bookid");
		JsonObject item = new JsonObject();
		item.addProperty("bookid", bid);
		item.addProperty("title", Store.str(book, "title"));
		item.addProperty("author", Store.str(book, "author"));
		item.addProperty("thumb", ApiServer.image(Store.str(book, "thumb")));
		item.addProperty("views", String.valueOf(ApiServer.store().count("read_history", "bid", bid)
				+ ApiServer.store().count("collects", "bookid", bid)));
		item.addProperty("updatetime", Store.num(book, "updatetime"));
		JsonArray labels = new JsonArray();
		JsonElement names = book.get("label");
		for (JsonElement name : names == null || names.isJsonNull() ? new JsonArray()
				: names.isJsonArray() ? names.getAsJsonArray() : single(names)) {
			JsonObject label = new JsonObject();
			label.addProperty("labelname", name.isJsonObject() ? Store.str(name.getAsJsonObject(), "labelname") : name.getAsString());
			labels.add(label);
		}
		item.add("label", labels);
		return item;
	}

	private static JsonObject readRow(int userid, int bid) {
		for (JsonElement e : ApiServer.store().table("read_history")) {
			JsonObject row = e.getAsJsonObject();
			if (Store.num(row, "userid") == userid && Store.num(row, "bid") == bid) {
				return row;
			}
		}
		return null;
	}

	private static JsonObject newReadRow(int userid, int bid) {
		JsonObject row = new JsonObject();
		row.addProperty("userid", userid);
		row.addProperty("bid", bid);
		ApiServer.store().table("read_history").add(row);
		return row;
	}

	/** A read state as the app parses it (CartoonBookReadStateInfo). */
	private static JsonObject readState(JsonObject row) {
		JsonObject book = comic(Store.num(row, "bid"));
		JsonObject chapter = chapter(book, Store.num(row, "cid"));
		JsonObject state = new JsonObject();
		state.addProperty("userid", Store.num(row, "userid"));
		state.addProperty("bid", Store.num(row, "bid"));
		state.addProperty("cid", Store.num(row, "cid"));
		state.addProperty("cpos", Store.num(row, "cpos"));
		state.addProperty("chapterpage", Store.num(row, "chapterpage"));
		state.addProperty("book_name", Store.str(book, "title"));
		state.addProperty("chapter_name", chapter == null ? "" : Store.str(chapter, "name"));
		state.addProperty("thumb", ApiServer.image(Store.str(book, "thumb")));
		state.addProperty("view_type", Store.num(book, "view_type"));
		state.addProperty("insert_time", Store.num(row, "insert_time"));
		return state;
	}

	/** data{start, end, data}: "size" items from "start"; end is where the next page starts. */
	private static JsonObject page(JsonArray all, int start, int size) {
		JsonArray items = new JsonArray();
		for (int i = Math.max(start, 0); i < all.size() && items.size() < size; i++) {
			items.add(all.get(i));
		}
		JsonObject data = new JsonObject();
		data.addProperty("start", start);
		data.addProperty("end", Math.max(start, 0) + items.size());
		data.add("data", items);
		return data;
	}

	private static JsonArray array(String json) {
		try {
			return new JsonParser().parse(json).getAsJsonArray();
		} catch (RuntimeException e) {
			throw new Reply.Refusal(6, "参数错误");
		}
	}

	/** Ids from a JSON array of numbers or numeric strings, e.g. [3,"8"]. */
	private static List<Integer> ids(String json) {
		List<Integer> ids = new ArrayList<Integer>();
		for (JsonElement e : array(json)) {
			try {
				ids.add(e.getAsInt());
			} catch (RuntimeException notANumber) {
				throw new Reply.Refusal(6, "参数错误");
			}
		}
		return ids;
	}

	private static JsonArray single(JsonElement e) {
		JsonArray a = new JsonArray();
		a.add(e);
		return a;
	}

	private static List<Integer> single(String id) {
		List<Integer> ids = new ArrayList<Integer>();
		try {
			ids.add(Integer.parseInt(id.trim()));
		} catch (NumberFormatException e) {
			throw new Reply.Refusal(6, "参数错误");
		}
		return ids;
	}
}
