// Part of the stand-in for the app's backend (see ApiServer): the message center - system notices,
// replies to the user's book comments and to the comments and posts in the community, praises of the
// user's comments and posts, the user's own comments, and the unread counts of each.
// Reads the tables others fill: comments (book comments; a reply has reply_to = the comment it
// answers), comment_praises {userid, id, time} (book comments have ids below 100001), posts,
// post_comments (reply_id = the post comment answered), post_praises {userid, id = post, time}.
// Own tables: notices {id, userid (0: everyone), data_type (1 comic, 2 web page, 4 novel, 5 post,
// 0 none), data_value (book/post id or URL), title, content, time, thumb}; msg_reads {userid, key}
// marks a message seen (keys n:<notice>, r:<comment>, p:<comment>:<user>, c:<post comment>,
// t:<post>:<user>). A list marks what it returns as seen; the counts count the unseen.
package cn.qualelor.cartoon.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

final class MessageApi implements ApiServer.Area {

	private static final int PAGE = 10;
	/** Book comment kinds in the requests: comic (and strip) or novel. */
	private static final int COMIC = 0;
	private static final int NOVEL = 1;

	@Override
	public void register(ApiServer.Routes r) {
		r.on("Message", "unread_num", req -> count(unseen(notices(me(req)), me(req))));
		r.on("Message", "message_list", MessageApi::noticeList);
		r.on("BookComment", "reply_message", req -> replyList(req, COMIC));
		r.on("BookComment", "get_comment_reply_user", req -> replyList(req, req.has("type") ? req.num("type") : NOVEL));
		r.on("Message", "new_num", req -> count(unseen(replies(me(req), COMIC), me(req))));
		r.on("BookComment", "get_comment_new_state", req -> count(unseen(replies(me(req), NOVEL), me(req))));
		r.on("BookComment", "get_comment_user", MessageApi::myComments);
		r.on("BookComment", "get_comment_praise_list", MessageApi::praiseList);
		r.on("Message", "new_num_type3", req -> count(unseen(praises(me(req), COMIC), me(req))));
		r.on("BookComment", "get_comment_prais_new_state", req -> count(unseen(praises(me(req), NOVEL), me(req))));
		r.on("Square", "my_work_comment_list", MessageApi::workComments);
		r.on("Message", "comment_message", MessageApi::communityComments);
		r.on("Square", "square_my_comment", MessageApi::communityComments);
		r.on("Message", "new_num_type2", req -> count(unseen(communityComments(me(req)), me(req))));
		r.on("Message", "thumb_up", MessageApi::thumbUps);
		r.on("Message", "square_msg_count_first", req -> squareCounts(me(req), false));
		r.on("Message", "square_msg_count_second", req -> squareCounts(me(req), true));
		r.on("Message", "new_msg_num", MessageApi::newMessages);
	}

	/** A message and the key that marks it seen. */
	private static final class Item {
		final String key;
		final JsonObject row;

		Item(String key, JsonObject row) {
			this.key = key;
			this.row = row;
		}
	}

	// ---- notices ----

	private static JsonObject noticeList(Request req) {
		int me = me(req);
		List<Item> items = notices(me);
		int start = req.num("start");
		JsonArray list = new JsonArray();
		for (Item item : page(items, start)) {
			JsonObject n = new JsonObject();
			n.addProperty("id", Store.num(item.row, "id"));
			n.addProperty("data_type", Store.num(item.row, "data_type"));
			n.addProperty("data_value", Store.str(item.row, "data_value"));
			n.addProperty("read_state", seen(me, item.key) ? 1 : 0);
			n.addProperty("title", Store.str(item.row, "title"));
			n.addProperty("content", Store.str(item.row, "content"));
			n.addProperty("time", Store.num(item.row, "time"));
			n.addProperty("thumb", Store.str(item.row, "thumb"));
			list.add(n);
		}
		markSeen(me, page(items, start));
		JsonObject data = pageData(list, start, items.size());
		data.addProperty("cdn", ApiServer.imageRoot());
		return Reply.ok(data);
	}

	/** The notices for this user (and for everyone), newest first. */
	private static List<Item> notices(int me) {
		List<Item> items = new ArrayList<Item>();
		for (JsonObject n : newestFirst("notices")) {
			if (Store.num(n, "userid") == 0 || Store.num(n, "userid") == me) {
				items.add(new Item("n:" + Store.num(n, "id"), n));
			}
		}
		return items;
	}

