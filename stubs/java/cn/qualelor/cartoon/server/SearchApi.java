// Part of the stand-in for the app's backend (see ApiServer): the comic search and category
// browsing - MainRecommend cartoon_list (keyword search), Search novel_hot_search (the comic hot
// words, HotWordLoader type 0), search_suggest_title / search_suggest (titles as the user types),
// MainRecommend label_list (the categories) and book_list (a category's books).
// Books are the rows of comics and strips (see HomeApi). Tables: categories {label_id, labelname,
// pic}: a book is in the category whose labelname is its label; hot_words {id, name, count}: every
// search the user started (click=1) counts its word, the hot words are the most searched.
// Paging: start is the page index (from 0); end is the next page index, 0 after the last page.
package cn.qualelor.cartoon.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

final class SearchApi implements ApiServer.Area {

	private static final int PAGE = 20;
	private static final int HOT_WORDS = 8;
	private static final int SUGGESTIONS = 10;
	/** cartoon_list types (SearchBar modes): title only, author only; others title, author or label. */
	private static final int BY_TITLE = 1;
	private static final int BY_AUTHOR = 2;
	/** book_list type of the finished books (0 just updated, 1 most popular). */
	private static final int FINISHED = 2;

	@Override
	public void register(ApiServer.Routes r) {
		r.on("MainRecommend", "cartoon_list", SearchApi::search);
		r.on("Search", "novel_hot_search", SearchApi::hotWords);
		r.on("Search", "search_suggest_title", req -> Reply.ok(suggest(req.str("str"), "title", null)));
		r.on("Search", "search_suggest", req -> {
			JsonObject data = new JsonObject();
			data.add("data", suggest(req.str("content"), "match", "id"));
			return Reply.ok(data);
		});
		r.on("MainRecommend", "label_list", SearchApi::categories);
		r.on("MainRecommend", "book_list", SearchApi::bookList);
	}

	/** A page of the books matching str; a search the user started counts for the hot words. */
	private static JsonObject search(Request req) {
		String str = req.str("str").trim();
		if (str.isEmpty()) {
			throw new Reply.Refusal(6, "请输入关键字");
		}
		if (req.num("click") == 1 && req.num("start") == 0) {
			countWord(str, req.num("hot_id"));
		}
		List<JsonObject> found = new ArrayList<JsonObject>();
		for (JsonObject book : HomeApi.sorted(HomeApi.books(0), HomeApi::popularity)) {
			int type = req.num("type");
			boolean hit = type != BY_AUTHOR && contains(book, "title", str)
					|| type != BY_TITLE && contains(book, "author", str)
					|| type != BY_TITLE && type != BY_AUTHOR && contains(book, "label", str);
			if (hit) {
				found.add(book);
			}
		}
		return Reply.ok(page(found, req.num("start")));
	}

	private static boolean contains(JsonObject book, String field, String str) {
		return Store.str(book, field).toLowerCase().contains(str.toLowerCase());
	}

	/** data[{id, name}]: the most searched words. */
	private static JsonObject hotWords(Request req) {
		List<JsonObject> words = new ArrayList<JsonObject>();
		for (JsonElement e : ApiServer.store().table("hot_words")) {
			words.add(e.getAsJsonObject());
		}
		JsonArray list = new JsonArray();
		for (JsonObject w : HomeApi.sorted(words, w -> Store.num(w, "count"))) {
			if (list.size() < HOT_WORDS) {
				JsonObject item = new JsonObject();
				item.addProperty("id", Store.num(w, "id"));
				item.addProperty("name", Store.str(w, "name"));
				list.add(item);
			}
		}
		return Reply.ok(list);
	}

	/** One more search of the word (of the hot word hotId when given); a new word gets a row. */
	private static void countWord(String word, int hotId) {
		JsonObject row = hotId > 0 ? ApiServer.store().find("hot_words", "id", hotId) : null;
		if (row == null) {
			row = ApiServer.store().find("hot_words", "name", word);
		}
		if (row == null) {
			row = new JsonObject();
			row.addProperty("id", ApiServer.store().nextId("hot_words", "id"));
			row.addProperty("name", word);
			row.addProperty("count", 0);
			ApiServer.store().table("hot_words").add(row);
		}
		row.addProperty("count", Store.num(row, "count") + 1);
	}

	/** [{key: title, idKey: bookid}] of the books whose title contains str. */
	private static JsonArray suggest(String str, String key, String idKey) {
		JsonArray list = new JsonArray();
		str = str.trim();
		for (JsonObject book : HomeApi.sorted(HomeApi.books(0), HomeApi::popularity)) {
			if (!str.isEmpty() && contains(book, "title", str) && list.size() < SUGGESTIONS) {
				JsonObject item = new JsonObject();
				item.addProperty(key, Store.str(book, "title"));
				if (idKey != null) {
					item.addProperty(idKey, Store.num(book, "bookid"));
				}
				list.add(item);
			}
		}
		return list;
	}

	/** data{src_host, data[{label_id, labelname, pic_url}]}. */
	private static JsonObject categories(Request req) {
		JsonArray list = new JsonArray();
		for (JsonElement e : ApiServer.store().table("categories")) {
			JsonObject c = e.getAsJsonObject();
			JsonObject item = new JsonObject();
			item.addProperty("label_id", Store.num(c, "label_id"));
			item.addProperty("labelname", Store.str(c, "labelname"));
			item.addProperty("pic_url", Store.str(c, "pic"));
			list.add(item);
		}
		JsonObject data = new JsonObject();
		data.addProperty("src_host", ApiServer.imageRoot());
		data.add("data", list);
		return Reply.ok(data);
	}

	/** The id of the category (label) of that name, 0 when there is none. */
	static int labelId(String name) {
		JsonObject c = ApiServer.store().find("categories", "labelname", name);
		return c == null ? 0 : Store.num(c, "label_id");
	}

	/**
	 * A page of the books of category (or label: label_type 1, the same ids) tag, all books for tag
	 * 0, by type: 0 just updated first, 1 most popular first, 2 the finished books.
	 */
	private static JsonObject bookList(Request req) {
		int tag = req.num("tag");
		JsonObject category = ApiServer.store().find("categories", "label_id", tag);
		if (tag != 0 && category == null) {
			throw new Reply.Refusal(2, "分类不存在");
		}
		List<JsonObject> books = new ArrayList<JsonObject>();
		int type = req.num("type");
		for (JsonObject book : HomeApi.sorted(HomeApi.books(0), type == 0 ? HomeApi::updated : HomeApi::popularity)) {
			boolean inCategory = tag == 0 || Store.str(book, "label").equals(Store.str(category, "labelname"));
			if (inCategory && (type != FINISHED || HomeApi.meta(book, "state") != 1)) {
				books.add(book);
			}
		}
		return Reply.ok(page(books, req.num("start")));
	}

	/** data{end, total, data} for the page index (from 0). */
	private static JsonObject page(List<JsonObject> books, int page) {
		JsonArray list = new JsonArray();
		int from = Math.max(page, 0) * PAGE;
		for (int i = from; i < books.size() && list.size() < PAGE; i++) {
			list.add(HomeApi.detailItem(books.get(i)));
		}
		JsonObject data = new JsonObject();
		data.addProperty("end", from + PAGE < books.size() ? Math.max(page, 0) + 1 : 0);
		data.addProperty("total", books.size());
		data.add("data", list);
		return data;
	}
}
