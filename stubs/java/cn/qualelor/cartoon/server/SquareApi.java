// Part of the stand-in for the app's backend (see ApiServer): the community ("square") - circles
// (join, quit, apply, sign in, boost with tickets, ranks), posts (feeds, detail, publishing with
// pictures through the storage callback, praise, pin, hot ban, delete), post comments and replies,
// reports and moderation (applications, bans, members), and the community search.
// Tables: circles (thid, name, description, thumb, userid = owner, allow_join 0/1, relation_id,
// relation_type), circle_members (thid, userid, role 0 member / 2 sub-owner, time, sign_day),
// circle_applies (id, thid, userid, content, time, status 0 open / 1 passed / 2 refused),
// circle_bans (thid, userid, until), circle_tickets (thid, userid, count, time), posts (id, thid,
// userid, content, time, praise, look_count, works_pic, tags, is_notice, is_circle_hot),
// post_praises (userid, id), tags (tag_id, tag_name), post_comments (id, work_id, userid, content,
// time, support, reply_id = the comment replied to or 0, comment_pic), comment_praises (userid,
// id), circle_reports (id, thid, target_type 0 post / 1 comment, target_id, userid, cause, time,
// status 0 open / 1 handled), circle_deleted (id, thid, target_type, target_id, time, row = the
// deleted row, restored), plaza_ads. Users keep their tickets in users.ticket. The first praise of
// a post in a day does the daily task 5 (task_done, see MineApi) and earns its points.
// Post comment ids start at 100001 so that the BookComment actions the app also uses for post
// comments can tell them from book comments; those actions are handed to the book-comment handler
// registered before this area for every other id.
package cn.qualelor.cartoon.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

final class SquareApi implements ApiServer.Area {

	private static final SecureRandom RANDOM = new SecureRandom();
	private static final int FIRST_COMMENT_ID = 100001;
	private static final int MAX_CONTENT = 800;
	/** Tickets for the daily sign-in of a circle. */
	private static final int SIGN_TICKETS = 5;
	/** The daily task of praising a post and its points. */
	private static final int PRAISE_TASK = 5;
	private static final int PRAISE_SCORE = 2;
	/** Report causes, in the order of the app's report_comment_2 list. */
	private static final String[] CAUSES = { "色情低俗", "政治敏感", "广告", "人身攻击", "其他" };

	@Override
	public void register(ApiServer.Routes r) {
		// feeds
		r.on("Square", "square_posts", SquareApi::squarePosts);
		r.on("Square", "concern_posts", SquareApi::concernPosts);
		r.on("Square", "concern_state", SquareApi::concernState);
		r.on("Square", "new_work_count", SquareApi::newWorkCount);
		r.on("Square", "hot_posts", SquareApi::hotPosts);
		r.on("LogicCommon", "plaza_ads", SquareApi::plazaAds);
		r.on("Square", "circle_works_list", SquareApi::circlePosts);
		r.on("Square", "circle_tag_posts", SquareApi::tagPosts);
		r.on("Square", "tag_post_list", SquareApi::tagPosts);
		// a post
		r.on("Square", "card_detail", SquareApi::cardDetail);
		r.on("Square", "card_topic", SquareApi::cardTopic);
		r.on("Square", "praise_work", SquareApi::praisePost);
		r.on("Square", "praise_post", SquareApi::praisePost);
		r.on("Square", "post_praise", SquareApi::praisePost);
		r.on("Square", "delete_works_status", SquareApi::delete);
		r.on("Square", "set_notice", req -> setNotice(req, 1));
		r.on("Square", "cancel_notice", req -> setNotice(req, 0));
		r.on("Square", "set_circle_hot", SquareApi::setHot);
		r.on("Square", "report", SquareApi::report);
		r.on("Square", "report_content", SquareApi::report);
		r.on("Square", "report_target", SquareApi::report);
		r.on("Square", "report_post", SquareApi::report);
		wrap(r, "BookComment", "report_comment", "target_id", SquareApi::report);
		// publishing
		r.on("Upload", "prepare_plaza_works", SquareApi::voucher);
		r.on("Upload", "submit_work", SquareApi::submitWork);
		r.on("Upload", "callback", SquareApi::postPicture);
		r.on("Upload", "oss_callback", SquareApi::commentPicture);
		r.on("Upload", "works_callback", req -> stored());
		r.on("Upload", "comment_callback", req -> stored());
		r.on("Square", "publish_task", SquareApi::publishTask);
		// comments
		r.on("Square", "send_card_comment", SquareApi::sendComment);
		r.on("Square", "card_comment", req -> Reply.ok(comment(commentRow(req.num("cid")), req.num("userid"), true)));
		r.on("Square", "add_comment_reply", SquareApi::addReply);
		wrap(r, "BookComment", "comment_list", "work_id", SquareApi::commentList);
		wrap(r, "BookComment", "comment_detail", "cid", req -> Reply.ok(comment(commentRow(req.num("cid")), req.num("userid"), true)));
		wrap(r, "BookComment", "comment_reply_list", "id", SquareApi::replyList);
		wrap(r, "BookComment", "comment_praise", "comment_id", SquareApi::praiseComment);
		wrap(r, "BookComment", "del_comment", "cid", SquareApi::deleteComment);
		wrap(r, "BookComment", "praise", "tid", SquareApi::praisePost);
		// circles
		r.on("Square", "circle_detail", SquareApi::circleDetail);
		r.on("Square", "circle_info", SquareApi::join);
		r.on("Square", "join_circle", SquareApi::join);
		r.on("Square", "circle_join", SquareApi::quit);
		r.on("Square", "circle_sign", SquareApi::sign);
		r.on("Square", "active_circle", SquareApi::activeCircles);
		r.on("Square", "my_circle", SquareApi::myCircle);
		r.on("Square", "my_circles", SquareApi::myCircles);
		r.on("Square", "circle_ticket_rank", SquareApi::ticketRank);
		r.on("Square", "square_circle_rank", SquareApi::circleRank);
		r.on("Square", "circle_rank_detail", SquareApi::rankDetail);
		r.on("Square", "circle_use_ticket", SquareApi::useTicket);
		r.on("Square", "use_ticket", SquareApi::useTicket);
		r.on("Pay", "contribute_rank", SquareApi::contributeRank);
		// moderation
		r.on("Square", "square_apply_submit", SquareApi::applySubmit);
		r.on("Square", "square_apply_list", SquareApi::applyList);
		r.on("Square", "square_apply_operate", SquareApi::applyOperate);
		r.on("Square", "square_banned_list", SquareApi::bannedList);
		r.on("Square", "square_remove_banned", SquareApi::removeBan);
		r.on("Square", "remove_circle_user", SquareApi::removeMember);
		wrap(r, "Square", "report_list", "circleid", req -> reportList(req, false));
		r.on("Square", "report_deleted_list", req -> reportList(req, true));
		r.on("Square", "report_delete", SquareApi::reportDelete);
		r.on("Square", "report_handle", SquareApi::reportHandle);
		r.on("Square", "report_restore", SquareApi::reportRestore);
		// search
		r.on("Search", "sct", SquareApi::circleNames);
		wrap(r, "Search", "sc", "str", SquareApi::search);
	}

	/**
	 * Handles controller/action here when the request has the parameter (and, for comment ids,
	 * names a post comment), else with the handler registered before.
	 */
	private static void wrap(ApiServer.Routes r, String controller, String action, final String param,
			final ApiServer.Handler mine) {
		final ApiServer.Handler before = r.get(controller, action);
		r.on(controller, action, req -> {
			boolean ours = req.has(param);
			if (ours && (param.equals("cid") || param.equals("id") || param.equals("comment_id")
					|| param.equals("target_id"))) {
				ours = req.num(param) >= FIRST_COMMENT_ID;
			}
			if (ours || before == null) {
				return mine.handle(req);
			}
			return before.handle(req);
		});
	}

	// ---- feeds ----

	/** All posts, newest first (the feed shown to users who follow no one). */
	private static JsonObject squarePosts(Request req) {
		return Reply.ok(MineApi.page(posts(allPosts(), req.num("userid")), req.num("start")));
	}

	/** Posts of the users userid follows, newest first; the first page marks them seen. */
	private static JsonObject concernPosts(Request req) {
		JsonObject user = loggedIn(req);
		int id = Store.num(user, "userid");
		List<JsonObject> rows = new ArrayList<JsonObject>();
		for (JsonObject row : allPosts()) {
			if (MineApi.following(id, Store.num(row, "userid"))) {
				rows.add(row);
			}
		}
		if (req.num("start") == 0) {
			user.addProperty("concern_seen", Store.now());
		}
		return Reply.ok(MineApi.page(posts(rows, id), req.num("start")));
	}

	private static JsonObject concernState(Request req) {
		JsonObject data = new JsonObject();
		data.addProperty("concern_num", MineApi.rows("follows", "userid", req.num("userid")).size());
		return Reply.ok(data);
	}

