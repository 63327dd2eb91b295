// Part of the stand-in for the app's backend (see ApiServer): paying - the recharge screen's
// choices and notice (Pay/pay_goods, pay_connect_string), recharge orders (Pay/create_pay_order)
// and their completion (Pay/buy_end: coins only for an order that its payment service has marked
// paid; no payment service answers here, so only a test can mark one), the balance (Pay/
// user_balance, user_assets, coin_info), the download screens' pay dialog (pay_dialog_info),
// rewarding a book with props from the shop (Pay/prepare_pay, confirm_pay; props_list) or from the
// backpack (Pay/get_user_give_items_list, V3_1_0/Pay/confirm_pay), a book's gift list
// (Pay/user_give_list), the coin bills and a bill's detail (Pay/bill, user_coin_log_detail) and the
// limited-time coin log (Pay/get_user_coin_limit_log).
// Tables: pay_orders {id (from 500001), preid, order, userid, money (fen), coin, reward, pay_type,
// pos, time, paid (set by the payment service), done, done_time}, user_props {id, userid,
// goods_id, count, createtime, end_time} (the backpack), limit_coin_logs {userid, title, coin,
// endtime}; coin_spends {id, userid, bookid, coin, time[, goods_name, goods_count]} (rows of other
// areas get an id here when a bill needs one); read: config.recharge_goods, config.props,
// config.pay_connect, users, auto_unlock, comics, strips, novels; writes score_records for props
// paid in points and fans_medals (a reward activates the giver's medal of the book for 30 days).
package cn.qualelor.cartoon.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

final class PayApi implements ApiServer.Area {

	private static final int FIRST_ORDER = 500001;
	private static final int PAGE = 10;
	private static final long LIMIT_SECONDS = 30L * 24 * 3600;
	private static final int MAX_PROPS = 99;
	private static final String MEDAL_TITLE = "初级粉丝";
	private static final int MEDAL_EXP = 500;

	@Override
	public void register(ApiServer.Routes r) {
		r.on("Pay", "pay_goods", req -> ApiServer.dispatch(req, "/app/Pay/goods_change"));
		r.on("Pay", "pay_connect_string", req -> Reply.ok(new JsonPrimitive(Store.str(ApiServer.store().config(), "pay_connect"))));
		r.on("Pay", "create_pay_order", PayApi::createOrder);
		r.on("Pay", "buy_end", PayApi::buyEnd);
		r.on("Pay", "user_balance", req -> ApiServer.dispatch(req, "/app/Pay/recharge"));
		r.on("Pay", "user_assets", req -> ApiServer.dispatch(req, "/app/Pay/recharge"));
		r.on("Pay", "coin_info", req -> ApiServer.dispatch(req, "/app/Pay/recharge"));
		r.on("Pay", "pay_dialog_info", PayApi::payDialogInfo);
		r.on("Pay", "props_list", req -> Reply.ok(ApiServer.store().config().getAsJsonArray("props")));
		r.on("Pay", "prepare_pay", req -> ApiServer.dispatch(req, "/app/Pay/get_pay_ident"));
		r.on("Pay", "confirm_pay", req -> reward(req, false));
		r.on("V3_1_0/Pay", "confirm_pay", req -> reward(req, true));
		r.on("Pay", "get_user_give_items_list", PayApi::backpack);
		r.on("Pay", "user_give_list", PayApi::giveList);
		r.on("Pay", "bill", PayApi::bill);
		r.on("Pay", "user_coin_log_detail", PayApi::billDetail);
		r.on("Pay", "get_user_coin_limit_log", PayApi::limitLog);
	}

	// ---- recharge ----

