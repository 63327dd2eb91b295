// Part of the stand-in for the app's backend (see ApiServer): private chat. It stands in for the IM
// service the app's chat SDK talks to (the SDK stand-in io.rong.imlib.RongIMClient calls controller
// Im), and answers User/check_chat_user, which issues a user's IM token (is_user=1) or checks that a
// chat partner exists (is_user=0). A token is the userid with a keyed hash of it, so a token the app
// kept stays good after the server restarts. Tables: im_messages {id, from, to,
// type (1 private, 6 system), content, sent_time, received_time (ms), read}; im_cleared {userid,
// target_id, type, before_id} (messages up to before_id deleted for userid); im_removed {userid,
// target_id, type, after_id} (conversation off the list until a newer message); im_blacklist
// {userid, target_id} (target's messages to userid are refused with code 405).
package cn.qualelor.cartoon.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

final class ImApi implements ApiServer.Area {

	/** The key of the tokens' hash; the tokens exist only between the app and this server. */
	private static final String TOKEN_KEY = "cartoon-local-im";
	/** The code the chat SDK reads as "refused by the receiver's blacklist". */
	private static final int BLACKLISTED = 405;

	@Override
	public void register(ApiServer.Routes r) {
		r.on("User", "check_chat_user", ImApi::checkChatUser);
		r.on("Im", "connect", ImApi::connect);
		r.on("Im", "send", ImApi::send);
		r.on("Im", "pull", ImApi::pull);
		r.on("Im", "history", ImApi::history);
		r.on("Im", "clear", ImApi::clear);
		r.on("Im", "read", ImApi::read);
		r.on("Im", "conversations", ImApi::conversations);
		r.on("Im", "remove_conversation", ImApi::removeConversation);
		r.on("Im", "unread", ImApi::unread);
		r.on("Im", "blacklist_add", req -> setBlocked(req, true));
		r.on("Im", "blacklist_remove", req -> setBlocked(req, false));
		r.on("Im", "blacklist_status", ImApi::blacklistStatus);
		r.on("Im", "blacklist", ImApi::blacklist);
	}

	/** is_user=1: the user's token for the chat service; is_user=0: the partner (userid) exists. */
	private static JsonObject checkChatUser(Request req) {
		JsonObject user = UserApi.user(req.num("userid"));
		int userid = Store.num(user, "userid");
		JsonObject data = new JsonObject();
		data.addProperty("userid", String.valueOf(userid));
		if (req.num("is_user") == 1) {
			data.addProperty("appKey", "local");
			data.addProperty("token", userid + "." + sign(userid));
		}
		return Reply.ok(data);
	}

	private static JsonObject connect(Request req) {
		int me = me(req);
		int last = 0;
		for (JsonObject m : rows("im_messages")) {
			if (Store.num(m, "to") == me) {
				last = Math.max(last, Store.num(m, "id"));
			}
		}
		JsonObject data = new JsonObject();
		data.addProperty("userid", String.valueOf(me));
		data.addProperty("last_id", last);
		return Reply.ok(data);
	}

	private static JsonObject send(Request req) {
		int me = me(req);
		int to = Store.num(UserApi.user(req.num("target_id")), "userid");
		String content = req.str("content");
		if (content.trim().isEmpty()) {
			throw new Reply.Refusal(6, "不能发送空白消息");
		}
		if (blocked(to, me)) {
			throw new Reply.Refusal(BLACKLISTED, "对方已拒收你的消息");
		}
		JsonObject m = new JsonObject();
		m.addProperty("id", ApiServer.store().nextId("im_messages", "id"));
		m.addProperty("from", me);
		m.addProperty("to", to);
		m.addProperty("type", type(req));
		m.addProperty("content", content);
		m.addProperty("sent_time", System.currentTimeMillis());
		m.addProperty("received_time", 0L);
		m.addProperty("read", 0);
		ApiServer.store().table("im_messages").add(m);
		return Reply.ok(view(m, me));
	}

	/** The messages to this user newer than id after, marked received. */
	private static JsonObject pull(Request req) {
		int me = me(req);
		int after = req.num("after");
		JsonArray list = new JsonArray();
		for (JsonObject m : rows("im_messages")) {
			if (Store.num(m, "to") == me && Store.num(m, "id") > after) {
				if (m.get("received_time").getAsLong() == 0) {
					m.addProperty("received_time", System.currentTimeMillis());
				}
				list.add(view(m, me));
			}
		}
		return Reply.ok(list);
	}

