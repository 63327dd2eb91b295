// Part of the stand-in for the app's backend (see ApiServer): the "mine" area - counts of the mine
// tab, balance, daily sign-in with make-up sign-in, tasks, fan medals, follows and fans, the
// joined circles, posts and collections on a user's home page, hot lists, and the user's settings
// (update reminder, do-not-disturb, push, watermark, auto-unlock list, follow-welcome text, message
// options), and the presents (夺宝) a user claims. Points earned here go to the user's total_score/exp
// and to the table score_records.
package cn.qualelor.cartoon.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

final class MineApi implements ApiServer.Area {

	/** Page size of the lists. */
	static final int PAGE = 10;

	@Override
	public void register(ApiServer.Routes r) {
		r.on("Message", "message_states", MineApi::messageStates);
		r.on("Pay", "recharge", MineApi::balance);
		r.on("Task", "sign_status", req -> Reply.ok(new com.google.gson.JsonPrimitive(signed(user(req), today()) ? 1 : 0)));
		r.on("Task", "sign_in", MineApi::signIn);
		r.on("Task", "supplement_sign", MineApi::supplementSign);
		r.on("Task", "task_list", MineApi::taskList);
		r.on("Task", "score_bill", MineApi::scoreBill);
		r.on("Task", "present", MineApi::presents);
		r.on("Task", "claim_award", MineApi::claimAward);
		r.on("User", "fans_medal_info", MineApi::wornMedal);
		r.on("User", "fans_medal_list", MineApi::medalList);
		r.on("User", "wear_fans_medal", MineApi::wearMedal);
		r.on("User", "fans_list", MineApi::fansList);
		r.on("Square", "my_focus", MineApi::focusList);
		r.on("User", "user_fans_count", MineApi::fansCount);
		r.on("LogicCommon", "item_status", MineApi::toggleFollow);
		r.on("Square", "add_reaction", req -> follow(req, true));
		r.on("Square", "cancel_reaction", req -> follow(req, false));
		r.on("Square", "joined_circles", MineApi::joinedCircles);
		r.on("Square", "user_works_list", MineApi::userPosts);
		r.on("Square", "user_works", MineApi::userPosts);
		// type 1: the works search's hot words (HotWordLoader); else the hot community posts
		r.on("MainRecommend", "hot_works_list", req -> req.num("type") == 1 ? WorksApi.hotWords(req) : hotPosts(req));
		r.on("MainRecommend", "hot_comic_list", MineApi::hotComics);
		r.on("BookShelf", "ta_cartoon_collect", MineApi::taCollects);
		r.on("User", "ta_cartoon_works", MineApi::taWorks);
		r.on("User", "user_setting", MineApi::userSetting);
		r.on("BookShelf", "set_book_notice", MineApi::setBookNotice);
		r.on("User", "push_setting", req -> setFlag(req, "push", "push"));
		r.on("User", "water_mark_setting", req -> setFlag(req, "type", "mark_set"));
		r.on("User", "water_mark", MineApi::waterMark);
		r.on("Pay", "autolock_list", MineApi::autoLockList);
		r.on("Pay", "set_user_cartoon_pay_setting", MineApi::setAutoLock);
		r.on("User", "get_welcome_speech", MineApi::welcome);
		r.on("User", "set_welcome_speech", MineApi::setWelcome);
		r.on("Message", "message_option", MineApi::messageOption);
		r.on("Message", "update_message_option", MineApi::updateMessageOption);
		r.on("User", "user_recall_reward", MineApi::recallReward);
	}

	// ---- mine tab ----

	/** concern_num: follows, concerned_num: fans, concerned_upnum: fans since the fans list was last opened. */
	private static JsonObject messageStates(Request req) {
		JsonObject user = user(req);
		int id = Store.num(user, "userid");
		long seen = user.has("fans_seen") ? user.get("fans_seen").getAsLong() : 0;
		int newFans = 0;
		for (JsonObject f : rows("follows", "target_id", id)) {
			if (f.has("time") && f.get("time").getAsLong() > seen) {
				newFans++;
			}
		}
		JsonObject data = new JsonObject();
		data.addProperty("concern_num", ApiServer.store().count("follows", "userid", id));
		data.addProperty("concerned_num", ApiServer.store().count("follows", "target_id", id));
		data.addProperty("concerned_upnum", newFans);
		data.addProperty("work_num", ApiServer.store().count("posts", "userid", id));
		return Reply.ok(data);
	}