	/**
	 * A recharge order of buy_count fen with pay_type (1 Alipay, 2 WeChat, 4 QQ, 3 Huawei): the coins
	 * of the recharge choice of that price and its reward, else one coin a fen. data = PayData{pay_type,
	 * preid, order, extra (what the payment SDKs are handed)}.
	 */
	private static JsonObject createOrder(Request req) {
		JsonObject user = MineApi.user(req);
		int money = req.num("buy_count");
		if (money <= 0) {
			throw new Reply.Refusal(6, "请输入正确的充值金额");
		}
		int coin = money;
		int reward = 0;
		for (JsonElement g : ApiServer.store().config().getAsJsonArray("recharge_goods")) {
			if (Store.num(g.getAsJsonObject(), "price") == money) {
				coin = Store.num(g.getAsJsonObject(), "coin");
				reward = Store.num(g.getAsJsonObject(), "recharge_reward");
			}
		}
		int id = Math.max(FIRST_ORDER, ApiServer.store().nextId("pay_orders", "id"));
		JsonObject order = new JsonObject();
		order.addProperty("id", id);
		order.addProperty("preid", String.valueOf(id));
		order.addProperty("order", "QC" + Store.now() + id);
		order.addProperty("userid", Store.num(user, "userid"));
		order.addProperty("money", money);
		order.addProperty("coin", coin);
		order.addProperty("reward", reward);
		order.addProperty("pay_type", req.num("pay_type"));
		order.addProperty("pos", req.num("pos"));
		order.addProperty("time", Store.now());
		order.addProperty("paid", 0);
		order.addProperty("done", 0);
		ApiServer.store().table("pay_orders").add(order);
		JsonObject extra = new JsonObject();
		String sn = Store.str(order, "order");
		extra.addProperty("extra", "out_trade_no=\"" + sn + "\"&total_fee=\"" + money / 100.0 + "\"&subject=\"" + coin + "虫币\"");
		extra.addProperty("appid", "local");
		extra.addProperty("partnerid", "local");
		extra.addProperty("prepayid", sn);
		extra.addProperty("prepay_id", sn);
		extra.addProperty("out_trade_no", sn);
		extra.addProperty("noncestr", String.valueOf(id));
		extra.addProperty("timestamp", String.valueOf(Store.now()));
		extra.addProperty("package", "Sign=WXPay");
		JsonObject data = new JsonObject();
		data.addProperty("pay_type", req.num("pay_type"));
		data.addProperty("preid", String.valueOf(id));
		data.addProperty("order", sn);
		data.add("extra", extra);
		return Reply.ok(data);
	}

	/**
	 * The app reports a recharge done (preid, order): coins (and the reward, as limited-time coins)
	 * are credited once, and only when the payment service marked the order paid; data{cur_coin}.
	 * Unpaid: code 13; unknown or already credited: code 53 (the app then drops its retry record).
	 */
	private static JsonObject buyEnd(Request req) {
		JsonObject user = MineApi.user(req);
		JsonObject order = null;
		for (JsonObject o : MineApi.rows("pay_orders", "userid", Store.num(user, "userid"))) {
			if (Store.str(o, "preid").equals(req.str("preid")) || Store.str(o, "order").equals(req.str("order"))) {
				order = o;
			}
		}
		if (order == null || Store.num(order, "done") == 1) {
			throw new Reply.Refusal(53, "订单不存在或已处理");
		}
		if (Store.num(order, "paid") != 1) {
			throw new Reply.Refusal(13, "订单未支付");
		}
		order.addProperty("done", 1);
		order.addProperty("done_time", Store.now());
		user.addProperty("coins", Store.num(user, "coins") + Store.num(order, "coin"));
		int reward = Store.num(order, "reward");
		if (reward > 0) {
			user.addProperty("limit_coin", Store.num(user, "limit_coin") + reward);
			JsonObject log = new JsonObject();
			log.addProperty("userid", Store.num(user, "userid"));
			log.addProperty("title", "充值赠送");
			log.addProperty("coin", reward);
			log.addProperty("endtime", Store.now() + LIMIT_SECONDS);
			ApiServer.store().table("limit_coin_logs").add(log);
		}
		JsonObject data = new JsonObject();
		data.addProperty("cur_coin", String.valueOf(Store.num(user, "coins")));
		return Reply.ok(data);
	}

	/** data{curtime, list:[{title, coin, endtime}]}: the user's limited-time coins not yet expired, newest first. */
	private static JsonObject limitLog(Request req) {
		List<JsonObject> rows = MineApi.rows("limit_coin_logs", "userid", Store.num(MineApi.user(req), "userid"));
		Collections.reverse(rows);
		JsonArray list = new JsonArray();
		for (JsonObject row : rows) {
			if (row.get("endtime").getAsLong() > Store.now()) {
				list.add(row);
			}
		}
		JsonObject data = new JsonObject();
		data.addProperty("curtime", Store.now());
		data.add("list", list);
		return Reply.ok(data);
	}

