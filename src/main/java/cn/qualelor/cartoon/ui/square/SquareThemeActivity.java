/*
 * Shows one theme's page. It reads the theme id, name, image and type from the launching intent
 * and fills a two-column staggered grid with the theme's works, loaded in pages by loadWorks. Each
 * works result is cleared or appended into the shared works list, moves the endPage cursor, and
 * sets bookId, bookType and viewType, which choose the detail screen opened from the go-to-book
 * text. loadFollowState runs on every resume and sets isConcern and the follow icon, and the
 * follow button then calls followTheme or unfollowTheme based on isConcern.
 */
package cn.qualelor.cartoon.ui.square;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.util.TypedValue;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cn.qualelor.cartoon.ApiException;
import cn.qualelor.cartoon.AppContext;
import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.adapter.SquareThemeAdapter;
import cn.qualelor.cartoon.api2.RequestError;
import cn.qualelor.cartoon.bean.SquareThemeWork;
import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.common.RequestTask.ResultCallback2;
import cn.qualelor.cartoon.request.ItemStatusRequest;
import cn.qualelor.cartoon.request.ScoreTask;
import cn.qualelor.cartoon.request.ThemeFollowRequest;
import cn.qualelor.cartoon.request.ThemeWorksRequest;
import cn.qualelor.cartoon.tiaoman.TiaomanNewDetailActivity;
import cn.qualelor.cartoon.ui.base.BaseActivity;
import cn.qualelor.cartoon.ui.cartoon.CartoonDetailsActivity;
import cn.qualelor.cartoon.ui.novel.NovelNewDetailActivity;
import cn.qualelor.cartoon.widget.LoadingDialog;

import com.jcodecraeer.xrecyclerview.XRecyclerView;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;

