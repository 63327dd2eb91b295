// Part of the stand-in for the app's backend (see ApiServer): help and feedback - the FAQ, the
// problem types, reporting a problem (with the upload voucher for its photos), the user's reports
// and the conversation of one report. Table reports: id, userid, type, content, contact, time,
// status (replies not yet read), seen (0 while the user has unread replies); table
// report_messages: report_id, type (0 from the user, 1 a reply of the service), content, time.
// A new report gets the service's automatic reply (config.feedback_reply) at once.
package cn.qualelor.cartoon.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

final class FeedbackApi implements ApiServer.Area {

	/** The longest report text the app lets through. */
	private static final int MAX_CONTENT = 120;
	private static final SecureRandom RANDOM = new SecureRandom();

	@Override
	public void register(ApiServer.Routes r) {
		r.on("Square", "issue_type_list", req -> Reply.ok(ApiServer.store().config().get("issue_types")));
		r.on("Square", "useful_issue_list", FeedbackApi::usefulIssues);
		r.on("Upload", "oss_voucher", FeedbackApi::voucher);
		r.on("Square", "report_publish", FeedbackApi::publish);
		r.on("Square", "report_submit", FeedbackApi::submit);
		r.on("Square", "report_detail_list", FeedbackApi::detail);
		r.on("Square", "report_list", FeedbackApi::reportList);
		r.on("User", "feedback_status", FeedbackApi::status);
		r.on("Upload", "report_image_callback", FeedbackApi::imageUploaded);
	}

	private static JsonObject usefulIssues(Request req) {
		List<JsonObject> list = new ArrayList<JsonObject>();
		for (JsonElement e : ApiServer.store().config().getAsJsonArray("useful_issues")) {
			list.add(e.getAsJsonObject());
		}
		return Reply.ok(MineApi.page(list, req.num("start")));
	}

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
	 * A new report: problem_type (one of config.issue_types), contact, page_count (photos that
	 * follow) and the text in the header content. Answers its id, the automatic reply, the
	 * service's head and where the photos go (endpoint, bucket, object prefix).
	 */
	private static JsonObject publish(Request req) throws IOException {
		JsonObject user = MineApi.user(req);
		String content = content(req);
		int type = req.num("problem_type");
		boolean known = false;
		for (JsonElement e : ApiServer.store().config().getAsJsonArray("issue_types")) {
			known |= Store.num(e.getAsJsonObject(), "id") == type;
		}
		if (!known) {
			throw new Reply.Refusal(6, "请选择一个问题类型");
		}
		Store store = ApiServer.store();
		JsonObject report = new JsonObject();
		int id = store.nextId("reports", "id");
		report.addProperty("id", id);
		report.addProperty("userid", Store.num(user, "userid"));
		report.addProperty("type", type);
		report.addProperty("content", content);
		report.addProperty("contact", req.str("contact"));
		report.addProperty("page_count", req.num("page_count"));
		report.addProperty("time", Store.now());
		report.addProperty("status", 0);
		report.addProperty("seen", 1);
		store.table("reports").add(report);
		addMessage(report, 0, content);
		String reply = Store.str(store.config(), "feedback_reply");
		addMessage(report, 1, reply);
		JsonObject data = new JsonObject();
		data.addProperty("id", id);
		data.addProperty("content", content);
		data.addProperty("default_reply", reply);
		data.addProperty("op_head", ApiServer.image(Store.str(store.config(), "feedback_head")));
		data.addProperty("endpoint", "httpS://" + ApiServer.host()); // the scheme's case: see Oss
		data.addProperty("bucket", "report");
		data.addProperty("object", "report/");
		return Reply.ok(data);
	}

	/** One more message (header content) to the user's report targetid. */
	private static JsonObject submit(Request req) throws IOException {
		JsonObject report = ownReport(req);
		String content = content(req);
		addMessage(report, 0, content);
		JsonObject data = new JsonObject();
		data.addProperty("id", Store.num(report, "id"));
		data.addProperty("content", content);
		return Reply.ok(data);
	}

