// Part of the stand-in for the app's backend (see ApiServer): accounts and profiles, controller
// User - SMS codes, registration, login (third-party sign-in is refused), passwords, profile read
// and update - and the avatar upload (controller Upload). Passwords arrive encrypted by the app's
// CryptoUtils2 and are decrypted with the same class; users are named by userid.
package cn.qualelor.cartoon.server;

import cn.qualelor.cartoon.common.CryptoUtils2;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.security.SecureRandom;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;

final class UserApi implements ApiServer.Area {

	private static final SecureRandom RANDOM = new SecureRandom();
	/** send_code type values (the app's SmsTypes): register, bind, forgotten password. */
	private static final int SMS_REGIST = 1;
	private static final int SMS_FORGET_PWD = 3;

	@Override
	public void register(ApiServer.Routes r) {
		r.on("User", "send_code", UserApi::sendCode);
		r.on("User", "check_phone_key", UserApi::checkPhoneKey);
		r.on("User", "regist", UserApi::regist);
		r.on("User", "phone_register", UserApi::phoneRegister);
		r.on("User", "login", UserApi::login);
		r.on("User", "platform_login", UserApi::refuseSignIn);
		r.on("User", "get_platform_user_info", UserApi::refuseSignIn);
		r.on("User", "bind_phone", UserApi::bindPhone);
		r.on("User", "set_account", UserApi::setAccount);
		r.on("User", "check_password", UserApi::checkPassword);
		r.on("User", "change_pwd", UserApi::changePassword);
		r.on("User", "reset_pwd_by_phone", UserApi::resetPassword);
		r.on("User", "get_user_home", UserApi::userHome);
		r.on("User", "get_user_info", UserApi::userInfos);
		r.on("User", "main_status", UserApi::mainStatus);
		r.on("User", "get_user_level", UserApi::level);
		r.on("User", "get_change_nick_time", UserApi::nickTime);
		r.on("User", "change_nick", UserApi::changeNick);
		r.on("User", "set_sex", UserApi::setSex);
		r.on("User", "get_sex", req -> Reply.ok(label(user(req.num("userid")))));
		r.on("User", "get_user_label", req -> Reply.ok(label(user(req.num("userid")))));
		r.on("User", "get_birthday", UserApi::birthday);
		r.on("User", "set_birthday", UserApi::setBirthday);
		r.on("User", "get_signature", UserApi::signature);
		r.on("User", "set_signature", UserApi::setSignature);
		r.on("Upload", "upload_head", UserApi::uploadHead);
		r.on("User", "invite_code", UserApi::inviteCode);
	}

	// ---- SMS codes and registration ----

	/**
	 * Sends a 6-digit code as an SMS gateway would: kept for the number (ApiServer.lastSmsCode
	 * reads it, as the phone that gets it) and printed once to the server's log; the reply has no code.
	 */
	private static JsonObject sendCode(Request req) {
		String mobile = mobile(req);
		int type = req.num("type");
		if (type == SMS_REGIST && findAccount(mobile) != null) {
			throw new Reply.Refusal(10, "该手机号已注册");
		}
		if (type == SMS_FORGET_PWD && findAccount(mobile) == null) {
			throw new Reply.Refusal(2, "该手机号未注册");
		}
		String code = String.valueOf(100000 + RANDOM.nextInt(900000));
		ApiServer.store().putSms(mobile, code);
		System.out.println("ApiServer: SMS to " + mobile + ": " + code);
		return Reply.ok();
	}

	private static JsonObject checkPhoneKey(Request req) {
		if (!ApiServer.store().checkSms(mobile(req), req.str("phone_key", "p_code", "code"))) {
			throw new Reply.Refusal(12, "验证码错误");
		}
		return Reply.ok();
	}

	/**
	 * Registration with an SMS code (p_code; the account is the mobile number) or with an account
	 * name and password (registUrl). Answers the new user's userid, username, nickname, get_score.
	 */
	private static JsonObject regist(Request req) {
		String account = req.str("account").trim();
		String password = password(req, "password");
		if (account.length() < 4) {
			throw new Reply.Refusal(6, "账号格式不正确");
		}
		if (findAccount(account) != null) {
			throw new Reply.Refusal(10, "账号已存在");
		}
		String mobile = "";
		if (req.has("p_code")) {
			if (!ApiServer.store().checkSms(account, req.str("p_code"))) {
				throw new Reply.Refusal(12, "验证码错误");
			}
			ApiServer.store().takeVerified(account);
			mobile = account;
		}
		JsonObject user = newUser(account, password, mobile, req.str("p_area", "area"));
		if (account.indexOf('@') > 0) {
			user.addProperty("email", account);
		}
		return Reply.ok(registered(user));
	}

