/*
 * Loads one page of a user's posts. execute calls onStart first, then GETs the list of targetId as
 * seen by userId. On success it parses data.data with Gson into SquareNewstInfo and calls onLoaded
 * then onFinished. A non-zero code, a non-object data or a network error calls onCancel instead.
 */
package cn.qualelor.cartoon.request;

import android.content.Context;

import cn.qualelor.cartoon.api2.ApiUrls;
import cn.qualelor.cartoon.bean.SquareNewstInfo;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.http.HttpClient;
import com.http.callback.ResultCallback2;

import java.util.ArrayList;

import okhttp3.Call;

/**
 * 一页帖子：TYPE_MINE 为我的帖子，page 为起点
 */
public class WorksTask {

	public static final int TYPE_MINE = 0;

	private Context context;
	private int userId;
	private int targetId;
	private int type;
	private int page;
	private WorksCallback callback;

	public WorksTask(Context context, int userId, int targetId, int type, int page, WorksCallback callback) {
		this.context = context;
		this.userId = userId;
		this.targetId = targetId;
		this.type = type;
		this.page = page;
		this.callback = callback;
	}

	public void execute() {
		callback.onStart();
		HttpClient.get().url(ApiUrls.USER_WORKS_LIST_URL)
				.addParam("userid", String.valueOf(targetId))
				.addParam("login_userid", String.valueOf(userId))
				.addParam("start", String.valueOf(page))
				.addParam("thid", "0")
				.addParam("type", type == TYPE_MINE ? "user_works_list" : "other_user_works_list")
				.tag(context).build().execute(new ResultCallback2() {
					@Override
					public void onResponse(String response, int id) {
						JsonObject json = new JsonParser().parse(response).getAsJsonObject();
						// Expects the reply to carry "code" and "data"; a non-zero code or a
						// non-object data ends in onCancel, with no onFinished.
						if (json.get("code").getAsInt() != 0 || !json.get("data").isJsonObject()) {
							callback.onCancel();
							return;
						}
						JsonObject data = json.getAsJsonObject("data");
						ArrayList<SquareNewstInfo> list = new Gson().fromJson(data.get("data"),
								new TypeToken<ArrayList<SquareNewstInfo>>() {
								}.getType());
						// total is the size of this page, 0 when Gson returns null; nextPage comes
						// from data's "end".
						callback.onLoaded(list == null ? 0 : list.size(), data.get("end").getAsInt(), list);
						callback.onFinished();
					}

					@Override
					public void onError(Call call, Exception e, int id) {
						callback.onCancel();
					}
				});
	}

	public interface WorksCallback {
		void onStart();

		/**
		 * @param nextPage 下一页的起点
		 */
		void onLoaded(int total, int nextPage, ArrayList<SquareNewstInfo> list);

		void onCancel();

		void onFinished();
	}
}
