// Part of the stand-in for the app's backend (see ApiServer): profile details of controller User
// - province/city list and the user's area, hobby/attribute/comic-taste tags -, the password reset
// by e-mail, and tying the device's points to the account at login. The mail sender is a
// stand-in: the mail is kept where ProfileApi.lastMail reads it back. Filling an area or a tag
// type for the first time earns config.profile_score.
package cn.qualelor.cartoon.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

public final class ProfileApi implements ApiServer.Area {

	private static final SecureRandom RANDOM = new SecureRandom();
	/** At most this many tags of one type. */
	private static final int MAX_TAGS = 3;
	private static final Map<String, String> MAILS = new HashMap<String, String>();

	@Override
	public void register(ApiServer.Routes r) {
		synchronized (MAILS) {
			MAILS.clear();
		}
		r.on("User", "area_list", req -> Reply.ok(ApiServer.store().table("areas")));
		r.on("User", "save_area", ProfileApi::saveArea);
		r.on("User", "user_attr_list", ProfileApi::attrList);
		r.on("User", "save_attributes", ProfileApi::saveAttributes);
		r.on("User", "reset_pwd_by_email", ProfileApi::resetByEmail);
		r.on("User", "bind_score", ProfileApi::bindScore);
	}

	/** The last mail sent to this address, or null (stands in for the mailbox). */
	public static String lastMail(String address) {
		synchronized (MAILS) {
			return MAILS.get(address);
		}
	}

	/** area_id: a province, area_id1: one of its cities; the user's city becomes [province, city]. */
	private static JsonObject saveArea(Request req) {
		JsonObject user = UserApi.user(req.num("userid"));
		Store store = ApiServer.store();
		JsonObject province = store.find("areas", "id", req.num("area_id"));
		JsonObject city = store.find("areas", "id", req.num("area_id1"));
		if (province == null || city == null || Store.num(province, "parent_id") != 0
				|| Store.num(city, "parent_id") != Store.num(province, "id")) {
			throw new Reply.Refusal(6, "地区不存在");
		}
		JsonArray area = new JsonArray();
		for (JsonObject a : new JsonObject[] { province, city }) {
			JsonObject item = new JsonObject();
			item.addProperty("id", Store.num(a, "id"));
			item.addProperty("name", Store.str(a, "name"));
			area.add(item);
		}
		user.add("city", area);
		return Reply.ok(reward(user, "area"));
	}

	/** The tags of one type (0 hobby, 1 attribute, 2 comic taste) with status 1 where target_id chose them. */
	private static JsonObject attrList(Request req) {
		int type = req.num("type");
		JsonObject user = UserApi.user(req.has("target_id") ? req.num("target_id") : req.num("userid"));
		JsonArray chosen = chosen(user, type);
		JsonArray list = new JsonArray();
		for (JsonElement e : options(type)) {
			JsonObject item = e.getAsJsonObject().deepCopy();
			item.addProperty("status", chosen.contains(item.get("id")) ? 1 : 0);
			list.add(item);
		}
		return Reply.ok(list);
	}

	/** ids: comma-separated tag ids of the type, at most MAX_TAGS, replacing the earlier choice. */
	private static JsonObject saveAttributes(Request req) {
		JsonObject user = UserApi.user(req.num("userid"));
		int type = req.num("type");
		JsonArray options = options(type);
		JsonArray ids = new JsonArray();
		for (String id : req.str("ids").split(",")) {
			if (id.trim().length() == 0) {
				continue;
			}
			JsonElement found = null;
			for (JsonElement e : options) {
				if (e.getAsJsonObject().get("id").getAsString().equals(id.trim())) {
					found = e.getAsJsonObject().get("id");
				}
			}
			if (found == null) {
				throw new Reply.Refusal(6, "标签不存在");
			}
			if (!ids.contains(found)) {
				ids.add(found);
			}
		}
		if (ids.size() > MAX_TAGS) {
			throw new Reply.Refusal(6, "最多选择" + MAX_TAGS + "个");
		}
		if (!user.has("attrs")) {
			user.add("attrs", new JsonObject());
		}
		user.getAsJsonObject("attrs").add(String.valueOf(type), ids);
		return Reply.ok(ids.size() > 0 ? reward(user, "attr_" + type) : new JsonObject());
	}