	/** Phone registration, or a new password for a registered number, after check_phone_key. */
	private static JsonObject phoneRegister(Request req) {
		String mobile = mobile(req);
		String password = password(req, "pwd", "password", "phone_password");
		if (!ApiServer.store().takeVerified(mobile)) {
			throw new Reply.Refusal(12, "验证码错误");
		}
		JsonObject user = findAccount(mobile);
		if (user != null) {
			user.addProperty("password", password);
			return Reply.ok(loginData(user));
		}
		return Reply.ok(registered(newUser(mobile, password, mobile, req.str("phone_area", "area"))));
	}

	private static JsonObject newUser(String account, String password, String mobile, String area) {
		Store store = ApiServer.store();
		int userid = store.nextId("users", "userid");
		JsonObject user = new JsonObject();
		user.addProperty("userid", userid);
		user.addProperty("username", account);
		user.addProperty("mobile", mobile);
		user.addProperty("area", area.length() > 0 ? area : "86");
		user.addProperty("email", "");
		user.addProperty("password", password);
		user.addProperty("nickname", "用户" + userid);
		user.addProperty("head", "");
		user.addProperty("sex", 0);
		user.addProperty("label_id", 0);
		user.addProperty("vip", 0);
		user.addProperty("coins", 0);
		user.addProperty("limit_coin", 0);
		int score = Store.num(store.config(), "register_score");
		user.addProperty("total_score", score);
		user.addProperty("exp", score);
		user.addProperty("birthday", "");
		user.addProperty("signature", "");
		user.add("city", new JsonArray());
		user.addProperty("register_time", Store.now());
		store.table("users").add(user);
		return user;
	}

	private static JsonObject registered(JsonObject user) {
		JsonObject data = new JsonObject();
		data.addProperty("userid", Store.num(user, "userid"));
		data.addProperty("username", Store.str(user, "username"));
		data.addProperty("nickname", Store.str(user, "nickname"));
		JsonObject score = new JsonObject();
		score.addProperty("add_score", Store.num(ApiServer.store().config(), "register_score"));
		score.addProperty("add_exp", Store.num(ApiServer.store().config(), "register_score"));
		score.addProperty("exp_lv_id", levelOf(user).get("exp_lv_id").getAsInt());
		score.addProperty("time", Store.now());
		data.add("get_score", score);
		return data;
	}

	// ---- login and passwords ----

	/** username may be the account name, the mobile number or the e-mail address. */
	private static JsonObject login(Request req) {
		JsonObject user = findAccount(req.str("username").trim());
		String password = password(req, "pwd");
		if (user == null || !password.equals(Store.str(user, "password"))) {
			throw new Reply.Refusal(3, "账号或密码错误");
		}
		user.addProperty("login_ident", Long.toHexString(RANDOM.nextLong()));
		return Reply.ok(loginData(user));
	}

	/** No third-party sign-in service can be reached: every such sign-in is refused. */
	private static JsonObject refuseSignIn(Request req) {
		return Reply.fail(3, "第三方登录不可用");
	}

	private static JsonObject bindPhone(Request req) {
		JsonObject user = user(req.num("userid"));
		String mobile = req.str("mobile");
		if (!Store.str(user, "password").equals(password(req, "password"))) {
			throw new Reply.Refusal(3, "密码错误");
		}
		JsonObject other = findAccount(mobile);
		if (other != null && other != user) {
			throw new Reply.Refusal(10, "该手机号已绑定其他账号");
		}
		if (!ApiServer.store().checkSms(mobile, req.str("p_code"))) {
			throw new Reply.Refusal(12, "验证码错误");
		}
		ApiServer.store().takeVerified(mobile);
		user.addProperty("mobile", mobile);
		return Reply.ok();
	}

