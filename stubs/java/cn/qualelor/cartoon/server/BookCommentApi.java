// Part of the stand-in for the app's backend (see ApiServer): comments on comics, strips and
// novels - lists (all, by chapter, book-level only, hot, the author's), previews, counts, one
// comment with its replies, writing comments and replies, praise, pinning by the author, deleting
// and reporting.
// Tables: comments {id, bookid, chapterid (0: the whole book), userid, content, time, support,
// reply_to (the comment answered, 0 for a comment), root (the first comment of the thread, on
// replies), top_index (1: pinned by the author)}, comment_praises {userid, id, time} (read by the
// message center too), comment_reports {id, commentid, userid, reason, time}.
// Post comments (ids from 100001) use some of the same actions; SquareApi, registered after this
// area, takes those requests by their parameters and hands the others on to the handlers here.
package cn.qualelor.cartoon.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

final class BookCommentApi implements ApiServer.Area {

	private static final int PAGE = 15;
	private static final int PREVIEW = 3;
	private static final int MAX_CONTENT = 140;
	/** A comment is hot once it has this many praises. */
	private static final int HOT_SUPPORT = 1;
	/** The app closes a comment screen on this code (the comment is gone). */
	private static final int GONE = 15;

	@Override
	public void register(ApiServer.Routes r) {
		for (String a : new String[] { "comment_list", "get_comment", "chapter_comment_list",
				"novel_comment" }) {
			r.on("BookComment", a, BookCommentApi::list);
		}
		for (String a : new String[] { "chapter_hot_comments", "get_hot_comment", "book_comment" }) {
			r.on("BookComment", a, BookCommentApi::hot);
		}
		for (String a : new String[] { "author_comments", "get_author_comment", "author_comment_list",
				"novel_author_comment" }) {
			r.on("BookComment", a, BookCommentApi::authorList);
		}
		for (String a : new String[] { "book_comments", "get_comment_list_300" }) {
			r.on("BookComment", a, BookCommentApi::preview);
		}
		for (String a : new String[] { "comment_num", "hot_num", "chapter_comment_count", "hot_comment_num",
				"comment_hot_num", "comic_hot_comment_num", "get_hot_comment_num", "novel_comment_count" }) {
			r.on("BookComment", a, BookCommentApi::counts);
		}
		r.on("BookComment", "comment_detail", BookCommentApi::detail);
		for (String a : new String[] { "comment_reply_list", "get_comment_reply", "comment_replies", "reply_list" }) {
			r.on("BookComment", a, BookCommentApi::replies);
		}
		for (String a : new String[] { "chapter_comment", "write_comment" }) {
			r.on("BookComment", a, BookCommentApi::write);
		}
		r.on("BookComment", "write_reply", BookCommentApi::reply);
		for (String a : new String[] { "comment_praise", "give_comment_praise", "praise", "praise_comment",
				"praise_reply", "comment_support" }) {
			r.on("BookComment", a, BookCommentApi::praise);
		}
		r.on("BookComment", "set_comment_top", BookCommentApi::setTop);
		for (String a : new String[] { "del_comment", "delete_comment" }) {
			r.on("BookComment", a, BookCommentApi::delete);
		}
		r.on("BookComment", "report_comment", BookCommentApi::report);
	}

	// ---- lists ----

	/**
	 * A page of a book's comments (bid), pinned first, then newest. commentid: just that comment
	 * (code 15 when it is gone). type 0: all, 1: those on the whole book, 2: those on chapterid;
	 * without type, those on chapterid when one is given, else all. author 1: only the author's.
	 */
	private static JsonObject list(Request req) {
		int me = req.num("userid");
		if (req.num("commentid") > 0) {
			JsonObject c = row(req.num("commentid"));
			JsonArray one = new JsonArray();
			one.add(item(c, me));
			JsonObject data = new JsonObject();
			data.addProperty("start", 0);
			data.addProperty("end", 1);
			data.addProperty("comment_num", 1);
			data.add("data", one);
			return Reply.ok(data);
		}
		int bid = req.num("bid", "bookid");
		int chapter = req.num("chapterid");
		int type = req.has("type") ? req.num("type") : chapter > 0 ? 2 : 0;
		List<JsonObject> all = roots(bid);
		List<JsonObject> picked = new ArrayList<JsonObject>();
		int bookLevel = 0;
		for (JsonObject c : all) {
			int cc = Store.num(c, "chapterid");
			if (cc == 0) {
				bookLevel++;
			}
			boolean in = type == 1 ? cc == 0 : type == 2 ? cc == chapter : true;
			if (in && (req.num("author") != 1 || byAuthor(c))) {
				picked.add(c);
			}
		}
		Collections.sort(picked, PINNED_NEWEST);
		JsonObject data = page(picked, req.num("start"), me);
		data.addProperty("comment_num", picked.size());
		data.addProperty("book_num", bookLevel);
		data.addProperty("all_num", all.size());
		return Reply.ok(data);
	}