public class SquareThemeActivity extends BaseActivity implements
		View.OnClickListener, XRecyclerView.LoadingListener {

	private View backLayout;

	private TextView goCartoonText;
	private TextView titleText;
	private SwipeRefreshLayout swipeRefreshLayout;
	private XRecyclerView worksList;
	private SquareThemeAdapter adapter = null;
	private EditText searchEdit;
	private ImageView editButton;
	private ImageView followButton;
	private ImageView topLine;
	/**
	 * Intent extra; 1 hides the follow button and the top line, any other value shows them.
	 */
	private int type = 0;
	/**
	 * Changes only when a works response carries view_type, so an older value survives responses
	 * without it; any nonzero value opens TiaomanNewDetailActivity from onClick.
	 */
	private int viewType = 0;// 0漫画 1条漫
	/**
	 * Set by each works result; 0 hides the go-to-book text.
	 */
	private int bookId = 0;
	private int bookType = 0; // 0 漫画/条漫 1 小说
	private int themeId;
	private String themeName;
	private String themeImage;
	/**
	 * 1 means the theme is followed. loadFollowState and successful follow or unfollow results
	 * write it, and the follow button click reads it to pick the request.
	 */
	private int isConcern;
	/**
	 * Start offset for the next load-more, taken from the end field of the last successful works
	 * response; it stays 0 until one arrives.
	 */
	int endPage;
	/**
	 * Handed to the adapter at construction; every change made here is followed by
	 * notifyDataSetChanged.
	 */
	ArrayList<SquareThemeWork> works = new ArrayList<SquareThemeWork>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_theme);
		setPageName("SquareThemeActivity");
		initView();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Runs on each resume, including the first one after onCreate, so the follow icon is
		// requeried whenever the page returns to view.
		loadFollowState();
	}

	protected LoadingDialog loadingDialog = null;

	private void initView() {
		// Only loadFollowState dismisses this dialog; loadWorks never touches it.
		loadingDialog = new LoadingDialog(this, true);
		loadingDialog.show();

		// Assumes the intent carries extras, since getExtras returns null when there are none;
		// themeName must also be non-null for the check below.
		Bundle extras = getIntent().getExtras();
		themeId = extras.getInt("id");
		themeName = extras.getString("name");
		themeImage = extras.getString("image");
		type = extras.getInt("type");

		titleText = (TextView) findViewById(R.id.title_txt);
		// The generic name 主题 gives an empty title until a works result supplies the real title.
		if (!themeName.equals("主题")) {
			titleText.setText(themeName);
		} else {
			titleText.setText("");
		}

		backLayout = (View) findViewById(R.id.back_layout);
		searchEdit = (EditText) findViewById(R.id.square_theme_to_search);

		goCartoonText = (TextView) findViewById(R.id.square_theme_go_cartoon);
		editButton = (ImageView) findViewById(R.id.square_theme_edit);
		followButton = (ImageView) findViewById(R.id.square_theme_guanzhu);
		topLine = (ImageView) findViewById(R.id.square_theme_top_line);

		if (type == 1) {
			followButton.setVisibility(View.GONE);
			topLine.setVisibility(View.GONE);
		} else {
			followButton.setVisibility(View.VISIBLE);
			topLine.setVisibility(View.VISIBLE);
		}

		swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swiperefreshlayout);
		swipeRefreshLayout
				.setProgressBackgroundColorSchemeResource(android.R.color.white);
		swipeRefreshLayout.setColorSchemeResources(R.color.ks_yellow);
		// The spinner starts at -100 px, hidden above the top, and settles 80dp down, which is 240
		// px on a density-3 screen.
		swipeRefreshLayout.setProgressViewOffset(false, -100,
				(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
						80, getResources().getDisplayMetrics()));
		worksList = (XRecyclerView) findViewById(R.id.theme_works_list);

		final StaggeredGridLayoutManager layoutManager = new StaggeredGridLayoutManager(
				2, StaggeredGridLayoutManager.VERTICAL);
		layoutManager
				.setOrientation(StaggeredGridLayoutManager.VERTICAL);
		worksList.setLayoutManager(layoutManager);
		// Pull refresh is handled by the surrounding SwipeRefreshLayout; the list itself keeps
		// only load-more, through setLoadingListener.
		worksList.setPullRefreshEnabled(false);

		adapter = new SquareThemeAdapter(this, works);
		worksList.setAdapter(adapter);
		loadWorks(0, false);
		swipeRefreshLayout
				.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

					@Override
					public void onRefresh() {
						loadWorks(0, false);
					}
				});
		bindListeners();
	}

	private void bindListeners() {
		backLayout.setOnClickListener(this);
		editButton.setOnClickListener(this);
		goCartoonText.setOnClickListener(this);
		followButton.setOnClickListener(this);
		worksList.setLoadingListener(this);
		searchEdit.setOnClickListener(this);
	}

	// 获取内容列表
	private void loadWorks(int start, final boolean more) {
		// With a null app context no request is sent and none of the callbacks below run.
		AppContext ac = AppUtils.getAppContext(this);
		if (ac != null) {
			int uid = ac.getUserId();
			ThemeWorksRequest re = new ThemeWorksRequest(this, uid, themeId,
					start);
			re.setCallback(new ResultCallback2() {

				@Override
				public void onFinished() {
				}

				@Override
				public void onError(ApiException error, Map<String, Object> req,
						Map<String, File> files) {
					// Stops whichever indicator this call started, so the list can accept another
					// load.
					if (more) {
						worksList.loadMoreComplete();
					} else {
						worksList.refreshComplete();
						swipeRefreshLayout.setRefreshing(false);
					}
				}

				@Override
				public void onResult(Object result,
						Map<String, Object> extraOutput, Map<String, File> files) {
					Map<String, Object> map = (Map<String, Object>) result;
					ArrayList<SquareThemeWork> ret = (ArrayList<SquareThemeWork>) map
							.get("list");

					// The server echoes the start offset; 0 marks a first-page result and replaces
					// the list below.
					int start = (Integer) map.get("start");
					int end = (Integer) map.get("end");

					// These casts unbox Integers, so a response missing book_type or bookid
					// throws.
					bookType = (Integer) map.get("book_type");
					bookId = (Integer) map.get("bookid");

					String title = (String) map.get("title");

					if(map.get("view_type") != null){
						 viewType = (Integer) map.get("view_type");
					}


					// 添加数据到列表
					titleText.setText(title);

					if (bookId == 0) {
						goCartoonText.setVisibility(View.GONE);
					} else {
						goCartoonText.setVisibility(View.VISIBLE);

						// A bookType other than 0 or 1 leaves the text from earlier.
						if (bookType == 0) {
							goCartoonText.setText("看漫画");
						} else if (bookType == 1) {
							goCartoonText.setText("看小说");
						}

					}

					// A refresh whose response has start 0 replaces the grid, while a load-more
					// whose response reports start 20 is appended after the current works.
					if (start == 0) {
						works.clear();
					}

					if (ret != null && ret.size() != 0) {
						works.addAll(ret);
					}

					adapter.setSource(title);
					adapter.notifyDataSetChanged();

					if (more) {
						worksList.loadMoreComplete();
					} else {
						swipeRefreshLayout.setRefreshing(false);
					}

					// The cursor follows the server's end, so after the last page (end 0) onLoadMore()
					// starts again from the first page.
					endPage = end;
				}

				@Override
				public void onResponse(RequestError res,
						Map<String, Object> req, Map<String, File> files) {
					// Ends the same indicators as onError, except refreshComplete.
					if (more) {
						worksList.loadMoreComplete();
					} else {
						swipeRefreshLayout.setRefreshing(false);
					}
				}
			});
			re.start();
		}
	}

	// 查询关注状态
	private void loadFollowState() {
		AppContext ac = AppUtils.getAppContext(this);
		if (ac != null) {
			int uid = ac.getUserId();
			// A user id of 0 sends no request, so the dialog is closed here and the not-followed
			// icon is shown.
			if (uid == 0) {
				if (loadingDialog != null && loadingDialog.isShowing()) {
					loadingDialog.dismiss();
				}

				followButton.setImageResource(R.drawable.icon_concern);

				return;
			} else {
				ThemeFollowRequest re = new ThemeFollowRequest(this, uid,
						themeId, 0, 0);
				re.setCallback(new ResultCallback2() {

					@Override
					public void onFinished() {
						// Closes the dialog opened in initView whatever the follow-state outcome.
						if (loadingDialog != null && loadingDialog.isShowing()) {
							loadingDialog.dismiss();
						}
					}

					@Override
					public void onError(ApiException error,
							Map<String, Object> req, Map<String, File> files) {
						// Errors leave isConcern unchanged, and the icon shows that state.
						followButton.setImageResource(isConcern == 1 ? R.drawable.icon_unconcern : R.drawable.icon_concern);
					}

					@Override
					public void onResult(Object result,
							Map<String, Object> extraOutput,
							Map<String, File> files) {
						Map<String, Object> map = (Map<String, Object>) result;
						isConcern = (Integer) map.get("is_concern");

						// 1 shows icon_unconcern; every other value shows icon_concern.
						if (isConcern == 1) {
							followButton
									.setImageResource(R.drawable.icon_unconcern);
						} else {
							followButton
									.setImageResource(R.drawable.icon_concern);
						}
					}

					@Override
					public void onResponse(RequestError res,
							Map<String, Object> req, Map<String, File> files) {
						// Same fallback as onError: the icon follows the last known isConcern.
						followButton.setImageResource(isConcern == 1 ? R.drawable.icon_unconcern : R.drawable.icon_concern);
					}
				});
				re.start();
			}

		}
	}

	// 关注主题
	private void followTheme() {
		AppContext ac = AppUtils.getAppContext(this);
		if (ac != null) {
			int uid = ac.getUserId();
			ScoreTask re = new ScoreTask(this, uid, themeId, 0);
			re.setCallback(new ResultCallback2() {

				@Override
				public void onFinished() {

				}

				@Override
				public void onError(ApiException error,
						Map<String, Object> req, Map<String, File> files) {
				}

				@Override
				public void onResult(Object result,
						Map<String, Object> extraOutput, Map<String, File> files) {
					Map<String, Object> map = (Map<String, Object>) result;
					int id = (Integer) map.get("id");

					// Success counts only when the returned id matches this theme; otherwise, and
					// on errors, the icon and isConcern stay unchanged.
					if (id == themeId) {
						followButton.setImageResource(R.drawable.icon_unconcern);
						AppUtils.showToast(SquareThemeActivity.this, "关注成功", 1);
						isConcern = 1;
					}
				}

				@Override
				public void onResponse(RequestError res,
						Map<String, Object> req, Map<String, File> files) {
				}
			});
			re.start();
		}
	}

	// 取消关注主题
	private void unfollowTheme() {
		AppContext ac = AppUtils.getAppContext(this);
		if (ac != null) {
			int uid = ac.getUserId();
			ItemStatusRequest re = new ItemStatusRequest(this, uid, themeId, 0);
			re.setCallback(new ResultCallback2() {

				@Override
				public void onFinished() {

				}

				@Override
				public void onError(ApiException error,
						Map<String, Object> req, Map<String, File> files) {
				}

				@Override
				public void onResult(Object result,
						Map<String, Object> extraOutput, Map<String, File> files) {
					Map<String, Object> map = (Map<String, Object>) result;
					int id = (Integer) map.get("id");

					// As in followTheme, state changes only when the returned id matches themeId.
					if (id == themeId) {
						followButton.setImageResource(R.drawable.icon_concern);
						AppUtils.showToast(SquareThemeActivity.this, "取消关注成功", 1);
						isConcern = 0;
					}
				}

				@Override
				public void onResponse(RequestError res,
						Map<String, Object> req, Map<String, File> files) {
				}
			});
			re.start();
		}
	}

	@Override
	public void onClick(View v) {
		Intent intent;
		switch (v.getId()) {
		case R.id.back_layout:
			finish();
			break;
		case R.id.square_theme_go_cartoon:
			// Comics with viewType 0 get an int under BookId, and other viewTypes get an int under
			// id. Novels get the id as a String under bookid.
			if (bookType == 0) {
				if(viewType == 0) {
					intent = new Intent(this, CartoonDetailsActivity.class);
					intent.putExtra("BookId", bookId);
					startActivity(intent);
				}else {
					intent = new Intent(this, TiaomanNewDetailActivity.class);
					intent.putExtra("id", bookId);
					startActivity(intent);
				}

			} else if (bookType == 1) {
				intent = new Intent(this, NovelNewDetailActivity.class);
				intent.putExtra("bookid", String.valueOf(bookId));
				startActivity(intent);
			}
			break;
		case R.id.square_theme_edit:
			intent = new Intent(this, TemplateListActivity.class);
			// Passed as a String, unlike the int id sent to the search screen.
			intent.putExtra("themeId", String.valueOf(themeId));
			intent.putExtra("themeName", themeName);
			intent.putExtra("themeImage", themeImage);
			startActivity(intent);
			break;
		case R.id.square_theme_guanzhu:
			// The request depends on isConcern, which is the last state loaded or set by a
			// successful follow or unfollow.
			if (AppUtils.checkLogin(this)) {
				if (isConcern == 1) {
					unfollowTheme();
				} else {
					followTheme();
				}
			}
			break;
		case R.id.square_theme_to_search:
			intent = new Intent(this, SquareSearchChildActivity.class);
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
		// Reloads from offset 0, the same as the swipe listener; pull refresh on the list itself
		// is turned off in initView.
		loadWorks(0, false);
	}

	@Override
	public void onLoadMore() {
		// Continues from the last end reported by the server.
		loadWorks(endPage, true);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Removes the first work whose id matches and refreshes the grid; an unknown id changes
	 * nothing.
	 */
	public void removeWork(int id) {
		SquareThemeWork removeWork = null;
		for (SquareThemeWork work : works) {
			if (work.getId() == id) {
				removeWork = work;
				break;
			}
		}

		if (removeWork != null) {
			works.remove(removeWork);
			adapter.notifyDataSetChanged();
		}
	}
}