	/** data.data: total_score, coin, limit_coin of the user. */
	private static JsonObject balance(Request req) {
		JsonObject user = user(req);
		JsonObject inner = new JsonObject();
		inner.addProperty("total_score", Store.num(user, "total_score"));
		inner.addProperty("coin", Store.num(user, "coins"));
		inner.addProperty("limit_coin", Store.num(user, "limit_coin"));
		JsonObject data = new JsonObject();
		data.add("data", inner);
		return Reply.ok(data);
	}

	// ---- sign-in ----

	/** Once a day; the reward of day n of a run of signed days is config.sign_rewards[(n-1) % 7]. */
	private static JsonObject signIn(Request req) {
		JsonObject user = user(req);
		LocalDate today = today();
		if (signed(user, today)) {
			throw new Reply.Refusal(16, "今天已经签到过了");
		}
		addSign(user, today);
		int run = run(user, today);
		JsonArray rewards = ApiServer.store().config().getAsJsonArray("sign_rewards");
		int score = Store.num(rewards.get((run - 1) % rewards.size()).getAsJsonObject(), "number");
		addScore(user, score, "每日签到");
		JsonObject data = signData(user, today);
		JsonObject got = new JsonObject();
		got.addProperty("add_score", score);
		got.addProperty("add_exp", score);
		data.add("get_score", got);
		data.addProperty("get_coins", 0);
		data.addProperty("get_item", 0);
		return Reply.ok(data);
	}

	/**
	 * Signs the latest missed day of the last week; allowed config.sign_supplement times a month,
	 * and only after the user has posted today (else work_status 0 and thid: the circle to post in).
	 */
	private static JsonObject supplementSign(Request req) {
		JsonObject user = user(req);
		LocalDate today = today();
		if (supplementsLeft(user, today) <= 0) {
			throw new Reply.Refusal(16, "本月补签次数已用完");
		}
		LocalDate missed = null;
		for (int i = 1; i < 7 && missed == null; i++) {
			if (!signed(user, today.minusDays(i))) {
				missed = today.minusDays(i);
			}
		}
		if (missed == null) {
			throw new Reply.Refusal(6, "没有需要补签的日子");
		}
		JsonObject data = new JsonObject();
		if (!postedOn(Store.num(user, "userid"), today)) {
			List<JsonObject> joined = rows("circle_members", "userid", Store.num(user, "userid"));
			JsonArray circles = ApiServer.store().table("circles");
			data.addProperty("work_status", 0);
			data.addProperty("thid", !joined.isEmpty() ? Store.num(joined.get(0), "thid")
					: circles.size() > 0 ? Store.num(circles.get(0).getAsJsonObject(), "thid") : 0);
			return Reply.ok(data);
		}
		addSign(user, missed);
		JsonArray used = user.has("supplements") ? user.getAsJsonArray("supplements") : new JsonArray();
		used.add(today.toString());
		user.add("supplements", used);
		data.addProperty("work_status", 1);
		data.addProperty("sign_nums", run(user, today));
		return Reply.ok(data);
	}

	private static JsonObject signData(JsonObject user, LocalDate today) {
		JsonObject data = new JsonObject();
		data.addProperty("sign_nums", (run(user, today) - 1) % 7 + 1);
		data.addProperty("supplement", supplementsLeft(user, today));
		JsonArray config = new JsonArray();
		for (JsonElement e : ApiServer.store().config().getAsJsonArray("sign_rewards")) {
			JsonObject reward = e.getAsJsonObject();
			JsonObject item = new JsonObject();
			item.addProperty("number", Store.num(reward, "number"));
			item.addProperty("img_url", ApiServer.image(Store.str(reward, "img_url")));
			item.addProperty("img_url2", ApiServer.image(Store.str(reward, "img_url2")));
			config.add(item);
		}
		data.add("get_config", config);
		return data;
	}

	private static boolean signed(JsonObject user, LocalDate day) {
		return user.has("signs") && user.getAsJsonArray("signs").contains(new com.google.gson.JsonPrimitive(day.toString()));
	}

	private static void addSign(JsonObject user, LocalDate day) {
		if (!user.has("signs")) {
			user.add("signs", new JsonArray());
		}
		user.getAsJsonArray("signs").add(day.toString());
	}

	/** Days signed in a row up to today (or up to yesterday when today is not signed yet). */
	private static int run(JsonObject user, LocalDate today) {
		LocalDate day = signed(user, today) ? today : today.minusDays(1);
		int n = 0;
		while (signed(user, day)) {
			n++;
			day = day.minusDays(1);
		}
		return n;
	}

	private static int supplementsLeft(JsonObject user, LocalDate today) {
		int used = 0;
		if (user.has("supplements")) {
			for (JsonElement e : user.getAsJsonArray("supplements")) {
				if (e.getAsString().startsWith(today.toString().substring(0, 7))) {
					used++;
				}
			}
		}
		return Math.max(0, Store.num(ApiServer.store().config(), "sign_supplement") - used);
	}