	// ---- book comments: replies, my comments, praises ----

	private static JsonObject replyList(Request req, int kind) {
		int me = me(req);
		List<Item> items = replies(me, kind);
		int start = req.num("start");
		JsonArray list = new JsonArray();
		for (Item item : page(items, start)) {
			JsonObject c = bookComment(item.row, me);
			c.addProperty("read_state", seen(me, item.key) ? 1 : 0);
			list.add(c);
		}
		markSeen(me, page(items, start));
		return Reply.ok(pageData(list, start, items.size()));
	}

	/** Others' replies to this user's comments on books of the kind, newest first. */
	private static List<Item> replies(int me, int kind) {
		List<Item> items = new ArrayList<Item>();
		for (JsonObject c : newestFirst("comments")) {
			JsonObject parent = bookCommentRow(Store.num(c, "reply_to"));
			if (parent != null && Store.num(parent, "userid") == me && Store.num(c, "userid") != me
					&& kindOf(Store.num(c, "bookid")) == kind) {
				items.add(new Item("r:" + Store.num(c, "id"), c));
			}
		}
		return items;
	}

	private static JsonObject myComments(Request req) {
		int me = me(req);
		int kind = req.num("type");
		List<Item> items = new ArrayList<Item>();
		for (JsonObject c : newestFirst("comments")) {
			if (Store.num(c, "userid") == me && kindOf(Store.num(c, "bookid")) == kind) {
				items.add(new Item("", c));
			}
		}
		int start = req.num("start");
		JsonArray list = new JsonArray();
		for (Item item : page(items, start)) {
			list.add(bookComment(item.row, me));
		}
		return Reply.ok(pageData(list, start, items.size()));
	}

	/** type 1: praises of comments on comics, 2: on novels. */
	private static JsonObject praiseList(Request req) {
		int me = me(req);
		List<Item> items = praises(me, req.num("type") == 2 ? NOVEL : COMIC);
		JsonObject mine = UserApi.user(me);
		int start = req.num("start");
		JsonArray list = new JsonArray();
		for (Item item : page(items, start)) {
			JsonObject comment = bookCommentRow(Store.num(item.row, "id"));
			JsonObject user = ApiServer.store().find("users", "userid", Store.num(item.row, "userid"));
			JsonObject p = new JsonObject();
			p.addProperty("id", Store.num(comment, "id"));
			p.addProperty("type", 0);
			p.addProperty("content", Store.str(comment, "content"));
			p.addProperty("book_id", Store.num(comment, "bookid"));
			p.addProperty("title", bookTitle(Store.num(comment, "bookid")));
			p.addProperty("userid", Store.num(item.row, "userid"));
			p.addProperty("nickname", user == null ? "" : Store.str(user, "nickname"));
			p.addProperty("head", user == null ? "" : ApiServer.image(Store.str(user, "head")));
			p.add("user_lv_title", user == null ? new JsonObject() : UserApi.levelOf(user));
			JsonObject title = new JsonObject();
			title.addProperty("cur_title", "");
			p.add("user_title", title);
			p.addProperty("target_userid", me);
			p.addProperty("target_nickname", Store.str(mine, "nickname"));
			p.addProperty("event_time", Store.num(item.row, "time"));
			list.add(p);
		}
		markSeen(me, page(items, start));
		return Reply.ok(pageData(list, start, items.size()));
	}

	/** Others' praises of this user's comments on books of the kind, newest first. */
	private static List<Item> praises(int me, int kind) {
		List<Item> items = new ArrayList<Item>();
		for (JsonObject p : newestFirst("comment_praises")) {
			JsonObject comment = bookCommentRow(Store.num(p, "id"));
			if (comment != null && Store.num(comment, "userid") == me && Store.num(p, "userid") != me
					&& kindOf(Store.num(comment, "bookid")) == kind) {
				items.add(new Item("p:" + Store.num(p, "id") + ":" + Store.num(p, "userid"), p));
			}
		}
		return items;
	}