	/** Posts of followed users made after the user last opened the follow feed. */
	private static JsonObject newWorkCount(Request req) {
		JsonObject user = ApiServer.store().find("users", "userid", req.num("userid"));
		int count = 0;
		if (user != null) {
			long seen = Store.num(user, "concern_seen");
			for (JsonObject row : allPosts()) {
				if (Store.num(row, "time") > seen && MineApi.following(req.num("userid"), Store.num(row, "userid"))) {
					count++;
				}
			}
		}
		JsonObject data = new JsonObject();
		data.addProperty("new_work_count", count);
		return Reply.ok(data);
	}

	/** Posts of every circle by praise, those banned from the hot list left out. */
	private static JsonObject hotPosts(Request req) {
		List<JsonObject> rows = new ArrayList<JsonObject>();
		for (JsonObject row : allPosts()) {
			if (Store.num(row, "is_circle_hot") == 0) {
				rows.add(row);
			}
		}
		Collections.sort(rows, byPraise());
		return Reply.ok(MineApi.page(posts(rows, req.num("userid")), req.num("start")));
	}

	/** The banner of the hot page: id, type, man_id (what it opens), title, thumb. */
	private static JsonObject plazaAds(Request req) {
		JsonArray ads = new JsonArray();
		for (JsonElement e : ApiServer.store().table("plaza_ads")) {
			JsonObject ad = e.getAsJsonObject().deepCopy();
			ad.addProperty("thumb", ApiServer.image(Store.str(ad, "thumb")));
			ads.add(ad);
		}
		return Reply.ok(ads);
	}

	/** The posts of circle thid; list_type 1 all (pinned first), 2 newest, 3 most praised. */
	private static JsonObject circlePosts(Request req) {
		int thid = req.num("thid");
		List<JsonObject> rows = new ArrayList<JsonObject>();
		for (JsonObject row : allPosts()) {
			if (Store.num(row, "thid") == thid) {
				rows.add(row);
			}
		}
		int type = req.num("list_type");
		if (type == 3) {
			Collections.sort(rows, byPraise());
		} else if (type != 2) {
			List<JsonObject> pinned = new ArrayList<JsonObject>();
			for (JsonObject row : rows) {
				if (Store.num(row, "is_notice") == 1) {
					pinned.add(row);
				}
			}
			rows.removeAll(pinned);
			rows.addAll(0, pinned);
		}
		return Reply.ok(MineApi.page(posts(rows, req.num("userid")), req.num("start")));
	}

	/** The posts with tag tag_id, newest first. */
	private static JsonObject tagPosts(Request req) {
		JsonObject tag = ApiServer.store().find("tags", "tag_id", req.num("tag_id"));
		List<JsonObject> rows = new ArrayList<JsonObject>();
		if (tag != null) {
			for (JsonObject row : allPosts()) {
				if (row.has("tags") && row.getAsJsonArray("tags").contains(tag.get("tag_name"))) {
					rows.add(row);
				}
			}
		}
		return Reply.ok(MineApi.page(posts(rows, req.num("userid")), req.num("start")));
	}

	// ---- a post ----

	/** The post works_id as seen by userid; each view counts. */
	private static JsonObject cardDetail(Request req) {
		JsonObject row = post(req.num("works_id", "tid", "id"));
		row.addProperty("look_count", Store.num(row, "look_count") + 1);
		int viewer = req.num("userid");
		JsonObject info = post(row, viewer);
		JsonObject circle = ApiServer.store().find("circles", "thid", Store.num(row, "thid"));
		info.addProperty("circle_head", circle == null ? "" : ApiServer.image(Store.str(circle, "thumb")));
		info.addProperty("is_praised", Store.num(info, "isPraise"));
		info.addProperty("is_concern", Store.num(info, "user_concern"));
		info.addProperty("is_notice", Store.num(info, "isNotice"));
		info.addProperty("is_administer", role(Store.num(row, "thid"), viewer));
		JsonObject data = new JsonObject();
		data.add("work_info", info);
		return Reply.ok(data);
	}

	/** The post's first line as its title. */
	private static JsonObject cardTopic(Request req) {
		String content = Store.str(post(req.num("tid")), "content").trim();
		int nl = content.indexOf('\n');
		JsonObject data = new JsonObject();
		data.addProperty("title", nl < 0 ? content : content.substring(0, nl));
		return Reply.ok(data);
	}

	/** Praises the post (cid, tid or works_id) for userid, or takes the praise back. */
	private static JsonObject praisePost(Request req) {
		int userid = Store.num(loggedIn(req), "userid");
		JsonObject row = post(req.num("cid", "tid", "works_id"));
		int id = Store.num(row, "id");
		boolean praised = removeRow("post_praises", userid, "id", id);
		if (!praised) {
			JsonObject p = new JsonObject();
			p.addProperty("userid", userid);
			p.addProperty("id", id);
			p.addProperty("time", Store.now());
			ApiServer.store().table("post_praises").add(p);
		}
		row.addProperty("praise", Math.max(0, Store.num(row, "praise") + (praised ? -1 : 1)));
		JsonObject data = new JsonObject();
		data.addProperty("praise", Store.num(row, "praise"));
		data.addProperty("isPraise", praised ? 0 : 1);
		if (!praised && praiseTask(userid)) {
			JsonObject score = new JsonObject();
			score.addProperty("add_score", String.valueOf(PRAISE_SCORE));
			score.addProperty("add_exp", String.valueOf(PRAISE_SCORE));
			score.addProperty("record", "为帖子点赞");
			data.add("get_score", score);
		}
		return Reply.ok(data);
	}

	/** The daily task "praise a post" (task_done, task 5): true when this praise completes it and earns its points. */
	private static boolean praiseTask(int userid) {
		String today = MineApi.today().toString();
		for (JsonObject row : MineApi.rows("task_done", "userid", userid)) {
			if (Store.num(row, "task_id") == PRAISE_TASK && today.equals(Store.str(row, "day"))) {
				return false;
			}
		}
		JsonObject done = new JsonObject();
		done.addProperty("userid", userid);
		done.addProperty("task_id", PRAISE_TASK);
		done.addProperty("day", today);
		ApiServer.store().table("task_done").add(done);
		MineApi.addScore(UserApi.user(userid), PRAISE_SCORE, "为帖子点赞");
		return true;
	}

	/**
	 * Deletes a post (works_id, or target_type 0 and target_id) or a comment (target_type 1): its
	 * author may, and the owner or a sub-owner of its circle, who may also ban the author for day
	 * days. What an admin deletes can be restored from the circle's deleted list.
	 */
	private static JsonObject delete(Request req) {
		int userid = Store.num(loggedIn(req), "userid");
		boolean comment = req.num("target_type") == 1;
		int targetId = req.has("works_id") ? req.num("works_id") : req.num("target_id");
		JsonObject row = comment ? commentRow(targetId) : post(targetId);
		int thid = comment ? Store.num(post(Store.num(row, "work_id")), "thid") : Store.num(row, "thid");
		int author = Store.num(row, "userid");
		boolean admin = role(thid, userid) != 0;
		if (author != userid && !admin) {
			throw new Reply.Refusal(3, "没有权限删除");
		}
		if (admin && author != userid) {
			JsonObject deleted = new JsonObject();
			deleted.addProperty("id", ApiServer.store().nextId("circle_deleted", "id"));
			deleted.addProperty("thid", thid);
			deleted.addProperty("target_type", comment ? 1 : 0);
			deleted.addProperty("target_id", targetId);
			deleted.addProperty("time", Store.now());
			deleted.add("row", row.deepCopy());
			ApiServer.store().table("circle_deleted").add(deleted);
			int day = req.num("day");
			if (day > 0) {
				ban(thid, author, day);
			}
		}
		removeTarget(comment, targetId);
		return Reply.ok();
	}

	/** Pins (on 1) or unpins the post tid in its circle cid; owner and sub-owners only. */
	private static JsonObject setNotice(Request req, int on) {
		JsonObject row = post(req.num("tid"));
		requireAdmin(Store.num(row, "thid"), req.num("userid"));
		row.addProperty("is_notice", on);
		return Reply.ok();
	}

	/** type 1 bans the post work_id from the hot list, 0 lifts the ban; the owner only. */
	private static JsonObject setHot(Request req) {
		JsonObject row = post(req.num("work_id"));
		if (role(Store.num(row, "thid"), req.num("userid")) != 1) {
			throw new Reply.Refusal(3, "只有圈主可以设置");
		}
		row.addProperty("is_circle_hot", req.num("type") == 1 ? 1 : 0);
		return Reply.ok(new JsonObject());
	}

	/** Reports a post (target_type 0) or a comment (1) to its circle; cause_type is the reason. */
	private static JsonObject report(Request req) {
		int userid = Store.num(loggedIn(req), "userid");
		boolean comment = req.num("target_type") == 1;
		int targetId = req.num("target_id");
		JsonObject row = comment ? commentRow(targetId) : post(targetId);
		int thid = comment ? Store.num(post(Store.num(row, "work_id")), "thid") : Store.num(row, "thid");
		for (JsonElement e : ApiServer.store().table("circle_reports")) {
			JsonObject r = e.getAsJsonObject();
			if (Store.num(r, "userid") == userid && Store.num(r, "target_id") == targetId
					&& Store.num(r, "target_type") == (comment ? 1 : 0) && Store.num(r, "status") == 0) {
				throw new Reply.Refusal(10, "你已经举报过了");
			}
		}
		int cause = req.num("cause_type");
		JsonObject report = new JsonObject();
		report.addProperty("id", ApiServer.store().nextId("circle_reports", "id"));
		report.addProperty("thid", thid);
		report.addProperty("target_type", comment ? 1 : 0);
		report.addProperty("target_id", targetId);
		report.addProperty("userid", userid);
		report.addProperty("cause", cause >= 0 && cause < CAUSES.length ? CAUSES[cause] : CAUSES[CAUSES.length - 1]);
		report.addProperty("time", Store.now());
		report.addProperty("status", 0);
		ApiServer.store().table("circle_reports").add(report);
		return Reply.ok();
	}

