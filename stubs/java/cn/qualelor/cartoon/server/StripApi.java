// Part of the stand-in for the app's backend (see ApiServer): the strip comics ("条漫") - the strip
// feed (MainRecommend/strip_list: each strip with its newest chapter, newest first), the similar
// books of the strip reader's tail (BookDetail/sm_rec_sign: the same batches as BookDetail/recommend,
// as a bare list; with no book named, the first num books of the home areas of type_var) and the
// names the strip screens use for answers other areas give: a chapter's
// comment count (BookComment/chapter_comment_num = comment_count), the recharge choices of the buy
// dialogs (Pay/change_goods, change_goods_list, goods_list = goods_change), the purchase identity
// (Pay/pay_info = get_pay_ident), the posts of a book's circle (Square/book_circle_posts =
// circle_work_list), the authors (BookDetail/author_list = book_authors) and the rewards of a book
// (Pay/coin_give = coin_give_info).
// Reads: strips (bookid, title, author, author_userid, thumb, label, updatetime, chapters), circles,
// comments.
package cn.qualelor.cartoon.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

final class StripApi implements ApiServer.Area {

	private static final int PAGE = 10;

	@Override
	public void register(ApiServer.Routes r) {
		r.on("MainRecommend", "strip_list", StripApi::feed);
		r.on("BookDetail", "sm_rec_sign", StripApi::similar);
		r.on("BookComment", "chapter_comment_num", req -> ApiServer.dispatch(req, "/app/BookComment/comment_count"));
		r.on("Pay", "change_goods", req -> ApiServer.dispatch(req, "/app/Pay/goods_change"));
		r.on("Pay", "change_goods_list", req -> ApiServer.dispatch(req, "/app/Pay/goods_change"));
		r.on("Square", "book_circle_posts", req -> ApiServer.dispatch(req, "/app/Square/circle_work_list"));
		r.on("BookDetail", "author_list", req -> ApiServer.dispatch(req, "/app/BookDetail/book_authors"));
		r.on("Pay", "goods_list", req -> ApiServer.dispatch(req, "/app/Pay/goods_change"));
		r.on("Pay", "pay_info", req -> ApiServer.dispatch(req, "/app/Pay/get_pay_ident"));
		r.on("Pay", "coin_give", req -> ApiServer.dispatch(req, "/app/Pay/coin_give_info"));
	}

	/**
	 * The strips from start (an index), PAGE at a time, the most recently updated first:
	 * data{end (the index of the next page), cdn, data:[{bookid, title, author, author_userid, thid,
	 * car_number (newest chapter), update_chapter_name, thumb_rank, comment_num (of that chapter),
	 * class_label{class_id, class_name}}]}.
	 */
	private static JsonObject feed(Request req) {
		List<JsonObject> strips = new ArrayList<JsonObject>();
		for (JsonElement e : ApiServer.store().table("strips")) {
			JsonArray chapters = e.getAsJsonObject().getAsJsonArray("chapters");
			if (chapters != null && chapters.size() > 0) {
				strips.add(e.getAsJsonObject());
			}
		}
		strips.sort((a, b) -> Store.num(b, "updatetime") != Store.num(a, "updatetime")
				? Store.num(b, "updatetime") - Store.num(a, "updatetime")
				: Store.num(b, "bookid") - Store.num(a, "bookid"));
		int start = Math.max(0, req.num("start"));
		JsonArray list = new JsonArray();
		for (int i = start; i < strips.size() && list.size() < PAGE; i++) {
			list.add(item(strips.get(i)));
		}
		JsonObject data = new JsonObject();
		data.addProperty("end", start + list.size());
		data.addProperty("cdn", ApiServer.imageRoot());
		data.add("data", list);
		return Reply.ok(data);
	}

	private static JsonObject item(JsonObject strip) {
		int bid = Store.num(strip, "bookid");
		JsonArray chapters = strip.getAsJsonArray("chapters");
		JsonObject newest = chapters.get(chapters.size() - 1).getAsJsonObject();
		int cid = Store.num(newest, "cid");
		int comments = 0;
		for (JsonObject c : MineApi.rows("comments", "bookid", bid)) {
			if (Store.num(c, "chapterid") == cid) {
				comments++;
			}
		}
		JsonObject item = new JsonObject();
		item.addProperty("bookid", bid);
		item.addProperty("title", Store.str(strip, "title"));
		item.addProperty("author", Store.str(strip, "author"));
		item.addProperty("author_userid", Store.num(strip, "author_userid"));
		item.addProperty("thid", circleOf(bid));
		item.addProperty("car_number", cid);
		item.addProperty("update_chapter_name", Store.str(newest, "name"));
		item.addProperty("thumb_rank", Store.str(strip, "thumb"));
		item.addProperty("comment_num", comments);
		if (strip.has("label")) {
			JsonObject label = new JsonObject();
			label.addProperty("class_id", SearchApi.labelId(Store.str(strip, "label")));
			label.addProperty("class_name", Store.str(strip, "label"));
			item.add("class_label", label);
		}
		return item;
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
	 * The next batch of similar books of the book (bookid) as data:[book]; with no book named (the
	 * empty search result's guess-you-like), the first num books of the home areas asked in type_var.
	 */
	private static JsonObject similar(Request req) throws Exception {
		if (req.num("bookid", "book_id", "bid", "id") == 0) {
			JsonObject areas = ApiServer.dispatch(req, "/app/MainRecommend/main_recommend_works").getAsJsonObject("data");
			JsonArray books = new JsonArray();
			for (String area : areas.keySet()) {
				for (JsonElement b : areas.getAsJsonObject(area).getAsJsonArray("area_data")) {
					if (books.size() < req.num("num") && !books.contains(b)) {
						books.add(b);
					}
				}
			}
			return Reply.ok(books);
		}
		JsonObject reply = ApiServer.dispatch(req, "/app/BookDetail/recommend");
		if (Store.num(reply, "code") == 0) {
			reply.add("data", reply.getAsJsonObject("data").getAsJsonArray("data"));
		}
		return reply;
	}
}