	private static boolean postedOn(int userid, LocalDate day) {
		for (JsonObject post : rows("posts", "userid", userid)) {
			if (dayOf(Store.num(post, "time")).equals(day)) {
				return true;
			}
		}
		return false;
	}

	// ---- tasks ----

	/**
	 * data: the daily tasks (status 1 when done today: task 1 by signing in, others by a
	 * task_done row of today); extra: the new-user tasks not yet done (13 bind a phone, 14 fill
	 * in the profile, 15 post, 16 follow someone, 17 collect a book).
	 */
	private static JsonObject taskList(Request req) {
		JsonObject user = user(req);
		int id = Store.num(user, "userid");
		Store store = ApiServer.store();
		JsonArray daily = new JsonArray();
		for (JsonElement e : store.config().getAsJsonArray("daily_tasks")) {
			JsonObject task = e.getAsJsonObject().deepCopy();
			int taskId = Store.num(task, "id");
			boolean done = taskId == 1 ? signed(user, today()) : doneToday(id, taskId);
			task.addProperty("status", done ? 1 : 0);
			daily.add(task);
		}
		JsonArray extra = new JsonArray();
		for (JsonElement e : store.config().getAsJsonArray("new_user_tasks")) {
			JsonObject task = e.getAsJsonObject();
			if (!newUserTaskDone(user, Store.num(task, "id"))) {
				extra.add(task.deepCopy());
			}
		}
		JsonObject data = new JsonObject();
		data.add("data", daily);
		data.add("extra", extra);
		return Reply.ok(data);
	}

	/** The user's points records (score_records), newest first: start, end (0 on the last page), list. */
	private static JsonObject scoreBill(Request req) {
		int id = Store.num(user(req), "userid");
		List<JsonObject> records = new ArrayList<JsonObject>();
		for (JsonObject r : rows("score_records", "userid", id)) {
			JsonObject item = new JsonObject();
			item.addProperty("title", Store.str(r, "title"));
			item.addProperty("score", Store.num(r, "score"));
			item.addProperty("time", Store.num(r, "time"));
			records.add(item);
		}
		Collections.reverse(records);
		JsonObject data = page(records, req.num("start"));
		data.add("list", data.remove("data"));
		return Reply.ok(data);
	}

	private static boolean doneToday(int userid, int taskId) {
		for (JsonObject row : rows("task_done", "userid", userid)) {
			if (Store.num(row, "task_id") == taskId && today().toString().equals(Store.str(row, "day"))) {
				return true;
			}
		}
		return false;
	}

	private static boolean newUserTaskDone(JsonObject user, int taskId) {
		int id = Store.num(user, "userid");
		Store store = ApiServer.store();
		switch (taskId) {
		case 13:
			return Store.str(user, "mobile").length() > 0;
		case 14:
			return Store.str(user, "signature").length() > 0 || user.getAsJsonArray("city").size() > 0;
		case 15:
			return store.count("posts", "userid", id) > 0;
		case 16:
			return store.count("follows", "userid", id) > 0;
		case 17:
			return store.count("collects", "userid", id) > 0;
		default:
			return false;
		}
	}

	// ---- fan medals (table fans_medals: id, userid, bookid, fans_name, cur_title, contribute, next_exp, endtime, is_wear) ----

	/** The medal the user wears, or {} when none. */
	private static JsonObject wornMedal(Request req) {
		int id = Store.num(user(req), "userid");
		for (JsonObject medal : rows("fans_medals", "userid", id)) {
			if (Store.num(medal, "is_wear") == 1) {
				return Reply.ok(medal(medal));
			}
		}
		return Reply.ok();
	}

	private static JsonObject medalList(Request req) {
		int id = Store.num(user(req), "userid");
		JsonArray list = new JsonArray();
		for (JsonObject medal : rows("fans_medals", "userid", id)) {
			list.add(medal(medal));
		}
		JsonObject data = new JsonObject();
		data.addProperty("cur_time", Store.now());
		data.add("list", list);
		return Reply.ok(data);
	}

	/** fid: the medal, is_wear 1 wears it (taking off any other), 0 takes it off. */
	private static JsonObject wearMedal(Request req) {
		int id = Store.num(user(req), "userid");
		JsonObject medal = null;
		for (JsonObject m : rows("fans_medals", "userid", id)) {
			if (Store.num(m, "id") == req.num("fid")) {
				medal = m;
			}
		}
		if (medal == null) {
			throw new Reply.Refusal(2, "勋章不存在");
		}
		boolean wear = req.num("is_wear") == 1;
		if (wear && Store.num(medal, "endtime") < Store.now()) {
			throw new Reply.Refusal(6, "勋章已过期");
		}
		if (wear) {
			for (JsonObject m : rows("fans_medals", "userid", id)) {
				m.addProperty("is_wear", 0);
			}
		}
		medal.addProperty("is_wear", wear ? 1 : 0);
		return Reply.ok(medal(medal));
	}