	/** Gives a user (e.g. one made by phone) an account name (an e-mail address also becomes the e-mail) and password. */
	private static JsonObject setAccount(Request req) {
		JsonObject user = user(req.num("userid"));
		String account = req.str("account").trim();
		if (account.length() < 4) {
			throw new Reply.Refusal(6, "账号格式不正确");
		}
		JsonObject other = findAccount(account);
		if (other != null && other != user) {
			throw new Reply.Refusal(10, "账号已存在");
		}
		user.addProperty("username", account);
		if (account.indexOf('@') > 0) {
			user.addProperty("email", account);
		}
		// A user with a bound mobile keeps the password: the app then sends an empty one.
		String plain = CryptoUtils2.decrypt(req.str("password"));
		if (plain == null || plain.length() > 0 || Store.str(user, "mobile").length() == 0) {
			user.addProperty("password", password(req, "password"));
		}
		JsonObject data = new JsonObject();
		data.addProperty("userid", Store.num(user, "userid"));
		return Reply.ok(data);
	}

	private static JsonObject checkPassword(Request req) {
		if (!Store.str(user(req.num("userid")), "password").equals(password(req, "pwd"))) {
			throw new Reply.Refusal(3, "密码错误");
		}
		return Reply.ok();
	}

	private static JsonObject changePassword(Request req) {
		JsonObject user = user(req.num("userid"));
		if (!Store.str(user, "password").equals(password(req, "pwd"))) {
			throw new Reply.Refusal(3, "原密码错误");
		}
		user.addProperty("password", password(req, "new_pwd"));
		return Reply.ok();
	}

	private static JsonObject resetPassword(Request req) {
		String mobile = req.str("mobile");
		JsonObject user = findAccount(mobile);
		if (user == null) {
			throw new Reply.Refusal(2, "该手机号未注册");
		}
		if (!ApiServer.store().checkSms(mobile, req.str("p_code"))) {
			throw new Reply.Refusal(12, "验证码错误");
		}
		ApiServer.store().takeVerified(mobile);
		user.addProperty("password", password(req, "password"));
		return Reply.ok();
	}

	// ---- profile ----

	/** A user's home page: profile, follow state (userid follows target_id), counts and lists. */
	private static JsonObject userHome(Request req) {
		int viewer = req.num("userid");
		JsonObject user = user(req.has("target_id") ? req.num("target_id") : viewer);
		int id = Store.num(user, "userid");
		Store store = ApiServer.store();
		JsonObject data = brief(user);
		data.addProperty("sex", String.valueOf(Store.num(user, "sex")));
		data.add("city", user.get("city"));
		data.add("user_lv_title", levelOf(user));
		data.addProperty("is_concern", follows(viewer, id) ? 1 : 0);
		JsonObject auth = new JsonObject();
		auth.addProperty("user_auth_name", Store.str(user, "user_auth_name"));
		auth.addProperty("user_auth_url", ApiServer.image(Store.str(user, "user_auth_url")));
		auth.addProperty("user_auth_id", Store.num(user, "user_auth_id"));
		auth.addProperty("user_auth_color", Store.num(user, "user_auth_color"));
		data.add("user_auth_info", auth);
		data.addProperty("signature", Store.str(user, "signature"));
		data.addProperty("fans_num", store.count("follows", "target_id", id));
		data.addProperty("concern_num", store.count("follows", "userid", id));
		data.addProperty("user_circle_num", store.count("circle_members", "userid", id));
		data.addProperty("user_works_num", store.count("posts", "userid", id));
		data.add("favoriteG", collects(id, "comic"));
		data.add("favoriteF", collects(id, "novel"));
		data.addProperty("favorite_cartoon_num", data.getAsJsonArray("favoriteG").size());
		data.addProperty("favorite_fiction_num", data.getAsJsonArray("favoriteF").size());
		data.add("game", works(id, "comics", "strips"));
		data.addProperty("game_num", data.getAsJsonArray("game").size());
		data.add("fiction", works(id, "novels"));
		data.addProperty("fiction_num", data.getAsJsonArray("fiction").size());
		if (id == viewer) {
			data.add("task", ProfileApi.taskState(user));
		}
		return Reply.ok(data);
	}