	/** A book comment as the message lists show it, with the comment it answers in reply_*. */
	private static JsonObject bookComment(JsonObject row, int me) {
		int id = Store.num(row, "id");
		int bookid = Store.num(row, "bookid");
		JsonObject user = ApiServer.store().find("users", "userid", Store.num(row, "userid"));
		JsonObject c = new JsonObject();
		c.addProperty("id", id);
		c.addProperty("userid", Store.num(row, "userid"));
		c.addProperty("username", user == null ? "" : Store.str(user, "nickname"));
		c.addProperty("head", user == null ? "" : ApiServer.image(Store.str(user, "head")));
		c.addProperty("user_auth_url", user == null ? "" : ApiServer.image(Store.str(user, "user_auth_url")));
		if (user != null) {
			c.add("user_lv_title", UserApi.levelOf(user));
		}
		c.addProperty("content", Store.str(row, "content"));
		c.addProperty("creat_at", Store.num(row, "time"));
		c.addProperty("support", Store.num(row, "support"));
		c.addProperty("bookid", bookid);
		c.addProperty("chapterid", Store.num(row, "chapterid"));
		c.addProperty("book_name", bookTitle(bookid));
		c.addProperty("title", bookTitle(bookid));
		c.addProperty("floor_id", id);
		c.addProperty("reply_count", MineApi.rows("comments", "reply_to", id).size());
		c.addProperty("parent_id", rootOf(row));
		int replyTo = Store.num(row, "reply_to");
		c.addProperty("reply", replyTo > 0 ? 1 : 0);
		if (replyTo > 0) {
			JsonObject parent = bookCommentRow(replyTo);
			JsonObject target = parent == null ? null : ApiServer.store().find("users", "userid", Store.num(parent, "userid"));
			c.addProperty("reply_id", replyTo);
			c.addProperty("is_reply_del", parent == null ? 1 : 0);
			c.addProperty("reply_content", parent == null ? "" : Store.str(parent, "content"));
			c.addProperty("reply_floor_id", replyTo);
			c.addProperty("reply_reply_count", MineApi.rows("comments", "reply_to", replyTo).size());
			c.addProperty("target_userid", parent == null ? 0 : Store.num(parent, "userid"));
			c.addProperty("target_username", target == null ? "" : Store.str(target, "nickname"));
		}
		return c;
	}

	// ---- community ----

	/** Comments on this user's posts, page of {end, data}. */
	private static JsonObject workComments(Request req) {
		int me = me(req);
		List<Item> items = new ArrayList<Item>();
		for (Item item : communityComments(me)) {
			JsonObject post = ApiServer.store().find("posts", "id", Store.num(item.row, "work_id"));
			if (post != null && Store.num(post, "userid") == me) {
				items.add(item);
			}
		}
		int start = req.num("start");
		JsonArray list = new JsonArray();
		for (Item item : page(items, start)) {
			JsonObject row = item.row;
			JsonObject user = ApiServer.store().find("users", "userid", Store.num(row, "userid"));
			JsonObject c = new JsonObject();
			c.addProperty("id", Store.num(row, "id"));
			c.addProperty("bookid", Store.num(row, "work_id"));
			c.addProperty("username", user == null ? "" : Store.str(user, "nickname"));
			c.addProperty("head", user == null ? "" : ApiServer.image(Store.str(user, "head")));
			c.add("user_lv_title", user == null ? new JsonObject() : UserApi.levelOf(user));
			c.addProperty("user_type", 0);
			c.addProperty("content", Store.str(row, "content"));
			c.addProperty("m_floor_id", SquareApi.floor(row));
			c.addProperty("creat_at", Store.num(row, "time"));
			c.addProperty("read_state", seen(me, item.key) ? 1 : 0);
			list.add(c);
		}
		markSeen(me, page(items, start));
		return Reply.ok(pageData(list, start, items.size()));
	}

	/** Comments on this user's posts and replies to this user's post comments: {start, end, data}. */
	private static JsonObject communityComments(Request req) {
		int me = me(req);
		List<Item> items = communityComments(me);
		int start = req.num("start");
		JsonArray list = new JsonArray();
		for (Item item : page(items, start)) {
			list.add(communityItem(item.row));
		}
		markSeen(me, page(items, start));
		JsonObject data = pageData(list, start, items.size());
		data.addProperty("start", start);
		return Reply.ok(data);
	}

