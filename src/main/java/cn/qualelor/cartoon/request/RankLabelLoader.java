/*
 * Fetches the rank tab labels with an HttpClient GET, passing userid and type 1, and converts
 * data.data into NewRankable objects with Gson. The stored action is passed to onLoaded unchanged,
 * together with the label list and data.pic_url. Failures never reach the callback.
 */
package cn.qualelor.cartoon.request;

import android.support.v4.app.FragmentActivity;

import cn.qualelor.cartoon.api2.ApiUrls;
import cn.qualelor.cartoon.bean.NewRankable;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.http.HttpClient;
import com.http.callback.ResultCallback2;

import java.util.List;

import okhttp3.Call;

import org.json.JSONObject;

/**
 * 漫画排行 tab 的榜单入口(带图片) {data:{pic_url, data:[{rank_id, rank_name, pic_url2}]}}。
 * action 由调用方给出, 原样交回回调。失败时不回调。
 */
public class RankLabelLoader {

	public interface RankLabelCallback {
		void onLoaded(int action, List<NewRankable> rankLabels, String picUrl);
	}

	/** 排行标签接口的 type: 1 为带图片的全部榜单 */
	private static final String TYPE_WITH_PICTURES = "1";

	private final FragmentActivity activity;
	private final int action;
	private final int userId;
	private final RankLabelCallback callback;

	public RankLabelLoader(FragmentActivity activity, int action, int userId, RankLabelCallback callback) {
		this.activity = activity;
		this.action = action;
		this.userId = userId;
		this.callback = callback;
	}

	public void execute() {
		HttpClient.get().url(ApiUrls.RANK_LABELS).tag(activity).addParam("userid", String.valueOf(userId))
				.addParam("type", TYPE_WITH_PICTURES).build().execute(new ResultCallback2() {
					@Override
					public void onResponse(String response, int id) {
						try {
							JSONObject json = new JSONObject(response);
							JSONObject data = json.optJSONObject("data");
							// A non-zero or missing code, a missing data object or a missing inner
							// array each end here silently, with no callback.
							if (json.optInt("code", -1) != 0 || data == null || data.optJSONArray("data") == null) {
								return;
							}
							// The catch below covers both this parse and the onLoaded call, so an
							// exception in either is only printed.
							List<NewRankable> labels = new Gson().fromJson(data.optJSONArray("data").toString(),
									new TypeToken<List<NewRankable>>() {
									}.getType());
							// optString gives "" when pic_url is absent.
							callback.onLoaded(action, labels, data.optString("pic_url"));
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onError(Call call, Exception e, int id) {
					}
				});
	}
}