	/** Short profiles of the users in userid_data (ids separated by commas); unknown ids are left out. */
	private static JsonObject userInfos(Request req) {
		JsonArray list = new JsonArray();
		// A list of ids: "1,2" or a JSON array ["1","2"] (the chat list sends one).
		for (String id : req.str("userid_data", "userid").replaceAll("[\\[\\]\"]", "").split(",")) {
			JsonObject user = ApiServer.store().find("users", "userid", id.trim());
			if (user != null) {
				JsonObject item = brief(user);
				item.addProperty("is_auth", Store.num(user, "user_auth_id") > 0 ? 1 : 0);
				list.add(item);
			}
		}
		return Reply.ok(list);
	}

	/** main_status: the number of the user's reports not yet seen. */
	private static JsonObject mainStatus(Request req) {
		int id = Store.num(user(req.num("userid")), "userid");
		int unseen = 0;
		for (JsonElement e : ApiServer.store().table("reports")) {
			JsonObject report = e.getAsJsonObject();
			if (Store.num(report, "userid") == id && Store.num(report, "seen") == 0) {
				unseen++;
			}
		}
		JsonObject data = new JsonObject();
		data.addProperty("main_status", unseen);
		return Reply.ok(data);
	}

	private static JsonObject level(Request req) {
		JsonObject user = user(req.num("userid"));
		JsonObject data = new JsonObject();
		data.addProperty("total_score", Store.num(user, "total_score"));
		JsonObject level = levelOf(user);
		data.addProperty("exp_lv_id", level.get("exp_lv_id").getAsInt());
		JsonArray list = new JsonArray();
		list.add(level);
		data.add("data", list);
		return Reply.ok(data);
	}

	private static JsonObject nickTime(Request req) {
		return Reply.ok(nickState(user(req.num("userid"))));
	}

	/**
	 * A nickname can be changed once per space (data.json config.nick_change_space seconds) and must
	 * be unused. The app names the user by userid only for a bound third-party login (else 0); then
	 * by username (account or e-mail) and pwd, the plain password.
	 */
	private static JsonObject changeNick(Request req) {
		JsonObject user;
		if (req.num("userid") > 0) {
			user = user(req.num("userid"));
		} else {
			user = findAccount(req.str("username").trim());
			if (user == null || !req.str("pwd").equals(Store.str(user, "password"))) {
				throw new Reply.Refusal(3, "账号或密码错误");
			}
		}
		String nickname = req.str("nickname").trim();
		if (nickname.length() == 0 || nickname.length() > 16) {
			throw new Reply.Refusal(6, "昵称长度不正确");
		}
		JsonObject other = ApiServer.store().find("users", "nickname", nickname);
		if (other != null && other != user) {
			throw new Reply.Refusal(10, "昵称已被使用");
		}
		if (nickState(user).get("start_time").getAsLong() != 0) {
			throw new Reply.Refusal(16, "修改昵称太频繁");
		}
		user.addProperty("nickname", nickname);
		user.addProperty("nick_time", Store.now());
		JsonObject data = nickState(user);
		data.addProperty("nickname", nickname);
		return Reply.ok(data);
	}

	/** start_time: when the nickname was last changed, while that still blocks a change; else 0. */
	private static JsonObject nickState(JsonObject user) {
		long space = Store.num(ApiServer.store().config(), "nick_change_space");
		long changed = user.has("nick_time") ? user.get("nick_time").getAsLong() : 0;
		JsonObject data = new JsonObject();
		data.addProperty("start_time", changed + space > Store.now() ? changed : 0);
		data.addProperty("space", space);
		return data;
	}

	/** id is the chosen label (1, 4 male; 2, 3 female; others unknown), or sex is given directly. */
	private static JsonObject setSex(Request req) {
		JsonObject user = user(req.num("userid"));
		if (req.has("id")) {
			int label = req.num("id");
			user.addProperty("label_id", label);
			user.addProperty("sex", label == 1 || label == 4 ? 1 : label == 2 || label == 3 ? 2 : 0);
		} else {
			user.addProperty("sex", req.num("sex"));
		}
		return Reply.ok(label(user));
	}

	private static JsonObject label(JsonObject user) {
		JsonObject data = new JsonObject();
		data.addProperty("label_id", Store.num(user, "label_id"));
		data.addProperty("sex", Store.num(user, "sex"));
		return data;
	}

	/** birthday as epoch seconds of local midnight (0 when unset); stored as yyyy-MM-dd. */
	private static JsonObject birthday(Request req) {
		String birthday = Store.str(user(req.num("userid")), "birthday");
		JsonObject data = new JsonObject();
		data.addProperty("birthday", birthday.length() == 0 ? 0
				: LocalDate.parse(birthday).atStartOfDay(ZoneId.systemDefault()).toEpochSecond());
		return Reply.ok(data);
	}