	/** The messages of the user's report targetid, newest first; reading them clears its unread replies. */
	private static JsonObject detail(Request req) {
		JsonObject report = ownReport(req);
		List<JsonObject> messages = new ArrayList<JsonObject>();
		for (JsonObject m : MineApi.rows("report_messages", "report_id", Store.num(report, "id"))) {
			JsonObject item = new JsonObject();
			item.addProperty("content", Store.str(m, "content"));
			item.addProperty("type", Store.num(m, "type"));
			item.addProperty("time", Store.num(m, "time"));
			messages.add(item);
		}
		Collections.reverse(messages);
		report.addProperty("status", 0);
		report.addProperty("seen", 1);
		return Reply.ok(MineApi.page(messages, req.num("start")));
	}

	/** The user's reports, newest first, with status: the replies not yet read. */
	private static JsonObject reportList(Request req) {
		int id = Store.num(MineApi.user(req), "userid");
		List<JsonObject> reports = new ArrayList<JsonObject>();
		for (JsonObject r : MineApi.rows("reports", "userid", id)) {
			JsonObject item = new JsonObject();
			for (String field : new String[] { "id", "type", "content", "time", "status" }) {
				item.add(field, r.get(field));
			}
			reports.add(item);
		}
		Collections.reverse(reports);
		return Reply.ok(MineApi.page(reports, req.num("start")));
	}

	/**
	 * The storage's callback for photo page of report id (object in bucket): the report keeps it.
	 * Answers as the storage's callback reply: Status 200, or 201 when the report or page is wrong.
	 */
	private static JsonObject imageUploaded(Request req) {
		JsonObject report = ApiServer.store().find("reports", "id", req.num("id"));
		JsonObject reply = new JsonObject();
		if (report == null || req.num("page") < 1 || req.num("page") > Store.num(report, "page_count")) {
			reply.addProperty("Status", 201);
			return reply;
		}
		if (!report.has("imgs")) {
			report.add("imgs", new com.google.gson.JsonArray());
		}
		report.getAsJsonArray("imgs").add(req.str("bucket") + "/" + req.str("object"));
		reply.addProperty("Status", 200);
		return reply;
	}

	/** main_status: the user's reports with unread replies. */
	private static JsonObject status(Request req) {
		int id = Store.num(MineApi.user(req), "userid");
		int unseen = 0;
		for (JsonObject r : MineApi.rows("reports", "userid", id)) {
			if (Store.num(r, "seen") == 0) {
				unseen++;
			}
		}
		JsonObject data = new JsonObject();
		data.addProperty("main_status", unseen);
		return Reply.ok(data);
	}

	private static String content(Request req) throws IOException {
		String content = req.header("content").trim();
		if (content.length() == 0) {
			content = req.str("content").trim();
		}
		if (content.length() == 0) {
			throw new Reply.Refusal(6, "请输入反馈内容");
		}
		if (content.length() > MAX_CONTENT) {
			throw new Reply.Refusal(6, "最多输入120个字");
		}
		return content;
	}

	private static JsonObject ownReport(Request req) {
		JsonObject report = ApiServer.store().find("reports", "id", req.num("targetid"));
		if (report == null || Store.num(report, "userid") != Store.num(MineApi.user(req), "userid")) {
			throw new Reply.Refusal(2, "反馈不存在");
		}
		return report;
	}

	/** Adds a message; a reply of the service (type 1) counts as unread for the user. */
	static void addMessage(JsonObject report, int type, String content) {
		JsonObject m = new JsonObject();
		m.addProperty("report_id", Store.num(report, "id"));
		m.addProperty("type", type);
		m.addProperty("content", content);
		m.addProperty("time", Store.now());
		ApiServer.store().table("report_messages").add(m);
		if (type == 1) {
			report.addProperty("status", Store.num(report, "status") + 1);
			report.addProperty("seen", 0);
		}
	}
}