	// ---- publishing ----

	/** Temporary upload credentials, valid for an hour. */
	private static JsonObject voucher(Request req) {
		JsonObject data = new JsonObject();
		data.addProperty("accessKeyId", "STS." + Long.toHexString(RANDOM.nextLong()));
		data.addProperty("accessKeySecret", Long.toHexString(RANDOM.nextLong()));
		data.addProperty("securityToken", Long.toHexString(RANDOM.nextLong()));
		data.addProperty("expiration", Instant.ofEpochSecond(Store.now() + 3600).toString());
		return Reply.ok(data);
	}

	/**
	 * A new post of userid in circle thid (0: none) with the text in the header content, tags
	 * arr_tag (a JSON list) and page_count pictures to follow through the storage. A post needs
	 * text or pictures; in a circle the author must be a member and not banned.
	 */
	private static JsonObject submitWork(Request req) throws IOException {
		JsonObject user = loggedIn(req);
		int userid = Store.num(user, "userid");
		String content = req.header("content").trim();
		if (content.length() == 0) {
			content = req.str("content").trim();
		}
		int pages = req.num("page_count");
		if (content.length() == 0 && pages == 0) {
			throw new Reply.Refusal(6, "发布内容不能为空");
		}
		if (content.length() > MAX_CONTENT) {
			throw new Reply.Refusal(6, "最多输入800个字哦");
		}
		int thid = req.num("thid");
		if (thid != 0) {
			circle(thid);
			if (member(thid, userid) == null) {
				throw new Reply.Refusal(3, "请先加入圈子");
			}
			checkBan(thid, userid);
		}
		JsonArray tags = new JsonArray();
		String arrTag = req.header("arr_tag").length() > 0 ? req.header("arr_tag") : req.str("arr_tag");
		if (arrTag.length() > 0) {
			for (JsonElement e : new JsonParser().parse(arrTag).getAsJsonArray()) {
				String name = e.getAsString().trim();
				if (name.length() > 0 && !tags.contains(e)) {
					tags.add(name);
					tag(name);
				}
			}
		}
		JsonObject row = new JsonObject();
		int id = ApiServer.store().nextId("posts", "id");
		row.addProperty("id", id);
		row.addProperty("thid", thid);
		row.addProperty("userid", userid);
		row.addProperty("content", content);
		row.addProperty("time", Store.now());
		row.addProperty("praise", 0);
		row.addProperty("look_count", 0);
		row.add("works_pic", new JsonArray());
		row.add("tags", tags);
		row.addProperty("page_count", pages);
		ApiServer.store().table("posts").add(row);
		int tickets = firstToday("posts", userid, id) ? 1 : 0;
		user.addProperty("ticket", Store.num(user, "ticket") + tickets);
		JsonObject data = upload("works/");
		data.addProperty("works_id", String.valueOf(id));
		data.addProperty("ticket_nums", tickets);
		data.addProperty("page_count", pages);
		return Reply.ok(data);
	}

	/** Storage callback of a post picture: adds page page of post work_id. */
	private static JsonObject postPicture(Request req) {
		JsonObject row = ApiServer.store().find("posts", "id", req.num("work_id"));
		if (row == null) {
			return status(201);
		}
		addPicture(row.getAsJsonArray("works_pic"), req);
		JsonObject reply = status(200);
		if (req.num("status") == 1) {
			reply.addProperty("works_id", Store.num(row, "id"));
		}
		return reply;
	}

	/** Storage callback of a comment picture: adds page page of comment comment_id. */
	private static JsonObject commentPicture(Request req) {
		JsonObject row = ApiServer.store().find("post_comments", "id", req.num("comment_id"));
		if (row == null) {
			return status(201);
		}
		if (!row.has("comment_pic")) {
			row.add("comment_pic", new JsonArray());
		}
		addPicture(row.getAsJsonArray("comment_pic"), req);
		return status(200);
	}

	/** The reward of the first post: points for a user who has posted once. */
	private static JsonObject publishTask(Request req) {
		JsonObject user = loggedIn(req);
		if (Store.num(user, "publish_rewarded") == 1
				|| MineApi.rows("posts", "userid", Store.num(user, "userid")).isEmpty()) {
			throw new Reply.Refusal(1, "任务未完成");
		}
		user.addProperty("publish_rewarded", 1);
		MineApi.addScore(user, 10, "首次发帖");
		JsonObject data = new JsonObject();
		JsonObject score = new JsonObject();
		score.addProperty("add_score", "10");
		score.addProperty("add_exp", "10");
		score.addProperty("record", "首次发帖");
		data.add("get_score", score);
		return Reply.ok(data);
	}

	// ---- comments ----

	/**
	 * A comment of userid on the post work_id with the text content (or header content) and
	 * page_count pictures to follow through the storage.
	 */
	private static JsonObject sendComment(Request req) throws IOException {
		JsonObject user = loggedIn(req);
		int userid = Store.num(user, "userid");
		JsonObject post = post(req.num("work_id"));
		String content = req.str("content").trim();
		int pages = req.num("page_count");
		if (content.length() == 0 && pages == 0) {
			throw new Reply.Refusal(6, "评论内容不能为空");
		}
		if (content.length() > MAX_CONTENT) {
			throw new Reply.Refusal(6, "最多输入800个字哦");
		}
		checkBan(Store.num(post, "thid"), userid);
		JsonObject row = newComment(userid, Store.num(post, "id"), content, 0);
		int tickets = firstToday("post_comments", userid, Store.num(row, "id")) ? 1 : 0;
		user.addProperty("ticket", Store.num(user, "ticket") + tickets);
		JsonObject data = upload("comment/");
		data.addProperty("id", Store.num(row, "id"));
		data.addProperty("ticket", tickets);
		return Reply.ok(data);
	}

	/** A reply of userid to the comment cid. */
	private static JsonObject addReply(Request req) {
		JsonObject user = loggedIn(req);
		int userid = Store.num(user, "userid");
		JsonObject target = commentRow(req.num("cid"));
		String content = req.str("content").trim();
		if (content.length() == 0) {
			throw new Reply.Refusal(6, "回复内容不能为空");
		}
		checkBan(Store.num(post(Store.num(target, "work_id")), "thid"), userid);
		int main = Store.num(target, "reply_id") == 0 ? Store.num(target, "id") : Store.num(target, "reply_id");
		JsonObject row = newComment(userid, Store.num(target, "work_id"), content, main);
		row.addProperty("target_userid", Store.num(target, "userid"));
		JsonObject reply = new JsonObject();
		reply.addProperty("id", Store.num(row, "id"));
		reply.addProperty("cid", Store.num(target, "id"));
		reply.addProperty("mid", main);
		reply.addProperty("userid", userid);
		reply.addProperty("username", Store.str(user, "nickname"));
		reply.addProperty("head", ApiServer.image(Store.str(user, "head")));
		reply.addProperty("time", Store.num(row, "time"));
		JsonObject targetUser = ApiServer.store().find("users", "userid", Store.num(target, "userid"));
		reply.addProperty("target_userid", Store.num(target, "userid"));
		reply.addProperty("target_username", targetUser == null ? "" : Store.str(targetUser, "nickname"));
		reply.addProperty("work_id", Store.num(row, "work_id"));
		reply.addProperty("thid", Store.num(post(Store.num(row, "work_id")), "thid"));
		reply.addProperty("reply_count", replies(main).size());
		reply.add("user_lv_title", UserApi.levelOf(user));
		reply.addProperty("ticket", 0);
		return Reply.ok(reply);
	}

	/**
	 * The comments of the post work_id: sort 0 oldest first, 1 newest first; author, when given,
	 * keeps only that user's; type 3 starts the page at the comment whose id is start.
	 */
	private static JsonObject commentList(Request req) {
		int workId = req.num("work_id");
		int viewer = req.num("userid");
		List<JsonObject> rows = new ArrayList<JsonObject>();
		for (JsonObject c : MineApi.rows("post_comments", "work_id", workId)) {
			if (Store.num(c, "reply_id") == 0 && (!req.has("author") || Store.num(c, "userid") == req.num("author"))) {
				rows.add(c);
			}
		}
		if (req.num("sort") == 1) {
			Collections.reverse(rows);
		}
		int start = req.num("start");
		if (req.num("type") == 3) {
			int at = 0;
			for (int i = 0; i < rows.size(); i++) {
				if (Store.num(rows.get(i), "id") == start) {
					at = i;
				}
			}
			start = at;
		}
		List<JsonObject> items = new ArrayList<JsonObject>();
		for (JsonObject c : rows) {
			items.add(comment(c, viewer, true));
		}
		return Reply.ok(MineApi.page(items, start));
	}