	/** birthday: epoch seconds, as the app's date picker sends it; a future date is refused. */
	private static JsonObject setBirthday(Request req) {
		JsonObject user = user(req.num("userid"));
		long seconds;
		try {
			seconds = Long.parseLong(req.str("birthday").trim());
		} catch (NumberFormatException e) {
			throw new Reply.Refusal(6, "生日格式不正确");
		}
		if (seconds > Store.now()) {
			throw new Reply.Refusal(6, "生日不能晚于今天");
		}
		user.addProperty("birthday", Instant.ofEpochSecond(seconds).atZone(ZoneId.systemDefault()).toLocalDate().toString());
		return birthday(req);
	}

	private static JsonObject signature(Request req) {
		JsonObject data = new JsonObject();
		data.addProperty("content", Store.str(user(req.num("userid")), "signature"));
		return Reply.ok(data);
	}

	private static JsonObject setSignature(Request req) {
		String content = req.str("content");
		if (content.length() > 60) {
			throw new Reply.Refusal(6, "签名太长");
		}
		user(req.num("userid")).addProperty("signature", content);
		return signature(req);
	}

	/** Keeps the uploaded picture; the user's head then points at it (served under /img/). */
	private static JsonObject uploadHead(Request req) {
		JsonObject user = user(req.num("userid"));
		byte[] image = req.file("userhead");
		if (image == null || image.length == 0) {
			throw new Reply.Refusal(6, "没有图片");
		}
		String path = "head/" + Store.num(user, "userid") + "_" + Store.now() + ".jpg";
		ApiServer.store().putUpload(path, image);
		user.addProperty("head", path);
		JsonObject data = new JsonObject();
		data.addProperty("name", ApiServer.image(path));
		data.addProperty("head", ApiServer.image(path));
		return Reply.ok(data);
	}

	// ---- helpers ----

	/** The user data the app keeps after login (see UserInfo2). */
	static JsonObject loginData(JsonObject user) {
		int id = Store.num(user, "userid");
		JsonObject data = brief(user);
		data.addProperty("uid", id);
		data.addProperty("face", ApiServer.image(Store.str(user, "head")));
		data.addProperty("sex", Store.num(user, "sex"));
		data.addProperty("vip", Store.num(user, "vip"));
		// amount is the user's public number (the app keeps it as user.djc_id and shows it as the ID)
		data.addProperty("amount", id);
		data.addProperty("coins", Store.num(user, "coins"));
		data.addProperty("login_ident", Store.str(user, "login_ident"));
		data.addProperty("token", Store.str(user, "login_ident"));
		data.addProperty("level_icon_url", "");
		data.addProperty("email", Store.str(user, "email"));
		data.addProperty("mobile", Store.str(user, "mobile"));
		data.addProperty("birthday", Store.str(user, "birthday"));
		data.add("city", user.get("city"));
		data.addProperty("work_num", ApiServer.store().count("posts", "userid", id));
		return data;
	}

	/** userid, username, nickname, head, user_auth_url. */
	static JsonObject brief(JsonObject user) {
		JsonObject data = new JsonObject();
		data.addProperty("userid", Store.num(user, "userid"));
		data.addProperty("username", Store.str(user, "username"));
		data.addProperty("nickname", Store.str(user, "nickname"));
		data.addProperty("head", ApiServer.image(Store.str(user, "head")));
		data.addProperty("user_auth_url", ApiServer.image(Store.str(user, "user_auth_url")));
		return data;
	}

	/** The user with this id; refused with code 2 when there is none. */
	static JsonObject user(int userid) {
		JsonObject user = ApiServer.store().find("users", "userid", userid);
		if (user == null) {
			throw new Reply.Refusal(2, "用户不存在");
		}
		return user;
	}

