/*
 * Shows the user's level, experience progress and upcoming rewards above two task lists, and sends
 * task taps either back to the caller or on to other screens. Level data is requested once from
 * onCreate, and the callback's parseResponse parses it and fills the header views. Both task lists
 * are reloaded from the task repository on every onResume, so coming back from a launched screen
 * refreshes them. Taps on basic tasks end the activity with a result code for the caller, while
 * taps on extra tasks start other activities. The activity stays registered on the default
 * EventBus from onCreate to onDestroy so it can award score for matching task events.
 */
package cn.qualelor.cartoon.ui.mine;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.qualelor.cartoon.AppContext;
import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.adapter.TaskAdapter;
import cn.qualelor.cartoon.adapter.TaskAdapter2;
import cn.qualelor.cartoon.api2.ApiUrls;
import cn.qualelor.cartoon.bean.TaskBead;
import cn.qualelor.cartoon.bean.TaskBead.MyExtra;
import cn.qualelor.cartoon.bean.TaskBead.Mydata;
import cn.qualelor.cartoon.listener.LoadCallback;
import cn.qualelor.cartoon.listener.PositionCallback;
import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.common.QuickAsy;
import cn.qualelor.cartoon.event.TaskSuccessEvent;
import cn.qualelor.cartoon.presenter.ReactionHelper;
import cn.qualelor.cartoon.presenter.TaskRepository;
import cn.qualelor.cartoon.qcbean.MIneLevel;
import cn.qualelor.cartoon.qcbean.RewardInfo;
import cn.qualelor.cartoon.ui.login.LoginUI;
import cn.qualelor.cartoon.ui.login.RegistPhoneUI;
import cn.qualelor.cartoon.ui.newsquare.PublishCardActivity;
import cn.qualelor.cartoon.util2.EventTracker;
import cn.qualelor.cartoon.widget.CollapsingToolbarActivity;
import cn.qualelor.cartoon.widget.HugeListView;

import com.netlib.http.core.HttpResponse;
import com.netlib.http.core.RequestBuilder;
import com.netlib.http.core.RequestCallback;
import com.netlib.http.core.RequestError;
import com.netlib.http.core.RequestQueue;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONObject;

public class TaskActivity extends CollapsingToolbarActivity implements View.OnClickListener{
	private ImageView levelImage;
	private ImageView nextLevelImage;
	private TextView nowLevelName;
	private ProgressBar progressBar;
	private TextView expText;
	private TextView nextLevelName;
	private LinearLayout oneRowLayout;
	private LinearLayout twoRowLayout;
	private LinearLayout nextOneRowLayout;
	private HugeListView taskListView;
	private HugeListView advancedListView;
	private TextView billText;
	private TextView jifenText;
	private TaskRepository taskDataManager;
	private TaskAdapter2 taskAdapter;
	private TaskAdapter extraAdapter;
	private AppContext appContext;
	/**
	 * These lists are handed to the adapters in initViews and later cleared and refilled in place
	 * by loadTasks, so each adapter keeps seeing the same list instance and only needs
	 * notifyDataSetChanged.
	 */
	private List<Mydata> mydataList = new ArrayList<Mydata>();
	private List<MyExtra> extraList = new ArrayList<MyExtra>();
	