	/** The replies to the comment id, oldest first. */
	private static JsonObject replyList(Request req) {
		int viewer = req.num("userid");
		commentRow(req.num("id"));
		List<JsonObject> items = new ArrayList<JsonObject>();
		for (JsonObject c : replies(req.num("id"))) {
			items.add(comment(c, viewer, false));
		}
		return Reply.ok(MineApi.page(items, req.num("start")));
	}

	/** type 1 praises the comment comment_id, 0 takes the praise back. */
	private static JsonObject praiseComment(Request req) {
		int userid = Store.num(loggedIn(req), "userid");
		JsonObject row = commentRow(req.num("comment_id"));
		int id = Store.num(row, "id");
		boolean had = removeRow("comment_praises", userid, "id", id);
		if (req.num("type") == 1) {
			JsonObject p = new JsonObject();
			p.addProperty("userid", userid);
			p.addProperty("id", id);
			ApiServer.store().table("comment_praises").add(p);
			if (!had) {
				row.addProperty("support", Store.num(row, "support") + 1);
			}
		} else if (had) {
			row.addProperty("support", Math.max(0, Store.num(row, "support") - 1));
		}
		return Reply.ok(new JsonObject());
	}

	/** The author of comment cid deletes it (with its replies); circle admins use delete. */
	private static JsonObject deleteComment(Request req) {
		int userid = Store.num(loggedIn(req), "userid");
		JsonObject row = commentRow(req.num("cid"));
		int thid = Store.num(post(Store.num(row, "work_id")), "thid");
		if (Store.num(row, "userid") != userid && role(thid, userid) == 0) {
			throw new Reply.Refusal(3, "没有权限删除");
		}
		removeTarget(true, Store.num(row, "id"));
		return Reply.ok();
	}

	// ---- circles ----

	/**
	 * Circle cid: "cdn" and "detail" (the circle as the user sees it), and the same circle for the
	 * circle's data page - circle_info, circle_user_info_master, circle_user_info, apply_num,
	 * report_num, allow_join...
	 */
	private static JsonObject circleDetail(Request req) {
		JsonObject circle = circle(req.num("cid"));
		int thid = Store.num(circle, "thid");
		int userid = req.num("userid");
		JsonObject detail = circleItem(circle);
		JsonObject member = member(thid, userid);
		detail.addProperty("circle_is_join", member == null ? 0 : 1);
		detail.addProperty("master_info", role(thid, userid));
		detail.addProperty("sign", member != null && Store.num(member, "sign_day") == MineApi.today().toEpochDay() ? 1 : 0);
		detail.addProperty("rank_id", rankOf(thid));
		detail.addProperty("reddot", role(thid, userid) != 0 && (openApplies(thid) > 0 || openReports(thid) > 0) ? 1 : 0);
		detail.addProperty("relation_id", Store.num(circle, "relation_id"));
		detail.addProperty("relation_type", Store.num(circle, "relation_type"));
		JsonArray notices = new JsonArray();
		for (JsonObject row : allPosts()) {
			if (Store.num(row, "thid") == thid && Store.num(row, "is_notice") == 1) {
				JsonObject notice = new JsonObject();
				notice.addProperty("notice_tid", Store.num(row, "id"));
				notice.addProperty("notice_introduction", Store.str(row, "content"));
				notices.add(notice);
			}
		}
		detail.add("notice_info", notices);
		JsonObject data = new JsonObject();
		data.addProperty("cdn", "");
		data.add("detail", detail);
		data.add("circle_info", detail);
		JsonObject master = ApiServer.store().find("users", "userid", Store.num(circle, "userid"));
		data.add("circle_user_info_master", master == null ? new JsonObject() : circleUser(master, thid));
		JsonArray users = new JsonArray();
		for (JsonObject m : MineApi.rows("circle_members", "thid", thid)) {
			JsonObject u = ApiServer.store().find("users", "userid", Store.num(m, "userid"));
			if (u != null && Store.num(u, "userid") != Store.num(circle, "userid")) {
				users.add(circleUser(u, thid));
			}
		}
		data.add("circle_user_info", users);
		data.addProperty("apply_num", openApplies(thid));
		data.addProperty("report_num", openReports(thid));
		boolean open = !circle.has("allow_join") || Store.num(circle, "allow_join") == 1;
		data.addProperty("allow_join", member != null || open ? 1 : 0);
		data.addProperty("allow_join_display", member == null && !open ? 1 : 0);
		data.addProperty("allow_join_info", "");
		return Reply.ok(data);
	}

	/** userid joins circle cid; a circle that needs an application refuses. */
	private static JsonObject join(Request req) {
		int userid = Store.num(loggedIn(req), "userid");
		JsonObject circle = circle(req.num("cid", "plazaid"));
		int thid = Store.num(circle, "thid");
		if (member(thid, userid) != null) {
			throw new Reply.Refusal(10, "你已经加入该圈子了");
		}
		if (circle.has("allow_join") && Store.num(circle, "allow_join") == 0) {
			throw new Reply.Refusal(3, "该圈子需要申请才能加入");
		}
		addMember(thid, userid);
		return Reply.ok();
	}

	/** userid leaves circle cid; the owner and sub-owners cannot. */
	private static JsonObject quit(Request req) {
		int userid = Store.num(loggedIn(req), "userid");
		int thid = Store.num(circle(req.num("cid")), "thid");
		if (role(thid, userid) != 0) {
			throw new Reply.Refusal(3, "圈主不能退出圈子哦");
		}
		if (!removeMemberRow(thid, userid)) {
			throw new Reply.Refusal(2, "你还没有加入该圈子");
		}
		return Reply.ok();
	}

	/** The daily sign-in of a member in circle plazaid: tickets once a day. */
	private static JsonObject sign(Request req) {
		JsonObject user = loggedIn(req);
		int thid = Store.num(circle(req.num("plazaid")), "thid");
		JsonObject member = member(thid, Store.num(user, "userid"));
		if (member == null) {
			throw new Reply.Refusal(3, "请先加入圈子");
		}
		long today = MineApi.today().toEpochDay();
		if (Store.num(member, "sign_day") == today) {
			throw new Reply.Refusal(10, "今天已经签到过了");
		}
		member.addProperty("sign_day", today);
		user.addProperty("ticket", Store.num(user, "ticket") + SIGN_TICKETS);
		JsonObject data = new JsonObject();
		data.addProperty("ticket_nums", SIGN_TICKETS);
		return Reply.ok(data);
	}

	/** The circles by tickets received this week. */
	private static JsonObject activeCircles(Request req) {
		JsonArray list = new JsonArray();
		for (JsonObject circle : rankedCircles()) {
			list.add(rankItem(circle));
		}
		JsonObject data = new JsonObject();
		data.addProperty("cdn", "");
		data.add("data", list);
		return Reply.ok(data);
	}

	/** The circles userid joined: cid, name, head and up_num (posts since the last visit). */
	private static JsonObject myCircle(Request req) {
		int userid = Store.num(loggedIn(req), "userid");
		List<JsonObject> items = new ArrayList<JsonObject>();
		for (JsonObject m : MineApi.rows("circle_members", "userid", userid)) {
			JsonObject circle = ApiServer.store().find("circles", "thid", Store.num(m, "thid"));
			if (circle != null) {
				int up = 0;
				for (JsonObject row : allPosts()) {
					if (Store.num(row, "thid") == Store.num(circle, "thid") && Store.num(row, "time") > Store.num(m, "time")
							&& Store.num(row, "userid") != userid) {
						up++;
					}
				}
				JsonObject item = new JsonObject();
				item.addProperty("cid", Store.num(circle, "thid"));
				item.addProperty("name", Store.str(circle, "name"));
				item.addProperty("head", ApiServer.image(Store.str(circle, "thumb")));
				item.addProperty("up_num", String.valueOf(up));
				items.add(item);
			}
		}
		JsonObject data = MineApi.page(items, req.num("start"));
		data.addProperty("cdn", "");
		return Reply.ok(data);
	}

	/** The circles userid joined with their weekly rank, for choosing a circle or boosting one. */
	private static JsonObject myCircles(Request req) {
		int userid = req.num("userid");
		List<JsonObject> ranked = rankedCircles();
		List<JsonObject> items = new ArrayList<JsonObject>();
		for (JsonObject m : MineApi.rows("circle_members", "userid", userid)) {
			JsonObject circle = ApiServer.store().find("circles", "thid", Store.num(m, "thid"));
			if (circle != null) {
				JsonObject item = rankItem(circle);
				int rank = ranked.indexOf(circle);
				item.addProperty("rank_num", rank + 1);
				item.addProperty("count", rank > 0 ? weekTickets(Store.num(ranked.get(rank - 1), "thid"))
						- weekTickets(Store.num(circle, "thid")) + 1 : 0);
				items.add(item);
			}
		}
		JsonObject data = MineApi.page(items, req.num("start"));
		data.addProperty("cdn", "");
		return Reply.ok(data);
	}

