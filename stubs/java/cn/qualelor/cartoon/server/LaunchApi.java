// Part of the stand-in for the app's backend (see ApiServer): the launch endpoints of controller
// LogicCommon - host config, image server list, ad exposure limits and statistics, install
// report, splash image, image prefix and the update check (published versions: table app_versions).
package cn.qualelor.cartoon.server;

import cn.qualelor.cartoon.common.CryptoUtils2;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

final class LaunchApi implements ApiServer.Area {

	@Override
	public void register(ApiServer.Routes r) {
		r.on("LogicCommon", "get_host_config", LaunchApi::hostConfig);
		r.on("LogicCommon", "get_server_list", LaunchApi::serverList);
		r.on("LogicCommon", "get_ad_exposure_times", req -> Reply.ok(ApiServer.store().config().get("ad_exposure")));
		r.on("LogicCommon", "upload_advertise_data", LaunchApi::adStatistics);
		r.on("LogicCommon", "gdt_activate", LaunchApi::activate);
		r.on("LogicCommon", "get_guide_image", LaunchApi::guideImage);
		r.on("LogicCommon", "get_share_url", LaunchApi::imagePrefix);
		r.on("LogicCommon", "get_version_user_app", LaunchApi::update);
		r.on("LogicCommon", "app_update", LaunchApi::update);
	}

	/** The app moves all its hosts to data.host: this server. */
	private static JsonObject hostConfig(Request req) {
		JsonObject data = new JsonObject();
		data.addProperty("host", ApiServer.host());
		data.addProperty("upload_host", ApiServer.host());
		data.addProperty("qc_host", ApiServer.host());
		return Reply.ok(data);
	}

	/** Image servers: all of them (is_all=1) or the one asked for; each serves this server's images. */
	private static JsonObject serverList(Request req) {
		int wanted = req.num("src_server_id");
		JsonArray list = new JsonArray();
		for (JsonElement id : ApiServer.store().config().getAsJsonArray("servers")) {
			if (req.num("is_all") == 1 || wanted == 0 || id.getAsInt() == wanted) {
				JsonObject server = new JsonObject();
				server.addProperty("src_id", id.getAsInt());
				server.addProperty("out", ApiServer.imageRoot());
				server.addProperty("cdn", ApiServer.imageRoot());
				list.add(server);
			}
		}
		return Reply.ok(list);
	}

	/** Adds the reported ad impressions and clicks to the counters. */
	private static JsonObject adStatistics(Request req) {
		JsonArray reported;
		try {
			reported = new JsonParser().parse(req.str("advertise_data")).getAsJsonArray();
		} catch (RuntimeException e) {
			throw new Reply.Refusal(6, "参数错误");
		}
		Store store = ApiServer.store();
		for (JsonElement e : reported) {
			JsonObject item = e.getAsJsonObject();
			String key = Store.num(item, "product_id") + "/" + Store.num(item, "merchant_id") + "/"
					+ Store.num(item, "position_id");
			JsonObject row = store.find("ad_statistics", "key", key);
			if (row == null) {
				row = new JsonObject();
				row.addProperty("key", key);
				row.addProperty("number", 0);
				store.table("ad_statistics").add(row);
			}
			row.addProperty("number", Store.num(row, "number") + Store.num(item, "number"));
		}
		return Reply.ok();
	}

	/** The install report: muid is the device id encrypted by the app (CryptoUtils2). */
	private static JsonObject activate(Request req) {
		String device = CryptoUtils2.decrypt(req.str("muid"));
		if (device == null) {
			throw new Reply.Refusal(6, "参数错误");
		}
		Store store = ApiServer.store();
		if (store.find("activations", "device", device) == null) {
			JsonObject row = new JsonObject();
			row.addProperty("device", device);
			row.addProperty("conv_type", req.str("conv_type"));
			row.addProperty("time", Store.now());
			store.table("activations").add(row);
		}
		return Reply.ok();
	}

	/** Splash images: "image" is the first splash, "images" the second; "" when there is none. */
	private static JsonObject guideImage(Request req) {
		JsonArray splash = ApiServer.store().config().getAsJsonArray("splash");
		JsonObject data = new JsonObject();
		String[] slots = { "image", "images" };
		for (int i = 0; i < slots.length; i++) {
			if (i < splash.size()) {
				JsonObject item = splash.get(i).getAsJsonObject().deepCopy();
				item.addProperty("thumb", ApiServer.image(Store.str(item, "thumb")));
				data.add(slots[i], item);
			} else {
				data.addProperty(slots[i], "");
			}
		}
		return Reply.ok(data);
	}

	/** The prefix the reader puts before page image paths. */
	private static JsonObject imagePrefix(Request req) {
		JsonObject data = new JsonObject();
		data.addProperty("url", ApiServer.imageRoot());
		return Reply.ok(data);
	}

	/**
	 * The published versions (app_versions, in the order published) newer than the app's version
	 * code, newest first; an empty list means "no update".
	 */
	private static JsonObject update(Request req) {
		JsonArray published = ApiServer.store().table("app_versions");
		JsonArray newer = new JsonArray();
		for (int i = published.size() - 1; i >= 0; i--) {
			if (Store.num(published.get(i).getAsJsonObject(), "version_code") > req.num("version")) {
				newer.add(published.get(i));
			}
		}
		return Reply.ok(newer);
	}
}