	/** The conversation's messages before before_id / before_time (absent or <= 0: none), newest first. */
	private static JsonObject history(Request req) {
		int me = me(req);
		int peer = req.num("target_id");
		int beforeId = req.num("before_id");
		long beforeTime = req.has("before_time") ? Long.parseLong(req.str("before_time")) : 0;
		int count = req.num("count") > 0 ? req.num("count") : 20;
		List<JsonObject> messages = conversation(me, peer, type(req));
		JsonArray list = new JsonArray();
		for (int i = messages.size() - 1; i >= 0 && list.size() < count; i--) {
			JsonObject m = messages.get(i);
			if ((beforeId <= 0 || Store.num(m, "id") < beforeId)
					&& (beforeTime <= 0 || m.get("sent_time").getAsLong() < beforeTime)) {
				list.add(view(m, me));
			}
		}
		return Reply.ok(list);
	}

	/** Deletes this user's copy of the conversation's messages sent up to before_time (absent or 0: all). */
	private static JsonObject clear(Request req) {
		int me = me(req);
		int peer = req.num("target_id");
		int type = type(req);
		long beforeTime = req.has("before_time") ? Long.parseLong(req.str("before_time")) : 0;
		int upTo = 0;
		for (JsonObject m : conversation(me, peer, type)) {
			if (beforeTime <= 0 || m.get("sent_time").getAsLong() <= beforeTime) {
				upTo = Math.max(upTo, Store.num(m, "id"));
			}
		}
		if (upTo > 0) {
			mark("im_cleared", me, peer, type).addProperty("before_id", upTo);
		}
		return Reply.ok();
	}

	private static JsonObject read(Request req) {
		int me = me(req);
		for (JsonObject m : conversation(me, req.num("target_id"), type(req))) {
			if (Store.num(m, "to") == me) {
				m.addProperty("read", 1);
			}
		}
		return Reply.ok();
	}

	/** The user's conversations, the latest first: partner, latest message, its times, unread count. */
	private static JsonObject conversations(Request req) {
		int me = me(req);
		Map<String, JsonObject> latest = new LinkedHashMap<String, JsonObject>();
		Map<String, Integer> unread = new LinkedHashMap<String, Integer>();
		for (JsonObject m : listed(me)) {
			String key = peer(m, me) + "/" + Store.num(m, "type");
			latest.put(key, m);
			int n = unread.containsKey(key) ? unread.get(key) : 0;
			unread.put(key, n + (Store.num(m, "to") == me && Store.num(m, "read") == 0 ? 1 : 0));
		}
		List<String> keys = new ArrayList<String>(latest.keySet());
		keys.sort((a, b) -> Store.num(latest.get(b), "id") - Store.num(latest.get(a), "id"));
		JsonArray list = new JsonArray();
		for (String key : keys) {
			JsonObject row = view(latest.get(key), me);
			row.addProperty("unread", unread.get(key));
			list.add(row);
		}
		return Reply.ok(list);
	}

	private static JsonObject removeConversation(Request req) {
		int me = me(req);
		int peer = req.num("target_id");
		int type = type(req);
		int upTo = 0;
		for (JsonObject m : conversation(me, peer, type)) {
			upTo = Math.max(upTo, Store.num(m, "id"));
		}
		mark("im_removed", me, peer, type).addProperty("after_id", upTo);
		return Reply.ok();
	}

	private static JsonObject unread(Request req) {
		int me = me(req);
		int count = 0;
		for (JsonObject m : listed(me)) {
			if (Store.num(m, "to") == me && Store.num(m, "read") == 0) {
				count++;
			}
		}
		JsonObject data = new JsonObject();
		data.addProperty("count", count);
		return Reply.ok(data);
	}

	private static JsonObject setBlocked(Request req, boolean block) {
		int me = me(req);
		int target = Store.num(UserApi.user(req.num("target_id")), "userid");
		JsonArray table = ApiServer.store().table("im_blacklist");
		JsonObject row = blacklistRow(me, target);
		if (block && row == null) {
			row = new JsonObject();
			row.addProperty("userid", me);
			row.addProperty("target_id", target);
			table.add(row);
		} else if (!block && row != null) {
			table.remove(row);
		}
		return Reply.ok();
	}

	private static JsonObject blacklistStatus(Request req) {
		JsonObject data = new JsonObject();
		data.addProperty("blocked", blocked(me(req), req.num("target_id")) ? 1 : 0);
		return Reply.ok(data);
	}

	private static JsonObject blacklist(Request req) {
		int me = me(req);
		JsonArray ids = new JsonArray();
		for (JsonObject row : rows("im_blacklist")) {
			if (Store.num(row, "userid") == me) {
				ids.add(String.valueOf(Store.num(row, "target_id")));
			}
		}
		return Reply.ok(ids);
	}

	// ---- helpers ----