	private RequestQueue requestHelper;
	private TextView taskTitleText,taskViewText;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_task);
		initViews();
		setTitle("任务");
		// The score comes from the launching intent; when it is zero or absent, the label keeps
		// its layout text.
		if(getIntent() !=null && getIntent().getIntExtra("jifen",0) >0){
			jifenText.setText("我的虫坷垃:"+getIntent().getIntExtra("jifen",0));
		}
		
		taskDataManager = new TaskRepository();
		requestHelper = new RequestQueue(this);
		appContext = AppUtils.getAppContext(this);
		
		// Registration happens here and is undone in onDestroy, so onTaskSuccessEvent can be
		// delivered only while this screen exists.
		EventBus.getDefault().register(this);
		
		// Only onCreate calls loadLevelInfo, so with no connection the level header stays unfilled
		// for this instance, while onResume still tries to load the tasks.
		if(appContext.isNetworkConnected()){
			loadLevelInfo();
		}else{
			AppUtils.showToast(TaskActivity.this, "网络连接失败，请检查网络设置", 2000);
		}
		
	}
	
	private void initViews(){
		levelImage = (ImageView) findViewById(R.id.now_level_img);
		taskTitleText = (TextView) findViewById(R.id.t_task);
		taskViewText = (TextView) findViewById(R.id.t_view);
		nowLevelName = (TextView) findViewById(R.id.now_level_name);
		progressBar = (ProgressBar) findViewById(R.id.progressbar);
		expText = (TextView) findViewById(R.id.exp_txt);
		nextLevelImage = (ImageView) findViewById(R.id.next_level_img);
		nextLevelName = (TextView) findViewById(R.id.next_level_name);
		oneRowLayout = (LinearLayout) findViewById(R.id.one_row_layout);
		twoRowLayout = (LinearLayout) findViewById(R.id.two_row_layout);
		nextOneRowLayout = (LinearLayout) findViewById(R.id.next_one_row_layout);
		taskListView = (HugeListView) findViewById(R.id.task_refreshListView);
		advancedListView = (HugeListView) findViewById(R.id.task_advancedListView);
		billText = (TextView) findViewById(R.id.bill_txt);
		billText.setOnClickListener(this);
		jifenText  =(TextView) findViewById(R.id.jifens);
		
		// The adapters are bound to the list fields before setListeners runs, because both
		// listeners dereference them.
		taskAdapter = new TaskAdapter2(this, mydataList);
		taskListView.setAdapter(taskAdapter);
		taskListView.setDivider(getResources().getDrawable(
				R.drawable.item_div_bg));
		int taskSpace = (int) getResources().getDimension(R.dimen.space_2);
		taskListView.setDividerHeight(taskSpace);
		
		extraAdapter = new TaskAdapter(this, extraList);
		advancedListView.setAdapter(extraAdapter);
		advancedListView.setDivider(getResources().getDrawable(
				R.drawable.item_div_bg));
		int extraSpace = (int) getResources().getDimension(R.dimen.space_2);
		advancedListView.setDividerHeight(extraSpace);
		
		setListeners();
		
	}
	
	private void setListeners(){
		taskAdapter.setTaskClickListener(new TaskAdapter2.TaskClickListener() {
			
			@Override
			public void onCompleteClick(Mydata bean) {
				if(!appContext.isNetworkConnected()){
					AppUtils.showToast(TaskActivity.this, "网络连接失败，请检查网络设置", 2000);
					return;
				}
				
				Intent intent = new Intent();
				int id = bean.getId();
				// The task id chooses the result code for the caller: id 1 returns 300, ids 2 to 4
				// return 100 and id 5 returns 200. Ids 1, 2, 4 and 5 record a tracking event
				// first. Any other id does nothing and leaves the screen open.
				switch (id) {
				case 1:
					HashMap<String, String> pMap = new HashMap<String, String>();
					pMap.put("我的任务_签到按钮", "我的任务_签到按钮");
					EventTracker.trackEvent(TaskActivity.this, pMap, "event_mytask_sign_but_pv", "event_mytask_sign_but_uv", 325);
					
					// The returned intent carries no extras, so the caller can tell tasks apart
					// only by the result code.
					setResult(300, intent);
					finish();
					break;
				case 2:
					HashMap<String, String> sMap = new HashMap<String, String>();
					sMap.put("我的任务_分享一本书按钮", "我的任务_分享一本书按钮");
					EventTracker.trackEvent(TaskActivity.this, sMap, "event_mytask_share_but_pv", "event_mytask_share_but_uv", 327);
					
					setResult(100, intent);
					finish();
					break;
				case 3:
					setResult(100, intent);
					finish();
					break;
				case 4:
					HashMap<String, String> rMap = new HashMap<String, String>();
					rMap.put("我的任务_阅读一本书按钮", "我的任务_阅读一本书按钮");
					EventTracker.trackEvent(TaskActivity.this, rMap, "event_mytask_read_but_pv", "event_mytask_read_but_uv", 326);
					
					setResult(100, intent);
					finish();
					break;
				case 5:
					HashMap<String, String> pralMap = new HashMap<String, String>();
					pralMap.put("我的任务_为帖子点赞按钮", "我的任务_为帖子点赞按钮");
					EventTracker.trackEvent(TaskActivity.this, pralMap, "event_mytask_praise_but_pv", "event_mytask_praise_but_uv", 328);
					
					setResult(200, intent);
					finish();
					break;
				default:
					break;
				}
				
			}
		});
		
		extraAdapter.setListener(new PositionCallback() {
			
			@Override
			public void onPositionClick(int position) {
				// The position reported by the adapter indexes extraList directly, which holds
				// because the adapter was built over this same list.
				MyExtra e = extraList.get(position);
				int id = e.getId();
				// Id 13 opens phone registration with regist_from set to 1. Ids 14 and 15 send a
				// logged-out user to login and a logged-in user to account settings or the post
				// editor. Ids 16 and 17 open their screens with no login check, and other ids are
				// ignored.
				if(id==13){
					Intent intent = new Intent(TaskActivity.this, RegistPhoneUI.class);
					intent.putExtra("regist_from", 1);
					AppUtils.startActivityWithIntent(TaskActivity.this, RegistPhoneUI.class,intent);
				}else if(id==14){
					if(!appContext.isUserLogged()){
						AppUtils.startActivity(TaskActivity.this, LoginUI.class);
					}else{
						AppUtils.startActivity(TaskActivity.this, AccountSettingNewActivity.class);
					}
				}else if(id==15){
					if(!appContext.isUserLogged()){
						AppUtils.startActivity(TaskActivity.this, LoginUI.class);
					}else{
						Intent intent = new Intent(TaskActivity.this, PublishCardActivity.class);
						intent.putExtra("is_from_home", true);
						// The value 3 is the same task type that onTaskSuccessEvent accepts.
						intent.putExtra("task", 3);
						startActivity(intent);
					}
					
				}else if(id==16){
					AppUtils.startActivity(TaskActivity.this, PopularityTouchActivity.class);
				}else if(id==17){
					AppUtils.startActivity(TaskActivity.this, PopularCartoonActivity.class);
				}
			}
		});
		
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// This also runs on the first start right after onCreate, so the task lists are first
		// loaded here and not in onCreate.
		loadTasks();
	}
	
	public void loadLevelInfo(){
		
		int userId = appContext.getUserId();
		// The sign is computed over ui_id, ui and userid before it is added to the map, so the
		// sign is never part of its own input. Adding it earlier would change the signed set.
		final Map<String, Object> map = new HashMap<String, Object>();
		map.put("ui_id", 0);
		map.put("ui", 0);
		map.put("userid", userId);
		String sign = QuickAsy.getSign(map);
		map.put("sign", sign);
		RequestBuilder builder = new RequestBuilder(this);
		// Passing false makes the builder send a non-POST request, with the map as its parameters.
		builder.setPost(false);
		builder.setUrl(ApiUrls.USER_LEVEL_INFO);
		builder.setParams(map);
		RequestCallback callback = new RequestCallback() {

			@Override
			public void onStart(RequestError error) {

			}

			@Override
			public void onSuccess(Object result, RequestError error) {

			}

			@Override
			public void onFailure(HttpResponse request, RequestError error) {

			}

			@Override
			public void onError(HttpResponse response, RequestError error) {

			}

			@Override
			public void onFinish(boolean isSuccess, RequestError error) {

			}

			// The parsing and the view updates happen here, while the other callbacks are empty.
			// The response's data field is a JSON string holding an object whose own data field is
			// a JSON array of level records. Gson parses that array into MIneLevel objects and
			// only the first one is shown. Its next_reward field is another JSON string, which is
			// parsed into reward entries.
			@Override
			protected HttpResponse parseResponse(String json, HttpResponse response)throws Exception {
				JSONObject jsonObject = new JSONObject(json);
				String data = "";
				if(jsonObject.has("data")){
					data=jsonObject.getString("data");
				}
				
				String datas = "";
				JSONObject object = new JSONObject(data);
				if(object.has("data")){
					datas=object.getString("data");
				}
				
				JSONArray dArray = new JSONArray(datas);
				JSONObject values = (JSONObject) dArray.get(0);
				Gson gson= new Gson(); 
				List<MIneLevel> myLVList = gson.fromJson(datas,new TypeToken<List<MIneLevel>>() {}.getType());
				if(myLVList!=null&&myLVList.size()!=0){
					
					showLevel(myLVList.get(0));
					String rewards = myLVList.get(0).getNext_reward();
					List<RewardInfo> rwardList = gson.fromJson(rewards, new TypeToken<List<RewardInfo>>() {}.getType());
					showNextRewards(rwardList);
				}
				if(values.has("total_score")){
				}
				return response;
			}
		};
		// The builder and callback are queued first and the queue is then started to send them.
		requestHelper.add(builder, callback);
		requestHelper.start();
	
	}
	
	public void loadTasks(){
		int userId = appContext.getUserId();
		taskDataManager.loadTasks(userId, new LoadCallback() {
			
			@Override
			public void onSuccess(String json) {
				// The callback ignores its json argument and reads the parsed result that the
				// repository stores, through getTask.
				TaskBead taskBead = taskDataManager.getTask();
				if(taskBead != null){
					List<Mydata> mydatas = taskBead.getData();
					// A null or empty task list leaves the previously shown items in place instead
					// of clearing them.
					if(mydatas != null && mydatas.size()>0){
						mydataList.clear();
	    				mydataList.addAll(mydatas);
	    				taskAdapter.notifyDataSetChanged();
					}
					List<MyExtra> extras = taskBead.getExtra();
					// The extra-task headings and list are shown only when extras exist and are
					// hidden otherwise, so an empty section never shows a bare title.
					if(extras != null && extras.size()>0){
						extraList.clear();
						extraList.addAll(extras);
						extraAdapter.notifyDataSetChanged();
						taskTitleText.setVisibility(View.VISIBLE);
						taskViewText.setVisibility(View.VISIBLE);
						if(advancedListView.getVisibility() !=View.VISIBLE){
							advancedListView.setVisibility(View.VISIBLE);
						}
						
					}else{
						taskTitleText.setVisibility(View.GONE);
						taskViewText.setVisibility(View.GONE);
						advancedListView.setVisibility(View.GONE);
					}
				}
			}
			
			@Override
			public void onFailure(String message) {
				// On failure only the two headings are hidden. Both lists keep their earlier
				// items, and the advanced list keeps its visibility.
				taskTitleText.setVisibility(View.GONE);
				taskViewText.setVisibility(View.GONE);
				
			}
		});
		
	}
	
	public void showLevel(MIneLevel mIneLevel){
		nowLevelName.setText(mIneLevel.getExp_lv_title());
		nextLevelName.setText(mIneLevel.getNext_title());
    	int extraExp = mIneLevel.getNext_exp() - mIneLevel.getExp_next();
    	int needExp = mIneLevel.getNext_exp() - mIneLevel.getCur_exp();//升级所需要的经验值
    	
    	// If cur_exp has reached next_exp, the bar is drawn full with exp_next as both max and
    	// progress, and the target is shown as "--". Otherwise needExp is the max. For example,
    	// next_exp 500 and cur_exp 300 give needExp 200, so an exp_next of 120 shows "EXP:120/200"
    	// at 60%.
    	if(needExp<=0){
    		expText.setText("EXP:" + mIneLevel.getExp_next()+"/--");
    		progressBar.setMax(mIneLevel.getExp_next());
			progressBar.setProgress(mIneLevel.getExp_next());
    	}else{
			expText.setText("EXP:" + mIneLevel.getExp_next()+"/" + needExp );
			progressBar.setMax(needExp);
			progressBar.setProgress(mIneLevel.getExp_next());
		}
    	
    	levelImage.setImageResource(mIneLevel.getVIP(mIneLevel.getExp_lv_id()));
    	// The current level id is also stored in the app context, so it outlives this screen.
    	appContext.updateVipLevel(mIneLevel.getExp_lv_id());
    	// Level 20 is treated as the top level: the next-level image repeats level 20 instead of
    	// asking for 21.
    	if(mIneLevel.getExp_lv_id() !=20){
    		nextLevelImage.setImageResource(mIneLevel.getVIP(mIneLevel.getExp_lv_id()+1));
    	}else{
    		nextLevelImage.setImageResource(mIneLevel.getVIP(20));
    	}
    	
	}
	
	
	
	public void showCurrentRewards(List<RewardInfo> list){
		int rowCount = list.size();
		for (int i = 0; i < rowCount; i++) {
			TextView view = new TextView(this);
	    	String unit = "";
    		if(list.get(i).getType() == 0){
	    		unit = "代币";
	    	}else{
	    		unit = "积分";
	    	}
	    	
	    	view.setText("当前奖励/权限:"+list.get(i).getValue() + unit);
			view.setTextColor(getResources().getColor(R.color.reward_color));
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
			params.setMargins(dpToPx(this,20), 0, 0, 0);
			view.setLayoutParams(params);
			if(i%2 == 0){
				oneRowLayout.addView(view);
			}else{
				twoRowLayout.addView(view);
			}
		}
	}
	
	/**
	 * Each reward description becomes a TextView with a 20dp left margin and is appended to
	 * nextOneRowLayout. A null list adds nothing, and existing children are never removed, so
	 * every call adds to what is already there.
	 */
	public void showNextRewards(List<RewardInfo> list){
		if(list != null){
			int rowCount = list.size();
			for (int i = 0; i < rowCount; i++) {
				TextView view = new TextView(this);
	    		if(list.get(i).getType() == 0){
		    	}
		    	view.setText(list.get(i).getDescription());
				view.setTextColor(getResources().getColor(R.color.reward_color));
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
				params.setMargins(dpToPx(this,20), 0, 0, 0);
				view.setLayoutParams(params);
				nextOneRowLayout.addView(view);
			}
		}
		
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.bill_txt:
			// The bill text is the only view that has this activity as its click listener.
			AppUtils.startActivity(this, PointBillActivity.class);
			break;

		default:
			break;
		}
		
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// This matches the registration in onCreate, so events stop being delivered once the
		// activity is destroyed.
		EventBus.getDefault().unregister(this);
	}
	
	public static int dpToPx(Context context, float dp) {
	    float density = context.getResources().getDisplayMetrics().density;
	    // Adding 0.5 before truncating rounds to the nearest pixel. For example, 20dp at density
	    // 2.625 gives 52.5 + 0.5 = 53.0, which becomes 53px.
	    return (int) (dp * density + 0.5f);
	}

	public static int pxToDp(Context context, float px) {
	    float density = context.getResources().getDisplayMetrics().density;
	    // This is the inverse of dpToPx with the same rounding. For example, 45px at density 1.5
	    // gives 30 + 0.5 = 30.5, which truncates to 30dp.
	    return (int) (px / density + 0.5f);
	}
	
	/**
	 * Delivery happens on the main thread. Null events and any task type other than 3 are ignored,
	 * and matching events have score awarded through a new ReactionHelper with this activity as
	 * context.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onTaskSuccessEvent(TaskSuccessEvent event){
		if(event == null){
			return;
		}
		if(event.getTaskType() !=3){
			return;
		}
		new ReactionHelper().awardScore(event.getTaskData(), this);
	}
}