	/** The circles by tickets received, map_type 0 this week, 1 in all. */
	private static JsonObject ticketRank(Request req) {
		List<JsonObject> circles = rankedCircles();
		if (req.num("map_type") == 1) {
			Collections.sort(circles, new Comparator<JsonObject>() {
				@Override
				public int compare(JsonObject a, JsonObject b) {
					return Integer.compare(tickets(Store.num(b, "thid"), 0), tickets(Store.num(a, "thid"), 0));
				}
			});
		}
		List<JsonObject> items = new ArrayList<JsonObject>();
		for (JsonObject circle : circles) {
			JsonObject item = rankItem(circle);
			item.addProperty("ticket_num", req.num("map_type") == 1 ? tickets(Store.num(circle, "thid"), 0)
					: weekTickets(Store.num(circle, "thid")));
			items.add(item);
		}
		JsonObject data = MineApi.page(items, req.num("start"));
		data.addProperty("cdn", "");
		return Reply.ok(data);
	}

	/** The weekly place of circle plazaid. */
	private static JsonObject circleRank(Request req) {
		JsonObject circle = circle(req.num("plazaid"));
		JsonObject data = rankItem(circle);
		data.addProperty("cdn", "");
		data.addProperty("rank_id", rankOf(Store.num(circle, "thid")));
		data.addProperty("count", gapToNext(Store.num(circle, "thid")));
		return Reply.ok(data);
	}

	/** Circle plazaid's weekly rank, tickets, sign-ins, posts and comments, and the user's tickets. */
	private static JsonObject rankDetail(Request req) {
		JsonObject circle = circle(req.num("plazaid"));
		int thid = Store.num(circle, "thid");
		JsonObject user = ApiServer.store().find("users", "userid", req.num("userid"));
		long today = MineApi.today().toEpochDay();
		int signs = 0;
		for (JsonObject m : MineApi.rows("circle_members", "thid", thid)) {
			if (Store.num(m, "sign_day") == today) {
				signs++;
			}
		}
		int works = 0;
		int comments = 0;
		for (JsonObject row : allPosts()) {
			if (Store.num(row, "thid") == thid) {
				works++;
				comments += ApiServer.store().count("post_comments", "work_id", Store.num(row, "id"));
			}
		}
		int rank = rankOf(thid);
		JsonObject data = new JsonObject();
		data.addProperty("cdn", "");
		data.addProperty("head_url", ApiServer.image(Store.str(circle, "thumb")));
		data.addProperty("circle_name", Store.str(circle, "name"));
		data.addProperty("rank_num", rank);
		data.addProperty("ticket_num", weekTickets(thid));
		data.addProperty("count", gapToNext(thid));
		data.addProperty("hint", rank == 1 ? "本周排名第一" : "距上一名还差" + gapToNext(thid) + "票");
		data.addProperty("user_ticket", user == null ? 0 : Store.num(user, "ticket"));
		data.addProperty("sign_num", signs);
		data.addProperty("works_num", works);
		data.addProperty("comment_num", comments);
		return Reply.ok(data);
	}

	/** A member gives all tickets (or count) to circle plazaid; answers the tickets used (user_ticket). */
	private static JsonObject useTicket(Request req) {
		JsonObject user = loggedIn(req);
		int userid = Store.num(user, "userid");
		int thid = Store.num(circle(req.num("plazaid")), "thid");
		if (member(thid, userid) == null) {
			throw new Reply.Refusal(3, "请先加入圈子");
		}
		int have = Store.num(user, "ticket");
		int count = req.has("count") ? Math.min(req.num("count"), have) : have;
		if (count <= 0) {
			throw new Reply.Refusal(1, "虫票不足");
		}
		user.addProperty("ticket", have - count);
		JsonObject t = new JsonObject();
		t.addProperty("thid", thid);
		t.addProperty("userid", userid);
		t.addProperty("count", count);
		t.addProperty("time", Store.now());
		ApiServer.store().table("circle_tickets").add(t);
		JsonObject data = new JsonObject();
		data.addProperty("user_ticket", count);
		return Reply.ok(data);
	}

	/** The members of circle plazaid by tickets given, map_type 0 this week, 1 in all. */
	private static JsonObject contributeRank(Request req) {
		int thid = Store.num(circle(req.num("plazaid")), "thid");
		long since = req.num("map_type") == 1 ? 0 : weekStart();
		final java.util.Map<Integer, Integer> given = new java.util.HashMap<Integer, Integer>();
		for (JsonObject t : MineApi.rows("circle_tickets", "thid", thid)) {
			if (Store.num(t, "time") >= since) {
				Integer uid = Store.num(t, "userid");
				given.put(uid, (given.containsKey(uid) ? given.get(uid) : 0) + Store.num(t, "count"));
			}
		}
		List<Integer> ids = new ArrayList<Integer>(given.keySet());
		Collections.sort(ids, new Comparator<Integer>() {
			@Override
			public int compare(Integer a, Integer b) {
				return given.get(b) - given.get(a);
			}
		});
		List<JsonObject> items = new ArrayList<JsonObject>();
		JsonObject self = null;
		for (int i = 0; i < ids.size(); i++) {
			JsonObject u = ApiServer.store().find("users", "userid", ids.get(i));
			if (u == null) {
				continue;
			}
			JsonObject item = UserApi.brief(u);
			item.addProperty("rank_id", i + 1);
			item.addProperty("use_ticket", given.get(ids.get(i)));
			item.addProperty("count", i > 0 ? given.get(ids.get(i - 1)) - given.get(ids.get(i)) + 1 : 0);
			items.add(item);
			if (ids.get(i) == req.num("userid")) {
				self = item;
			}
		}
		JsonObject page = MineApi.page(items, req.num("start"));
		JsonObject data = new JsonObject();
		data.addProperty("end", Store.num(page, "end"));
		data.add("all_rank", page.get("data"));
		data.add("self_rank", self);
		return Reply.ok(data);
	}

	// ---- moderation ----

	/** userid applies to join circle cid with the text content. */
	private static JsonObject applySubmit(Request req) {
		int userid = Store.num(loggedIn(req), "userid");
		int thid = Store.num(circle(req.num("cid")), "thid");
		String content = req.str("content").trim();
		if (content.length() == 0) {
			throw new Reply.Refusal(6, "申请内容不能为空");
		}
		if (content.length() > 200) {
			throw new Reply.Refusal(6, "申请内容最多200字");
		}
		if (member(thid, userid) != null) {
			throw new Reply.Refusal(10, "你已经加入该圈子了");
		}
		for (JsonObject a : MineApi.rows("circle_applies", "thid", thid)) {
			if (Store.num(a, "userid") == userid && Store.num(a, "status") == 0) {
				throw new Reply.Refusal(10, "你已经申请过了，请等待圈主审核");
			}
		}
		JsonObject apply = new JsonObject();
		apply.addProperty("id", ApiServer.store().nextId("circle_applies", "id"));
		apply.addProperty("thid", thid);
		apply.addProperty("userid", userid);
		apply.addProperty("content", content);
		apply.addProperty("time", Store.now());
		apply.addProperty("status", 0);
		ApiServer.store().table("circle_applies").add(apply);
		return Reply.ok();
	}

	/** The open applications of circle cid, for its owner and sub-owners. */
	private static JsonObject applyList(Request req) {
		int thid = Store.num(circle(req.num("cid")), "thid");
		requireAdmin(thid, req.num("userid"));
		List<JsonObject> items = new ArrayList<JsonObject>();
		for (JsonObject a : MineApi.rows("circle_applies", "thid", thid)) {
			JsonObject u = ApiServer.store().find("users", "userid", Store.num(a, "userid"));
			if (Store.num(a, "status") == 0 && u != null) {
				JsonObject item = new JsonObject();
				item.addProperty("id", Store.num(a, "id"));
				item.addProperty("userid", Store.num(a, "userid"));
				item.addProperty("nickname", Store.str(u, "nickname"));
				item.addProperty("headpic", ApiServer.image(Store.str(u, "head")));
				item.addProperty("content", Store.str(a, "content"));
				items.add(item);
			}
		}
		return Reply.ok(MineApi.page(items, req.num("start")));
	}

	/** operation_type 0 lets the applicant of applyid in, 1 refuses. */
	private static JsonObject applyOperate(Request req) {
		JsonObject apply = ApiServer.store().find("circle_applies", "id", req.num("applyid"));
		if (apply == null || Store.num(apply, "status") != 0) {
			throw new Reply.Refusal(2, "申请不存在");
		}
		int thid = Store.num(apply, "thid");
		requireAdmin(thid, req.num("userid"));
		boolean pass = req.num("operation_type") == 0;
		apply.addProperty("status", pass ? 1 : 2);
		if (pass && member(thid, Store.num(apply, "userid")) == null) {
			addMember(thid, Store.num(apply, "userid"));
		}
		return Reply.ok();
	}

	/** The users banned in circle plazaid, paged by starttime (an offset). */
	private static JsonObject bannedList(Request req) {
		int thid = Store.num(circle(req.num("plazaid")), "thid");
		requireAdmin(thid, req.num("userid"));
		List<JsonObject> items = new ArrayList<JsonObject>();
		for (JsonObject b : MineApi.rows("circle_bans", "thid", thid)) {
			JsonObject u = ApiServer.store().find("users", "userid", Store.num(b, "userid"));
			if (Store.num(b, "until") > Store.now() && u != null) {
				JsonObject item = new JsonObject();
				item.addProperty("userid", Store.num(u, "userid"));
				item.addProperty("nickname", Store.str(u, "nickname"));
				item.addProperty("headpic", ApiServer.image(Store.str(u, "head")));
				items.add(item);
			}
		}
		JsonObject page = MineApi.page(items, req.num("starttime"));
		page.addProperty("endtime", Store.num(page, "end"));
		return Reply.ok(page);
	}