	/** Hot comments of a book (bid), or of its chapter (chapterid): most praised first. */
	private static JsonObject hot(Request req) {
		List<JsonObject> hot = hotOf(req.num("bid", "bookid"), req.num("chapterid"));
		JsonObject data = page(hot, req.num("start"), req.num("userid"));
		data.addProperty("hot_num", hot.size());
		return Reply.ok(data);
	}

	/** The author's comments on the book (bid), newest first. */
	private static JsonObject authorList(Request req) {
		List<JsonObject> mine = authorOf(req.num("bid", "bookid"));
		JsonObject data = page(mine, req.num("start"), req.num("userid"));
		data.addProperty("comment_num", mine.size());
		return Reply.ok(data);
	}

	/** The detail page's preview: the author's newest and the readers' newest comments, with counts. */
	private static JsonObject preview(Request req) {
		int bid = req.num("bid", "bookid");
		int me = req.num("userid");
		List<JsonObject> all = roots(bid);
		Collections.sort(all, PINNED_NEWEST);
		JsonArray author = new JsonArray();
		JsonArray readers = new JsonArray();
		int authorNum = 0;
		for (JsonObject c : all) {
			if (byAuthor(c)) {
				authorNum++;
				if (author.size() < PREVIEW) {
					author.add(item(c, me));
				}
			} else if (readers.size() < PREVIEW) {
				readers.add(item(c, me));
			}
		}
		JsonObject data = new JsonObject();
		data.addProperty("start", 0);
		data.addProperty("end", 0);
		data.addProperty("comment_num", all.size());
		data.addProperty("author_comment_num", authorNum);
		data.add("author_data", author);
		data.add("comment_data", readers);
		return Reply.ok(data);
	}

	/** Counts of a book (bookid or bid), or of its chapter (chapterid): comments, hot ones, the author's. */
	private static JsonObject counts(Request req) {
		int bid = req.num("bookid", "bid");
		int chapter = req.num("chapterid");
		int n = 0;
		for (JsonObject c : roots(bid)) {
			if (chapter == 0 || Store.num(c, "chapterid") == chapter) {
				n++;
			}
		}
		JsonObject data = new JsonObject();
		data.addProperty("comment_num", String.valueOf(n));
		data.addProperty("hot_num", String.valueOf(hotOf(bid, chapter).size()));
		data.addProperty("author_comment_num", String.valueOf(authorOf(bid).size()));
		return Reply.ok(data);
	}

	/** One comment (commentid) as a list of one, with the image root; code 15 when it is gone. */
	private static JsonObject detail(Request req) {
		JsonArray one = new JsonArray();
		one.add(item(row(req.num("commentid", "id")), req.num("userid")));
		JsonObject data = new JsonObject();
		data.addProperty("cdn", ApiServer.imageRoot());
		data.add("data", one);
		return Reply.ok(data);
	}

	/**
	 * A page of the replies to a comment (id), oldest first: the whole thread of a first comment,
	 * the direct answers to a reply.
	 */
	private static JsonObject replies(Request req) {
		JsonObject c = row(req.num("id", "commentid"));
		int id = Store.num(c, "id");
		boolean thread = Store.num(c, "reply_to") == 0;
		List<JsonObject> list = new ArrayList<JsonObject>();
		for (JsonObject o : rows()) {
			if (thread ? rootOf(o) == id && Store.num(o, "id") != id : Store.num(o, "reply_to") == id) {
				list.add(o);
			}
		}
		JsonObject data = page(list, req.num("start"), req.num("userid"));
		data.addProperty("total", list.size());
		return Reply.ok(data);
	}

	// ---- writing ----

	/** A new comment on a book (bid), on its chapter when chapterid is given. */
	private static JsonObject write(Request req) {
		JsonObject user = writer(req);
		int bid = req.num("bid", "bookid");
		if (MineApi.book(bid) == null) {
			throw new Reply.Refusal(2, "作品不存在");
		}
		JsonObject c = add(user, bid, req.num("chapterid"), content(req), 0, 0);
		return Reply.ok(written(c));
	}

