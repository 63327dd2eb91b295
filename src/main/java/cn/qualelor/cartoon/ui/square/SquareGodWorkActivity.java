/*
 * Shows a pageable list of works for the id passed in the intent, with a follow toggle and a
 * search entry. onCreate builds the views, shows a loading dialog and calls fetchSortType. When
 * that request succeeds, the returned string goes into sortType and setupAdapter builds the
 * adapter and loads the first page. Each page comes from SquareWorksRequest keyed by dsId and an
 * offset; results go into the shared works list, and the server's end value becomes loadOffset for
 * the next load-more. onResume queries the follow state, which decides whether a tap on the follow
 * image calls concern or unconcern, and which closes the loading dialog.
 */
package cn.qualelor.cartoon.ui.square;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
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

import cn.qualelor.cartoon.ApiException;
import cn.qualelor.cartoon.AppContext;
import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.adapter.SquareNewestAdapter3;
import cn.qualelor.cartoon.api2.ApiUrls;
import cn.qualelor.cartoon.api2.RequestError;
import cn.qualelor.cartoon.bean.SquareDSWork;
import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.common.RequestTask;
import cn.qualelor.cartoon.request.ItemStatusRequest;
import cn.qualelor.cartoon.request.ScoreTask;
import cn.qualelor.cartoon.request.ShareUrlRequest;
import cn.qualelor.cartoon.request.SquareWorksRequest;
import cn.qualelor.cartoon.request.ThemeFollowRequest;
import cn.qualelor.cartoon.ui.base.BaseActivity;
import cn.qualelor.cartoon.widget.LoadingDialog;
import cn.qualelor.cartoon.widget.RefreshListView;