	/** The user whose IM token the request carries; refused with code 3 for an unknown token. */
	private static int me(Request req) {
		String token = req.str("token");
		int dot = token.indexOf('.');
		if (dot > 0) {
			try {
				int userid = Integer.parseInt(token.substring(0, dot));
				if (token.substring(dot + 1).equals(sign(userid)) && ApiServer.store().find("users", "userid", userid) != null) {
					return userid;
				}
			} catch (NumberFormatException e) {
				// not a token of this server
			}
		}
		throw new Reply.Refusal(3, "token 无效");
	}

	/** The keyed hash of a user's token (HMAC-SHA256, hex). */
	private static String sign(int userid) {
		try {
			Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(new SecretKeySpec(TOKEN_KEY.getBytes("UTF-8"), "HmacSHA256"));
			return String.format("%064x", new BigInteger(1, mac.doFinal(String.valueOf(userid).getBytes("UTF-8"))));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static int type(Request req) {
		return req.num("type") > 0 ? req.num("type") : 1;
	}

	private static List<JsonObject> rows(String table) {
		List<JsonObject> out = new ArrayList<JsonObject>();
		for (JsonElement e : ApiServer.store().table(table)) {
			out.add(e.getAsJsonObject());
		}
		return out;
	}

	private static int peer(JsonObject m, int me) {
		return Store.num(m, "from") == me ? Store.num(m, "to") : Store.num(m, "from");
	}

	/** The row of this user's mark on a conversation (im_cleared / im_removed), made when absent. */
	private static JsonObject mark(String table, int me, int peer, int type) {
		for (JsonObject row : rows(table)) {
			if (Store.num(row, "userid") == me && Store.num(row, "target_id") == peer && Store.num(row, "type") == type) {
				return row;
			}
		}
		JsonObject row = new JsonObject();
		row.addProperty("userid", me);
		row.addProperty("target_id", peer);
		row.addProperty("type", type);
		ApiServer.store().table(table).add(row);
		return row;
	}

	/** The mark's value, or 0 when this user has none on the conversation. */
	private static int markValue(String table, String field, int me, int peer, int type) {
		for (JsonObject row : rows(table)) {
			if (Store.num(row, "userid") == me && Store.num(row, "target_id") == peer && Store.num(row, "type") == type) {
				return Store.num(row, field);
			}
		}
		return 0;
	}

	/** The messages between me and peer that I have not deleted, oldest first. */
	private static List<JsonObject> conversation(int me, int peer, int type) {
		int cleared = markValue("im_cleared", "before_id", me, peer, type);
		List<JsonObject> out = new ArrayList<JsonObject>();
		for (JsonObject m : rows("im_messages")) {
			if (Store.num(m, "type") == type && Store.num(m, "id") > cleared
					&& ((Store.num(m, "from") == me && Store.num(m, "to") == peer)
							|| (Store.num(m, "from") == peer && Store.num(m, "to") == me))) {
				out.add(m);
			}
		}
		return out;
	}

	/** My messages of the conversations on my list (not deleted, newer than a removal), oldest first. */
	private static List<JsonObject> listed(int me) {
		List<JsonObject> out = new ArrayList<JsonObject>();
		for (JsonObject m : rows("im_messages")) {
			if (Store.num(m, "from") != me && Store.num(m, "to") != me) {
				continue;
			}
			int peer = peer(m, me);
			int type = Store.num(m, "type");
			if (Store.num(m, "id") > markValue("im_cleared", "before_id", me, peer, type)
					&& hasNewer(me, peer, type, markValue("im_removed", "after_id", me, peer, type))) {
				out.add(m);
			}
		}
		return out;
	}

	private static boolean hasNewer(int me, int peer, int type, int afterId) {
		for (JsonObject m : conversation(me, peer, type)) {
			if (Store.num(m, "id") > afterId) {
				return true;
			}
		}
		return false;
	}

	private static JsonObject blacklistRow(int userid, int target) {
		for (JsonObject row : rows("im_blacklist")) {
			if (Store.num(row, "userid") == userid && Store.num(row, "target_id") == target) {
				return row;
			}
		}
		return null;
	}

	/** True when userid has target on the blacklist. */
	private static boolean blocked(int userid, int target) {
		return blacklistRow(userid, target) != null;
	}

	/** A message as this user sees it: target_id is the partner. */
	private static JsonObject view(JsonObject m, int me) {
		JsonObject o = new JsonObject();
		o.addProperty("id", Store.num(m, "id"));
		o.addProperty("from", String.valueOf(Store.num(m, "from")));
		o.addProperty("target_id", String.valueOf(peer(m, me)));
		o.addProperty("type", Store.num(m, "type"));
		o.addProperty("content", Store.str(m, "content"));
		o.addProperty("sent_time", m.get("sent_time").getAsLong());
		o.addProperty("received_time", m.get("received_time").getAsLong());
		return o;
	}
}