	/** A reply to a comment (cid), in the thread of mid. */
	private static JsonObject reply(Request req) {
		JsonObject user = writer(req);
		String content = content(req);
		JsonObject target = row(req.num("cid"));
		JsonObject c = add(user, Store.num(target, "bookid"), Store.num(target, "chapterid"), content,
				Store.num(target, "id"), rootOf(target));
		return Reply.ok(written(c));
	}

	private static JsonObject writer(Request req) {
		if (req.num("userid") == 0) {
			throw new Reply.Refusal(3, "请先登录");
		}
		return UserApi.user(req.num("userid"));
	}

	private static String content(Request req) {
		String content = req.str("content").trim();
		if (content.length() == 0) {
			throw new Reply.Refusal(6, "内容不能为空");
		}
		if (content.length() > MAX_CONTENT) {
			throw new Reply.Refusal(6, "内容过长");
		}
		return content;
	}

	private static JsonObject add(JsonObject user, int bid, int chapter, String content, int replyTo, int root) {
		JsonObject c = new JsonObject();
		synchronized (ApiServer.store()) {
			c.addProperty("id", ApiServer.store().nextId("comments", "id"));
			c.addProperty("bookid", bid);
			c.addProperty("chapterid", chapter);
			c.addProperty("userid", Store.num(user, "userid"));
			c.addProperty("content", content);
			c.addProperty("time", Store.now());
			c.addProperty("support", 0);
			c.addProperty("reply_to", replyTo);
			if (root > 0) {
				c.addProperty("root", root);
			}
			ApiServer.store().table("comments").add(c);
		}
		return c;
	}

	/** What the app reads back after posting: the comment as listed, with the answered user. */
	private static JsonObject written(JsonObject c) {
		JsonObject item = item(c, Store.num(c, "userid"));
		JsonObject title = new JsonObject();
		title.addProperty("cur_title", "");
		item.add("user_title", title);
		item.addProperty("time", Store.num(c, "time"));
		return item;
	}

	// ---- actions on a comment ----

	/** type 1 praises the comment (commentid), 0 takes the praise back; answers the praise count. */
	private static JsonObject praise(Request req) {
		JsonObject user = writer(req);
		int me = Store.num(user, "userid");
		JsonObject c = row(req.num("commentid", "comment_id"));
		int id = Store.num(c, "id");
		boolean on = !req.has("type") || req.num("type") == 1;
		synchronized (ApiServer.store()) {
			JsonObject mine = praiseOf(id, me);
			if (on && mine == null) {
				JsonObject p = new JsonObject();
				p.addProperty("userid", me);
				p.addProperty("id", id);
				p.addProperty("time", Store.now());
				ApiServer.store().table("comment_praises").add(p);
				c.addProperty("support", Store.num(c, "support") + 1);
			} else if (!on && mine != null) {
				ApiServer.store().table("comment_praises").remove(mine);
				c.addProperty("support", Math.max(0, Store.num(c, "support") - 1));
			}
		}
		JsonObject data = new JsonObject();
		data.addProperty("support", Store.num(c, "support"));
		data.addProperty("is_praise", on ? 1 : 0);
		return Reply.ok(data);
	}

	/** The book's author pins (top_index 1) or unpins (0) a comment (commentid); one pin per book. */
	private static JsonObject setTop(Request req) {
		JsonObject user = writer(req);
		JsonObject c = row(req.num("commentid"));
		int bid = Store.num(c, "bookid");
		JsonObject book = MineApi.book(bid);
		if (book == null || Store.num(book, "author_userid") != Store.num(user, "userid")) {
			throw new Reply.Refusal(3, "只有作者可以置顶评论");
		}
		if (Store.num(c, "reply_to") != 0) {
			throw new Reply.Refusal(6, "回复不能置顶");
		}
		int top = req.num("top_index") > 0 ? 1 : 0;
		synchronized (ApiServer.store()) {
			if (top == 1) {
				for (JsonObject o : MineApi.rows("comments", "bookid", bid)) {
					o.addProperty("top_index", 0);
				}
			}
			c.addProperty("top_index", top);
		}
		JsonObject data = new JsonObject();
		data.addProperty("top_index", top);
		return Reply.ok(data);
	}