	private static JsonObject medal(JsonObject row) {
		JsonObject medal = row.deepCopy();
		JsonObject book = book(Store.num(row, "bookid"));
		medal.addProperty("book_title", book == null ? "" : Store.str(book, "title"));
		return medal;
	}

	// ---- follows (table follows: userid follows target_id since time) ----

	/** The user's fans; the first page marks them seen (concerned_upnum). */
	private static JsonObject fansList(Request req) {
		JsonObject user = user(req);
		int id = Store.num(user, "userid");
		List<Integer> ids = new ArrayList<Integer>();
		for (JsonObject f : rows("follows", "target_id", id)) {
			ids.add(Store.num(f, "userid"));
		}
		if (req.num("start") == 0) {
			user.addProperty("fans_seen", Store.now());
		}
		return Reply.ok(userPage(ids, req.num("start")));
	}

	private static JsonObject focusList(Request req) {
		int id = Store.num(user(req), "userid");
		List<Integer> ids = new ArrayList<Integer>();
		for (JsonObject f : rows("follows", "userid", id)) {
			ids.add(Store.num(f, "target_id"));
		}
		return Reply.ok(userPage(ids, req.num("start")));
	}

	/** start, end (0 on the last page) and data: users with concern_id (= userid) and work_num. */
	private static JsonObject userPage(List<Integer> ids, int start) {
		Collections.reverse(ids);
		JsonArray list = new JsonArray();
		for (int i = start; i < ids.size() && i < start + PAGE; i++) {
			JsonObject other = ApiServer.store().find("users", "userid", ids.get(i));
			if (other != null) {
				JsonObject item = UserApi.brief(other);
				item.addProperty("concern_id", ids.get(i));
				item.addProperty("work_num", ApiServer.store().count("posts", "userid", ids.get(i)));
				list.add(item);
			}
		}
		JsonObject data = new JsonObject();
		data.addProperty("start", start);
		data.addProperty("end", start + PAGE < ids.size() ? start + PAGE : 0);
		data.add("data", list);
		return data;
	}

	private static JsonObject fansCount(Request req) {
		int id = Store.num(user(req), "userid");
		JsonObject data = new JsonObject();
		data.addProperty("concerned_num", ApiServer.store().count("follows", "target_id", id));
		return Reply.ok(data);
	}

	/** type 1 (a user, id): follows when not yet following, else stops following. */
	private static JsonObject toggleFollow(Request req) {
		if (req.num("type") != 1) {
			throw new Reply.Refusal(6, "不支持的类型");
		}
		return follow(req, !following(Store.num(user(req), "userid"), req.num("id")));
	}

	/** type 1: userid follows (or stops following) the user id; answers the id. */
	static JsonObject follow(Request req, boolean on) {
		if (req.num("type") != 1) {
			throw new Reply.Refusal(6, "不支持的类型");
		}
		int userid = Store.num(user(req), "userid");
		int target = Store.num(UserApi.user(req.num("id")), "userid");
		if (target == userid) {
			throw new Reply.Refusal(6, "不能关注自己");
		}
		JsonArray follows = ApiServer.store().table("follows");
		for (int i = follows.size() - 1; i >= 0; i--) {
			JsonObject f = follows.get(i).getAsJsonObject();
			if (Store.num(f, "userid") == userid && Store.num(f, "target_id") == target) {
				if (on) {
					throw new Reply.Refusal(10, "已经关注过了");
				}
				follows.remove(i);
			}
		}
		if (on) {
			JsonObject f = new JsonObject();
			f.addProperty("userid", userid);
			f.addProperty("target_id", target);
			f.addProperty("time", Store.now());
			follows.add(f);
		}
		JsonObject data = new JsonObject();
		data.addProperty("id", target);
		data.addProperty("userid", userid);
		data.addProperty("type", 1);
		if (on) {
			// the new-user task "关注用户": get_score on the user's first follow
			ProfileApi.addReward(data, UserApi.user(userid), "follow");
		}
		return Reply.ok(data);
	}

	static boolean following(int userid, int target) {
		for (JsonObject f : rows("follows", "userid", userid)) {
			if (Store.num(f, "target_id") == target) {
				return true;
			}
		}
		return false;
	}

	// ---- a user's home page ----

