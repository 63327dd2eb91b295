/*
 * Shows the end-of-book screen for a novel: a list of recommended books, a collect/uncollect
 * button, and a reward entry whose visibility the server decides. The book id, name, thumbnail and
 * collected flag arrive as intent extras. onResume re-checks the collected state from the local
 * collect manager. The collect and collecting flags are shared between collect() and
 * updateCollectButton, which every success or failure path calls to reset them.
 */
package cn.qualelor.cartoon.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import cn.qualelor.cartoon.ActivityStack;
import cn.qualelor.cartoon.AppContext;
import cn.qualelor.cartoon.AppPaths;
import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.adapter.NovelDetailAdapter;
import cn.qualelor.cartoon.http.JsonRequest;
import cn.qualelor.cartoon.api2.ApiUrls;
import cn.qualelor.cartoon.qcRead.ChapterActivity;
import cn.qualelor.cartoon.qcRead.ReadActivity;
import cn.qualelor.cartoon.qcbean.NovelAddCollect;
import cn.qualelor.cartoon.qcbean.NovelBookCollect;
import cn.qualelor.cartoon.qcbean.NovelDeleteCollect;
import cn.qualelor.cartoon.qcbean.NovelDetailInfo;
import cn.qualelor.cartoon.qcbean.NovelOtherInfo;
import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.util.FileUtils;

import com.netlib.http.core.RequestQueue;
import com.netlib.http.core.HttpResponse;
import com.netlib.http.core.RequestError;
import com.netlib.http.core.RequestCallback;
import com.netlib.http.core.RequestBuilder;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Views are injected by the ButterKnife binder, so ButterKnife.bind must run before anything
 * touches lvFavor, storebtn, tv_cartoon_toushi or rl_toushi.
 */
public class NovelFinishRecommendActivity extends BaseActivity {

	/**
	 * Backing list for the adapter; loadRecommendList replaces its contents in place so the
	 * adapter keeps the same reference.
	 */
	private List<NovelDetailInfo> recommendList;
	protected NovelDetailAdapter adapter;
	/**
	 * Created lazily by checkRewardStatus and reused on later calls.
	 */
	RequestQueue requestHelper;

	private AppContext appContext;

	private String bookName;

	private String bookThumb;
	
	@Bind(R.id.lv_novel_finish_favor)
	ListView lvFavor;

	@Bind(R.id.tv_novel_finish_collect)
	TextView storebtn;

	@Bind(R.id.tv_cartoon_toushi)
	TextView tv_cartoon_toushi;

	@Bind(R.id.rl_toushi)
	RelativeLayout rl_toushi;