	private static List<Item> communityComments(int me) {
		List<Item> items = new ArrayList<Item>();
		for (JsonObject c : newestFirst("post_comments")) {
			if (Store.num(c, "userid") == me) {
				continue;
			}
			JsonObject post = ApiServer.store().find("posts", "id", Store.num(c, "work_id"));
			JsonObject parent = ApiServer.store().find("post_comments", "id", Store.num(c, "reply_id"));
			boolean onMyPost = post != null && Store.num(post, "userid") == me && Store.num(c, "reply_id") == 0;
			boolean toMyComment = parent != null && Store.num(parent, "userid") == me;
			if (onMyPost || toMyComment) {
				items.add(new Item("c:" + Store.num(c, "id"), c));
			}
		}
		return items;
	}

	private static JsonObject communityItem(JsonObject row) {
		JsonObject user = ApiServer.store().find("users", "userid", Store.num(row, "userid"));
		JsonObject post = ApiServer.store().find("posts", "id", Store.num(row, "work_id"));
		JsonObject circle = post == null ? null : ApiServer.store().find("circles", "thid", Store.num(post, "thid"));
		int replyId = Store.num(row, "reply_id");
		JsonObject replied = replyId > 0 ? ApiServer.store().find("post_comments", "id", replyId) : post;
		JsonObject target = replied == null ? null : ApiServer.store().find("users", "userid", Store.num(replied, "userid"));
		JsonObject c = new JsonObject();
		c.addProperty("id", Store.num(row, "id"));
		c.addProperty("userid", Store.num(row, "userid"));
		c.addProperty("username", user == null ? "" : Store.str(user, "nickname"));
		c.addProperty("head", user == null ? "" : ApiServer.image(Store.str(user, "head")));
		c.addProperty("user_auth_url", user == null ? "" : ApiServer.image(Store.str(user, "user_auth_url")));
		c.add("user_lv_title", user == null ? new JsonObject() : UserApi.levelOf(user));
		c.addProperty("content", Store.str(row, "content"));
		c.addProperty("page_count", pictures(row));
		c.addProperty("creat_at", Store.num(row, "time"));
		c.addProperty("floor_id", SquareApi.floor(row));
		c.addProperty("from", circle == null ? "" : Store.str(circle, "name"));
		c.addProperty("thid", post == null ? 0 : Store.num(post, "thid"));
		c.addProperty("work_id", Store.num(row, "work_id"));
		c.addProperty("target_username", target == null ? "" : Store.str(target, "nickname"));
		c.addProperty("reply_from_type", replyId > 0 ? 2 : 1);
		c.addProperty("reply_main_id", replyId);
		c.addProperty("is_reply_del", replied == null ? 1 : 0);
		JsonObject data = new JsonObject();
		if (replied != null) {
			data.addProperty("id", Store.num(replied, "id"));
			data.addProperty("content", Store.str(replied, "content"));
			data.addProperty("page_count", replyId > 0 ? pictures(replied) : 0);
		}
		c.add("reply_data", data);
		return c;
	}

	/** Praises of this user's posts: {end, data:[{userid, nickname, head, work_id, content, time}]}. */
	private static JsonObject thumbUps(Request req) {
		int me = me(req);
		List<Item> items = thumbUps(me);
		int start = req.num("start");
		JsonArray list = new JsonArray();
		for (Item item : page(items, start)) {
			JsonObject user = ApiServer.store().find("users", "userid", Store.num(item.row, "userid"));
			JsonObject post = ApiServer.store().find("posts", "id", Store.num(item.row, "id"));
			JsonObject t = new JsonObject();
			t.addProperty("userid", Store.num(item.row, "userid"));
			t.addProperty("nickname", user == null ? "" : Store.str(user, "nickname"));
			t.addProperty("head", user == null ? "" : ApiServer.image(Store.str(user, "head")));
			t.addProperty("work_id", Store.num(item.row, "id"));
			t.addProperty("content", Store.str(post, "content"));
			t.addProperty("time", Store.num(item.row, "time"));
			list.add(t);
		}
		markSeen(me, page(items, start));
		return Reply.ok(pageData(list, start, items.size()));
	}