	/** Circles of userid: cid, name, head, is_master (1 owner). */
	private static JsonObject joinedCircles(Request req) {
		int id = Store.num(user(req), "userid");
		List<JsonObject> circles = new ArrayList<JsonObject>();
		for (JsonObject member : rows("circle_members", "userid", id)) {
			JsonObject circle = ApiServer.store().find("circles", "thid", Store.num(member, "thid"));
			if (circle != null) {
				JsonObject item = new JsonObject();
				item.addProperty("cid", Store.num(circle, "thid"));
				item.addProperty("name", Store.str(circle, "name"));
				item.addProperty("head", ApiServer.image(Store.str(circle, "thumb")));
				item.addProperty("is_master", Store.num(circle, "userid") == id ? 1 : 0);
				circles.add(item);
			}
		}
		return Reply.ok(page(circles, req.num("start")));
	}

	/** The posts of userid, newest first; login_userid is the viewer. */
	private static JsonObject userPosts(Request req) {
		int id = Store.num(user(req), "userid");
		int viewer = req.has("login_userid") ? req.num("login_userid") : id;
		List<JsonObject> posts = new ArrayList<JsonObject>();
		for (JsonObject row : rows("posts", "userid", id)) {
			posts.add(post(row, viewer));
		}
		Collections.reverse(posts);
		return Reply.ok(page(posts, req.num("start")));
	}

	/** All posts, most praised first. */
	private static JsonObject hotPosts(Request req) {
		int viewer = req.num("userid");
		List<JsonObject> posts = new ArrayList<JsonObject>();
		for (JsonElement e : ApiServer.store().table("posts")) {
			posts.add(post(e.getAsJsonObject(), viewer));
		}
		posts.sort((a, b) -> Store.num(b, "praise") - Store.num(a, "praise"));
		return Reply.ok(page(posts, req.num("start")));
	}

	/** Comics and strips, most read first (views). */
	private static JsonObject hotComics(Request req) {
		List<JsonObject> books = new ArrayList<JsonObject>();
		for (String table : new String[] { "comics", "strips" }) {
			for (JsonElement e : ApiServer.store().table(table)) {
				JsonObject book = e.getAsJsonObject();
				JsonObject item = bookItem(book);
				item.addProperty("views", String.valueOf(Store.num(book, "views")));
				JsonArray labels = new JsonArray();
				JsonObject label = new JsonObject();
				label.addProperty("labelname", Store.str(book, "label"));
				labels.add(label);
				item.add("label", labels);
				books.add(item);
			}
		}
		books.sort((a, b) -> Integer.parseInt(b.get("views").getAsString()) - Integer.parseInt(a.get("views").getAsString()));
		return Reply.ok(page(books, req.num("start")));
	}

	/** data.data: the comics and strips target_id collected. */
	private static JsonObject taCollects(Request req) {
		int target = Store.num(UserApi.user(req.num("target_id")), "userid");
		List<JsonObject> books = new ArrayList<JsonObject>();
		for (JsonObject c : rows("collects", "userid", target)) {
			JsonObject book = book(Store.num(c, "bookid"));
			if (book != null && !"novel".equals(Store.str(c, "kind"))) {
				books.add(bookItem(book));
			}
		}
		return Reply.ok(page(books, req.num("start")));
	}

	/** data.data: the comics and strips whose author is target_id, but bid. */
	private static JsonObject taWorks(Request req) {
		int target = Store.num(UserApi.user(req.num("target_id")), "userid");
		List<JsonObject> books = new ArrayList<JsonObject>();
		for (String table : new String[] { "comics", "strips" }) {
			for (JsonElement e : ApiServer.store().table(table)) {
				JsonObject book = e.getAsJsonObject();
				if (Store.num(book, "author_userid") == target && Store.num(book, "bookid") != req.num("bid")) {
					books.add(bookItem(book));
				}
			}
		}
		return Reply.ok(page(books, req.num("start")));
	}

