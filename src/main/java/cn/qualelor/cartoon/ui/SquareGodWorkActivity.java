/*
 * Shows a paged list of works for one id passed in the intent extras, with pull-to-refresh,
 * load-more and a follow/unfollow toggle. The start-up order matters: initViews shows a loading
 * dialog and reads the extras, then loadHead fetches a head title, and the adapter is built and
 * the first page loaded only when that fetch succeeds. loadWorks fills the shared works list, and
 * endPosition carries the paging cursor from each response to the next load-more. onResume queries
 * the follow state, and that query is also what dismisses the start-up dialog. concern and
 * unconcern flip isConcerned and the icon only when the server echoes the same id.
 */
package cn.qualelor.cartoon.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.qualelor.cartoon.AppContext;
import cn.qualelor.cartoon.AppException;
import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.adapter.KeywordWorkAdapter;
import cn.qualelor.cartoon.model.ApiError;
import cn.qualelor.cartoon.model.ApiUrls2;
import cn.qualelor.cartoon.bean.SquareDSWork;
import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.common.BaseRequest;
import cn.qualelor.cartoon.task.ConcernStateTask;
import cn.qualelor.cartoon.task.ConcernTask;
import cn.qualelor.cartoon.task.HeadLoadTask;
import cn.qualelor.cartoon.task.KeywordSearchRequest;
import cn.qualelor.cartoon.task.ThemeUnconcernRequest;
import cn.qualelor.cartoon.widget.LoadingDialog2;
import cn.qualelor.cartoon.widget.RefreshListView;

import com.umeng.socialize.UMShareAPI;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 大神作品搜索，分页列表
 */