	private static List<Item> thumbUps(int me) {
		List<Item> items = new ArrayList<Item>();
		for (JsonObject p : newestFirst("post_praises")) {
			JsonObject post = ApiServer.store().find("posts", "id", Store.num(p, "id"));
			if (post != null && Store.num(post, "userid") == me && Store.num(p, "userid") != me) {
				items.add(new Item("t:" + Store.num(p, "id") + ":" + Store.num(p, "userid"), p));
			}
		}
		return items;
	}

	// ---- counts ----

	/** first: unseen comments (works = community, cartoon, story); second: unseen praises. */
	private static JsonObject squareCounts(int me, boolean praise) {
		JsonObject data = new JsonObject();
		data.addProperty("works", unseen(praise ? thumbUps(me) : communityComments(me), me));
		data.addProperty("cartoon", unseen(praise ? praises(me, COMIC) : replies(me, COMIC), me));
		data.addProperty("story", unseen(praise ? praises(me, NOVEL) : replies(me, NOVEL), me));
		return Reply.ok(data);
	}

	private static JsonObject newMessages(Request req) {
		int me = me(req);
		int n = unseen(notices(me), me) + unseen(communityComments(me), me) + unseen(thumbUps(me), me);
		for (int kind : new int[] { COMIC, NOVEL }) {
			n += unseen(replies(me, kind), me) + unseen(praises(me, kind), me);
		}
		return count(n);
	}

	private static JsonObject count(int n) {
		JsonObject data = new JsonObject();
		data.addProperty("new_num", n);
		return Reply.ok(data);
	}

	// ---- helpers ----

	private static int me(Request req) {
		return Store.num(UserApi.user(req.num("userid")), "userid");
	}

	private static List<JsonObject> newestFirst(String table) {
		List<JsonObject> rows = new ArrayList<JsonObject>();
		for (JsonElement e : ApiServer.store().table(table)) {
			rows.add(0, e.getAsJsonObject());
		}
		rows.sort((a, b) -> Store.num(b, "time") - Store.num(a, "time"));
		return rows;
	}

	private static List<Item> page(List<Item> items, int start) {
		return items.subList(Math.min(Math.max(start, 0), items.size()), Math.min(Math.max(start, 0) + PAGE, items.size()));
	}

	/** {end: the start of the next page, 0 when there is none, data}. */
	private static JsonObject pageData(JsonArray list, int start, int total) {
		JsonObject data = new JsonObject();
		data.addProperty("end", start + PAGE < total ? start + PAGE : 0);
		data.add("data", list);
		return data;
	}

	private static boolean seen(int me, String key) {
		for (JsonObject row : MineApi.rows("msg_reads", "userid", me)) {
			if (Store.str(row, "key").equals(key)) {
				return true;
			}
		}
		return false;
	}

	private static void markSeen(int me, List<Item> items) {
		for (Item item : items) {
			if (!item.key.isEmpty() && !seen(me, item.key)) {
				JsonObject row = new JsonObject();
				row.addProperty("userid", me);
				row.addProperty("key", item.key);
				ApiServer.store().table("msg_reads").add(row);
			}
		}
	}

	private static int unseen(List<Item> items, int me) {
		int n = 0;
		for (Item item : items) {
			if (!seen(me, item.key)) {
				n++;
			}
		}
		return n;
	}

	/** A book comment (ids below those of the post comments), or null. */
	private static JsonObject bookCommentRow(int id) {
		return id <= 0 ? null : ApiServer.store().find("comments", "id", id);
	}

	/** The first comment of the thread this comment belongs to. */
	private static int rootOf(JsonObject row) {
		JsonObject c = row;
		for (int guard = 0; guard < 100 && Store.num(c, "reply_to") > 0; guard++) {
			JsonObject parent = bookCommentRow(Store.num(c, "reply_to"));
			if (parent == null) {
				break;
			}
			c = parent;
		}
		return Store.num(c, "id");
	}

	private static int kindOf(int bookid) {
		return ApiServer.store().find("novels", "bookid", bookid) != null ? NOVEL : COMIC;
	}

	private static String bookTitle(int bookid) {
		for (String table : new String[] { "comics", "strips", "novels" }) {
			JsonObject book = ApiServer.store().find(table, "bookid", bookid);
			if (book != null) {
				return Store.str(book, "title");
			}
		}
		return "";
	}

	private static int pictures(JsonObject row) {
		return row.has("comment_pic") ? row.getAsJsonArray("comment_pic").size() : 0;
	}
}