	/**
	 * What the download screens' pay dialogs need for book cid (they add up the chapter prices
	 * themselves): data = pop_data{coin, limit_coin, price 0, discount 1, discount_sale 0, is_auto
	 * (auto-unlock on for the book), cur_tt, charge_end 0}.
	 */
	private static JsonObject payDialogInfo(Request req) {
		JsonObject user = MineApi.user(req);
		int auto = 0;
		for (JsonObject row : MineApi.rows("auto_unlock", "userid", Store.num(user, "userid"))) {
			if (Store.num(row, "bookid") == req.num("cid", "bookid")) {
				auto = 1;
			}
		}
		JsonObject data = new JsonObject();
		data.addProperty("coin", Store.num(user, "coins"));
		data.addProperty("limit_coin", Store.num(user, "limit_coin"));
		data.addProperty("price", 0);
		data.addProperty("discount", 1);
		data.addProperty("discount_sale", 0);
		data.addProperty("is_auto", auto);
		data.addProperty("cur_tt", Store.now());
		data.addProperty("charge_end", 0);
		return Reply.ok(data);
	}

	// ---- props ----

	private static JsonObject prop(int goodsId) {
		for (JsonElement p : ApiServer.store().config().getAsJsonArray("props")) {
			if (Store.num(p.getAsJsonObject(), "goods_id") == goodsId) {
				return p.getAsJsonObject();
			}
		}
		throw new Reply.Refusal(2, "道具不存在");
	}

	/** The user's backpack: data{time, data:[PropsInfo with id (the backpack item), count, createtime, end_time]}. */
	private static JsonObject backpack(Request req) {
		int userid = Store.num(MineApi.user(req), "userid");
		JsonArray list = new JsonArray();
		for (JsonObject row : MineApi.rows("user_props", "userid", userid)) {
			if (Store.num(row, "count") > 0 && row.get("end_time").getAsLong() > Store.now()) {
				JsonObject item = prop(Store.num(row, "goods_id")).deepCopy();
				item.addProperty("id", Store.num(row, "id"));
				item.addProperty("count", Store.num(row, "count"));
				item.addProperty("createtime", Store.str(row, "createtime"));
				item.addProperty("end_time", Store.str(row, "end_time"));
				list.add(item);
			}
		}
		JsonObject data = new JsonObject();
		data.addProperty("time", Store.now());
		data.add("data", list);
		return Reply.ok(data);
	}