	/**
	 * The writer or the book's author deletes a comment (commentid); a first comment takes its
	 * thread with it. reply: the number of replies removed with it.
	 */
	private static JsonObject delete(Request req) {
		JsonObject user = writer(req);
		int me = Store.num(user, "userid");
		JsonObject c = row(req.num("commentid"));
		JsonObject book = MineApi.book(Store.num(c, "bookid"));
		if (Store.num(c, "userid") != me && (book == null || Store.num(book, "author_userid") != me)) {
			throw new Reply.Refusal(3, "只能删除自己的评论");
		}
		int id = Store.num(c, "id");
		boolean thread = Store.num(c, "reply_to") == 0;
		List<JsonObject> gone = new ArrayList<JsonObject>();
		synchronized (ApiServer.store()) {
			for (JsonObject o : rows()) {
				if (Store.num(o, "id") == id || thread && rootOf(o) == id) {
					gone.add(o);
				}
			}
			for (Iterator<JsonElement> it = ApiServer.store().table("comments").iterator(); it.hasNext();) {
				if (gone.contains(it.next().getAsJsonObject())) {
					it.remove();
				}
			}
		}
		int removed = gone.size() - 1;
		JsonObject data = new JsonObject();
		data.addProperty("reply", removed);
		return Reply.ok(data);
	}

	/** A report of a comment (commentid) with the index of the reason; once per user and comment. */
	private static JsonObject report(Request req) {
		JsonObject user = writer(req);
		int me = Store.num(user, "userid");
		int id = Store.num(row(req.num("commentid")), "id");
		synchronized (ApiServer.store()) {
			for (JsonObject o : MineApi.rows("comment_reports", "commentid", id)) {
				if (Store.num(o, "userid") == me) {
					throw new Reply.Refusal(10, "已经举报过这条评论");
				}
			}
			JsonObject r = new JsonObject();
			r.addProperty("id", ApiServer.store().nextId("comment_reports", "id"));
			r.addProperty("commentid", id);
			r.addProperty("userid", me);
			r.addProperty("reason", req.num("reason"));
			r.addProperty("time", Store.now());
			ApiServer.store().table("comment_reports").add(r);
		}
		return Reply.ok();
	}

	// ---- helpers ----

	private static final Comparator<JsonObject> PINNED_NEWEST = new Comparator<JsonObject>() {
		@Override
		public int compare(JsonObject a, JsonObject b) {
			int pin = Store.num(b, "top_index") - Store.num(a, "top_index");
			return pin != 0 ? pin : Long.compare(time(b), time(a));
		}
	};

	private static long time(JsonObject c) {
		return c.has("time") ? c.get("time").getAsLong() : 0;
	}

	private static List<JsonObject> rows() {
		List<JsonObject> list = new ArrayList<JsonObject>();
		synchronized (ApiServer.store()) {
			for (JsonElement e : ApiServer.store().table("comments")) {
				list.add(e.getAsJsonObject());
			}
		}
		return list;
	}

	/** A book comment by id; code 15 when it is gone. */
	private static JsonObject row(int id) {
		JsonObject c = id <= 0 ? null : ApiServer.store().find("comments", "id", id);
		if (c == null) {
			throw new Reply.Refusal(GONE, "评论已删除");
		}
		return c;
	}

	/** The comments (not replies) of a book. */
	private static List<JsonObject> roots(int bid) {
		List<JsonObject> list = new ArrayList<JsonObject>();
		for (JsonObject c : MineApi.rows("comments", "bookid", bid)) {
			if (Store.num(c, "reply_to") == 0) {
				list.add(c);
			}
		}
		return list;
	}

	private static List<JsonObject> hotOf(int bid, int chapter) {
		List<JsonObject> hot = new ArrayList<JsonObject>();
		for (JsonObject c : roots(bid)) {
			if (Store.num(c, "support") >= HOT_SUPPORT && (chapter == 0 || Store.num(c, "chapterid") == chapter)) {
				hot.add(c);
			}
		}
		Collections.sort(hot, new Comparator<JsonObject>() {
			@Override
			public int compare(JsonObject a, JsonObject b) {
				int bySupport = Store.num(b, "support") - Store.num(a, "support");
				return bySupport != 0 ? bySupport : Long.compare(time(b), time(a));
			}
		});
		return hot;
	}

	private static List<JsonObject> authorOf(int bid) {
		List<JsonObject> list = new ArrayList<JsonObject>();
		for (JsonObject c : roots(bid)) {
			if (byAuthor(c)) {
				list.add(c);
			}
		}
		Collections.sort(list, PINNED_NEWEST);
		return list;
	}

	private static boolean byAuthor(JsonObject c) {
		JsonObject book = MineApi.book(Store.num(c, "bookid"));
		return book != null && Store.num(book, "author_userid") == Store.num(c, "userid");
	}