	/** The level reached with the user's exp (data.json config.levels), with the next level. */
	static JsonObject levelOf(JsonObject user) {
		int exp = Store.num(user, "exp");
		JsonArray levels = ApiServer.store().config().getAsJsonArray("levels");
		JsonObject current = levels.get(0).getAsJsonObject();
		JsonObject next = null;
		for (JsonElement e : levels) {
			JsonObject level = e.getAsJsonObject();
			if (Store.num(level, "exp") <= exp) {
				current = level;
			} else if (next == null) {
				next = level;
			}
		}
		JsonObject data = new JsonObject();
		data.addProperty("exp_lv_id", Store.num(current, "exp_lv_id"));
		data.addProperty("exp_lv_title", Store.str(current, "exp_lv_title"));
		data.addProperty("cur_exp", Store.num(current, "exp"));
		data.addProperty("exp_next", exp - Store.num(current, "exp"));
		data.addProperty("next_exp", next == null ? 0 : Store.num(next, "exp"));
		data.addProperty("next_title", next == null ? "" : Store.str(next, "exp_lv_title"));
		data.addProperty("next_reward", next == null ? "" : Store.str(next, "reward"));
		return data;
	}

	private static boolean follows(int userid, int target) {
		for (JsonElement e : ApiServer.store().table("follows")) {
			JsonObject f = e.getAsJsonObject();
			if (Store.num(f, "userid") == userid && Store.num(f, "target_id") == target) {
				return true;
			}
		}
		return false;
	}

	/** The books of these tables whose author is the user (author_userid). */
	private static JsonArray works(int userid, String... tables) {
		JsonArray list = new JsonArray();
		for (String table : tables) {
			for (JsonElement e : ApiServer.store().table(table)) {
				if (Store.num(e.getAsJsonObject(), "author_userid") == userid) {
					list.add(MineApi.bookItem(e.getAsJsonObject()));
				}
			}
		}
		return list;
	}

	/** The books of the user's shelf entries of one kind ("collects" rows: userid, bookid, kind). */
	private static JsonArray collects(int userid, String kind) {
		JsonArray list = new JsonArray();
		for (JsonElement e : ApiServer.store().table("collects")) {
			JsonObject c = e.getAsJsonObject();
			JsonObject book = MineApi.book(Store.num(c, "bookid"));
			if (Store.num(c, "userid") == userid && kind.equals(Store.str(c, "kind")) && book != null) {
				list.add(MineApi.bookItem(book));
			}
		}
		return list;
	}

	/**
	 * An invite code (the inviter's userid or account name) entered by a user: once per user, not
	 * the user's own; the inviter gets points (table invites {userid, inviter, time}).
	 */
	private static JsonObject inviteCode(Request req) {
		JsonObject user = user(req.num("userid"));
		String code = req.str("code").trim();
		JsonObject inviter = code.matches("\\d+") ? ApiServer.store().find("users", "userid", code) : null;
		if (inviter == null) {
			inviter = findAccount(code);
		}
		if (inviter == null || inviter == user) {
			throw new Reply.Refusal(6, "邀请码无效");
		}
		if (ApiServer.store().find("invites", "userid", Store.num(user, "userid")) != null) {
			throw new Reply.Refusal(10, "已经填写过邀请码");
		}
		JsonObject row = new JsonObject();
		row.addProperty("userid", Store.num(user, "userid"));
		row.addProperty("inviter", Store.num(inviter, "userid"));
		row.addProperty("time", Store.now());
		ApiServer.store().table("invites").add(row);
		MineApi.addScore(inviter, 10, "邀请好友");
		return Reply.ok(new JsonPrimitive("邀请成功"));
	}

	/** A user by account name, mobile number or e-mail address, or null. */
	private static JsonObject findAccount(String account) {
		if (account.length() == 0) {
			return null;
		}
		Store store = ApiServer.store();
		JsonObject user = store.find("users", "username", account);
		if (user == null) {
			user = store.find("users", "mobile", account);
		}
		if (user == null) {
			user = store.find("users", "email", account);
		}
		return user;
	}

	/** The mobile number of an SMS request (the app uses several names); refused unless digits. */
	private static String mobile(Request req) {
		String mobile = req.str("mobile", "phone_num", "account").trim();
		if (!mobile.matches("[0-9]{5,20}")) {
			throw new Reply.Refusal(6, "手机号格式不正确");
		}
		return mobile;
	}

	/** A password as the app sends it (CryptoUtils2), decrypted; refused when it does not decrypt. */
	private static String password(Request req, String... names) {
		String plain = CryptoUtils2.decrypt(req.str(names));
		if (plain == null || plain.trim().length() < 6) {
			throw new Reply.Refusal(6, "密码格式不正确");
		}
		return plain.trim();
	}
}