import com.umeng.socialize.UMShareAPI;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SquareGodWorkActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * Raw screen Y positions in pixels kept by dispatchTouchEvent: touchDownY is set on each
	 * press, touchLastY on the press and on every move.
	 */
	private float touchDownY = 0, touchLastY = 0;

	private TextView titleText;

	private SwipeRefreshLayout swipeRefreshLayout;

	private RefreshListView listView;

	private View backLayout;

	private View noResultView;

	private RelativeLayout headerLayout;

	private RelativeLayout searchLayout;

	private ImageView concernImage;

	/**
	 * Read from the "id" extra and sent with every works, follow-state, follow and unfollow
	 * request; the search screen also receives it as "dsid".
	 */
	private int dsId;

	private String searchKeyword = null;

	/**
	 * Set while the search bar slides, so toggleSearchBar ignores further calls until
	 * onAnimationEnd clears it.
	 */
	private Boolean animating = false;;

	private SquareNewestAdapter3 workAdapter;

	/**
	 * Backing list shared with the adapter: loadWorks clears and refills it, and removeWork
	 * shrinks it.
	 */
	private List<SquareDSWork> works = new ArrayList<SquareDSWork>();

	/**
	 * Starts at ApiUrls.DEFAULT_SHARE_URL and is replaced by the string that fetchSortType
	 * receives; each adapter gets whatever value is current when setupAdapter runs.
	 */
	private String sortType = ApiUrls.DEFAULT_SHARE_URL;

	/**
	 * Read from the "type" extra; a value of 1 hides the follow image.
	 */
	private int workType;

	private EditText searchEdit;

	/**
	 * This is the offset the next "load more" request sends: the server's last "end", so a zero end
	 * (last page) sets it back to 0.
	 */
	protected int loadOffset;

	protected LoadingDialog loadingDialog = null;

	/**
	 * 1 means followed and any other value means not followed; refreshConcernState, concern and
	 * unconcern all write it.
	 */
	private int concernState;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_square_search);

		setPageName("SquareGodWorkActivity");

		initViews();

		// The first page loads only after this request succeeds; on failure a toast appears and
		// the list has no adapter until the user pulls to refresh.
		fetchSortType();
	}

	private void initViews() {

		loadingDialog = new LoadingDialog(this, true);
		loadingDialog.show();

		// The caller must supply extras; getInt returns 0 for a missing "id" or "type".
		Bundle bundle = this.getIntent().getExtras();

		dsId = bundle.getInt("id");
		String dsName = bundle.getString("name");
		workType = bundle.getInt("type");

		titleText = (TextView) findViewById(R.id.title_txt);
		titleText.setMaxEms(12);
		titleText.setSingleLine();
		titleText.setEllipsize(TextUtils.TruncateAt.END);
		titleText.setText(dsName);

		swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swiperefreshlayout);
		swipeRefreshLayout.setProgressBackgroundColorSchemeResource(android.R.color.white);
		swipeRefreshLayout.setColorSchemeResources(R.color.ks_yellow);
		// The refresh circle starts 100 px above the top and comes down to 80 dp converted with
		// the screen density, e.g. 240 px at density 3.0.
		swipeRefreshLayout.setProgressViewOffset(false, -100, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 80, getResources().getDisplayMetrics()));
		listView = (RefreshListView) findViewById(R.id.square_search_list);
		backLayout = (View) findViewById(R.id.back_layout);
		noResultView = (View) findViewById(R.id.square_search_no);
		searchLayout = (RelativeLayout) findViewById(R.id.square_search);
		concernImage = (ImageView) findViewById(R.id.square_dashen_work_guanzhu);
		searchEdit = (EditText) findViewById(R.id.square_god_work_to_search);

		swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

			@Override
			public void onRefresh() {
				// With no adapter yet, because the sort-type request failed, a pull builds it with
				// the default sortType; otherwise the list reloads from offset 0.
				if (workAdapter == null) {
					setupAdapter();
				} else {
					loadWorks(0, true);
				}
			}
		});

		listView.setOnRefreshListener(new RefreshListView.OnRefreshListener() {

			@Override
			public void onLoadingMore() {
				// Continues from the end value returned with the previous page.
				loadWorks(loadOffset, false);
			}

		});

		if (workType == 1) {
			concernImage.setVisibility(View.GONE);
		} else {
			concernImage.setVisibility(View.VISIBLE);
		}

		// The default result is "cancelled" with an empty intent; no code here sets any other
		// result.
		setResult(Activity.RESULT_CANCELED, new Intent());

		initState();

		setClickListeners();
	}

	@Override
	protected void onResume() {
		super.onResume();
		refreshConcernState();
	}

	private void setClickListeners() {
		backLayout.setOnClickListener(this);
		concernImage.setOnClickListener(this);
		searchEdit.setOnClickListener(this);

	}

	private void initState() {

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_layout:
			finish();
			break;

			case R.id.square_dashen_work_guanzhu:
			// Only runs when checkLogin passes; the last known concernState picks follow or
			// unfollow.
			if (AppUtils.checkLogin(this)) {
				if (concernState == 1) {
					unconcern();
				} else {
					concern();
				}

			}
			break;
			case R.id.square_god_work_to_search:
			// Opens the child search screen with type 2 and this dsId.
			Intent intent = new Intent(this, SquareSearchChildActivity.class);
			intent.putExtra("type", 2);
			intent.putExtra("dsid", dsId);
			startActivity(intent);
			break;
		}
	}

	protected void fetchSortType() {
		new ShareUrlRequest(this, 0, new ShareUrlRequest.UrlCallback() {

			@Override
			public void onUrlReceived(String url) {
				sortType = url;
				setupAdapter();
			}

			@Override
			public void onUrlError(String error) {
				AppUtils.showToast(SquareGodWorkActivity.this, "网络连接失败，请检查网络", Toast.LENGTH_LONG);
			}

		}).start();
	}

	/**
	 * Called after fetchSortType succeeds or on the first pull-to-refresh. Each call makes a new
	 * adapter over the same works list and reloads from offset 0.
	 */
	private void setupAdapter() {
		workAdapter = new SquareNewestAdapter3(this, works, sortType);
		listView.setAdapter(workAdapter);
		listView.setCacheColorHint(Color.TRANSPARENT);
		listView.setDividerHeight(0);
		loadWorks(0, true);
	}

	private void bindScrollListener(final ListView list) {
		list.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {

				switch (scrollState) {
				case AbsListView.OnScrollListener.SCROLL_STATE_FLING:

					break;
				case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:

					break;
				case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:

					if (list.getFirstVisiblePosition() == 0) {

					}
					break;
				}

			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

			}
		});
	}

	/**
	 * Requests one page starting at offset. refresh says which spinner to stop when the request
	 * ends: the pull-to-refresh circle (true) or the list footer (false). Without an app context
	 * no request is sent.
	 */
	private void loadWorks(final int offset, final boolean refresh) {
		AppContext appContext = AppUtils.getAppContext(this);
		if (null != appContext) {
			int userId = appContext.getUserId();
			SquareWorksRequest task = new SquareWorksRequest(this, userId, dsId, offset, "SquareGodWorkActivity");
			task.setCallback(new RequestTask.ResultCallback2() {

				@Override
				public void onResult(Object returnObj, Map<String, Object> params, Map<String, File> files) {

					// The result map carries "start", "end", "head" and "list"; start and end are
					// unboxed directly, so both must be present.
					Map<String, Object> resultObj = (Map<String, Object>) returnObj;
					int startOffset = (Integer) resultObj.get("start");
					int endOffset = (Integer) resultObj.get("end");

					String headerUrl = (String) resultObj.get("head");

					ArrayList<SquareDSWork> list = (ArrayList<SquareDSWork>) resultObj.get("list");

					// An empty page leaves the list unchanged, but the header URL is still applied
					// and the adapter still refreshed.
					if (list == null || list.size() == 0) {

						if (!refresh && (works != null && works.size() != 0)) {
						}
					} else {
						// A page starting at 0 replaces the list so a refresh does not duplicate
						// items; later pages append, e.g. a load-more at offset 20 that returns
						// start 20 adds its items after the first 20.
						if (startOffset == 0) {
							works.clear();

						}
						works.addAll(list);
					}
					workAdapter.setHeaderUrl(headerUrl);
					workAdapter.notifyDataSetChanged();

					if (refresh) {
						swipeRefreshLayout.setRefreshing(false);
					} else {
						listView.hideFooterView();
					}

					// An end of 0 means no further page, and loadOffset goes back to 0.
					loadOffset = endOffset;
				}

				@Override
				public void onResponse(RequestError response, Map<String, Object> params, Map<String, File> files) {

					// The same stop step appears in each callback; onFinished repeats it, so the
					// spinner stops whichever way the request ends.
					if (refresh) {
						swipeRefreshLayout.setRefreshing(false);
					} else {
						listView.hideFooterView();
					}

				}

				@Override
				public void onError(ApiException e, Map<String, Object> params, Map<String, File> files) {
					if (refresh) {
						swipeRefreshLayout.setRefreshing(false);
					} else {
						listView.hideFooterView();
					}

				}

				@Override
				public void onFinished() {
					if (refresh) {
						swipeRefreshLayout.setRefreshing(false);
					} else {
						listView.hideFooterView();
					}
				}

			});
			task.start();
		}
	}

	/**
	 * A user id of 0 skips the request: the dialog closes and the not-followed icon (icon_concern)
	 * shows. Otherwise ThemeFollowRequest fetches is_concern for dsId.
	 */
	private void refreshConcernState() {
		AppContext appContext = AppUtils.getAppContext(this);
		if (null != appContext) {

			int userId = appContext.getUserId();
			if (userId == 0) {
				if (loadingDialog != null && loadingDialog.isShowing()) {
					loadingDialog.dismiss();
				}
				concernImage.setImageResource(R.drawable.icon_concern);
				return;
			} else {

				ThemeFollowRequest task = new ThemeFollowRequest(this, userId, dsId, 1, 0);
				task.setCallback(new RequestTask.ResultCallback2() {

					@Override
					public void onResult(Object returnObj, Map<String, Object> params, Map<String, File> files) {

						Map<String, Object> map = (Map<String, Object>) returnObj;
						// is_concern is unboxed directly, so the response must contain it; 1 shows
						// icon_unconcern.
						concernState = (Integer) map.get("is_concern");
						if (concernState == 1) {
							concernImage.setImageResource(R.drawable.icon_unconcern);
						} else {
							concernImage.setImageResource(R.drawable.icon_concern);
						}

					}

					@Override
					public void onResponse(RequestError response, Map<String, Object> params, Map<String, File> files) {
						// When the query fails, the icon follows the last known concernState.
						concernImage.setImageResource(concernState == 1 ? R.drawable.icon_unconcern : R.drawable.icon_concern);

					}

					@Override
					public void onError(ApiException e, Map<String, Object> param, Map<String, File> files) {
						concernImage.setImageResource(concernState == 1 ? R.drawable.icon_unconcern : R.drawable.icon_concern);

					}

					@Override
					public void onFinished() {
						// Closes the dialog opened in initViews; for a non-zero user id this is
						// where the initial loading dialog goes away.
						if (loadingDialog != null && loadingDialog.isShowing()) {
							loadingDialog.dismiss();
						}
					}
				});
				task.start();
			}
		}
	}

	private void concern() {
		AppContext appContext = AppUtils.getAppContext(this);
		if (null != appContext) {
			int userId = appContext.getUserId();
			// Sends the follow request for dsId. Success counts only when the returned "id" equals
			// dsId; any other id or an error leaves the icon and concernState unchanged.
			ScoreTask task = new ScoreTask(this, userId, dsId, 1);
			task.setCallback(new RequestTask.ResultCallback2() {

				@Override
				public void onResult(Object returnObj, Map<String, Object> params, Map<String, File> files) {
					Map<String, Object> map = (Map<String, Object>) returnObj;
					int userid = (Integer) map.get("id");
					if (userid == dsId) {
						concernImage.setImageResource(R.drawable.icon_unconcern);
						AppUtils.showToast(SquareGodWorkActivity.this, "关注成功", Toast.LENGTH_LONG);
						concernState = 1;
					}
				}

				@Override
				public void onResponse(RequestError response, Map<String, Object> params, Map<String, File> files) {
				}

				@Override
				public void onError(ApiException e, Map<String, Object> params, Map<String, File> files) {
				}

				@Override
				public void onFinished() {

				}

			});
			task.start();
		}

	}

	private void unconcern() {
		AppContext appContext = AppUtils.getAppContext(this);
		if (null != appContext) {
			int userId = appContext.getUserId();
			// Sends the unfollow request for dsId, judged the same way: only a returned "id" equal
			// to dsId switches to the not-followed icon and state 0.
			ItemStatusRequest task = new ItemStatusRequest(this, userId, dsId, 1);
			task.setCallback(new RequestTask.ResultCallback2() {

				@Override
				public void onResult(Object returnObj, Map<String, Object> params, Map<String, File> file) {
					Map<String, Object> map = (Map<String, Object>) returnObj;
					int userid = (Integer) map.get("id");
					if (userid == dsId) {
						concernImage.setImageResource(R.drawable.icon_concern);
						AppUtils.showToast(SquareGodWorkActivity.this, "取消关注成功", Toast.LENGTH_LONG);
						concernState = 0;
					}
				}

				@Override
				public void onResponse(RequestError response, Map<String, Object> param, Map<String, File> files) {
				}

				@Override
				public void onError(ApiException e, Map<String, Object> params, Map<String, File> files) {
				}

				@Override
				public void onFinished() {

				}

			});
			task.start();
		}
	}

	/**
	 * Records where a press starts and where the finger is now, then always passes the event to
	 * super, so the list and refresh views still receive every touch. diff is negative for an
	 * upward drag, e.g. press at 800 and move at 550 gives -250.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			touchLastY = touchDownY = event.getRawY();

		} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
			touchLastY = event.getRawY();
			float diff = touchLastY - touchDownY;

			if (diff < 0 && Math.abs(diff) > 200) {
			} else if (diff > 0 && Math.abs(diff) > 1) {
			}

		}

		return super.dispatchTouchEvent(event);
	}

	/**
	 * Slides the search bar in or out. The call does nothing if the bar is already in the
	 * requested state or an animation is running, and visibility only changes in onAnimationEnd.
	 */
	public void toggleSearchBar(boolean show) {
		boolean searchVisible = (searchLayout.getVisibility() == View.VISIBLE);

		if (show == searchVisible)
			return;

		if (animating) {
			return;
		}

		TranslateAnimation animation = null;
		if (show) {
			// Y moves from -1 to 0 times the bar's own height, so the bar slides down into place.
			animation = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 0, TranslateAnimation.RELATIVE_TO_SELF, 0, TranslateAnimation.RELATIVE_TO_SELF, -1, TranslateAnimation.RELATIVE_TO_SELF, 0);

			animation.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {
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
			// Y moves from 0 to -1 times the bar's own height, so the bar slides up out of view.
			animation = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 0, TranslateAnimation.RELATIVE_TO_SELF, 0, TranslateAnimation.RELATIVE_TO_SELF, 0, TranslateAnimation.RELATIVE_TO_SELF, -1);
			animation.setAnimationListener(new Animation.AnimationListener() {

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
		animation.setDuration(500);
		// Each slide lasts 500 ms, and setFillAfter keeps the final translation after it ends.
		animation.setFillAfter(true);

		searchLayout.startAnimation(animation);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Forwards the result to the Umeng share SDK so it receives results from screens it
		// opened.
		UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Removes the first work whose id matches and refreshes the adapter; an id not in the list
	 * does nothing. Callers are outside this class, since it is public.
	 */
	public void removeWork(int workId) {

		SquareDSWork targetWork = null;

		for (SquareDSWork squareDSWork : works) {
			if (squareDSWork.getId() == workId) {
				targetWork = squareDSWork;
				break;
			}
		}

		if (targetWork != null) {
			works.remove(targetWork);
			workAdapter.notifyDataSetChanged();
		}
	}
}