	/**
	 * 是否已收藏该书
	 **/
	private boolean collected;
	private int userId;
	private int bookId;
	/**
	 * Set while a collect or uncollect request is outstanding, so repeated taps are ignored;
	 * updateCollectButton clears it.
	 */
	private boolean collecting;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setPageName("NovelFinishRecommendActivity");
		setContentView(R.layout.activity_novel_finish_recommend);
		// Must precede initViews, which sets an adapter and listeners on the bound views.
		ButterKnife.bind(this);
		initViews();
		// Runs after initViews, because the request uses the bookId read there.
		loadRecommendList();
		// The reward-entry check is skipped when the intent had no "bookid" extra.
		if (bookId != 0) {
			checkRewardStatus(this);
		}
	}

	private void initViews() {
		Intent intent = getIntent();
		bookId = intent.getIntExtra("bookid", 0);
		bookName = intent.getStringExtra("name");
		bookThumb = intent.getStringExtra("thumb");
		collected = intent.getBooleanExtra("collected", false);
		appContext = AppUtils.getAppContext((Context) this);
		TextView titleTxt = (TextView) findViewById(R.id.title_txt);
		titleTxt.setText("书籍推荐");
		recommendList = new ArrayList<NovelDetailInfo>();
		adapter = new NovelDetailAdapter(this, recommendList);
		lvFavor.setAdapter(adapter);
		lvFavor.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> adapterView, View view,
					int i, long l) {
				//清除所有阅读章节的activity
				ActivityStack stack = ActivityStack.getInstance();
				stack.finishActivity(ReadActivity.class);
				stack.finishActivity(ChapterActivity.class);
				stack.finishActivity(NovelFinishRecommendActivity.class);
				stack.finishActivity(NovelDetailActivity.class);
				// The stack is cleared before launch, and the detail screen receives the book id
				// as a String, for example "123".
				Intent intent = new Intent(NovelFinishRecommendActivity.this.context,
						NovelDetailActivity.class);
				intent.putExtra("bookid",""+recommendList.get(i).getBookid());
				AppUtils.launchActivity(NovelFinishRecommendActivity.this.context, NovelDetailActivity.class, intent);
			}
		});
		tv_cartoon_toushi.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Logged-in users open the reward screen for this book with booktype 1; others are
				// sent toward the login screen.
				if (appContext.isLogin()) {
					Intent intent=new Intent(NovelFinishRecommendActivity.this,PropsRewardActivity.class);
					intent.putExtra("bookid", bookId);
					intent.putExtra("booktype", 1);
					AppUtils.launchActivity(NovelFinishRecommendActivity.this, PropsRewardActivity.class, intent);
					overridePendingTransition(R.anim.mine_push_bottom_in, R.anim.mine_push_bottom_out);	
				}else {
					//跳转登录
					Intent intent= new Intent(NovelFinishRecommendActivity.this, LoginUI.class);
					AppUtils.launchActivity(NovelFinishRecommendActivity.this, PropsRewardActivity.class, intent);
				}
			}
	     });
	}

	@Override
	protected void onResume() {
		super.onResume();
		userId = appContext.getUserId();
		// 检查是否已收藏
		collected = appContext.getCollectManager().findCollect(bookId, userId) == null ? false : true;
		updateCollectButton(collected);
	}

	/**
	 * 查询是否有打赏入口 {"get_coin":0}get_coin:是否显示入口
	 * 
	 * @param context
	 */
	 private void checkRewardStatus(Context context) {
	        // A single queue is created on first use and reused.
	        if (null==requestHelper) {
	        	requestHelper = new RequestQueue(context);
			}
	        HashMap<String, Object> mParams = new HashMap<String, Object>();
	        mParams.put("userid", appContext.getUserId());
	        mParams.put("bookid",bookId);
	        // The request is sent as a GET with userid, bookid and two fixed zero values.
	        mParams.put("ui", 0);
	        mParams.put("ui_id", 0);

	        RequestBuilder builder = new RequestBuilder(context);
	        builder.setPost(false);
	        builder.setUrl(ApiUrls.NOVEL_REWARD_STATUS);
	        builder.setParams(mParams);
	        RequestCallback rh = new RequestCallback() {
				
		            @Override
		            protected HttpResponse parseResponse(String results, HttpResponse response) throws Exception {
		                System.out.println("ss---"+results);
		           
		                // The response body is parsed as JSON; "data" is read as a string and
		                // parsed again as a nested object.
		                JSONObject object = new JSONObject(results);
		                String results1 =object.getString("data");
		                if (results1 != null) {
					JSONObject object1 = new JSONObject(results1);
					String results2 = object1.getString("get_coin");
				        if (results2 != null) {
						int coin = Integer.parseInt(results2);
						// A get_coin value of 1 shows the reward row, and any other number hides
						// it; a non-numeric value throws NumberFormatException.
						if (coin==1) {// 此时带有打赏道具的入口
						    rl_toushi.setVisibility(View.VISIBLE);
						} else {// 木有入口
						    rl_toushi.setVisibility(View.GONE);
						}
					}

		                }
		                // Visibility is set during parsing and null is returned, so the success
		                // callbacks below have no result to act on.
		                return null;
		            }

		            @Override
		            public void onStart(RequestError task) {
		            }

		            @Override
		            public void onSuccess(Object result, RequestError task) {
		            }

		            @Override
		            public void onError(HttpResponse response, RequestError task) {
		            }

		            @Override
		            public void onFailure(HttpResponse response, RequestError task) {
		            }

					@Override
					public void onFinish(boolean sucess, RequestError task) {
			              
					}

		        };
		        requestHelper.add(builder, rh);
		        requestHelper.start();

	    }

	/**
	 * 加载推荐信息
	 */
	private void loadRecommendList() {
		int uid = AppUtils.getAppContext((Context) this).getUserId();
		JsonRequest request = new JsonRequest(this, NovelOtherInfo.class,
				new JsonRequest.AdLoadCallback() {

					@Override
					public void onLoaded(Object result) {
						if (result != null) {
							NovelOtherInfo list = (NovelOtherInfo) result;
							// A null or empty result keeps the current list, so a failed refresh
							// leaves the old recommendations shown.
							if (list.data != null && list.data.size() != 0) {
								recommendList.clear();
								recommendList.addAll(list.data);
								adapter.notifyDataSetChanged();
							}
						}
					}
				});
		request.setUrl(ApiUrls.NOVEL_RECOMMEND);
		request.addParam("bid", bookId);
		request.addParam("userid", uid);
		request.execute();
	}

	// 收藏或取消收藏
	@OnClick(R.id.tv_novel_finish_collect)
	void collect() {
		// Login comes first, so a logged-out tap neither sets collecting nor sends a request.
		if (!appContext.isLogin()) {
			AppUtils.openActivity(context, LoginUI.class);
			return;
		}
		if (collecting) {
			return;
		}
		// Set before the offline check, which means that early return leaves the flag set.
		collecting = true;
		if (appContext.isOffline()) {
			return;
		}
		final int uid = appContext.getUserId();
		// The branch follows the current collected state: an uncollected book is added, and a
		// collected one is removed.
		if (!collected) {// 收藏书籍
			JsonRequest request = new JsonRequest(this, NovelAddCollect.class,
					new JsonRequest.AdLoadCallback() {

						@Override
						public void onLoaded(Object result) {
							if (result != null) {
								updateCollectButton(true);
								// After the server confirms, the book is recorded locally, and any
								// temp copy under NOVEL_TEMP_DIR is copied to NOVEL_COLLECT_DIR
								// under the same book id.
								appContext.getCollectManager().addCollect(bookId, uid, bookName, bookThumb);
								if (FileUtils.fileExists(AppPaths.NOVEL_TEMP_DIR, String.valueOf(bookId))) {
									FileUtils.copy(AppPaths.NOVEL_TEMP_DIR + bookId, AppPaths.NOVEL_COLLECT_DIR
											+ bookId);// 拷贝
								}
							}
						}
					});
			request.setFailCallback(new JsonRequest.AdFailCallback() {

				@Override
				public void onFailed(HttpResponse arg0) {
					// On failure the button is redrawn with the unchanged state, which also clears
					// collecting.
					updateCollectButton(collected);
				}
			});
			request.setGlobal(true);
			request.addParam("bid", bookId);
			request.addParam("userid", uid);
			request.setUrl(ApiUrls.NOVEL_ADD_COLLECT);
			request.execute();
		} else { // 取消收藏
			JsonRequest request = new JsonRequest(this, NovelDeleteCollect.class,
					new JsonRequest.AdLoadCallback() {

						@Override
						public void onLoaded(Object result) {
							if (result != null) {
								updateCollectButton(false);
								// Removal mirrors the add path: the local record and the collected
								// copy under NOVEL_COLLECT_DIR are both deleted.
								appContext.getCollectManager().removeCollect(bookId, uid);
								File file=new File(AppPaths.NOVEL_COLLECT_DIR+bookId);
								if (file.exists()) {
									FileUtils.deleteFile(file);
								}
							}
						}
					});
			request.setFailCallback(new JsonRequest.AdFailCallback() {

				@Override
				public void onFailed(HttpResponse arg0) {
					updateCollectButton(collected);
				}
			});
			JSONArray array = new JSONArray();
			array.put(bookId);
			// The delete endpoint takes a JSON array of ids, so book 42 is sent as "[42]".
			String bookIds = array.toString();
			request.setGlobal(true);
			request.addParam("bid", bookIds);
			request.addParam("userid", uid);
			request.setUrl(ApiUrls.NOVEL_DELETE_COLLECT);
			request.execute();
		}
	}

	/**
	 * Builds a collect entry from the add-collect response fields and appends it to
	 * AppGlobals.collectList.
	 */
	private void saveCollectLocally(NovelAddCollect result) {
		NovelBookCollect item = new NovelBookCollect();
		item.setBid(bookId);
		item.setAdddate(result.adddate);
		item.setHit_time(result.hit_time);
		item.setCoid(result.coid);
		item.setBpush(result.push);
		AppGlobals.collectList.add(item);
	}

	protected void updateCollectButton(boolean collected) {
		// This is the single place where the collected flag and button text change together.
		this.collected = collected;
		if (collected) {
			storebtn.setText(getResources().getString(R.string.del_collect));
		} else {
			storebtn.setText(getResources().getString(R.string.add_collect));
		}
		// Clearing collecting here lets every success or failure path unlock the next tap.
		collecting = false;
	}

	@OnClick(R.id.tv_novel_finish_go_comments)
	void goComments() {
		// Reading screens and this screen are closed before the detail screen opens, which leaves
		// the detail screen on top.
		ActivityStack stack = ActivityStack.getInstance();
		stack.finishActivity(ReadActivity.class);
		stack.finishActivity(ChapterActivity.class);
		stack.finishActivity(NovelFinishRecommendActivity.class);
		Intent intent = new Intent(this, NovelDetailActivity.class);
		// The book id is passed as a String, matching the item-click path.
		intent.putExtra("bookid",""+bookId); 
		startActivity(intent);
	}

	@OnClick(R.id.iv_novel_finish_refresh)
	void onRefresh() {
		// Reloads recommendations; the list is only replaced when the response has data.
		loadRecommendList();
	}

	@OnClick(R.id.iv_finish_back_home)
	void backHome() {
		// Opens the main screen without finishing this one.
		Intent intent = new Intent(this, MainActivity.class);
		startActivity(intent);
	}

	@OnClick(R.id.back_layout)
	void onBack() {
		// Closes this screen through the activity stack rather than by calling finish() directly.
		ActivityStack.getInstance().finishActivity(NovelFinishRecommendActivity.class);
	}
}