	private static JsonObject removeBan(Request req) {
		int thid = Store.num(circle(req.num("plazaid")), "thid");
		requireAdmin(thid, req.num("userid"));
		JsonArray bans = ApiServer.store().table("circle_bans");
		boolean found = false;
		for (int i = bans.size() - 1; i >= 0; i--) {
			JsonObject b = bans.get(i).getAsJsonObject();
			if (Store.num(b, "thid") == thid && Store.num(b, "userid") == req.num("to_userid")) {
				bans.remove(i);
				found = true;
			}
		}
		if (!found) {
			throw new Reply.Refusal(2, "该用户没有被禁言");
		}
		return Reply.ok();
	}

	/** The owner or a sub-owner removes the member to_userid from circle cid. */
	private static JsonObject removeMember(Request req) {
		int thid = Store.num(circle(req.num("cid")), "thid");
		requireAdmin(thid, req.num("userid"));
		int target = req.num("to_userid");
		if (role(thid, target) != 0) {
			throw new Reply.Refusal(3, "不能移除圈主");
		}
		if (!removeMemberRow(thid, target)) {
			throw new Reply.Refusal(2, "该用户不是圈子成员");
		}
		return Reply.ok();
	}

	/** The open reports of circle circleid, or (deleted) what its admins deleted. */
	private static JsonObject reportList(Request req, boolean deleted) {
		int thid = Store.num(circle(req.num("circleid")), "thid");
		requireAdmin(thid, req.num("userid"));
		List<JsonObject> items = new ArrayList<JsonObject>();
		if (deleted) {
			for (JsonObject d : MineApi.rows("circle_deleted", "thid", thid)) {
				if (Store.num(d, "restored") == 0) {
					items.add(reportItem(Store.num(d, "id"), Store.num(d, "target_type"), d.getAsJsonObject("row"), ""));
				}
			}
		} else {
			for (JsonObject r : MineApi.rows("circle_reports", "thid", thid)) {
				JsonObject row = Store.num(r, "status") != 0 ? null : target(Store.num(r, "target_type") == 1, Store.num(r, "target_id"));
				if (row != null) {
					items.add(reportItem(Store.num(r, "id"), Store.num(r, "target_type"), row, Store.str(r, "cause")));
				}
			}
		}
		Collections.reverse(items);
		return Reply.ok(MineApi.page(items, req.num("start")));
	}

	/** Deletes what report_id reports (restorable from the deleted list) and closes the report. */
	private static JsonObject reportDelete(Request req) {
		JsonObject report = openReport(req);
		boolean comment = Store.num(report, "target_type") == 1;
		JsonObject row = target(comment, Store.num(report, "target_id"));
		if (row != null) {
			JsonObject deleted = new JsonObject();
			deleted.addProperty("id", ApiServer.store().nextId("circle_deleted", "id"));
			deleted.addProperty("thid", Store.num(report, "thid"));
			deleted.addProperty("target_type", comment ? 1 : 0);
			deleted.addProperty("target_id", Store.num(report, "target_id"));
			deleted.addProperty("time", Store.now());
			deleted.add("row", row.deepCopy());
			ApiServer.store().table("circle_deleted").add(deleted);
			removeTarget(comment, Store.num(report, "target_id"));
		}
		report.addProperty("status", 1);
		return Reply.ok();
	}

	/** Closes report_id and leaves the content as it is. */
	private static JsonObject reportHandle(Request req) {
		openReport(req).addProperty("status", 1);
		return Reply.ok();
	}

	/** Puts back what delete_id deleted. */
	private static JsonObject reportRestore(Request req) {
		JsonObject deleted = ApiServer.store().find("circle_deleted", "id", req.num("delete_id"));
		if (deleted == null || Store.num(deleted, "restored") == 1) {
			throw new Reply.Refusal(2, "内容不存在");
		}
		requireAdmin(Store.num(deleted, "thid"), req.num("userid"));
		JsonObject row = deleted.getAsJsonObject("row").deepCopy();
		boolean comment = Store.num(deleted, "target_type") == 1;
		if (comment && ApiServer.store().find("posts", "id", Store.num(row, "work_id")) == null) {
			throw new Reply.Refusal(2, "帖子已被删除，不能恢复评论");
		}
		ApiServer.store().table(comment ? "post_comments" : "posts").add(row);
		deleted.addProperty("restored", 1);
		return Reply.ok();
	}

	// ---- search ----

	/** Names of circles containing str, for the search suggestions. */
	private static JsonObject circleNames(Request req) {
		JsonArray names = new JsonArray();
		String str = req.str("str").trim();
		for (JsonElement e : ApiServer.store().table("circles")) {
			String name = Store.str(e.getAsJsonObject(), "name");
			if (str.length() > 0 && name.contains(str)) {
				names.add(name);
			}
		}
		return Reply.ok(names);
	}

	/**
	 * The community search for str: with type, a page of posts (1), circles (2) or users (3);
	 * without, the number of results of each kind.
	 */
	private static JsonObject search(Request req) {
		String str = req.str("str").trim();
		int viewer = req.num("userid");
		List<JsonObject> posts = new ArrayList<JsonObject>();
		List<JsonObject> circles = new ArrayList<JsonObject>();
		List<JsonObject> users = new ArrayList<JsonObject>();
		if (str.length() > 0) {
			for (JsonObject row : allPosts()) {
				if (Store.str(row, "content").contains(str)) {
					posts.add(row);
				}
			}
			for (JsonElement e : ApiServer.store().table("circles")) {
				JsonObject circle = e.getAsJsonObject();
				if (Store.str(circle, "name").contains(str) || Store.str(circle, "description").contains(str)) {
					JsonObject item = circleItem(circle);
					item.addProperty("circle_is_join", member(Store.num(circle, "thid"), viewer) == null ? 0 : 1);
					circles.add(item);
				}
			}
			for (JsonElement e : ApiServer.store().table("users")) {
				JsonObject u = e.getAsJsonObject();
				if (Store.str(u, "nickname").contains(str)) {
					JsonObject item = UserApi.brief(u);
					item.add("user_lv_title", UserApi.levelOf(u));
					item.addProperty("concerned_num", ApiServer.store().count("follows", "target_id", Store.num(u, "userid")));
					item.addProperty("user_concern", MineApi.following(viewer, Store.num(u, "userid")) ? 1 : 0);
					users.add(item);
				}
			}
		}
		int type = req.num("type");
		if (type == 1) {
			return Reply.ok(MineApi.page(posts(posts, viewer), req.num("start")));
		} else if (type == 2) {
			JsonObject data = MineApi.page(circles, req.num("start"));
			data.addProperty("cdn", "");
			return Reply.ok(data);
		} else if (type == 3) {
			return Reply.ok(MineApi.page(users, req.num("start")));
		}
		JsonObject data = new JsonObject();
		data.add("works", total(posts.size()));
		data.add("member", total(users.size()));
		data.add("circle", total(circles.size()));
		return Reply.ok(data);
	}

	// ---- helpers ----

	private static JsonObject total(int n) {
		JsonObject o = new JsonObject();
		o.addProperty("viewtotal", n);
		return o;
	}

	private static JsonObject status(int status) {
		JsonObject o = new JsonObject();
		o.addProperty("Status", status);
		return o;
	}

	/** The storage callback of a picture that is only kept (the GIF frames). */
	private static JsonObject stored() {
		return status(200);
	}

	/** Where the pictures of a new post or comment go. */
	private static JsonObject upload(String prefix) {
		JsonObject data = new JsonObject();
		data.addProperty("endpoint", "httpS://" + ApiServer.host()); // the scheme's case: see Oss
		data.addProperty("bucket", "plaza");
		data.addProperty("object", prefix);
		data.addProperty("plaza_pic_head", ApiServer.imageRoot() + "plaza/");
		data.addProperty("water_mark", "");
		return data;
	}

	/** Adds the picture of a storage callback (object, page, width, height) in page order. */
	private static void addPicture(JsonArray pics, Request req) {
		JsonObject pic = new JsonObject();
		pic.addProperty("id", req.num("page"));
		pic.addProperty("page", req.num("page"));
		pic.addProperty("thumb", req.str("bucket") + "/" + req.str("object"));
		pic.addProperty("w", req.num("width"));
		pic.addProperty("h", req.num("height"));
		for (int i = pics.size() - 1; i >= 0; i--) {
			if (Store.num(pics.get(i).getAsJsonObject(), "page") == req.num("page")) {
				pics.remove(i);
			}
		}
		int at = 0;
		while (at < pics.size() && Store.num(pics.get(at).getAsJsonObject(), "page") < req.num("page")) {
			at++;
		}
		JsonArray sorted = new JsonArray();
		for (int i = 0; i < pics.size(); i++) {
			if (i == at) {
				sorted.add(pic);
			}
			sorted.add(pics.get(i));
		}
		if (at == pics.size()) {
			sorted.add(pic);
		}
		while (pics.size() > 0) {
			pics.remove(0);
		}
		pics.addAll(sorted);
	}

