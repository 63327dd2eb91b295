// Part of the stand-in for the app's backend (see ApiServer): the works square - comics that
// users make in the page editor and publish under a theme, the themes, the masters (users with
// works), praise, collect, tags, reports, shares, comments on works, the material the editor takes
// from the comic books, and the upload of a work page by page.
// Tables: works (id from 200001, userid, content, time, theme_id, status 0 shown / 1 uploading,
// praise, share_count, danmu_count, pages = the number announced, pics [{id, page, thumb, w, h}]),
// themes (id, title, thumb, introduction, userid), theme_follows (userid, theme_id, time),
// work_praises (userid, works_id, time), work_collects (cid, userid, works_id, time), work_tags
// (id, works_id, tag_name, count, userid = who created it), work_tag_hits (userid, works_id,
// tag_id), work_reports (userid, works_id, type, time). Comments on works are rows of the
// community's post_comments whose work_id is the work's id (the community area answers for them
// by comment id); the comment list of a work (BookComment/comment_list with bid >= 200001) is
// handed on to the community's list.
package cn.qualelor.cartoon.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class WorksApi implements ApiServer.Area {

	static final int FIRST_WORK_ID = 200001;
	private static final int FIRST_COMMENT_ID = 100001;
	private static final int HOME_THEMES = 6;
	private static final int HOT_WORDS = 8;
	private static final int MAX_CONTENT = 120;
	private static final int MAX_PAGES = 9;

	@Override
	public void register(ApiServer.Routes r) {
		// browsing
		r.on("Square", "square_hot_themes", WorksApi::hotThemes);
		r.on("Square", "square_theme", WorksApi::hotThemes);
		r.on("Square", "square_god_themes", WorksApi::godThemes);
		r.on("Square", "square_god", WorksApi::godThemes);
		r.on("Square", "square_god_list", WorksApi::gods);
		r.on("Square", "square_theme_list", WorksApi::themeList);
		r.on("Search", "theme_search", WorksApi::themeList);
		r.on("Search", "search_labels", WorksApi::themeList);
		r.on("Square", "hot_works", req -> worksPage(req, byPraise()));
		r.on("Square", "newest_works", req -> worksPage(req, null));
		r.on("Search", "search_works", req -> worksPage(req, null));
		r.on("Square", "god_works", WorksApi::godWorks);
		r.on("Square", "my_works_type", WorksApi::userWorks);
		r.on("Square", "theme_works", WorksApi::themeWorks);
		r.on("Square", "theme_follow", WorksApi::themeFollowState);
		r.on("Square", "work_detail", WorksApi::detail);
		r.on("LogicCommon", "square_advertise", req -> Reply.ok(ApiServer.store().table("plaza_ads")));
		// a work
		r.on("Square", "works_praise", WorksApi::praise);
		r.on("Square", "works_praise_list", WorksApi::praiseList);
		r.on("Square", "collect", WorksApi::collect);
		r.on("Square", "cancel_collect", WorksApi::cancelCollect);
		r.on("Square", "work_tag_create", WorksApi::createTag);
		r.on("Square", "work_tag_add", WorksApi::addTag);
		r.on("Square", "work_tag_delete", WorksApi::deleteTag);
		r.on("Square", "work_delete", WorksApi::delete);
		r.on("Square", "works_favor", WorksApi::delete);
		r.on("Square", "work_report", WorksApi::report);
		for (String action : new String[] { "upload_share", "share_record", "record_share", "share_work" }) {
			r.on("Square", action, WorksApi::share);
		}
		r.on("Square", "comment_work", WorksApi::comment);
		final ApiServer.Handler comments = r.get("BookComment", "comment_list");
		r.on("BookComment", "comment_list", req -> req.num("bid") >= FIRST_WORK_ID ? commentList(req, comments)
				: comments.handle(req));
		// following a theme (type 0); type 1 (a user) stays with the mine area
		final ApiServer.Handler status = r.get("LogicCommon", "item_status");
		r.on("LogicCommon", "item_status", req -> req.num("type") == 0 ? followTheme(req, !followsTheme(
				Store.num(loggedIn(req), "userid"), req.num("id"))) : status.handle(req));
		r.on("Task", "post_follow", req -> req.num("type") == 0 ? followTheme(req, true) : MineApi.follow(req, true));
		// editor material and upload
		r.on("Square", "material_list", WorksApi::materialList);
		r.on("Search", "material_search", WorksApi::materialList);
		r.on("Search", "material_hint", WorksApi::materialHint);
		r.on("BookDetail", "page_list", WorksApi::pageList);
		r.on("Upload", "prepare_upload", WorksApi::prepareUpload);
		r.on("Upload", "work_page", WorksApi::uploadPage);
	}

	// ---- browsing ----

	/** Themes by number of works; home 1 gives the first few for the square's front page. */
	private static JsonObject hotThemes(Request req) {
		List<JsonObject> themes = themesByWorks("");
		JsonArray list = new JsonArray();
		for (int i = 0; i < themes.size() && (req.num("home") != 1 || i < HOME_THEMES); i++) {
			list.add(themeData(themes.get(i)));
		}
		JsonObject data = new JsonObject();
		data.addProperty("cdn", ApiServer.imageRoot());
		data.add("data", list);
		return Reply.ok(data);
	}

	/** The masters (users with works, most works first) as theme tiles: id = userid. */
	private static JsonObject godThemes(Request req) {
		JsonArray list = new JsonArray();
		for (JsonObject user : masters("")) {
			JsonObject t = new JsonObject();
			t.addProperty("id", Store.num(user, "userid"));
			t.addProperty("userid", Store.num(user, "userid"));
			t.addProperty("nickname", Store.str(user, "nickname"));
			t.addProperty("title", Store.str(user, "nickname"));
			t.addProperty("head", ApiServer.image(Store.str(user, "head")));
			list.add(t);
		}
		return Reply.ok(list);
	}

	/** All masters, or those whose nickname contains content. */
	private static JsonObject gods(Request req) {
		List<JsonObject> items = new ArrayList<JsonObject>();
		for (JsonObject user : masters(req.str("content", "str"))) {
			JsonObject g = UserApi.brief(user);
			g.addProperty("work_num", worksOf(Store.num(user, "userid")).size());
			JsonArray attr = new JsonArray();
			attr.add("画手");
			g.add("attr", attr);
			items.add(g);
		}
		return Reply.ok(MineApi.page(items, req.num("start")));
	}

	/** Themes (all, or whose title contains content), most works first, with the image prefix. */
	private static JsonObject themeList(Request req) {
		List<JsonObject> items = new ArrayList<JsonObject>();
		for (JsonObject theme : themesByWorks(req.str("content", "str"))) {
			JsonObject t = themeData(theme);
			t.addProperty("introduction", Store.str(theme, "introduction"));
			t.addProperty("work_num", worksOfTheme(Store.num(theme, "id")).size());
			items.add(t);
		}
		JsonObject data = MineApi.page(items, req.num("start"));
		data.addProperty("cdn", ApiServer.imageRoot());
		return Reply.ok(data);
	}

	/** Works newest first (or ordered), optionally those whose text or author contains content. */
	private static JsonObject worksPage(Request req, Comparator<JsonObject> order) {
		List<JsonObject> rows = search(shownWorks(), req.str("content"));
		if (order != null) {
			Collections.sort(rows, order);
		}
		return Reply.ok(MineApi.page(items(rows, req.num("userid")), req.num("start")));
	}

	/** The works search's hot words: the texts of the most praised works, [{id, title}]. */
	static JsonObject hotWords(Request req) {
		List<JsonObject> rows = shownWorks();
		Collections.sort(rows, byPraise());
		JsonArray words = new JsonArray();
		for (int i = 0; i < rows.size() && i < HOT_WORDS; i++) {
			JsonObject word = new JsonObject();
			word.addProperty("id", Store.num(rows.get(i), "id"));
			word.addProperty("title", Store.str(rows.get(i), "content"));
			words.add(word);
		}
		return Reply.ok(words);
	}

	/** The works of the master target_id (text filter content), with the master's head. */
	private static JsonObject godWorks(Request req) {
		JsonObject god = UserApi.user(req.num("target_id"));
		List<JsonObject> rows = search(worksOf(Store.num(god, "userid")), req.str("content"));
		JsonObject data = MineApi.page(items(rows, req.num("userid")), req.num("start"));
		data.addProperty("head", ApiServer.image(Store.str(god, "head")));
		return Reply.ok(data);
	}

	/**
	 * The works of target_id (default: userid) by type: 0 their own, 1 those they praised, 2 those
	 * they collected; with the three counts (count, god_count, collect_count).
	 */
	private static JsonObject userWorks(Request req) {
		int target = req.has("target_id") ? req.num("target_id") : req.num("userid");
		List<JsonObject> praised = new ArrayList<JsonObject>();
		List<JsonObject> collected = new ArrayList<JsonObject>();
		for (JsonObject w : shownWorks()) {
			if (praised(target, Store.num(w, "id"))) {
				praised.add(w);
			}
			if (collectRow(target, Store.num(w, "id")) != null) {
				collected.add(w);
			}
		}
		List<JsonObject> own = worksOf(target);
		int type = req.num("type");
		JsonObject data = MineApi.page(items(type == 1 ? praised : type == 2 ? collected : own, req.num("userid")),
				req.num("start"));
		data.addProperty("count", own.size());
		data.addProperty("god_count", praised.size());
		data.addProperty("collect_count", collected.size());
		return Reply.ok(data);
	}

	/** The works of the theme id (text filter content), with the theme's title. */
	private static JsonObject themeWorks(Request req) {
		JsonObject theme = theme(req.num("id"));
		List<JsonObject> rows = search(worksOfTheme(Store.num(theme, "id")), req.str("content"));
		JsonObject data = MineApi.page(items(rows, req.num("userid")), req.num("start"));
		data.addProperty("userid", req.num("userid"));
		data.addProperty("theme_title", Store.str(theme, "title"));
		data.addProperty("title", Store.str(theme, "title"));
		data.addProperty("theme_id", Store.num(theme, "id"));
		return Reply.ok(data);
	}

	/** Whether userid follows the theme id (is_concern), the app's state query. */
	private static JsonObject themeFollowState(Request req) {
		JsonObject theme = theme(req.num("id"));
		JsonObject data = new JsonObject();
		data.addProperty("id", Store.num(theme, "id"));
		data.addProperty("start", req.num("start"));
		data.addProperty("is_concern", followsTheme(req.num("userid"), Store.num(theme, "id")) ? 1 : 0);
		return Reply.ok(data);
	}

	/** A work with its pictures, praisers, tags, theme and what the viewer did to it. */
	private static JsonObject detail(Request req) {
		JsonObject work = work(req.num("works_id", "id"));
		int viewer = req.num("userid");
		int id = Store.num(work, "id");
		if (viewer > 0) {
			ShelfApi.viewedPost(viewer, id);
		}
		JsonObject data = new JsonObject();
		JsonObject info = item(work, viewer);
		info.add("user_lv_title", UserApi.levelOf(UserApi.user(Store.num(work, "userid"))));
		data.add("work_info", info);
		data.add("work_pic", info.get("work_pic"));
		JsonObject server = new JsonObject();
		server.addProperty("cdn", ApiServer.imageRoot());
		data.add("src_server_list", server);
		JsonObject theme = ApiServer.store().find("themes", "id", Store.num(work, "theme_id"));
		data.addProperty("theme", theme == null ? "" : Store.str(theme, "title"));
		JsonArray praisers = new JsonArray();
		for (JsonObject p : MineApi.rows("work_praises", "works_id", id)) {
			JsonObject user = ApiServer.store().find("users", "userid", Store.num(p, "userid"));
			if (user != null) {
				praisers.add(UserApi.brief(user));
			}
		}
		data.add("work_praise", praisers);
		JsonArray tags = new JsonArray();
		int taged = 0;
		int taghit = 0;
		for (JsonObject t : MineApi.rows("work_tags", "works_id", id)) {
			JsonObject tag = new JsonObject();
			tag.addProperty("id", Store.num(t, "id"));
			tag.addProperty("tag_name", Store.str(t, "tag_name"));
			tag.addProperty("count", Store.num(t, "count"));
			tags.add(tag);
			if (viewer > 0 && Store.num(t, "userid") == viewer) {
				taged = 1;
			}
		}
		if (viewer > 0 && tagHit(viewer, id) != null) {
			taghit = 1;
		}
		data.add("work_tag", tags);
		data.addProperty("taged", taged);
		data.addProperty("taghit", taghit);
		JsonObject collect = collectRow(viewer, id);
		data.addProperty("collected", collect == null ? 0 : Store.num(collect, "cid"));
		data.addProperty("praised", praised(viewer, id) ? 1 : 0);
		return Reply.ok(data);
	}

	// ---- a work ----

	/** The first praise of userid on the work (a second one is refused); answers the count. */
	private static JsonObject praise(Request req) {
		JsonObject user = loggedIn(req);
		int userid = Store.num(user, "userid");
		JsonObject work = work(req.num("works_id"));
		int id = Store.num(work, "id");
		if (praised(userid, id)) {
			throw new Reply.Refusal(10, "已经赞过了");
		}
		JsonObject p = new JsonObject();
		p.addProperty("userid", userid);
		p.addProperty("works_id", id);
		p.addProperty("time", Store.now());
		ApiServer.store().table("work_praises").add(p);
		work.addProperty("praise", Store.num(work, "praise") + 1);
		JsonObject data = new JsonObject();
		data.addProperty("praise", Store.num(work, "praise"));
		data.addProperty("isPraise", 1);
		return Reply.ok(data);
	}

	/** The users who praised the work works_id (userid, nickname, head), a page from start. */
	private static JsonObject praiseList(Request req) {
		List<JsonObject> users = new ArrayList<JsonObject>();
		for (JsonObject p : MineApi.rows("work_praises", "works_id", Store.num(work(req.num("works_id")), "id"))) {
			JsonObject user = ApiServer.store().find("users", "userid", Store.num(p, "userid"));
			if (user != null) {
				users.add(UserApi.brief(user));
			}
		}
		return Reply.ok(MineApi.page(users, req.num("start")));
	}

	/** userid collects the work works_id; answers the collect id (cid). */
	private static JsonObject collect(Request req) {
		int userid = Store.num(loggedIn(req), "userid");
		int id = Store.num(work(req.num("works_id")), "id");
		JsonObject row = collectRow(userid, id);
		if (row == null) {
			row = new JsonObject();
			row.addProperty("cid", ApiServer.store().nextId("work_collects", "cid"));
			row.addProperty("userid", userid);
			row.addProperty("works_id", id);
			row.addProperty("time", Store.now());
			ApiServer.store().table("work_collects").add(row);
		}
		JsonObject data = new JsonObject();
		data.addProperty("cid", Store.num(row, "cid"));
		return Reply.ok(data);
	}

	/** Removes the user's collects id: one collect id, or a JSON array of them. */
	private static JsonObject cancelCollect(Request req) {
		int userid = Store.num(loggedIn(req), "userid");
		String ids = req.str("id").replace("[", "").replace("]", "").replace("\"", "");
		JsonArray table = ApiServer.store().table("work_collects");
		int removed = 0;
		for (String one : ids.split(",")) {
			for (int i = table.size() - 1; i >= 0; i--) {
				JsonObject row = table.get(i).getAsJsonObject();
				if (one.trim().equals(String.valueOf(Store.num(row, "cid"))) && Store.num(row, "userid") == userid) {
					table.remove(i);
					removed++;
				}
			}
		}
		if (removed == 0) {
			throw new Reply.Refusal(2, "收藏不存在");
		}
		return Reply.ok();
	}

	/** userid puts a new tag tag_name on the work (one per user and work). */
	private static JsonObject createTag(Request req) {
		int userid = Store.num(loggedIn(req), "userid");
		int id = Store.num(work(req.num("works_id")), "id");
		String name = req.str("tag_name").trim();
		if (name.length() == 0 || name.length() > 10) {
			throw new Reply.Refusal(6, "标签为1到10个字");
		}
		for (JsonObject t : MineApi.rows("work_tags", "works_id", id)) {
			if (Store.num(t, "userid") == userid) {
				throw new Reply.Refusal(10, "每个作品只能贴一个标签");
			}
		}
		JsonObject tag = new JsonObject();
		tag.addProperty("id", ApiServer.store().nextId("work_tags", "id"));
		tag.addProperty("works_id", id);
		tag.addProperty("tag_name", name);
		tag.addProperty("count", 1);
		tag.addProperty("userid", userid);
		ApiServer.store().table("work_tags").add(tag);
		return Reply.ok(tag);
	}

	/** userid agrees with the tag tag_id of the work (once per work). */
	private static JsonObject addTag(Request req) {
		int userid = Store.num(loggedIn(req), "userid");
		int id = Store.num(work(req.num("works_id")), "id");
		JsonObject tag = tagRow(req.num("tag_id"));
		if (Store.num(tag, "works_id") != id) {
			throw new Reply.Refusal(6, "标签不属于这个作品");
		}
		if (tagHit(userid, id) != null) {
			throw new Reply.Refusal(10, "已经选过标签了");
		}
		JsonObject hit = new JsonObject();
		hit.addProperty("userid", userid);
		hit.addProperty("works_id", id);
		hit.addProperty("tag_id", Store.num(tag, "id"));
		ApiServer.store().table("work_tag_hits").add(hit);
		tag.addProperty("count", Store.num(tag, "count") + 1);
		return Reply.ok(tag);
	}

	/** userid takes back the tag tag_id: the one they created, or their vote for it. */
	private static JsonObject deleteTag(Request req) {
		int userid = Store.num(loggedIn(req), "userid");
		JsonObject tag = tagRow(req.num("tag_id"));
		int tagId = Store.num(tag, "id");
		JsonArray hits = ApiServer.store().table("work_tag_hits");
		boolean changed = false;
		for (int i = hits.size() - 1; i >= 0; i--) {
			JsonObject h = hits.get(i).getAsJsonObject();
			if (Store.num(h, "userid") == userid && Store.num(h, "tag_id") == tagId) {
				hits.remove(i);
				tag.addProperty("count", Store.num(tag, "count") - 1);
				changed = true;
			}
		}
		if (Store.num(tag, "userid") == userid) {
			tag.addProperty("count", Store.num(tag, "count") - 1);
			tag.addProperty("userid", 0);
			changed = true;
		}
		if (!changed) {
			throw new Reply.Refusal(3, "这不是你的标签");
		}
		if (Store.num(tag, "count") <= 0) {
			remove("work_tags", "id", tagId);
		}
		return Reply.ok();
	}

	/** The author deletes the work. */
	private static JsonObject delete(Request req) {
		int userid = Store.num(loggedIn(req), "userid");
		JsonObject work = work(req.num("works_id"));
		if (Store.num(work, "userid") != userid) {
			throw new Reply.Refusal(3, "只能删除自己的作品");
		}
		int id = Store.num(work, "id");
		for (String table : new String[] { "works", "work_praises", "work_collects", "work_tags", "work_tag_hits" }) {
			remove(table, table.equals("works") ? "id" : "works_id", id);
		}
		return Reply.ok();
	}

	/** userid reports the work for the reason type (once). */
	private static JsonObject report(Request req) {
		int userid = Store.num(loggedIn(req), "userid");
		int id = Store.num(work(req.num("works_id")), "id");
		for (JsonObject r : MineApi.rows("work_reports", "works_id", id)) {
			if (Store.num(r, "userid") == userid) {
				throw new Reply.Refusal(10, "已经举报过了");
			}
		}
		JsonObject row = new JsonObject();
		row.addProperty("userid", userid);
		row.addProperty("works_id", id);
		row.addProperty("type", req.num("type"));
		row.addProperty("time", Store.now());
		ApiServer.store().table("work_reports").add(row);
		return Reply.ok();
	}

	private static JsonObject share(Request req) {
		JsonObject work = work(req.num("works_id"));
		work.addProperty("share_count", Store.num(work, "share_count") + 1);
		JsonObject data = new JsonObject();
		data.addProperty("share_count", Store.num(work, "share_count"));
		return Reply.ok(data);
	}

	/** A comment of userid on the work bid; with cid, a reply to that comment of the work. */
	private static JsonObject comment(Request req) {
		JsonObject user = loggedIn(req);
		JsonObject work = work(req.num("bid", "works_id"));
		String content = req.str("content").trim();
		if (content.length() == 0) {
			throw new Reply.Refusal(6, "评论内容不能为空");
		}
		JsonObject row = new JsonObject();
		row.addProperty("id", Math.max(FIRST_COMMENT_ID, ApiServer.store().nextId("post_comments", "id")));
		row.addProperty("work_id", Store.num(work, "id"));
		row.addProperty("userid", Store.num(user, "userid"));
		row.addProperty("content", content);
		row.addProperty("time", Store.now());
		row.addProperty("support", 0);
		row.addProperty("reply_id", 0);
		row.add("comment_pic", new JsonArray());
		JsonObject target = req.num("cid") > 0 ? ApiServer.store().find("post_comments", "id", req.num("cid")) : null;
		if (req.num("cid") > 0 && (target == null || Store.num(target, "work_id") != Store.num(work, "id"))) {
			throw new Reply.Refusal(2, "评论不存在");
		}
		int main = target == null ? 0 : Store.num(target, "reply_id") == 0 ? Store.num(target, "id") : Store.num(target, "reply_id");
		if (target != null) {
			row.addProperty("reply_id", main);
			row.addProperty("target_userid", Store.num(target, "userid"));
		}
		ApiServer.store().table("post_comments").add(row);
		JsonObject data = new JsonObject();
		data.addProperty("id", Store.num(row, "id"));
		data.addProperty("reply_count", main == 0 ? 0 : MineApi.rows("post_comments", "reply_id", main).size());
		return Reply.ok(data);
	}

	/** The comments of the work bid; author 1 keeps only the author's. */
	private static JsonObject commentList(Request req, ApiServer.Handler community) throws Exception {
		JsonObject work = work(req.num("bid"));
		Map<String, String> more = new HashMap<String, String>();
		more.put("work_id", String.valueOf(Store.num(work, "id")));
		more.put("userid", String.valueOf(req.num("userid")));
		more.put("start", String.valueOf(req.num("start")));
		more.put("sort", String.valueOf(req.num("sort")));
		if (req.num("author") == 1) {
			more.put("author", String.valueOf(Store.num(work, "userid")));
		}
		return community.handle(Request.of("", more));
	}

	// ---- themes followed ----

	private static JsonObject followTheme(Request req, boolean on) {
		int userid = Store.num(loggedIn(req), "userid");
		int id = Store.num(theme(req.num("id")), "id");
		if (on == followsTheme(userid, id)) {
			throw new Reply.Refusal(10, on ? "已经关注过了" : "还没有关注");
		}
		if (on) {
			JsonObject f = new JsonObject();
			f.addProperty("userid", userid);
			f.addProperty("theme_id", id);
			f.addProperty("time", Store.now());
			ApiServer.store().table("theme_follows").add(f);
		} else {
			JsonArray follows = ApiServer.store().table("theme_follows");
			for (int i = follows.size() - 1; i >= 0; i--) {
				JsonObject f = follows.get(i).getAsJsonObject();
				if (Store.num(f, "userid") == userid && Store.num(f, "theme_id") == id) {
					follows.remove(i);
				}
			}
		}
		JsonObject data = new JsonObject();
		data.addProperty("id", id);
		data.addProperty("userid", userid);
		data.addProperty("type", 0);
		return Reply.ok(data);
	}

	private static boolean followsTheme(int userid, int themeId) {
		for (JsonObject f : MineApi.rows("theme_follows", "userid", userid)) {
			if (Store.num(f, "theme_id") == themeId) {
				return true;
			}
		}
		return false;
	}

	// ---- editor material and upload ----

	/** The comic books as material: bookid, title, author, cover, chapter count (title filter content). */
	private static JsonObject materialList(Request req) {
		String content = req.str("content", "str");
		List<JsonObject> items = new ArrayList<JsonObject>();
		for (JsonElement e : ApiServer.store().table("comics")) {
			JsonObject book = e.getAsJsonObject();
			if (content.length() > 0 && !Store.str(book, "title").contains(content)) {
				continue;
			}
			JsonObject m = new JsonObject();
			m.addProperty("bookid", Store.num(book, "bookid"));
			m.addProperty("title", Store.str(book, "title"));
			m.addProperty("author", Store.str(book, "author"));
			m.addProperty("thumb", ApiServer.image(Store.str(book, "thumb")));
			JsonArray chapters = book.getAsJsonArray("chapters");
			m.addProperty("chapter_num", chapters == null ? 0 : chapters.size());
			items.add(m);
		}
		return Reply.ok(MineApi.page(items, req.num("start")));
	}

	/** Book titles containing str, as search hints. */
	private static JsonObject materialHint(Request req) {
		JsonArray list = new JsonArray();
		String str = req.str("str");
		for (JsonElement e : ApiServer.store().table("comics")) {
			String title = Store.str(e.getAsJsonObject(), "title");
			if (str.length() > 0 && title.contains(str)) {
				JsonObject hint = new JsonObject();
				hint.addProperty("title", title);
				list.add(hint);
			}
		}
		return Reply.ok(list);
	}

	/** The pages of the chapter cid, with image paths relative to the image prefix. */
	private static JsonObject pageList(Request req) {
		int cid = req.num("cid");
		for (JsonElement e : ApiServer.store().table("comics")) {
			JsonArray chapters = e.getAsJsonObject().getAsJsonArray("chapters");
			for (int i = 0; chapters != null && i < chapters.size(); i++) {
				JsonObject ch = chapters.get(i).getAsJsonObject();
				if (Store.num(ch, "cid") != cid) {
					continue;
				}
				JsonArray list = new JsonArray();
				JsonArray pages = ch.getAsJsonArray("pages");
				for (int p = 0; pages != null && p < pages.size(); p++) {
					JsonObject page = pages.get(p).getAsJsonObject();
					JsonObject item = new JsonObject();
					item.addProperty("id", Store.num(page, "id"));
					item.addProperty("carid", cid);
					item.addProperty("page", p + 1);
					item.addProperty("image", Store.str(page, "image"));
					item.addProperty("width", Store.num(page, "width"));
					item.addProperty("height", Store.num(page, "height"));
					list.add(item);
				}
				return Reply.ok(list);
			}
		}
		throw new Reply.Refusal(2, "章节不存在");
	}

	/**
	 * Starts a work of userid under theme_id with page_count pages (1 to 9) and the text content;
	 * the pages then come one by one to up_server. The work shows once all pages are there.
	 */
	private static JsonObject prepareUpload(Request req) {
		JsonObject user = loggedIn(req);
		int pages = req.num("page_count");
		if (pages < 1 || pages > MAX_PAGES) {
			throw new Reply.Refusal(6, "作品为1到9页");
		}
		String content = req.str("content");
		if (content.length() > MAX_CONTENT) {
			throw new Reply.Refusal(6, "最多输入120个字");
		}
		int themeId = Store.num(theme(req.num("theme_id")), "id");
		JsonObject work = new JsonObject();
		int id = Math.max(FIRST_WORK_ID, ApiServer.store().nextId("works", "id"));
		work.addProperty("id", id);
		work.addProperty("userid", Store.num(user, "userid"));
		work.addProperty("content", content);
		work.addProperty("time", Store.now());
		work.addProperty("theme_id", themeId);
		work.addProperty("status", 1);
		work.addProperty("praise", 0);
		work.addProperty("share_count", 0);
		work.addProperty("danmu_count", 0);
		work.addProperty("pages", pages);
		work.add("pics", new JsonArray());
		ApiServer.store().table("works").add(work);
		JsonObject data = new JsonObject();
		data.addProperty("userid", Store.num(user, "userid"));
		data.addProperty("works_id", String.valueOf(id));
		data.addProperty("page_count", pages);
		data.addProperty("up_server", "https://" + ApiServer.host() + "/app/?c=Upload&a=work_page");
		data.addProperty("src_server_id", "0");
		data.addProperty("test", "0");
		data.addProperty("up_success", 0);
		return Reply.ok(data);
	}

	/**
	 * One page (userhead) of the work works_id by its author; answers the page and status, which
	 * is 0 once every page is there (the work then shows in the square).
	 */
	private static JsonObject uploadPage(Request req) {
		int userid = Store.num(loggedIn(req), "userid");
		JsonObject work = ApiServer.store().find("works", "id", req.num("works_id"));
		if (work == null || Store.num(work, "userid") != userid) {
			throw new Reply.Refusal(3, "不是你的作品");
		}
		int page = req.num("page");
		byte[] image = req.file("userhead");
		if (page < 1 || page > Store.num(work, "pages") || image == null || image.length == 0) {
			throw new Reply.Refusal(6, "图片上传失败");
		}
		int id = Store.num(work, "id");
		String path = "works/" + id + "/" + page + ".jpg";
		ApiServer.store().putUpload(path, image);
		JsonArray pics = work.getAsJsonArray("pics");
		for (int i = pics.size() - 1; i >= 0; i--) {
			if (Store.num(pics.get(i).getAsJsonObject(), "page") == page) {
				pics.remove(i);
			}
		}
		JsonObject pic = new JsonObject();
		pic.addProperty("id", id * 10 + page);
		pic.addProperty("page", page);
		pic.addProperty("thumb", path);
		pics.add(pic);
		int left = Store.num(work, "pages") - pics.size();
		if (left == 0) {
			work.addProperty("status", 0);
		}
		JsonObject data = new JsonObject();
		data.addProperty("page", page);
		data.addProperty("status", left);
		return Reply.ok(data);
	}

	// ---- helpers ----

	/**
	 * The stored image of an image path: the small copy the lists ask for of a work page
	 * (works/<id>/<page>_s.jpg) is the page.
	 */
	static String image(String path) {
		return path.startsWith("works/") ? path.replaceFirst("_s(\\.[^./]*)$", "$1") : path;
	}

	private static JsonObject loggedIn(Request req) {
		if (req.num("userid") == 0) {
			throw new Reply.Refusal(3, "请先登录");
		}
		return UserApi.user(req.num("userid"));
	}

	private static JsonObject work(int id) {
		JsonObject row = ApiServer.store().find("works", "id", id);
		if (row == null || Store.num(row, "status") != 0) {
			throw new Reply.Refusal(2, "作品不存在或已被删除");
		}
		return row;
	}

	private static JsonObject theme(int id) {
		JsonObject row = ApiServer.store().find("themes", "id", id);
		if (row == null) {
			throw new Reply.Refusal(2, "主题不存在");
		}
		return row;
	}

	private static JsonObject tagRow(int id) {
		JsonObject row = ApiServer.store().find("work_tags", "id", id);
		if (row == null) {
			throw new Reply.Refusal(2, "标签不存在");
		}
		return row;
	}

	private static JsonObject themeData(JsonObject theme) {
		JsonObject t = new JsonObject();
		t.addProperty("id", Store.num(theme, "id"));
		t.addProperty("userid", Store.num(theme, "userid"));
		t.addProperty("title", Store.str(theme, "title"));
		t.addProperty("thumb", Store.str(theme, "thumb"));
		return t;
	}

	/** Shown works (all pages uploaded), newest first. */
	private static List<JsonObject> shownWorks() {
		List<JsonObject> list = new ArrayList<JsonObject>();
		for (JsonElement e : ApiServer.store().table("works")) {
			JsonObject w = e.getAsJsonObject();
			if (Store.num(w, "status") == 0) {
				list.add(w);
			}
		}
		Collections.sort(list, new Comparator<JsonObject>() {
			@Override
			public int compare(JsonObject a, JsonObject b) {
				return Long.compare(b.get("time").getAsLong(), a.get("time").getAsLong());
			}
		});
		return list;
	}

	private static List<JsonObject> worksOf(int userid) {
		List<JsonObject> list = new ArrayList<JsonObject>();
		for (JsonObject w : shownWorks()) {
			if (Store.num(w, "userid") == userid) {
				list.add(w);
			}
		}
		return list;
	}

	private static List<JsonObject> worksOfTheme(int themeId) {
		List<JsonObject> list = new ArrayList<JsonObject>();
		for (JsonObject w : shownWorks()) {
			if (Store.num(w, "theme_id") == themeId) {
				list.add(w);
			}
		}
		return list;
	}

	/** The works whose text or author's nickname contains content (all when it is empty). */
	private static List<JsonObject> search(List<JsonObject> works, String content) {
		if (content.length() == 0) {
			return works;
		}
		List<JsonObject> list = new ArrayList<JsonObject>();
		for (JsonObject w : works) {
			JsonObject user = ApiServer.store().find("users", "userid", Store.num(w, "userid"));
			if (Store.str(w, "content").contains(content) || user != null && Store.str(user, "nickname").contains(content)) {
				list.add(w);
			}
		}
		return list;
	}

	/** Themes whose title contains content, most shown works first. */
	private static List<JsonObject> themesByWorks(String content) {
		List<JsonObject> list = new ArrayList<JsonObject>();
		for (JsonElement e : ApiServer.store().table("themes")) {
			if (Store.str(e.getAsJsonObject(), "title").contains(content)) {
				list.add(e.getAsJsonObject());
			}
		}
		Collections.sort(list, new Comparator<JsonObject>() {
			@Override
			public int compare(JsonObject a, JsonObject b) {
				return worksOfTheme(Store.num(b, "id")).size() - worksOfTheme(Store.num(a, "id")).size();
			}
		});
		return list;
	}

	/** Users with shown works (nickname filter), most works first. */
	private static List<JsonObject> masters(String content) {
		List<JsonObject> list = new ArrayList<JsonObject>();
		for (JsonElement e : ApiServer.store().table("users")) {
			JsonObject user = e.getAsJsonObject();
			if (!worksOf(Store.num(user, "userid")).isEmpty() && Store.str(user, "nickname").contains(content)) {
				list.add(user);
			}
		}
		Collections.sort(list, new Comparator<JsonObject>() {
			@Override
			public int compare(JsonObject a, JsonObject b) {
				return worksOf(Store.num(b, "userid")).size() - worksOf(Store.num(a, "userid")).size();
			}
		});
		return list;
	}

	private static Comparator<JsonObject> byPraise() {
		return new Comparator<JsonObject>() {
			@Override
			public int compare(JsonObject a, JsonObject b) {
				return Store.num(b, "praise") - Store.num(a, "praise");
			}
		};
	}

	private static List<JsonObject> items(List<JsonObject> rows, int viewer) {
		List<JsonObject> items = new ArrayList<JsonObject>();
		for (JsonObject w : rows) {
			items.add(item(w, viewer));
		}
		return items;
	}

	/** A work as the square's lists read it (SquareNewstInfo, SquareHotInfo, SquareWork ...). */
	private static JsonObject item(JsonObject w, int viewer) {
		int id = Store.num(w, "id");
		JsonObject user = ApiServer.store().find("users", "userid", Store.num(w, "userid"));
		JsonObject theme = ApiServer.store().find("themes", "id", Store.num(w, "theme_id"));
		JsonObject o = new JsonObject();
		o.addProperty("id", id);
		o.addProperty("rank_id", id);
		o.addProperty("userid", Store.num(w, "userid"));
		o.addProperty("author", user == null ? "" : Store.str(user, "nickname"));
		o.addProperty("head", user == null ? "" : ApiServer.image(Store.str(user, "head")));
		o.addProperty("content", Store.str(w, "content"));
		o.addProperty("time", Store.num(w, "time"));
		o.addProperty("title", theme == null ? "" : Store.str(theme, "title"));
		o.addProperty("theme_id", Store.num(w, "theme_id"));
		o.addProperty("praise", Store.num(w, "praise"));
		o.addProperty("praised", praised(viewer, id) ? 1 : 0);
		JsonObject collect = collectRow(viewer, id);
		o.addProperty("collected", collect == null ? 0 : Store.num(collect, "cid"));
		o.addProperty("share_count", Store.num(w, "share_count"));
		o.addProperty("comment_num", MineApi.rows("post_comments", "work_id", id).size());
		o.addProperty("danmu_count", Store.num(w, "danmu_count"));
		o.addProperty("src_server_id", 0);
		o.addProperty("status", Store.num(w, "status"));
		JsonArray pics = new JsonArray();
		JsonArray stored = w.getAsJsonArray("pics");
		for (int i = 0; stored != null && i < stored.size(); i++) {
			JsonObject p = stored.get(i).getAsJsonObject().deepCopy();
			p.addProperty("work_id", id);
			p.addProperty("src_server_id", 0);
			if (!p.has("w")) {
				p.addProperty("w", 600);
				p.addProperty("h", 800);
			}
			pics.add(p);
		}
		o.addProperty("page_count", pics.size());
		JsonObject first = pics.size() > 0 ? pics.get(0).getAsJsonObject() : null;
		o.addProperty("thumb", first == null ? "" : Store.str(first, "thumb"));
		o.addProperty("w", first == null ? 600 : Store.num(first, "w"));
		o.addProperty("h", first == null ? 800 : Store.num(first, "h"));
		o.addProperty("size", "");
		o.add("work_pic", pics);
		return o;
	}

	private static boolean praised(int userid, int workId) {
		for (JsonObject p : MineApi.rows("work_praises", "works_id", workId)) {
			if (Store.num(p, "userid") == userid) {
				return true;
			}
		}
		return false;
	}

	private static JsonObject collectRow(int userid, int workId) {
		for (JsonObject c : MineApi.rows("work_collects", "works_id", workId)) {
			if (Store.num(c, "userid") == userid) {
				return c;
			}
		}
		return null;
	}

	private static JsonObject tagHit(int userid, int workId) {
		for (JsonObject h : MineApi.rows("work_tag_hits", "works_id", workId)) {
			if (Store.num(h, "userid") == userid) {
				return h;
			}
		}
		return null;
	}

	private static void remove(String table, String field, int value) {
		JsonArray rows = ApiServer.store().table(table);
		for (int i = rows.size() - 1; i >= 0; i--) {
			if (Store.num(rows.get(i).getAsJsonObject(), field) == value) {
				rows.remove(i);
			}
		}
	}
}