	/** A new password for the account of this e-mail address, sent there by mail. */
	private static JsonObject resetByEmail(Request req) {
		String email = req.str("username", "email").trim();
		JsonObject user = email.indexOf('@') > 0 ? ApiServer.store().find("users", "email", email) : null;
		if (user == null) {
			throw new Reply.Refusal(2, "该邮箱未绑定账号");
		}
		String password = String.valueOf(10000000 + RANDOM.nextInt(90000000));
		user.addProperty("password", password);
		synchronized (MAILS) {
			MAILS.put(email, "您的账号 " + Store.str(user, "username") + " 的密码已重置为：" + password + "，请登录后及时修改。");
		}
		return Reply.ok();
	}

	/** Ties the points earned on this device to the user; the first time is recorded. */
	private static JsonObject bindScore(Request req) {
		JsonObject user = UserApi.user(req.num("userid"));
		if (!user.has("score_bound_time")) {
			user.addProperty("score_bound_time", Store.now());
		}
		return Reply.ok();
	}

	/** The profile tasks' state as the app reads it (UserTaskState): 1 = its points were earned; score = the points of one task. */
	static JsonObject taskState(JsonObject user) {
		JsonArray done = user.has("tasks") ? user.getAsJsonArray("tasks") : new JsonArray();
		JsonObject task = new JsonObject();
		task.addProperty("total_score", Store.num(user, "total_score"));
		task.addProperty("mobile", Store.str(user, "mobile").length() > 0 ? 1 : 0);
		String[][] names = { { "city", "area" }, { "attr", "attr_1" }, { "category", "attr_2" }, { "interest", "attr_0" } };
		for (String[] name : names) {
			task.addProperty(name[0], done.contains(new com.google.gson.JsonPrimitive(name[1])) ? 1 : 0);
		}
		task.addProperty("score", Store.num(ApiServer.store().config(), "profile_score"));
		return task;
	}

	private static JsonArray options(int type) {
		JsonObject labels = ApiServer.store().config().getAsJsonObject("attr_labels");
		if (!labels.has(String.valueOf(type))) {
			throw new Reply.Refusal(6, "标签类型不正确");
		}
		return labels.getAsJsonArray(String.valueOf(type));
	}

	private static JsonArray chosen(JsonObject user, int type) {
		JsonObject attrs = user.getAsJsonObject("attrs");
		JsonArray ids = attrs == null ? null : attrs.getAsJsonArray(String.valueOf(type));
		return ids == null ? new JsonArray() : ids;
	}

	/** Adds get_score to data the first time the user completes this task (see below). */
	static void addReward(JsonObject data, JsonObject user, String task) {
		JsonObject reward = reward(user, task);
		if (reward.has("get_score")) {
			data.add("get_score", reward.get("get_score"));
		}
	}

	/** data.get_score the first time the user completes this task, else empty data. */
	static JsonObject reward(JsonObject user, String task) {
		JsonObject data = new JsonObject();
		if (!user.has("tasks")) {
			user.add("tasks", new JsonArray());
		}
		JsonArray done = user.getAsJsonArray("tasks");
		for (JsonElement e : done) {
			if (e.getAsString().equals(task)) {
				return data;
			}
		}
		done.add(task);
		int score = Store.num(ApiServer.store().config(), "profile_score");
		user.addProperty("total_score", Store.num(user, "total_score") + score);
		user.addProperty("exp", Store.num(user, "exp") + score);
		JsonObject get = new JsonObject();
		get.addProperty("add_score", score);
		get.addProperty("add_exp", score);
		get.addProperty("exp_lv_id", Store.num(UserApi.levelOf(user), "exp_lv_id"));
		get.addProperty("time", Store.now());
		data.add("get_score", get);
		return data;
	}
}