	/** The posts table, newest first. */
	private static List<JsonObject> allPosts() {
		List<JsonObject> rows = new ArrayList<JsonObject>();
		for (JsonElement e : ApiServer.store().table("posts")) {
			rows.add(e.getAsJsonObject());
		}
		Collections.sort(rows, new Comparator<JsonObject>() {
			@Override
			public int compare(JsonObject a, JsonObject b) {
				int t = Long.compare(Store.num(b, "time"), Store.num(a, "time"));
				return t != 0 ? t : Store.num(b, "id") - Store.num(a, "id");
			}
		});
		return rows;
	}

	private static Comparator<JsonObject> byPraise() {
		return new Comparator<JsonObject>() {
			@Override
			public int compare(JsonObject a, JsonObject b) {
				return Store.num(b, "praise") - Store.num(a, "praise");
			}
		};
	}

	private static List<JsonObject> posts(List<JsonObject> rows, int viewer) {
		List<JsonObject> list = new ArrayList<JsonObject>();
		for (JsonObject row : rows) {
			list.add(post(row, viewer));
		}
		return list;
	}

	/** A post as the lists and the detail show it to viewer. */
	private static JsonObject post(JsonObject row, int viewer) {
		JsonObject post = MineApi.post(row, viewer);
		post.addProperty("comment_num", visibleComments(Store.num(row, "id")));
		JsonArray tags = new JsonArray();
		if (row.has("tags")) {
			for (JsonElement e : row.getAsJsonArray("tags")) {
				JsonObject tag = ApiServer.store().find("tags", "tag_name", e.getAsString());
				if (tag != null) {
					tags.add(tag);
				}
			}
		}
		post.add("works_tag", tags);
		post.addProperty("isNotice", Store.num(row, "is_notice"));
		post.addProperty("is_circle_hot", Store.num(row, "is_circle_hot"));
		post.addProperty("can_set_hot", role(Store.num(row, "thid"), viewer) == 1 ? 1 : 0);
		post.addProperty("is_active", 0);
		return post;
	}

	private static int visibleComments(int workId) {
		return MineApi.rows("post_comments", "work_id", workId).size();
	}

	/** The post with this id; refused with code 2 when there is none. */
	private static JsonObject post(int id) {
		JsonObject row = ApiServer.store().find("posts", "id", id);
		if (row == null) {
			throw new Reply.Refusal(2, "帖子不存在或已被删除");
		}
		return row;
	}

	/** The post comment with this id; refused with code 2 when there is none. */
	private static JsonObject commentRow(int id) {
		JsonObject row = ApiServer.store().find("post_comments", "id", id);
		if (row == null) {
			throw new Reply.Refusal(2, "评论不存在或已被删除");
		}
		return row;
	}

	private static JsonObject target(boolean comment, int id) {
		return ApiServer.store().find(comment ? "post_comments" : "posts", "id", id);
	}

	/** Removes a post (with its comments) or a comment (with its replies). */
	private static void removeTarget(boolean comment, int id) {
		JsonArray table = ApiServer.store().table(comment ? "post_comments" : "posts");
		for (int i = table.size() - 1; i >= 0; i--) {
			if (Store.num(table.get(i).getAsJsonObject(), "id") == id) {
				table.remove(i);
			}
		}
		JsonArray comments = ApiServer.store().table("post_comments");
		for (int i = comments.size() - 1; i >= 0; i--) {
			JsonObject c = comments.get(i).getAsJsonObject();
			if (comment ? Store.num(c, "reply_id") == id : Store.num(c, "work_id") == id) {
				comments.remove(i);
			}
		}
	}

	private static JsonObject newComment(int userid, int workId, String content, int replyId) {
		JsonObject row = new JsonObject();
		int id = Math.max(FIRST_COMMENT_ID, ApiServer.store().nextId("post_comments", "id"));
		row.addProperty("id", id);
		row.addProperty("work_id", workId);
		row.addProperty("userid", userid);
		row.addProperty("content", content);
		row.addProperty("time", Store.now());
		row.addProperty("support", 0);
		row.addProperty("reply_id", replyId);
		row.add("comment_pic", new JsonArray());
		ApiServer.store().table("post_comments").add(row);
		return row;
	}

	/** The replies to the comment main, oldest first. */
	private static List<JsonObject> replies(int main) {
		return MineApi.rows("post_comments", "reply_id", main);
	}

	/** A comment as the app reads it (SquareCommentInfo); with replies, the first two of them. */
	private static JsonObject comment(JsonObject row, int viewer, boolean withReplies) {
		JsonObject user = ApiServer.store().find("users", "userid", Store.num(row, "userid"));
		JsonObject post = ApiServer.store().find("posts", "id", Store.num(row, "work_id"));
		int id = Store.num(row, "id");
		JsonObject c = new JsonObject();
		c.addProperty("id", id);
		c.addProperty("userid", Store.num(row, "userid"));
		c.addProperty("username", user == null ? "" : Store.str(user, "nickname"));
		c.addProperty("head", user == null ? "" : ApiServer.image(Store.str(user, "head")));
		c.addProperty("user_auth_url", user == null ? "" : ApiServer.image(Store.str(user, "user_auth_url")));
		c.addProperty("content", Store.str(row, "content"));
		c.addProperty("creat_at", Store.num(row, "time"));
		c.addProperty("support", Store.num(row, "support"));
		boolean praised = false;
		for (JsonObject p : MineApi.rows("comment_praises", "userid", viewer)) {
			praised |= Store.num(p, "id") == id;
		}
		c.addProperty("is_praise", praised ? 1 : 0);
		List<JsonObject> replies = replies(id);
		c.addProperty("reply_count", replies.size());
		c.addProperty("work_id", Store.num(row, "work_id"));
		c.addProperty("thid", post == null ? 0 : Store.num(post, "thid"));
		c.addProperty("reply_id", Store.num(row, "reply_id"));
		c.addProperty("reply_main_id", Store.num(row, "reply_id"));
		JsonObject target = ApiServer.store().find("users", "userid", Store.num(row, "target_userid"));
		c.addProperty("target_userid", Store.num(row, "target_userid"));
		c.addProperty("target_username", target == null ? "" : Store.str(target, "nickname"));
		c.addProperty("is_author", post != null && Store.num(post, "userid") == Store.num(row, "userid") ? 1 : 0);
		c.addProperty("master_type", post == null ? 0 : role(Store.num(post, "thid"), Store.num(row, "userid")));
		c.addProperty("floor_id", floor(row));
		c.addProperty("comment_pic_head", "");
		JsonArray pics = new JsonArray();
		if (row.has("comment_pic")) {
			for (JsonElement e : row.getAsJsonArray("comment_pic")) {
				JsonObject pic = e.getAsJsonObject().deepCopy();
				pic.addProperty("thumb", ApiServer.image(Store.str(pic, "thumb")));
				pic.addProperty("url", Store.str(pic, "thumb"));
				pics.add(pic);
			}
		}
		c.add("comment_pic", pics);
		if (user != null) {
			c.add("user_lv_title", UserApi.levelOf(user));
		}
		JsonArray firstReplies = new JsonArray();
		if (withReplies) {
			for (int i = 0; i < replies.size() && i < 2; i++) {
				JsonObject r = replies.get(i);
				JsonObject ru = ApiServer.store().find("users", "userid", Store.num(r, "userid"));
				JsonObject reply = new JsonObject();
				reply.addProperty("id", Store.num(r, "id"));
				reply.addProperty("userid", Store.num(r, "userid"));
				reply.addProperty("username", ru == null ? "" : Store.str(ru, "nickname"));
				reply.addProperty("content", Store.str(r, "content"));
				reply.addProperty("target_userid", Store.num(r, "target_userid"));
				JsonObject tu = ApiServer.store().find("users", "userid", Store.num(r, "target_userid"));
				reply.addProperty("target_username", tu == null ? "" : Store.str(tu, "nickname"));
				firstReplies.add(reply);
			}
		}
		c.add("comment_reply", firstReplies);
		return c;
	}

	/** The floor of a top comment: its place among the post's top comments, from 1. */
	static int floor(JsonObject row) {
		if (Store.num(row, "reply_id") != 0) {
			return 0;
		}
		int floor = 0;
		for (JsonObject c : MineApi.rows("post_comments", "work_id", Store.num(row, "work_id"))) {
			if (Store.num(c, "reply_id") == 0 && Store.num(c, "id") <= Store.num(row, "id")) {
				floor++;
			}
		}
		return floor;
	}

	private static JsonObject reportItem(int id, int type, JsonObject row, String cause) {
		boolean comment = type == 1;
		JsonObject user = ApiServer.store().find("users", "userid", Store.num(row, "userid"));
		JsonObject item = new JsonObject();
		item.addProperty("id", id);
		item.addProperty("target_type", type);
		int top = comment && Store.num(row, "reply_id") != 0 ? Store.num(row, "reply_id") : Store.num(row, "id");
		item.addProperty("target_id", comment ? top : Store.num(row, "id"));
		item.addProperty("comment_id", Store.num(row, "id"));
		item.addProperty("nickname", user == null ? "" : Store.str(user, "nickname"));
		item.addProperty("head", user == null ? "" : ApiServer.image(Store.str(user, "head")));
		item.addProperty("content", Store.str(row, "content"));
		item.addProperty("cause", cause);
		return item;
	}