	/**
	 * Rewards book book_id with buy_count props: en_secrt (encrypted {pay_ident}), goods_id
	 * = a prop of the shop, paid in coins (limited-time coins first; consume_type 0) or points
	 * (consume_type 1), or, from the backpack, goods_id = the backpack item. The gift goes to
	 * coin_spends (the book's gift list and fans' ranking). Too few coins, points or props: code 1.
	 */
	private static JsonObject reward(Request req, boolean fromBackpack) {
		JsonObject user = MineApi.user(req);
		int userid = Store.num(user, "userid");
		ReaderApi.takeIdent(userid, Store.str(Secrets.open(req.str("en_secrt")).json, "pay_ident"));
		int bookid = req.num("book_id");
		if (bookName(bookid).isEmpty()) {
			throw new Reply.Refusal(2, "作品不存在");
		}
		int count = req.num("buy_count");
		if (count <= 0 || count > MAX_PROPS) {
			throw new Reply.Refusal(6, "一次最多打赏" + MAX_PROPS + "个道具");
		}
		JsonObject prop;
		int coins = 0;
		if (fromBackpack) {
			JsonObject item = null;
			for (JsonObject row : MineApi.rows("user_props", "userid", userid)) {
				if (Store.num(row, "id") == req.num("goods_id") && row.get("end_time").getAsLong() > Store.now()) {
					item = row;
				}
			}
			if (item == null) {
				throw new Reply.Refusal(2, "道具不存在");
			}
			if (Store.num(item, "count") < count) {
				throw new Reply.Refusal(1, "道具数量不足");
			}
			item.addProperty("count", Store.num(item, "count") - count);
			prop = prop(Store.num(item, "goods_id"));
		} else {
			prop = prop(req.num("goods_id"));
			int cost = Store.num(prop, "consume_value") * count;
			if (Store.num(prop, "consume_type") == 1) {
				if (Store.num(user, "total_score") < cost) {
					throw new Reply.Refusal(1, "虫坷垃不足");
				}
				user.addProperty("total_score", Store.num(user, "total_score") - cost);
				JsonObject record = new JsonObject();
				record.addProperty("userid", userid);
				record.addProperty("title", "打赏" + Store.str(prop, "goods_name"));
				record.addProperty("score", -cost);
				record.addProperty("time", Store.now());
				ApiServer.store().table("score_records").add(record);
			} else {
				int limit = Store.num(user, "limit_coin");
				if (limit + Store.num(user, "coins") < cost) {
					throw new Reply.Refusal(1, "虫币不足，请先充值");
				}
				int fromLimit = Math.min(limit, cost);
				user.addProperty("limit_coin", limit - fromLimit);
				user.addProperty("coins", Store.num(user, "coins") - (cost - fromLimit));
				coins = cost;
			}
		}
		JsonObject gift = new JsonObject();
		gift.addProperty("id", nextSpendId());
		gift.addProperty("userid", userid);
		gift.addProperty("bookid", bookid);
		gift.addProperty("coin", coins);
		gift.addProperty("time", Store.now());
		gift.addProperty("goods_name", Store.str(prop, "goods_name"));
		gift.addProperty("goods_count", count);
		ApiServer.store().table("coin_spends").add(gift);
		// the gift activates the user's fan medal of the book: a new one, or a lapsed one renewed
		JsonObject medal = null;
		for (JsonObject m : MineApi.rows("fans_medals", "userid", userid)) {
			if (Store.num(m, "bookid") == bookid) {
				medal = m;
			}
		}
		boolean activated = medal == null || medal.get("endtime").getAsLong() < Store.now();
		if (medal == null) {
			medal = new JsonObject();
			medal.addProperty("id", ApiServer.store().nextId("fans_medals", "id"));
			medal.addProperty("userid", userid);
			medal.addProperty("bookid", bookid);
			String title = bookName(bookid);
			medal.addProperty("fans_name", title.substring(0, Math.min(2, title.length())) + "迷");
			medal.addProperty("cur_title", MEDAL_TITLE);
			medal.addProperty("next_exp", MEDAL_EXP);
			medal.addProperty("is_wear", 0);
			ApiServer.store().table("fans_medals").add(medal);
		}
		medal.addProperty("contribute", Store.num(medal, "contribute") + coins);
		if (activated) {
			medal.addProperty("endtime", Store.now() + LIMIT_SECONDS);
		}
		JsonObject data = new JsonObject();
		data.addProperty("is_activation", activated ? 1 : 0);
		data.addProperty("fans_name", Store.str(medal, "fans_name"));
		data.addProperty("cur_title", Store.str(medal, "cur_title"));
		data.addProperty("get_score", 0);
		data.addProperty("get_coins", 0);
		return Reply.ok(data);
	}

	/**
	 * The props given to book bookid, newest first, from start: data{start, end (start + the rows
	 * given), data:[{nickname, head, goods_name, goods_count, createtime}]}.
	 */
	private static JsonObject giveList(Request req) {
		List<JsonObject> gifts = new ArrayList<JsonObject>();
		for (JsonObject row : MineApi.rows("coin_spends", "bookid", req.num("bookid"))) {
			if (row.has("goods_name")) {
				gifts.add(0, row);
			}
		}
		int start = Math.max(0, req.num("start"));
		JsonArray list = new JsonArray();
		for (int i = start; i < gifts.size() && list.size() < PAGE; i++) {
			JsonObject g = gifts.get(i);
			JsonObject giver = ApiServer.store().find("users", "userid", Store.num(g, "userid"));
			JsonObject item = new JsonObject();
			item.addProperty("nickname", giver == null ? "" : Store.str(giver, "nickname"));
			item.addProperty("head", giver == null ? "" : ApiServer.image(Store.str(giver, "head")));
			item.addProperty("goods_name", Store.str(g, "goods_name"));
			item.addProperty("goods_count", Store.num(g, "goods_count"));
			item.addProperty("createtime", Store.num(g, "time"));
			list.add(item);
		}
		JsonObject data = new JsonObject();
		data.addProperty("start", start);
		data.addProperty("end", start + list.size());
		data.add("data", list);
		return Reply.ok(data);
	}