	/** A post as the app's post list shows it, seen by viewer. */
	static JsonObject post(JsonObject row, int viewer) {
		int id = Store.num(row, "id");
		JsonObject author = ApiServer.store().find("users", "userid", Store.num(row, "userid"));
		JsonObject circle = ApiServer.store().find("circles", "thid", Store.num(row, "thid"));
		JsonObject post = new JsonObject();
		post.addProperty("id", id);
		post.addProperty("userid", Store.num(row, "userid"));
		post.addProperty("thid", Store.num(row, "thid"));
		post.addProperty("circle_name", circle == null ? "" : Store.str(circle, "name"));
		post.addProperty("author", author == null ? "" : Store.str(author, "nickname"));
		post.addProperty("head", author == null ? "" : ApiServer.image(Store.str(author, "head")));
		post.addProperty("user_auth_url", author == null ? "" : ApiServer.image(Store.str(author, "user_auth_url")));
		post.addProperty("content", Store.str(row, "content"));
		post.addProperty("time", Store.num(row, "time"));
		post.addProperty("praise", Store.num(row, "praise"));
		boolean praised = false;
		for (JsonObject p : rows("post_praises", "userid", viewer)) {
			praised |= Store.num(p, "id") == id;
		}
		post.addProperty("isPraise", praised ? 1 : 0);
		post.addProperty("comment_num", ApiServer.store().count("post_comments", "work_id", id));
		post.addProperty("look_count", Store.num(row, "look_count"));
		JsonArray pics = new JsonArray();
		int page = 1;
		if (row.has("works_pic")) {
			for (JsonElement e : row.getAsJsonArray("works_pic")) {
				JsonObject pic = e.getAsJsonObject().deepCopy();
				String path = Store.str(pic, "url").length() > 0 ? Store.str(pic, "url") : Store.str(pic, "thumb");
				pic.addProperty("work_id", id);
				pic.addProperty("page", page++);
				pic.addProperty("url", ApiServer.image(path));
				pic.addProperty("thumb", ApiServer.image(Store.str(pic, "thumb").length() > 0 ? Store.str(pic, "thumb") : path));
				pics.add(pic);
			}
		}
		post.add("works_pic", pics);
		post.addProperty("works_pic_head", "");
		if (author != null) {
			post.add("user_lv_title", UserApi.levelOf(author));
		}
		post.addProperty("user_concern", following(viewer, Store.num(row, "userid")) ? 1 : 0);
		return post;
	}

	static JsonObject bookItem(JsonObject book) {
		JsonObject item = new JsonObject();
		item.addProperty("bookid", Store.num(book, "bookid"));
		item.addProperty("title", Store.str(book, "title"));
		item.addProperty("author", Store.str(book, "author"));
		item.addProperty("thumb", ApiServer.image(Store.str(book, "thumb")));
		item.addProperty("view_type", Store.num(book, "view_type"));
		return item;
	}

	/** A comic, strip or novel by bookid, or null. */
	static JsonObject book(int bookid) {
		for (String table : new String[] { "comics", "strips", "novels" }) {
			JsonObject book = ApiServer.store().find(table, "bookid", bookid);
			if (book != null) {
				return book;
			}
		}
		return null;
	}

	// ---- settings ----

	/** book_notice (0 off, 1 on, 2 on outside the do-not-disturb window) and the window in seconds of the day (none set: 00:00-08:00, the app's default). */
	private static JsonObject userSetting(Request req) {
		JsonObject user = user(req);
		JsonObject data = new JsonObject();
		data.addProperty("book_notice", user.has("book_notice") ? Store.num(user, "book_notice") : 1);
		data.addProperty("dndst_start", user.has("dndst_start") ? user.get("dndst_start").getAsLong() : 0);
		data.addProperty("dndst_end", user.has("dndst_end") ? user.get("dndst_end").getAsLong() : 8 * 3600);
		data.addProperty("push", user.has("push") ? Store.num(user, "push") : 1);
		data.addProperty("mark_set", Store.num(user, "mark_set"));
		return Reply.ok(data);
	}

	private static JsonObject setBookNotice(Request req) {
		JsonObject user = user(req);
		int notice = req.num("book_notice");
		if (notice < 0 || notice > 2) {
			throw new Reply.Refusal(6, "参数错误");
		}
		long start;
		long end;
		try {
			start = Long.parseLong(req.has("dndst_start") ? req.str("dndst_start") : "-1");
			end = Long.parseLong(req.has("dndst_end") ? req.str("dndst_end") : "-1");
		} catch (NumberFormatException e) {
			throw new Reply.Refusal(6, "免打扰时间不正确");
		}
		if (notice == 2 && (start < 0 || start >= 86400 || end < 0 || end >= 86400 || start == end)) {
			throw new Reply.Refusal(6, "免打扰时间不正确");
		}
		user.addProperty("book_notice", notice);
		user.addProperty("dndst_start", start);
		user.addProperty("dndst_end", end);
		return userSetting(req);
	}

	/** mark_set: 1 when the user's saved pictures get the watermark. */
	private static JsonObject waterMark(Request req) {
		JsonObject data = new JsonObject();
		data.addProperty("mark_set", Store.num(user(req), "mark_set"));
		return Reply.ok(data);
	}