	/** The first comment of the thread a comment belongs to. */
	private static int rootOf(JsonObject c) {
		if (Store.num(c, "root") > 0) {
			return Store.num(c, "root");
		}
		JsonObject o = c;
		for (int guard = 0; guard < 100 && Store.num(o, "reply_to") > 0; guard++) {
			JsonObject parent = ApiServer.store().find("comments", "id", Store.num(o, "reply_to"));
			if (parent == null) {
				break;
			}
			o = parent;
		}
		return Store.num(o, "id");
	}

	private static JsonObject praiseOf(int id, int userid) {
		for (JsonObject p : MineApi.rows("comment_praises", "id", id)) {
			if (Store.num(p, "userid") == userid) {
				return p;
			}
		}
		return null;
	}

	private static int repliesOf(JsonObject c) {
		int id = Store.num(c, "id");
		boolean thread = Store.num(c, "reply_to") == 0;
		int n = 0;
		for (JsonObject o : rows()) {
			if (thread ? Store.num(o, "id") != id && rootOf(o) == id : Store.num(o, "reply_to") == id) {
				n++;
			}
		}
		return n;
	}

	private static JsonObject page(List<JsonObject> items, int start, int me) {
		JsonArray list = new JsonArray();
		for (int i = Math.max(0, start); i < items.size() && i < start + PAGE; i++) {
			list.add(item(items.get(i), me));
		}
		JsonObject data = new JsonObject();
		data.addProperty("start", start);
		data.addProperty("end", start + list.size());
		data.add("data", list);
		return data;
	}

	/** The chapter of a book by cid, or null. */
	private static JsonObject chapter(JsonObject book, int cid) {
		JsonArray chapters = book == null ? null : book.getAsJsonArray("chapters");
		for (int i = 0; chapters != null && i < chapters.size(); i++) {
			if (Store.num(chapters.get(i).getAsJsonObject(), "cid") == cid) {
				return chapters.get(i).getAsJsonObject();
			}
		}
		return null;
	}

	/** A comment as the app's lists read it (api2.Comment), seen by the user me. */
	private static JsonObject item(JsonObject c, int me) {
		int id = Store.num(c, "id");
		int bid = Store.num(c, "bookid");
		JsonObject book = MineApi.book(bid);
		JsonObject user = ApiServer.store().find("users", "userid", Store.num(c, "userid"));
		JsonObject chapter = chapter(book, Store.num(c, "chapterid"));
		JsonObject item = new JsonObject();
		item.addProperty("id", id);
		item.addProperty("mes_id", id);
		item.addProperty("floor_id", id);
		item.addProperty("userid", Store.num(c, "userid"));
		item.addProperty("username", user == null ? "" : Store.str(user, "nickname"));
		item.addProperty("head", user == null ? "" : ApiServer.image(Store.str(user, "head")));
		item.addProperty("user_auth_url", user == null ? "" : ApiServer.image(Store.str(user, "user_auth_url")));
		if (user != null) {
			item.add("user_lv_title", UserApi.levelOf(user));
		}
		item.addProperty("content", Store.str(c, "content"));
		item.addProperty("creat_at", time(c));
		item.addProperty("support", Store.num(c, "support"));
		item.addProperty("is_praise", me > 0 && praiseOf(id, me) != null ? 1 : 0);
		item.addProperty("reply_count", repliesOf(c));
		item.addProperty("top_index", Store.num(c, "top_index"));
		item.addProperty("user_type", byAuthor(c) ? 2 : 0);
		item.addProperty("bookid", bid);
		item.addProperty("book_name", book == null ? "" : Store.str(book, "title"));
		item.addProperty("author_userid", book == null ? 0 : Store.num(book, "author_userid"));
		item.addProperty("chapterid", Store.num(c, "chapterid"));
		item.addProperty("chapter_name", chapter == null ? "" : Store.str(chapter, "name"));
		item.addProperty("from", chapter == null ? "" : Store.str(chapter, "name"));
		int replyTo = Store.num(c, "reply_to");
		item.addProperty("reply", replyTo > 0 ? 1 : 0);
		item.addProperty("parent_id", rootOf(c));
		if (replyTo > 0) {
			JsonObject parent = ApiServer.store().find("comments", "id", replyTo);
			JsonObject target = parent == null ? null
					: ApiServer.store().find("users", "userid", Store.num(parent, "userid"));
			item.addProperty("reply_id", id);
			item.addProperty("is_reply_del", parent == null ? 1 : 0);
			item.addProperty("reply_content", parent == null ? "" : Store.str(parent, "content"));
			item.addProperty("reply_floor_id", replyTo);
			item.addProperty("target_userid", parent == null ? 0 : Store.num(parent, "userid"));
			item.addProperty("target_username", target == null ? "" : Store.str(target, "nickname"));
		}
		return item;
	}
}