	// ---- bills ----

	/** Gives the coin_spends rows written without an id (chapter purchases) the next ids. */
	private static int nextSpendId() {
		synchronized (ApiServer.store()) {
			int max = 0;
			for (JsonElement e : ApiServer.store().table("coin_spends")) {
				max = Math.max(max, Store.num(e.getAsJsonObject(), "id"));
			}
			for (JsonElement e : ApiServer.store().table("coin_spends")) {
				if (!e.getAsJsonObject().has("id")) {
					e.getAsJsonObject().addProperty("id", ++max);
				}
			}
			return max + 1;
		}
	}

	/** A bill of the user: {id, title, coin ("-n" spent, "+n" recharged), times}, with order_sn for the detail. */
	private static List<JsonObject> bills(int userid, int type) {
		nextSpendId();
		List<JsonObject> bills = new ArrayList<JsonObject>();
		if (type == 0) {
			for (JsonObject s : MineApi.rows("coin_spends", "userid", userid)) {
				if (Store.num(s, "coin") > 0) {
					String book = "《" + bookName(Store.num(s, "bookid")) + "》";
					bills.add(0, bill(Store.num(s, "id"), s.has("goods_name") ? "打赏" + book + Store.str(s, "goods_name")
							+ "x" + Store.num(s, "goods_count") : "购买" + book + "章节", "-" + Store.num(s, "coin"),
							Store.num(s, "time"), "XF" + Store.num(s, "id")));
				}
			}
		} else {
			for (JsonObject o : MineApi.rows("pay_orders", "userid", userid)) {
				if (Store.num(o, "done") == 1) {
					bills.add(0, bill(Store.num(o, "id"), "充值" + Store.num(o, "money") / 100 + "元",
							"+" + Store.num(o, "coin"), Store.num(o, "done_time"), Store.str(o, "order")));
				}
			}
		}
		return bills;
	}

	private static String bookName(int bookid) {
		for (String table : new String[] { "comics", "strips", "novels" }) {
			JsonObject book = ApiServer.store().find(table, "bookid", bookid);
			if (book != null) {
				return Store.str(book, "title");
			}
		}
		return "";
	}

	private static JsonObject bill(int id, String title, String coin, long times, String sn) {
		JsonObject bill = new JsonObject();
		bill.addProperty("id", id);
		bill.addProperty("title", title);
		bill.addProperty("coin", coin);
		bill.addProperty("times", times);
		bill.addProperty("order_sn", sn);
		return bill;
	}

	/** The user's bills, is_type 0 spent / 1 recharged, newest first from start: data{end (0 on the last page), datas}. */
	private static JsonObject bill(Request req) {
		List<JsonObject> bills = bills(Store.num(MineApi.user(req), "userid"), req.num("is_type"));
		int start = Math.max(0, req.num("start"));
		JsonArray list = new JsonArray();
		for (int i = start; i < bills.size() && list.size() < PAGE; i++) {
			list.add(bills.get(i));
		}
		JsonObject data = new JsonObject();
		data.addProperty("end", start + PAGE < bills.size() ? start + PAGE : 0);
		data.add("datas", list);
		return Reply.ok(data);
	}

	/** The user's bill id: data[{order_sn, description, coin, committime}]; code 2 when it is not theirs. */
	private static JsonObject billDetail(Request req) {
		int userid = Store.num(MineApi.user(req), "userid");
		for (int type = 0; type < 2; type++) {
			for (JsonObject b : bills(userid, type)) {
				if (Store.num(b, "id") == req.num("id")) {
					JsonObject detail = new JsonObject();
					detail.addProperty("order_sn", Store.str(b, "order_sn"));
					detail.addProperty("description", Store.str(b, "title"));
					detail.addProperty("coin", Store.str(b, "coin"));
					detail.addProperty("committime", b.get("times").getAsLong());
					JsonArray data = new JsonArray();
					data.add(detail);
					return Reply.ok(data);
				}
			}
		}
		throw new Reply.Refusal(2, "账单不存在");
	}
}