	/** Sets a 0/1 flag of the user from the parameter; answers it under the field name. */
	private static JsonObject setFlag(Request req, String param, String field) {
		JsonObject user = user(req);
		int value = req.num(param);
		if (value != 0 && value != 1) {
			throw new Reply.Refusal(6, "参数错误");
		}
		user.addProperty(field, value);
		JsonObject data = new JsonObject();
		data.addProperty(field, value);
		return Reply.ok(data);
	}

	/** Books the user unlocks chapters of automatically (table auto_unlock: userid, bookid, discount). */
	private static JsonObject autoLockList(Request req) {
		int id = Store.num(user(req), "userid");
		List<JsonObject> items = new ArrayList<JsonObject>();
		for (JsonObject row : rows("auto_unlock", "userid", id)) {
			JsonObject book = book(Store.num(row, "bookid"));
			JsonObject item = new JsonObject();
			item.addProperty("cid", Store.num(row, "bookid"));
			item.addProperty("ctitle", book == null ? "" : Store.str(book, "title"));
			item.add("discount", row.has("discount") ? row.get("discount") : new com.google.gson.JsonPrimitive(0));
			items.add(item);
		}
		return Reply.ok(page(items, req.num("start")));
	}

	/** id: the book, type 1 turns auto-unlock on, 0 off. */
	private static JsonObject setAutoLock(Request req) {
		int id = Store.num(user(req), "userid");
		int bookid = req.num("id");
		if (book(bookid) == null) {
			throw new Reply.Refusal(2, "作品不存在");
		}
		JsonArray table = ApiServer.store().table("auto_unlock");
		for (int i = table.size() - 1; i >= 0; i--) {
			JsonObject row = table.get(i).getAsJsonObject();
			if (Store.num(row, "userid") == id && Store.num(row, "bookid") == bookid) {
				table.remove(i);
			}
		}
		if (req.num("type") == 1) {
			JsonObject row = new JsonObject();
			row.addProperty("userid", id);
			row.addProperty("bookid", bookid);
			table.add(row);
		}
		JsonObject data = new JsonObject();
		data.addProperty("id", bookid);
		data.addProperty("type", req.num("type"));
		return Reply.ok(data);
	}

	/** type 1: the welcome text is sent to new followers; welcome_speech: the text. */
	private static JsonObject welcome(Request req) {
		JsonObject user = user(req);
		JsonObject data = new JsonObject();
		data.addProperty("type", Store.num(user, "welcome_type"));
		data.addProperty("welcome_speech", Store.str(user, "welcome_speech"));
		return Reply.ok(data);
	}

	private static JsonObject setWelcome(Request req) {
		JsonObject user = user(req);
		String text = req.str("welcome_speech").trim();
		int type = req.num("type");
		if (text.length() > 200) {
			throw new Reply.Refusal(6, "欢迎语不能超过200个字");
		}
		user.addProperty("welcome_speech", text);
		user.addProperty("welcome_type", type == 1 ? 1 : 0);
		return welcome(req);
	}

	/** option_comment / option_at / option_talking: who may comment on, @ or talk to the user (0 everyone). */
	private static JsonObject messageOption(Request req) {
		JsonObject user = user(req);
		JsonObject data = new JsonObject();
		for (String option : new String[] { "option_comment", "option_at", "option_talking" }) {
			data.addProperty(option, Store.num(user, option));
		}
		return Reply.ok(data);
	}

	private static JsonObject updateMessageOption(Request req) {
		JsonObject user = user(req);
		String option = req.str("option");
		if (!option.equals("option_comment") && !option.equals("option_at") && !option.equals("option_talking")) {
			throw new Reply.Refusal(6, "参数错误");
		}
		user.addProperty(option, req.num("status"));
		return messageOption(req);
	}

	/**
	 * The gift pack for a user coming back after config.recall_days without signing in: its
	 * points (config.recall_score) once per return.
	 */
	private static JsonObject recallReward(Request req) {
		JsonObject user = user(req);
		LocalDate last = null;
		if (user.has("signs")) {
			for (JsonElement e : user.getAsJsonArray("signs")) {
				LocalDate day = LocalDate.parse(e.getAsString());
				last = last == null || day.isAfter(last) ? day : last;
			}
		}
		long away = last == null ? Long.MAX_VALUE : today().toEpochDay() - last.toEpochDay();
		String claimed = Store.str(user, "recall_claimed");
		if (away < Store.num(ApiServer.store().config(), "recall_days")
				|| (claimed.length() > 0 && (last == null || !LocalDate.parse(claimed).isBefore(last)))) {
			throw new Reply.Refusal(16, "没有可领取的召回礼包");
		}
		int score = Store.num(ApiServer.store().config(), "recall_score");
		addScore(user, score, "召回礼包");
		user.addProperty("recall_claimed", today().toString());
		JsonObject data = new JsonObject();
		data.addProperty("add_score", score);
		return Reply.ok(data);
	}

