/*
 * Shows the works attached to one theme in a two-column staggered list, and lets the user follow
 * or unfollow the theme, open the linked comic or novel, start a new work, or search inside the
 * theme. initViews reads the theme's id, name, image and type from the intent and then calls
 * loadWorks. loadWorks fetches pages into the shared works list and stores the server's end value
 * in nextStart, which the next load-more uses. refreshConcern runs on every resume and sets the
 * follow icon, and onClick reads concernState to choose between followTheme and unfollowTheme.
 * bookId, bookType and viewType come from the latest successful page and decide which detail
 * screen the action text opens.
 */
package cn.qualelor.cartoon.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.util.TypedValue;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cn.qualelor.cartoon.AppContext;
import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.api2.RequestError;
import cn.qualelor.cartoon.adapter.ThemeSearchAdapter;
import cn.qualelor.cartoon.bean.SquareThemeWork;
import cn.qualelor.cartoon.common.ApiRequest;
import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.loader.ConcernStateTask;
import cn.qualelor.cartoon.loader.ConcernTask;
import cn.qualelor.cartoon.loader.ThemeSearchRequest;
import cn.qualelor.cartoon.loader.ThemeUnconcernRequest;
import cn.qualelor.cartoon.model.ApiError;
import cn.qualelor.cartoon.tiaoman.StripManDetailActivity;
import cn.qualelor.cartoon.widget.LoadingDialog2;

import com.jcodecraeer.xrecyclerview.XRecyclerView;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;

/**
 * Handles clicks for the header controls itself and acts as the list's load-more listener.
 */
