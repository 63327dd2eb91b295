/*
 * Shows the user's current and next level with experience progress, the next level's rewards, and
 * a list of daily tasks. onCreate binds the views and builds the adapter over taskList. Only when
 * the network is up does it fire loadLevelInfo and loadTaskList on one RequestQueue. Each request
 * leaves its callback hooks empty and does all parsing and view updates inside parseResponse.
 * Tapping a task finishes the screen with a result code chosen by the task id, leaving the caller
 * to act on it.
 */
package cn.qualelor.cartoon.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import cn.qualelor.cartoon.AppContext;
import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.adapter.TaskAdapter;
import cn.qualelor.cartoon.model.ApiUrls2;
import cn.qualelor.cartoon.qcbean.EveryDayTaskInfo;
import cn.qualelor.cartoon.qcbean.MIneLevel;
import cn.qualelor.cartoon.qcbean.RewardInfo;
import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.util.SignUtils;
import cn.qualelor.cartoon.widget.HugeListView;

import com.netlib.http.core.RequestQueue;
import com.netlib.http.core.HttpResponse;
import com.netlib.http.core.RequestError;
import com.netlib.http.core.RequestCallback;
import com.netlib.http.core.RequestBuilder;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 任务界面
 */

public class TaskActivity extends BaseActivity {
	/**
	 * Assigned by the generated binder during ButterKnife.bind, which writes these fields
	 * directly, so they cannot be private.
	 */
	@Bind(R.id.bill_txt)
	TextView bill_txt;
	@Bind(R.id.now_level_img)
	ImageView now_level_img;
	@Bind(R.id.now_level_name)
	TextView now_level_name;
	@Bind(R.id.progressbar)
	ProgressBar progressbar;
	@Bind(R.id.exp_txt)
	TextView exp_txt;
	@Bind(R.id.next_level_img)
	ImageView next_level_img;
	@Bind(R.id.next_level_name)
	TextView next_level_name;
	@Bind(R.id.one_row_layout)
	LinearLayout one_row_layout;
	@Bind(R.id.two_row_layout)
	LinearLayout two_row_layout;
	@Bind(R.id.next_one_row_layout)
	LinearLayout next_one_row_layout;
	@Bind(R.id.task_refreshListView)
	HugeListView task_refreshListView;
	@Bind(R.id.title_txt)
	TextView title_txt;
	private RequestQueue httpClient;
	private AppContext appContext;
	/**
	 * The adapter keeps this list object, so loadTaskList clears and refills it in place.
	 */
	private List<EveryDayTaskInfo> taskList = new ArrayList<EveryDayTaskInfo>();
	private TaskAdapter adapter;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_task);
		// Must follow setContentView, because the binder finds its views in the layout just set.
		ButterKnife.bind(this);
		title_txt.setText("任务");
		httpClient = new RequestQueue(this);
		appContext = AppUtils.getAppContext((Context) this);
		adapter = new TaskAdapter(this, taskList);
		task_refreshListView.setAdapter(adapter);
		task_refreshListView.setDivider(getResources().getDrawable(
				R.drawable.item_div_bg));
		int height = (int) getResources().getDimension(R.dimen.space_5);
		task_refreshListView.setDividerHeight(height);
		adapter.setOnTaskClickListener(new TaskAdapter.OnTaskClickListener() {

			@Override
			public void onTaskClick(EveryDayTaskInfo taskInfo) {
				// Checked again at tap time, so no result is returned while offline.
				if (!appContext.isNetworkConnected()) {
					AppUtils.showToast(TaskActivity.this, "网络连接失败，请检查网络设置",
							2000);
					return;
				}
				Intent data = new Intent();
				// Id 1 returns 300, ids 2 to 4 return 100 and id 5 returns 200, each with an empty
				// Intent. Any other id neither sets a result nor finishes.
				switch(taskInfo.getId()){
				case 1:
					setResult(300, data);
					finish();
					break;
				case 2:
				case 3:
				case 4:
					setResult(100, data);
					finish();
					break;
				case 5:
					setResult(200, data);
					finish();
					break;
				}
			}
		});
		// An offline start shows only the toast and sends no request; nothing here retries later.
		if (appContext.isNetworkConnected()) {
			loadLevelInfo();
			loadTaskList();
		} else {
			AppUtils.showToast(this, "网络连接失败，请检查网络设置",
					2000);
		}
	}

	public void loadLevelInfo() {
		int userId = appContext.getUserId();
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("ui_id", 0);
		map.put("ui", 0);
		map.put("userid", userId);
		// The signature is computed over ui_id, ui and userid before sign is added, so it never
		// covers itself. Any parameter put after this line goes out unsigned.
		String sign = SignUtils.sign(map);
		map.put("sign", sign);		
		RequestBuilder builder = new RequestBuilder(TaskActivity.this);
		builder.setPost(false);
		builder.setUrl(ApiUrls2.USER_LEVEL);
		builder.setParams(map);
		
		RequestCallback handler = new RequestCallback() {
			
			@Override
			public void onStart(RequestError request) {
				
			}
			
			@Override
			public void onSuccess(Object data, RequestError request) {
				
			}
			
			@Override
			public void onFailure(HttpResponse response, RequestError request) {
				
			}
			
			@Override
			public void onError(HttpResponse errResponse, RequestError request) {
				
			}
			
			@Override
			public void onFinish(boolean fromDisk, RequestError request) {
				
			}
			
			@Override
			protected HttpResponse parseResponse(String jsonString,
					HttpResponse response) throws Exception {
				// The body is nested twice: the outer data field holds a JSON string whose own
				// data field holds the level array. A missing key leaves an empty string, which
				// org.json rejects with a JSONException thrown out of parseResponse.
				String data = "";
				JSONObject jsonObject = new JSONObject(jsonString);
				if (jsonObject.has("data")) {
					data = jsonObject.getString("data");
				}
				String cdata = "";
				JSONObject objData = new JSONObject(data);
				if (objData.has("data")) {
					cdata = objData.getString("data");
				}
				JSONArray array = new JSONArray(cdata);
				// get(0) throws on an empty array, so an empty level list ends parsing here before
				// any view is touched.
				JSONObject levelObject = (JSONObject) array.get(0);
				Gson gson = new Gson();
				List<MIneLevel> list = gson.fromJson(cdata,
						new TypeToken<List<MIneLevel>>() {
						}.getType());
				if (list != null && list.size() != 0) {
					showLevel(list.get(0));
					// next_reward is itself a JSON string and is parsed a second time into the
					// reward list.
					String rewards = list.get(0).getNext_reward();

					List<RewardInfo> nextRewardList = gson.fromJson(rewards,
							new TypeToken<List<RewardInfo>>() {
							}.getType());
					showNextRewards(nextRewardList);
					
				}
				// total_score is read from the first raw array element, the same entry passed to
				// showLevel.
				if (levelObject.has("total_score")) {
					totalScore = levelObject.getInt("total_score");
				}
				return response;
			}
		};
		
		httpClient.add(builder, handler);
		httpClient.start();

	}
	/**
	 * Written only by the level parser; stays 0 until a level response arrives.
	 */
	private int totalScore;// 总共拥有的积分
	@OnClick(R.id.bill_txt)
	void toDPointBillActivity(){
		AppUtils.startActivity(this, PointBillActivity.class);
	}

	public void loadTaskList() {
		int userId = appContext.getUserId();
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("ui_id", 0);
		map.put("ui", 0);
		map.put("userid", userId);
		String sign = SignUtils.sign(map);
		map.put("sign", sign);		
		RequestBuilder builder = new RequestBuilder(TaskActivity.this);
		builder.setPost(false);
		builder.setUrl(ApiUrls2.DAILY_TASKS);
		builder.setParams(map);
		
		RequestCallback handler = new RequestCallback() {
			
			@Override
			public void onStart(RequestError request) {
				
			}
			
			@Override
			public void onSuccess(Object data, RequestError request) {
				
			}
			
			@Override
			public void onFailure(HttpResponse response, RequestError request) {
				
			}
			
			@Override
			public void onError(HttpResponse errResponse, RequestError request) {
				
			}
			
			@Override
			public void onFinish(boolean fromDisk, RequestError request) {
				
			}
			
			@Override
			protected HttpResponse parseResponse(String jsonString,
					HttpResponse response) throws Exception {
				String data = "";
				JSONObject jsonObject = new JSONObject(jsonString);
				if (jsonObject.has("data")) {
					data = jsonObject.getString("data");
				}
				// Same double nesting as the level response. A null or empty task list keeps the
				// rows already shown.
				JSONObject objData = new JSONObject(data);
				String cdata = "";
				if (objData.has("data")) {
					cdata = objData.getString("data");
				}
				Gson gson = new Gson();
				List<EveryDayTaskInfo> list = gson.fromJson(cdata,
						new TypeToken<List<EveryDayTaskInfo>>() {
						}.getType());
				if (list != null && list.size() != 0) {
					taskList.clear();
					taskList.addAll(list);
					adapter.notifyDataSetChanged();
				}
				return response;
			}
		};
		
		httpClient.add(builder, handler);
		httpClient.start();

	}

	public void showLevel(MIneLevel level) {
		now_level_name.setText(level.getExp_lv_title());
		next_level_name.setText(level.getNext_title());
		int progress = level.getNext_exp() - level.getExp_next();
		// With next_exp 500, cur_exp 200 and exp_next 120, max is 300, so the text reads 120/300
		// and the bar is filled 120 of 300.
		int max = level.getNext_exp() - level.getCur_exp();
		// A max of zero or less gives no range to show, so the text ends in -- and the bar is
		// drawn full, with exp_next as both max and progress.
		if (max <= 0) {
			exp_txt.setText(level.getExp_next() + "/--");
			progressbar.setMax(level.getExp_next());
			progressbar.setProgress(level.getExp_next());
		} else {
			exp_txt.setText(level.getExp_next() + "/" + max);
			progressbar.setMax(max);
			progressbar.setProgress(level.getExp_next());
		}
		now_level_img.setImageResource(level.getVIP(level.getExp_lv_id()));
		// The current level id is also stored in appContext. The next-level image uses the id plus
		// one, capped at 20, so level 20 shows its own image.
		appContext.setExpLevelId(level.getExp_lv_id());
		next_level_img.setImageResource(level.getVIP(level
				.getExp_lv_id() == 20 ? 20 : (level.getExp_lv_id() + 1)));
	}

	public void showCurrentRewards(List<RewardInfo> rewardInfos) {
		// Even indices go to one_row_layout and odd ones to two_row_layout, so four rewards land
		// two per row. Type 0 gets one suffix and any other type the other, and each text gets a
		// 20 dp left margin. Old views are not removed, so each call appends.
		for (int i = 0; i < rewardInfos.size(); i++) {
			TextView text = new TextView(this);
			String rewardSuffixes = rewardInfos.get(i).getType() == 0 ? "代币" : "积分";
			text.setText("当前奖励/权限:"+rewardInfos.get(i).getValue() + rewardSuffixes);
			text.setTextColor(getResources().getColor(R.color.reward_color));
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			params.setMargins(dpToPx(TaskActivity.this, 20), 0, 0, 0);
			text.setLayoutParams(params);
			if (i % 2 == 0) {
				one_row_layout.addView(text);
			} else {
				two_row_layout.addView(text);
			}
		}
	}

	public void showNextRewards(List<RewardInfo> rewardInfos) {
		// Each reward's description fills one text in next_one_row_layout. Earlier texts are not
		// removed, so repeated calls append.
		for (int i = 0; i < rewardInfos.size(); i++) {
			TextView text = new TextView(this);
			String rewardSuffixes = rewardInfos.get(i).getType() == 0 ? "代币" : "积分";
			text.setText(rewardInfos.get(i).getDescription());
			text.setTextColor(getResources().getColor(R.color.reward_color));
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			params.setMargins(dpToPx(TaskActivity.this, 20), 0, 0, 0);
			text.setLayoutParams(params);
			next_one_row_layout.addView(text);
		}
	}

	public void onClick(View v) {
		// Closes the screen; with no setResult beforehand, the caller receives RESULT_CANCELED.
		finish();
	}

	public static int dpToPx(Context context, float dp) {
		// Adding 0.5 before the int cast rounds to the nearest value for positive input: density
		// 1.5 and 3 dp give 4.5 + 0.5 = 5 px.
		return (int) (context.getResources().getDisplayMetrics().density * dp + 0.5f);
	}

	public static int pxToDp(Context context, float px) {
		// Same rounding in reverse: 45 px at density 2 gives 22.5 + 0.5, cast to 23 dp.
		return (int) (px / context.getResources().getDisplayMetrics().density + 0.5f);
	}

	
}