public class SquareGodWorkActivity extends BaseActivity implements
		View.OnClickListener {
	/**
	 * Taken from the "type" extra. A value of 1 hides the follow icon.
	 */
	private int workType;
	/**
	 * The "id" extra. It is the query id for the work search and the follow requests, and it is
	 * passed as "dsid" to the search screen.
	 */
	private int workId;
	/**
	 * Offset for the next load-more, taken from the "end" of the last response. It is reset to 0
	 * when the server returns an end of 0.
	 */
	protected int endPosition;
	private EditText searchInput;
	/**
	 * Raw screen Y at touch-down and at the latest move. Only their difference is computed, in
	 * dispatchTouchEvent.
	 */
	private float touchDownY = 0;
	private float touchY = 0;
	private String extraName = null;
	/**
	 * Blocks setSearchVisible from starting a second animation while one is running.
	 */
	private Boolean animating = false;
	private SwipeRefreshLayout refreshLayout;
	private KeywordWorkAdapter adapter;
	private RelativeLayout headerLayout;
	private View noDataView;
	private RelativeLayout searchLayout;
	private ImageView concernIcon;
	private TextView titleText;
	/**
	 * Backing list handed to the adapter by reference, so every change here needs a
	 * notifyDataSetChanged call.
	 */
	private List<SquareDSWork> works = new ArrayList<SquareDSWork>();
	private RefreshListView listView;
	/**
	 * 1 means followed; any other value, including the default 0, is treated as not followed.
	 */
	private int isConcerned;
	/**
	 * Stays at the default until HeadLoadTask succeeds, and is passed to the adapter constructor.
	 */
	private String headTitle = ApiUrls2.DEFAULT_HEAD;
	private View backLayout;
	protected LoadingDialog2 loadingDialog = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_square_search);
		this.setPageName("SquareGodWorkActivity");

		// 初始化控件
		initViews();
		loadHead();
	}

	private void initViews() {
		// This dialog is dismissed only in refreshConcernState: at once when logged out, or in the
		// state request's onFinish.
		loadingDialog = new LoadingDialog2(SquareGodWorkActivity.this, true);
		loadingDialog.show();

		// Requires the starting intent to carry extras. Bundle.getInt returns 0 for a missing key.
		Bundle b = getIntent().getExtras();
		workId = b.getInt("id");
		String name = b.getString("name");
		workType = b.getInt("type");

		titleText = (TextView) findViewById(R.id.title_txt);
		titleText.setMaxEms(12);
		titleText.setSingleLine();
		titleText.setEllipsize(TextUtils.TruncateAt.END);
		titleText.setText(name);

		refreshLayout = (SwipeRefreshLayout) findViewById(R.id.swiperefreshlayout);
		refreshLayout.setProgressBackgroundColorSchemeResource(android.R.color.white);
		refreshLayout.setColorSchemeResources(R.color.ks_yellow);
		// The spinner starts at -100 px, hidden above the view, and ends at 80 dp in pixels; at
		// density 2.0 that is 160 px.
		refreshLayout.setProgressViewOffset(false, -100, (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 80, getResources()
						.getDisplayMetrics()));

		listView = (RefreshListView) findViewById(R.id.square_search_list);
		backLayout = findViewById(R.id.back_layout);
		noDataView = findViewById(R.id.square_search_no);
		searchLayout = (RelativeLayout) findViewById(R.id.square_search);
		concernIcon = (ImageView) findViewById(R.id.square_dashen_work_guanzhu);
		searchInput = (EditText) findViewById(R.id.square_god_work_to_search);

		refreshLayout
				.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
					@Override
					public void onRefresh() {
						// A pull-to-refresh before the head title has arrived builds the adapter
						// with the default head, and setupAdapter then loads page 0 itself.
						if (adapter == null) {
							setupAdapter();
						} else {
							loadWorks(0, true);
						}
					}
				});
		listView.setOnRefreshListener(new RefreshListView.RefreshListener() {
			@Override
			public void onLoadMore() {
				// Load-more continues from the cursor left by the last response.
				loadWorks(endPosition, false);
			}
		});

		if (workType == 1) {
			concernIcon.setVisibility(View.GONE);
		} else {
			concernIcon.setVisibility(View.VISIBLE);
		}

		// The default result is canceled with an empty intent, and nothing in this class changes
		// it.
		setResult(RESULT_CANCELED, new Intent());
		initOptions();
		bindClickListeners();
	}

	@Override
	protected void onResume() {
		super.onResume();
		refreshConcernState();
	}
	

	private void bindClickListeners() {
		backLayout.setOnClickListener(this);
		concernIcon.setOnClickListener(this);
		searchInput.setOnClickListener(this);
	}

	private void initOptions() {
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_layout:
			finish();
			break;
		case R.id.square_dashen_work_guanzhu:
			// Acts only when checkLogin returns true. The branch is chosen from the last known
			// isConcerned value.
			if (AppUtils.checkLogin(SquareGodWorkActivity.this)) {
				if (isConcerned == 1) {
					unconcern();
				} else {
					concern();
				}
			}
			break;
		case R.id.square_god_work_to_search:
			// Opens the search screen with type 2, scoped to this id.
			Intent intent = new Intent(this, SquareSearchChildActivity.class);
			intent.putExtra("type", 2);
			intent.putExtra("dsid", workId);
			startActivity(intent);
			break;
		}
	}

	/**
	 * Fetches the head title with argument 0. On success it stores the title and builds the
	 * adapter. On failure it only shows a toast, so the adapter stays null until a pull-to-refresh
	 * creates it.
	 */
	protected void loadHead() {
		new HeadLoadTask(this, 0,
				new HeadLoadTask.HeadLoadCallback() {

					@Override
					public void onSuccess(String headTitle) {
						SquareGodWorkActivity.this.headTitle = headTitle;
						setupAdapter();
					}

					@Override
					public void onFailure(String errorMsg) {
						AppUtils.showToast(SquareGodWorkActivity.this,
								"网络连接失败，请检查网络", Toast.LENGTH_LONG);
					}
				}).execute();
	}

	/**
	 * Every call creates a new adapter over the same works list and reloads from offset 0.
	 */
	private void setupAdapter() {
		adapter = new KeywordWorkAdapter(this, works, headTitle);
		listView.setAdapter(adapter);
		listView.setCacheColorHint(0);
		listView.setDividerHeight(0);
		loadWorks(0, true);
	}

	/**
	 * Installs a scroll listener whose callbacks have no effect; nothing in this class calls this
	 * method.
	 */
	@SuppressWarnings("unused")
	private void attachScrollListener(final ListView listView) {
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				switch (scrollState) {
				case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:

					if (listView.getFirstVisiblePosition() == 0) {
					}

					break;
				}

			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
			}
		});
	}

	/**
	 * The whole request is skipped when getAppContext returns null.
	 */
	private void loadWorks(int start, final boolean refresh) {
		AppContext appContext = AppUtils.getAppContext(this);
		if (appContext != null) {
			int userId = appContext.getUserId();
			KeywordSearchRequest request = new KeywordSearchRequest(this,
					userId, workId, start, "SquareGodWorkActivity");
			request.setCallback(new BaseRequest.ApiCallback() {

				@Override
				public void onSuccess(Object data, Map<String, Object> requestMap,
						Map<String, File> fileMap) {
					Map<String, Object> dataMap = (Map<String, Object>) data;
					int start = (Integer) dataMap.get("start");
					int end = (Integer) dataMap.get("end");
					String head = (String) dataMap.get("head");
					ArrayList<SquareDSWork> list = (ArrayList<SquareDSWork>) dataMap
							.get("list");

					// On an empty page the works list is unchanged. The "no more data" toast
					// appears only for a load-more when the list already has items.
					if (list == null || list.size() == 0) {
						if (!refresh && works != null && works.size() != 0) {
							AppUtils.showToast(SquareGodWorkActivity.this,
									R.string.no_more_data);
						}
					} else {
						// A page whose start is 0 replaces the list; any other page is appended.
						// For example, a refresh that returns start 0 with 10 items clears the
						// list and adds 10, and a later load-more that returns start 10 appends to
						// it.
						if (start == 0) {
							works.clear();
						}
						works.addAll(list);
					}
					// The head is updated even when the page is empty.
					adapter.setHead(head);
					adapter.notifyDataSetChanged();
					// A refresh uses the swipe spinner and a load-more uses the list footer, so
					// each branch stops only its own indicator.
					if (refresh) {
						refreshLayout.setRefreshing(false);
					} else {
						listView.onLoadMoreComplete();
					}
					// 返回end为0表示没有更多数据可拉取
					if (end != 0) {
						// For example, an end of 20 is stored so the next load-more asks from 20.
						// An end of 0 shows a toast and resets the cursor, so the next load-more
						// asks from 0.
						endPosition = end;
					} else {
						AppUtils.showToast(SquareGodWorkActivity.this,
								R.string.msg_nomore_fail);
						endPosition = 0;
					}
				}

				@Override
				public void onError(ApiError error,
						Map<String, Object> requestParams,
						Map<String, File> fileParam) {
					// Errors only stop the indicator and show no message; onFinish then repeats
					// the same stop.
					if (refresh) {
						refreshLayout.setRefreshing(false);
					} else {
						listView.onLoadMoreComplete();
					}
				}

				@Override
				public void onException(AppException error,
						Map<String, Object> requestParams,
						Map<String, File> fileParam) {
					if (refresh) {
						refreshLayout.setRefreshing(false);
					} else {
						listView.onLoadMoreComplete();
					}
				}

				@Override
				public void onFinish() {
					// Stops the indicator again whatever the outcome was.
					if (refresh) {
						refreshLayout.setRefreshing(false);
					} else {
						listView.onLoadMoreComplete();
					}
				}
			});

			request.execute();
		}
	}

	/**
	 * Runs on every resume. A logged-out user (userId 0) gets the dialog dismissed and the follow
	 * icon shown, and no request is sent.
	 */
	private void refreshConcernState() {
		AppContext appContext = AppUtils.getAppContext(this);
		if (appContext != null) {
			int userId = appContext.getUserId();
			if (userId == 0) {
				if(loadingDialog != null && loadingDialog.isShowing()){
					loadingDialog.dismiss();
				}
				concernIcon.setImageResource(R.drawable.icon_concern);
				return;
			}
			// Asks for the follow state of workId, with the arguments 1 and 0.
			ConcernStateTask task = new ConcernStateTask(this, userId, workId,
					1, 0);
			task.setCallback(new BaseRequest.ApiCallback() {
				@Override
				public void onSuccess(Object data,
						Map<String, Object> requestParams,
						Map<String, File> fileParam) {
					Map<String, Object> maps = (Map<String, Object>) data;
					// When followed, icon_unconcern is shown as the unfollow action; otherwise
					// icon_concern is shown.
					isConcerned = (Integer) maps.get("is_concern");
					// 判断是否关注
					if (isConcerned == 1) {
						concernIcon
								.setImageResource(R.drawable.icon_unconcern);
					} else {
						// 未关注
						concernIcon.setImageResource(R.drawable.icon_concern);
					}
				}

				@Override
				public void onError(final ApiError error,
						Map<String, Object> requestParams,
						Map<String, File> fileParam) {
					// On failure the icon is redrawn from the last known state.
					concernIcon.setImageResource(isConcerned == 1 ? R.drawable.icon_unconcern : R.drawable.icon_concern);
				}

				@Override
				public void onException(final AppException error,
						Map<String, Object> requestParams,
						Map<String, File> fileParam) {
					concernIcon.setImageResource(isConcerned == 1 ? R.drawable.icon_unconcern : R.drawable.icon_concern);
				}

				// Dismisses the start-up dialog when the state request finishes, whatever its
				// result.
				public void onFinish() {
					if(loadingDialog != null && loadingDialog.isShowing()){
						loadingDialog.dismiss();
					}
				}
			});
			task.execute();
		}
	}

	/**
	 * The success result is applied only when the response "id" equals workId. Any other id leaves
	 * the icon and the flag unchanged and shows no message.
	 */
	private void concern() {
		AppContext appContext = AppUtils.getAppContext(this);
		if (appContext != null) {
			int userId = appContext.getUserId();
			ConcernTask task = new ConcernTask(this, userId, workId, 1);
			task.setCallback(new BaseRequest.ApiCallback() {
				@Override
				public void onSuccess(Object data,
						Map<String, Object> requestParams,
						Map<String, File> fileParam) {
					Map<String, Object> maps = (Map<String, Object>) data;
					int id = (Integer) maps.get("id");
					if (id == workId) {
						concernIcon
								.setImageResource(R.drawable.icon_unconcern);
						AppUtils.showToast(SquareGodWorkActivity.this, "关注成功",
								Toast.LENGTH_LONG);
						isConcerned = 1;
					}
				}

				@Override
				public void onError(ApiError error,
						Map<String, Object> requestParams,
						Map<String, File> fileParam) {
					AppUtils.showToast(SquareGodWorkActivity.this, "关注失败",
							Toast.LENGTH_LONG);
				}

				@Override
				public void onException(AppException error,
						Map<String, Object> requestParams,
						Map<String, File> fileParam) {
					AppUtils.showToast(SquareGodWorkActivity.this, "关注失败",
							Toast.LENGTH_LONG);
				}

				public void onFinish() {
				}
			});
			task.execute();
		}
	}

	/**
	 * Mirror of concern: a matching "id" in the response sets the follow icon and resets
	 * isConcerned to 0.
	 */
	private void unconcern() {
		AppContext appContext = AppUtils.getAppContext(this);
		if (appContext != null) {
			int userId = appContext.getUserId();
			ThemeUnconcernRequest task = new ThemeUnconcernRequest(this,
					userId, workId, 1);
			task.setCallback(new BaseRequest.ApiCallback() {
				@Override
				public void onSuccess(Object data,
						Map<String, Object> requestParams,
						Map<String, File> fileParam) {
					Map<String, Object> maps = (Map<String, Object>) data;
					int id = (Integer) maps.get("id");
					if (id == workId) {
						concernIcon.setImageResource(R.drawable.icon_concern);
						AppUtils.showToast(SquareGodWorkActivity.this, "取消关注成功",
								Toast.LENGTH_LONG);
						isConcerned = 0;
					}
				}

				@Override
				public void onError(ApiError error,
						Map<String, Object> requestParams,
						Map<String, File> fileParam) {
					AppUtils.showToast(SquareGodWorkActivity.this, "取消关注失败",
							Toast.LENGTH_LONG);
				}

				@Override
				public void onException(AppException error,
						Map<String, Object> requestParams,
						Map<String, File> fileParam) {
					AppUtils.showToast(SquareGodWorkActivity.this, "取消关注失败",
							Toast.LENGTH_LONG);
				}

				public void onFinish() {

				}
			});
			task.execute();
		}
	}

	/**
	 * Records the raw Y at each down and move and computes the offset. The upward (more than 200
	 * px) and downward (more than 1 px) branches are empty, so every event is passed on unchanged.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			touchDownY = touchY = ev.getRawY();
		} else if (ev.getAction() == MotionEvent.ACTION_MOVE) {
			touchY = ev.getRawY();
			float offset = touchY - touchDownY;
			// 向上滑动
			if (offset < 0 && Math.abs(offset) > 200) {
			} else if (offset > 0 && Math.abs(offset) > 1) {
				// 向下滑动
			}
		}

		return super.dispatchTouchEvent(ev);
	}

	/**
	 * Animates only when the requested visibility differs from the current one and no animation is
	 * running. Showing slides from minus one own height to 0, and hiding slides from 0 to minus
	 * one height, over 500 ms. Visibility is switched only at the end, and fillAfter keeps the
	 * final position.
	 */
	public void setSearchVisible(boolean visible) {
		if (visible != (searchLayout.getVisibility() == View.VISIBLE)
				&& !animating) {
			Animation anim;
			if (visible) {
				anim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0,
						Animation.RELATIVE_TO_SELF, 0,
						Animation.RELATIVE_TO_SELF, -1,
						Animation.RELATIVE_TO_SELF, 0);
				anim.setAnimationListener(new Animation.AnimationListener() {

					@Override
					public void onAnimationStart(Animation animation) {
						// The flag is set when the animation starts and cleared when it ends.
						animating = true;
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
					}

					@Override
					public void onAnimationEnd(Animation animation) {
						searchLayout.setVisibility(View.VISIBLE);
						animating = false;
					}
				});
			} else {
				anim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0,
						Animation.RELATIVE_TO_SELF, 0,
						Animation.RELATIVE_TO_SELF, 0,
						Animation.RELATIVE_TO_SELF, -1);
				anim.setAnimationListener(new Animation.AnimationListener() {

					@Override
					public void onAnimationStart(Animation animation) {
						animating = true;
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
					}

					@Override
					public void onAnimationEnd(Animation animation) {
						searchLayout.setVisibility(View.GONE);
						animating = false;
					}
				});
			}
			anim.setDuration(500);
			anim.setFillAfter(true);
			searchLayout.startAnimation(anim);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Every result is forwarded to UMShareAPI before this screen's own handling.
		UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case 1:
				// A result for request 1 with RESULT_OK removes the work named by "del_work_id"; a
				// missing extra gives 0.
				int workId = data.getIntExtra("del_work_id", 0);
				removeWork(workId);
				break;
			}
		}
	}

	/**
	 * Linear search that removes the first work with a matching id. If nothing matches, the list
	 * and the adapter are left untouched.
	 */
	public void removeWork(int workId) {
		SquareDSWork delWork = null;
		for (SquareDSWork work : works) {
			if (work.getId() == workId) {
				delWork = work;
				break;
			}
		}
		if (delWork != null) {
			works.remove(delWork);
			adapter.notifyDataSetChanged();
		}
	}

}