public class SquareThemeActivity extends BaseActivity implements
		View.OnClickListener, XRecyclerView.LoadingListener {

	private XRecyclerView worksList;
	private ThemeSearchAdapter worksAdapter = null;
	private TextView titleText;
	private EditText searchInput;
	/**
	 * Set by each successful page load; 0 hides the action text.
	 */
	private int bookId;
	private TextView actionText;
	private View backLayout;
	private ImageView editButton;
	private ImageView concernButton;
	private ImageView topLine;
	/**
	 * 1 means the user follows the theme, and any other value counts as not following;
	 * followTheme, unfollowTheme and refreshConcern write it, and onClick reads it.
	 */
	private int concernState;
	/**
	 * Overwritten only when a response carries view_type, so a page without that key keeps the
	 * earlier value; for comics 0 opens BookNewDetailsActivity and any other value opens
	 * StripManDetailActivity.
	 */
	private int viewType = 0;
	private SwipeRefreshLayout swipeRefresh;
	/**
	 * Starts at 0 and is replaced after every successful load.
	 */
	int nextStart;// 下次加载
	/**
	 * 0 is a comic and 1 is a novel; any other value leaves the action text's label unchanged and
	 * makes its click do nothing.
	 */
	private int bookType;
	private int themeId;
	private String themeName;
	private String themeImage;
	/**
	 * When 1, the follow button and the line above it are hidden.
	 */
	private int themeType;
	/**
	 * Backing list shared with the adapter; it is changed in place so that notifyDataSetChanged
	 * picks up the new contents.
	 */
	ArrayList<SquareThemeWork> works = new ArrayList<SquareThemeWork>();
	protected LoadingDialog2 loadingDialog = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_theme);
		setActivityName("SquareThemeActivity");
		initViews();
	}

	@Override
	protected void onResume() {
		super.onResume();
		refreshConcern();
	}

	private void initViews() {
		// This dialog is closed by refreshConcern, not by the first page load.
		loadingDialog = new LoadingDialog2(this, true);
		loadingDialog.show();
		// The extras bundle and the name extra must be present, because themeName.equals is called
		// on the name directly.
		Bundle bundle = getIntent().getExtras();
		themeId = bundle.getInt("id");
		themeName = bundle.getString("name");
		themeImage = bundle.getString("image");
		themeType = bundle.getInt("type");
		titleText = (TextView) findViewById(R.id.title_txt);
		// The placeholder name 主题 is shown as an empty title; either way, the server's title
		// replaces it once a page arrives.
		if (!themeName.equals("主题")) {
			titleText.setText(themeName);
		} else {
			titleText.setText("");
		}

		backLayout = findViewById(R.id.back_layout);

		searchInput = (EditText) findViewById(R.id.square_theme_to_search);
		actionText = (TextView) findViewById(R.id.square_theme_go_cartoon);
		editButton = (ImageView) findViewById(R.id.square_theme_edit);
		concernButton = (ImageView) findViewById(R.id.square_theme_guanzhu);
		topLine = (ImageView) findViewById(R.id.square_theme_top_line);
		if (themeType == 1) {
			concernButton.setVisibility(View.GONE);
			topLine.setVisibility(View.GONE);
		} else {
			concernButton.setVisibility(View.VISIBLE);
			topLine.setVisibility(View.VISIBLE);
		}

		swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.swiperefreshlayout);
		swipeRefresh.setProgressBackgroundColorSchemeResource(
				android.R.color.white);
		swipeRefresh.setColorSchemeResources(R.color.ks_yellow);
		// The spinner starts 100 px above the top and drops to 80dp in pixels, for example 240 px
		// at a density of 3.
		swipeRefresh.setProgressViewOffset(false, -100,
				(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
						80, getResources().getDisplayMetrics()));

		worksList = (XRecyclerView) findViewById(R.id.theme_works_list);
		StaggeredGridLayoutManager mLayoutManager = new StaggeredGridLayoutManager(
				2, StaggeredGridLayoutManager.VERTICAL);
		mLayoutManager
				.setGapStrategy(StaggeredGridLayoutManager.GAP_HANDLING_LAZY);
		worksList.setLayoutManager(mLayoutManager);
		// Pull refresh on the list is turned off, so reloads from the top come through the
		// SwipeRefreshLayout listener below.
		worksList.setPullRefreshEnabled(false);
		worksAdapter = new ThemeSearchAdapter(this, works);
		worksList.setAdapter(worksAdapter);
		// First page: offset 0, and append false, so completion stops the swipe spinner rather
		// than the list footer.
		loadWorks(0, false);
		swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

			@Override
			public void onRefresh() {
				loadWorks(0, false);
			}
		});

		bindClickListeners();
	}

	private void bindClickListeners() {
		backLayout.setOnClickListener(this);
		editButton.setOnClickListener(this);
		actionText.setOnClickListener(this);
		concernButton.setOnClickListener(this);
		worksList.setLoadingListener(this);
		searchInput.setOnClickListener(this);
	}

	/**
	 * 加载主题作品
	 * 
	 * @param offset
	 *            起始位置
	 * @param append
	 *            追加或插入
	 */
	private void loadWorks(int offset, final boolean append) {

		// Returns without sending a request when no app context is available.
		AppContext appContext = AppUtils.getAppContext((Context) this);
		if (appContext == null) {
			return;
		}

		int userId = appContext.getUserId();

		// The offset is sent to the server as given; the reply reports the page's own start and
		// end positions.
		ThemeSearchRequest request = new ThemeSearchRequest(this, userId,
				themeId, offset);
		request.setCallback(new ApiRequest.ApiCallback() {

			@Override
			public void onSuccess(Object result,
					Map<String, Object> requestParams,
					Map<String, File> fileParams) {
				@SuppressWarnings("unchecked")
				Map<String, Object> resultMap = (Map<String, Object>) result;
				@SuppressWarnings("unchecked")
				ArrayList<SquareThemeWork> worksList_ = (ArrayList<SquareThemeWork>) resultMap
						.get("list");
				int start = (Integer) resultMap.get("start");
				int end = (Integer) resultMap.get("end");
				bookType = (Integer) resultMap.get("book_type");
				bookId = (Integer) resultMap.get("bookid");

				String title = (String) resultMap.get("title");
				if (resultMap.get("view_type") != null) {
					viewType = (Integer) resultMap.get("view_type");
				}

				titleText.setText(title);
				if (bookId != 0) {
					actionText.setVisibility(View.VISIBLE);
					if (bookType == 0) { // 漫画
						actionText.setText("看漫画");
					} else if (bookType == 1) { // 小说
						actionText.setText("看小说");
					}
				} else {
					actionText.setVisibility(View.GONE);
				}

				// The list is cleared when the server reports start 0, whatever append says, so a
				// load-more that comes back with start 0 also replaces the list.
				if (start == 0) {
					works.clear();
				}
				// A missing or empty page keeps the current items and shows the no-more-data
				// toast.
				if (worksList_ != null && worksList_.size() != 0) {
					works.addAll(worksList_);
				} else {
					AppUtils.showToast(SquareThemeActivity.this,
							R.string.no_more_data);
				}
				worksAdapter.setTitle(title);
				worksAdapter.notifyDataSetChanged();
				// append decides which indicator to stop: the list footer after a load-more, or
				// the swipe spinner after a reload.
				if (append) {
					worksList.loadMoreComplete();
				} else {
					swipeRefresh.setRefreshing(false);
				}
				// A page with end=20 makes the next load-more ask for offset 20; end=0 (last page)
				// sets it back to 0.
				nextStart = end;
			}

			@Override
			public void onApiError(ApiError error,
					Map<String, Object> requestParams,
					Map<String, File> fileParams) {
				// Errors only stop the indicator; the list and nextStart are left as they were.
				if (append) {
					worksList.loadMoreComplete();
				} else {
					swipeRefresh.setRefreshing(false);
				}

			}

			@Override
			public void onRequestError(RequestError requestError,
					Map<String, Object> requestParams,
					Map<String, File> fileParams) {
				if (append) {
					worksList.loadMoreComplete();
				} else {
					// A reload's request error also stops the list's own refresh state.
					worksList.refreshComplete();
					swipeRefresh.setRefreshing(false);
				}

			}

			@Override
			public void onComplete() {

			}
		});

		request.execute();
	}

	/**
	 * Asks the server whether the current user follows this theme and sets the icon, so the icon
	 * matches the server each time the screen resumes.
	 */
	private void refreshConcern() {
		AppContext appContext = AppUtils.getAppContext((Context) this);
		if (appContext == null) {
			return;
		}
		int userId = appContext.getUserId();
		// User id 0 counts as logged out: the icon shows the follow state, and the startup dialog
		// is closed here because no request will run to close it.
		if (userId == 0) {
			if (loadingDialog != null && loadingDialog.isShowing()) {
				loadingDialog.dismiss();
			}
			concernButton
					.setImageResource(R.drawable.icon_concern);
			return;
		}
		ConcernStateTask task = new ConcernStateTask(this, userId,
				themeId, 0, 0);
		task.setCallback(new ApiRequest.ApiCallback() {

			@Override
			public void onSuccess(Object result,
					Map<String, Object> requestParams,
					Map<String, File> fileParams) {
				@SuppressWarnings("unchecked")
				Map<String, Object> resultMap = (Map<String, Object>) result;
				// The response must contain is_concern, because it is unboxed straight to int.
				concernState = (Integer) resultMap.get("is_concern");
				if (concernState == 1) {
					concernButton
							.setImageResource(R.drawable.icon_unconcern);
				} else {
					concernButton
							.setImageResource(R.drawable.icon_concern);
				}

			}

			@Override
			public void onApiError(ApiError error,
					Map<String, Object> requestParams,
					Map<String, File> fileParams) {
				// On failure the icon falls back to the last known concernState.
				concernButton.setImageResource(concernState == 1
						? R.drawable.icon_unconcern : R.drawable.icon_concern);

			}

			@Override
			public void onRequestError(RequestError requestError,
					Map<String, Object> requestParams,
					Map<String, File> fileParams) {
				concernButton.setImageResource(concernState == 1
						? R.drawable.icon_unconcern : R.drawable.icon_concern);

			}

			@Override
			public void onComplete() {
				// Closes the startup dialog whether the check succeeded or failed.
				if (loadingDialog != null && loadingDialog.isShowing()) {
					loadingDialog.dismiss();
				}

			}
		});

		task.execute();
	}

	/**
	 * 关注主题
	 */
	private void followTheme() {
		AppContext appContext = AppUtils.getAppContext((Context) this);
		if (appContext == null) {
			return;
		}

		int userId = appContext.getUserId();

		ConcernTask task = new ConcernTask(this, userId, themeId, 0);

		task.setCallback(new ApiRequest.ApiCallback() {

			@Override
			public void onSuccess(Object result,
					Map<String, Object> requestParams,
					Map<String, File> fileParams) {
				@SuppressWarnings("unchecked")
				Map<String, Object> resultMap = (Map<String, Object>) result;
				// The icon and concernState change only when the returned id equals themeId; a
				// different id or any error leaves both unchanged.
				if ((Integer) resultMap.get("id") == themeId) {
					concernButton
							.setImageResource(R.drawable.icon_unconcern);
					AppUtils.showMessage(SquareThemeActivity.this, "关注成功",
							1);
					concernState = 1;
				}
			}

			@Override
			public void onApiError(ApiError error,
					Map<String, Object> requestParams,
					Map<String, File> fileParams) {

			}

			@Override
			public void onRequestError(RequestError requestError,
					Map<String, Object> requestParams,
					Map<String, File> fileParams) {

			}

			@Override
			public void onComplete() {

			}
		});

		task.execute();
	}

	/**
	 * 取消关注主题
	 */
	private void unfollowTheme() {

		AppContext appContext = AppUtils.getAppContext((Context) this);
		if (appContext == null) {
			return;
		}

		int userId = appContext.getUserId();

		ThemeUnconcernRequest request = new ThemeUnconcernRequest(this, userId,
				themeId, 0);

		request.setCallback(new ApiRequest.ApiCallback() {

			@Override
			public void onSuccess(Object result,
					Map<String, Object> requestParams,
					Map<String, File> fileParams) {
				@SuppressWarnings("unchecked")
				Map<String, Object> resultMap = (Map<String, Object>) result;
				// As with following, the change applies only when the returned id matches themeId,
				// and errors change nothing.
				if ((Integer) resultMap.get("id") == themeId) {
					concernButton
							.setImageResource(R.drawable.icon_concern);
					AppUtils.showMessage(SquareThemeActivity.this, "取消关注成功",
							1);
					concernState = 0;
				}
			}

			@Override
			public void onApiError(ApiError error,
					Map<String, Object> requestParams,
					Map<String, File> fileParams) {

			}

			@Override
			public void onRequestError(RequestError requestError,
					Map<String, Object> requestParams,
					Map<String, File> fileParams) {

			}

			@Override
			public void onComplete() {

			}
		});

		request.execute();

	}

	@Override
	public void onClick(View view) {
		Intent intent;
		switch (view.getId()) {
			case R.id.back_layout:
				finish();
				break;
			case R.id.square_theme_go_cartoon: // 查看作品

				// Before the first page loads, bookType and viewType are both 0, which would
				// choose BookNewDetailsActivity.
				if (bookType == 0) { // 漫画
					if (viewType == 0) {
						intent = new Intent(this, BookNewDetailsActivity.class);
						intent.putExtra("id", bookId);
						startActivity(intent);
					} else {
						intent = new Intent(this, StripManDetailActivity.class);
						intent.putExtra("id", bookId);
						startActivity(intent);
					}

				} else if (bookType == 1) { // 小说
					intent = new Intent(this, NovelDetailActivity.class);
					// The novel screen gets the id as a String under bookid, while the comic
					// screens get an int under id.
					intent.putExtra("bookid", String.valueOf(bookId));
					startActivity(intent);
				}

				break;
			case R.id.square_theme_edit: // 创作
				intent = new Intent(SquareThemeActivity.this,
						TemplateListActivity.class);
				// The theme id is passed as a String here, but as an int to the search screen.
				intent.putExtra("themeId", String.valueOf(themeId));
				intent.putExtra("themeName", themeName);
				intent.putExtra("themeImage", themeImage);
				startActivity(intent);
				break;
			case R.id.square_theme_guanzhu: // 关注
				// Follow and unfollow run only when checkLogin returns true.
				if (AppUtils.checkLogin(SquareThemeActivity.this)) {
					if (concernState == 1) {
						unfollowTheme();
					} else {
						followTheme();
					}
				}
				break;
			case R.id.square_theme_to_search:
				intent = new Intent(SquareThemeActivity.this,
						SquareSearchChildActivity.class);
				// Type 0 together with the theme id opens the search screen for this theme.
				intent.putExtra("type", 0);
				intent.putExtra("id", themeId);
				startActivity(intent);
				break;

			default:
				break;
		}

	}

	@Override
	public void onRefresh() {
		// 下拉刷新
		loadWorks(0, false);
	}

	/**
	 * Requests from nextStart; once that has dropped to 0, this asks for the first page again, but
	 * still completes the list footer instead of the swipe spinner.
	 */
	@Override
	public void onLoadMore() {
		// 上拉加载
		loadWorks(nextStart, true);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A RESULT_OK reply to request code 1 carries a deleted work's id in del_work_id, with 0
		// used when the extra is missing.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case 1:
				int workId = data.getIntExtra("del_work_id", 0);
				removeWork(workId);
				break;

			default:
				break;
			}

		}
	}
	
	/**
	 * Removes only the first work whose id matches; an id with no match leaves the list and
	 * adapter untouched.
	 */
	public void removeWork(int workId) {
		SquareThemeWork removeWork = null;
		for (SquareThemeWork work: works) {
			if (work.getId() == workId) {
				removeWork = work;
				break;
			}
		}
		if (removeWork != null) {
			works.remove(removeWork);
			worksAdapter.notifyDataSetChanged();
		}

	}
}