	private static JsonObject openReport(Request req) {
		JsonObject report = ApiServer.store().find("circle_reports", "id", req.num("report_id"));
		if (report == null || Store.num(report, "status") != 0) {
			throw new Reply.Refusal(2, "举报不存在或已处理");
		}
		requireAdmin(Store.num(report, "thid"), req.num("userid"));
		return report;
	}

	private static JsonObject circle(int thid) {
		JsonObject circle = ApiServer.store().find("circles", "thid", thid);
		if (circle == null) {
			throw new Reply.Refusal(2, "圈子不存在");
		}
		return circle;
	}

	/** id, name, head, introduction, member_num, article_num of a circle. */
	private static JsonObject circleItem(JsonObject circle) {
		int thid = Store.num(circle, "thid");
		JsonObject item = new JsonObject();
		item.addProperty("id", thid);
		item.addProperty("name", Store.str(circle, "name"));
		item.addProperty("head", ApiServer.image(Store.str(circle, "thumb")));
		item.addProperty("introduction", Store.str(circle, "description"));
		item.addProperty("member_num", ApiServer.store().count("circle_members", "thid", thid));
		int articles = 0;
		for (JsonElement e : ApiServer.store().table("posts")) {
			if (Store.num(e.getAsJsonObject(), "thid") == thid) {
				articles++;
			}
		}
		item.addProperty("article_num", articles);
		return item;
	}

	private static JsonObject rankItem(JsonObject circle) {
		int thid = Store.num(circle, "thid");
		JsonObject item = new JsonObject();
		item.addProperty("id", thid);
		item.addProperty("circle_id", thid);
		item.addProperty("circle_name", Store.str(circle, "name"));
		item.addProperty("head_url", ApiServer.image(Store.str(circle, "thumb")));
		item.addProperty("ticket_num", weekTickets(thid));
		item.addProperty("rank_num", rankOf(thid));
		item.addProperty("count", gapToNext(thid));
		return item;
	}

	private static JsonObject circleUser(JsonObject user, int thid) {
		JsonObject u = new JsonObject();
		u.addProperty("cid", thid);
		u.addProperty("userid", Store.num(user, "userid"));
		u.addProperty("nickname", Store.str(user, "nickname"));
		u.addProperty("headpic", ApiServer.image(Store.str(user, "head")));
		u.addProperty("user_auth_url", ApiServer.image(Store.str(user, "user_auth_url")));
		return u;
	}

	/** Circles by tickets this week, most first (ties by id). */
	private static List<JsonObject> rankedCircles() {
		List<JsonObject> circles = new ArrayList<JsonObject>();
		for (JsonElement e : ApiServer.store().table("circles")) {
			circles.add(e.getAsJsonObject());
		}
		Collections.sort(circles, new Comparator<JsonObject>() {
			@Override
			public int compare(JsonObject a, JsonObject b) {
				int t = weekTickets(Store.num(b, "thid")) - weekTickets(Store.num(a, "thid"));
				return t != 0 ? t : Store.num(a, "thid") - Store.num(b, "thid");
			}
		});
		return circles;
	}

	private static int rankOf(int thid) {
		List<JsonObject> ranked = rankedCircles();
		for (int i = 0; i < ranked.size(); i++) {
			if (Store.num(ranked.get(i), "thid") == thid) {
				return i + 1;
			}
		}
		return 0;
	}

	/** Tickets the circle needs to pass the one ranked above it (0 for the first). */
	private static int gapToNext(int thid) {
		List<JsonObject> ranked = rankedCircles();
		int rank = rankOf(thid);
		return rank > 1 ? weekTickets(Store.num(ranked.get(rank - 2), "thid")) - weekTickets(thid) + 1 : 0;
	}

	private static int weekTickets(int thid) {
		return tickets(thid, weekStart());
	}

	private static int tickets(int thid, long since) {
		int n = 0;
		for (JsonObject t : MineApi.rows("circle_tickets", "thid", thid)) {
			if (Store.num(t, "time") >= since) {
				n += Store.num(t, "count");
			}
		}
		return n;
	}

	/** Monday 00:00 of this week. */
	private static long weekStart() {
		java.time.LocalDate today = MineApi.today();
		return today.minusDays(today.getDayOfWeek().getValue() - 1).atStartOfDay(java.time.ZoneId.systemDefault())
				.toEpochSecond();
	}

	private static JsonObject member(int thid, int userid) {
		for (JsonObject m : MineApi.rows("circle_members", "thid", thid)) {
			if (Store.num(m, "userid") == userid) {
				return m;
			}
		}
		return null;
	}

	/** 1 owner, 2 sub-owner, 0 anyone else. */
	private static int role(int thid, int userid) {
		JsonObject circle = ApiServer.store().find("circles", "thid", thid);
		if (circle == null || userid == 0) {
			return 0;
		}
		if (Store.num(circle, "userid") == userid) {
			return 1;
		}
		JsonObject m = member(thid, userid);
		return m != null && Store.num(m, "role") == 2 ? 2 : 0;
	}

	private static void requireAdmin(int thid, int userid) {
		if (role(thid, userid) == 0) {
			throw new Reply.Refusal(3, "只有圈主和小圈主可以管理");
		}
	}

	private static void addMember(int thid, int userid) {
		JsonObject m = new JsonObject();
		m.addProperty("thid", thid);
		m.addProperty("userid", userid);
		m.addProperty("role", 0);
		m.addProperty("time", Store.now());
		ApiServer.store().table("circle_members").add(m);
	}

	private static boolean removeMemberRow(int thid, int userid) {
		JsonArray members = ApiServer.store().table("circle_members");
		boolean found = false;
		for (int i = members.size() - 1; i >= 0; i--) {
			JsonObject m = members.get(i).getAsJsonObject();
			if (Store.num(m, "thid") == thid && Store.num(m, "userid") == userid) {
				members.remove(i);
				found = true;
			}
		}
		return found;
	}

	private static void ban(int thid, int userid, int days) {
		JsonArray bans = ApiServer.store().table("circle_bans");
		for (int i = bans.size() - 1; i >= 0; i--) {
			JsonObject b = bans.get(i).getAsJsonObject();
			if (Store.num(b, "thid") == thid && Store.num(b, "userid") == userid) {
				bans.remove(i);
			}
		}
		JsonObject b = new JsonObject();
		b.addProperty("thid", thid);
		b.addProperty("userid", userid);
		b.addProperty("until", Store.now() + days * 86400L);
		bans.add(b);
	}

	private static void checkBan(int thid, int userid) {
		for (JsonObject b : MineApi.rows("circle_bans", "thid", thid)) {
			if (Store.num(b, "userid") == userid && Store.num(b, "until") > Store.now()) {
				throw new Reply.Refusal(3, "你已被禁言，暂时不能发言");
			}
		}
	}

	private static int openApplies(int thid) {
		int n = 0;
		for (JsonObject a : MineApi.rows("circle_applies", "thid", thid)) {
			n += Store.num(a, "status") == 0 ? 1 : 0;
		}
		return n;
	}

	private static int openReports(int thid) {
		int n = 0;
		for (JsonObject r : MineApi.rows("circle_reports", "thid", thid)) {
			n += Store.num(r, "status") == 0 ? 1 : 0;
		}
		return n;
	}

	/** Removes the row of userid with field = value from table; true when there was one. */
	private static boolean removeRow(String table, int userid, String field, int value) {
		JsonArray rows = ApiServer.store().table(table);
		boolean found = false;
		for (int i = rows.size() - 1; i >= 0; i--) {
			JsonObject row = rows.get(i).getAsJsonObject();
			if (Store.num(row, "userid") == userid && Store.num(row, field) == value) {
				rows.remove(i);
				found = true;
			}
		}
		return found;
	}

	/** True when the row id is the user's first of the day in the table. */
	private static boolean firstToday(String table, int userid, int id) {
		for (JsonObject row : MineApi.rows(table, "userid", userid)) {
			if (Store.num(row, "id") != id && MineApi.dayOf(Store.num(row, "time")).equals(MineApi.today())) {
				return false;
			}
		}
		return true;
	}

	/** The tag with this name, added to the tags table when new. */
	private static JsonObject tag(String name) {
		JsonObject tag = ApiServer.store().find("tags", "tag_name", name);
		if (tag == null) {
			tag = new JsonObject();
			tag.addProperty("tag_id", ApiServer.store().nextId("tags", "tag_id"));
			tag.addProperty("tag_name", name);
			ApiServer.store().table("tags").add(tag);
		}
		return tag;
	}

	/** The user of the request's userid; code 3 when nobody is logged in. */
	private static JsonObject loggedIn(Request req) {
		if (req.num("userid") == 0) {
			throw new Reply.Refusal(3, "请先登录");
		}
		return UserApi.user(req.num("userid"));
	}
}