	// ---- presents (夺宝): table presents {id, book_type, book_id, description, head, title_id, score,
	// count, open_time}; claims in present_claims {id, userid, time} ----

	/** The presents the user has not claimed and that still have some left; lefttime = remain = seconds until open. */
	private static JsonObject presents(Request req) {
		int uid = req.num("userid");
		JsonArray list = new JsonArray();
		synchronized (ApiServer.store()) {
			for (JsonElement e : ApiServer.store().table("presents")) {
				JsonObject p = e.getAsJsonObject();
				if (ApiServer.store().count("present_claims", "id", Store.num(p, "id")) >= Store.num(p, "count")
						|| claimed(Store.num(p, "id"), uid)) {
					continue;
				}
				long wait = Math.max(0, p.get("open_time").getAsLong() - Store.now());
				JsonObject item = p.deepCopy();
				item.addProperty("head", ApiServer.image(Store.str(p, "head")));
				// the app counts lefttime down each second while remain is above 0
				item.addProperty("lefttime", wait);
				item.addProperty("remain", wait);
				list.add(item);
			}
		}
		return Reply.ok(list);
	}

	/** Claims a present once per user, when it is open and some are left: its points go to the user. */
	private static JsonObject claimAward(Request req) {
		JsonObject user = user(req);
		int id = req.num("id");
		JsonObject p = ApiServer.store().find("presents", "id", id);
		if (p == null) {
			throw new Reply.Refusal(1, "奖励不存在");
		}
		synchronized (ApiServer.store()) {
			if (claimed(id, Store.num(user, "userid"))) {
				throw new Reply.Refusal(1, "已经领过了");
			}
			if (p.get("open_time").getAsLong() > Store.now()) {
				throw new Reply.Refusal(1, "还没到领奖时间");
			}
			if (ApiServer.store().count("present_claims", "id", id) >= Store.num(p, "count")) {
				throw new Reply.Refusal(1, "奖励已被领完");
			}
			JsonObject claim = new JsonObject();
			claim.addProperty("id", id);
			claim.addProperty("userid", Store.num(user, "userid"));
			claim.addProperty("time", Store.now());
			ApiServer.store().table("present_claims").add(claim);
			addScore(user, Store.num(p, "score"), "夺宝奖励");
		}
		JsonObject score = new JsonObject();
		score.addProperty("add_score", Store.num(p, "score"));
		JsonObject data = new JsonObject();
		data.add("get_score", score);
		return Reply.ok(data);
	}

	private static boolean claimed(int id, int uid) {
		for (JsonObject c : rows("present_claims", "id", id)) {
			if (Store.num(c, "userid") == uid) {
				return true;
			}
		}
		return false;
	}

	// ---- helpers ----

	/** The requesting user (userid); refused with code 2 when there is none. */
	static JsonObject user(Request req) {
		return UserApi.user(req.num("userid"));
	}

	/** Adds points (total_score and exp) with a record in score_records. */
	static void addScore(JsonObject user, int score, String title) {
		user.addProperty("total_score", Store.num(user, "total_score") + score);
		user.addProperty("exp", Store.num(user, "exp") + score);
		JsonObject record = new JsonObject();
		record.addProperty("userid", Store.num(user, "userid"));
		record.addProperty("title", title);
		record.addProperty("score", score);
		record.addProperty("time", Store.now());
		ApiServer.store().table("score_records").add(record);
	}

	/** The rows of a table whose field equals the value. */
	static List<JsonObject> rows(String table, String field, int value) {
		List<JsonObject> list = new ArrayList<JsonObject>();
		synchronized (ApiServer.store()) {
			for (JsonElement e : ApiServer.store().table(table)) {
				JsonObject row = e.getAsJsonObject();
				if (Store.num(row, field) == value) {
					list.add(row);
				}
			}
		}
		return list;
	}

	/** One page of items from start: start, end (0 on the last page) and data. */
	static JsonObject page(List<JsonObject> items, int start) {
		JsonArray list = new JsonArray();
		for (int i = Math.max(0, start); i < items.size() && i < start + PAGE; i++) {
			list.add(items.get(i));
		}
		JsonObject data = new JsonObject();
		data.addProperty("start", start);
		data.addProperty("end", start + PAGE < items.size() ? start + PAGE : 0);
		data.add("data", list);
		return data;
	}

	static LocalDate today() {
		return LocalDate.now(ZoneId.systemDefault());
	}

	static LocalDate dayOf(long seconds) {
		return java.time.Instant.ofEpochSecond(seconds).atZone(ZoneId.systemDefault()).toLocalDate();
	}
}
