/*
 * Reads the task object from the mine page reply into the shared score task, saves it, then labels
 * each reward row by whether its flag is already set.
 */
package cn.qualelor.cartoon.ui;

import android.widget.TextView;

import cn.qualelor.cartoon.AppContext;
import cn.qualelor.cartoon.api2.UserTaskState;
import cn.qualelor.cartoon.http.HttpRequest3;

import com.google.gson.JsonObject;

import java.util.Map;

/**
 * 我的页的个人信息: 取回资料任务(绑定手机、地区、属性)的积分状态, 存入 AppContext, 在各行旁显示
 */
class MineInfoCallback extends HttpRequest3.ApiCallback {

	private final FragmentMine fragment;
	private final AppContext ac;

	MineInfoCallback(FragmentMine fragment, AppContext ac) {
		this.fragment = fragment;
		this.ac = ac;
	}

	@Override
	public void onSuccess(Object data, String body, int start, int end, int code) {
		// No data or no task object ends the callback with nothing stored or shown.
		JsonObject task = data == null ? null : ((JsonObject) data).getAsJsonObject("task");
		if (task == null) {
			return;
		}
		try {
			// The Gson object is reparsed as org.json because readJson takes that type; a parse
			// failure returns before saving.
			ac.getScoreTask().readJson(new org.json.JSONObject(task.toString()));
		} catch (org.json.JSONException e) {
			return;
		}
		ac.saveScoreTask();
		int score = task.has("score") ? task.get("score").getAsInt() : 0;
		for (Map.Entry<String, TextView> entry : fragment.integrationTexts.entrySet()) {
			// Each map key is a flag name; with score 20 an unclaimed row reads "+20积分", and a
			// missing score gives "+0积分".
			entry.getValue().setText(ac.getScoreTask().isFlagSet(entry.getKey()) ? "积分已领取" : "+" + score + "积分");
		}
	}
}
