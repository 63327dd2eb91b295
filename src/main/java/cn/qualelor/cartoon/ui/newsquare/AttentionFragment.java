/*
 * Shows a pull-to-refresh, paged list of posts for the people the user follows, driven by a
 * CircleHomePresenter that answers through the CircleHomeView callbacks. onCreate reads the user
 * id and builds the presenter; onCreateView builds the views, then asks for the login state and
 * the new-work count. The presenter replies with showState: for guests it hides the list, and when
 * the user follows no one, or those followed have posted nothing, it adds an empty-message header
 * and loads a fallback list. Posts arrive in onPostsLoaded, which replaces the adapter data on
 * refresh and appends otherwise, while canLoadMore, hasMore and lastPage carry paging state
 * between that callback and the load-more listener. Without a network connection, refresh and
 * loadData fall back to cached records.
 */
package cn.qualelor.cartoon.ui.newsquare;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.qualelor.cartoon.AppContext;
import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.adapter.CircleDetailAdapter;
import cn.qualelor.cartoon.api.CacheManager;
import cn.qualelor.cartoon.bean.CircleDetailPostInfo;
import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.view.CircleHomeView;
import cn.qualelor.cartoon.presenter.CircleHomePresenter;
import cn.qualelor.cartoon.ui.login.LoginUI;
import cn.qualelor.cartoon.ui.base.LazyFragment;
import cn.qualelor.cartoon.util2.EventTracker;
import cn.qualelor.cartoon.util2.GsonUtils;
import cn.qualelor.cartoon.util2.LockType;
import cn.qualelor.cartoon.widget.VerticalSwipeRefreshLayout;

import com.arecyclerview.ARecyclerView;
import com.http.HttpClient;

import java.util.HashMap;
import java.util.List;

public class AttentionFragment extends LazyFragment implements CircleHomeView {
	private ARecyclerView recyclerView;
	private TextView loginButton;
	private LinearLayout noLoginLayout;
	private VerticalSwipeRefreshLayout swipeRefresh;
	private CircleDetailAdapter adapter;
	private CircleHomePresenter presenter;
	private AppContext appContext;
	private int userId;
	/**
	 * Set only by the one-argument constructor and handed to the adapter in initViews, so with the
	 * no-argument constructor the adapter receives null.
	 */
	private com.transferee.transfer.Transferee transfereeHelper;
	private View emptyHeader;
	private TextView emptyText;
    /**
     * Recorded when a post is opened: the adapter position and its praise flag (0 or 1) at that
     * moment, which updatePostStatus uses to decide whether to change the count.
     */
    private int clickedPraise, clickedPosition;

    @Override
    public void onResume() {
        super.onResume();
        // LockType.needReload is a static flag; while it is set, every resume requests the follow
        // state again. The presenter exists by now because onCreate runs before onResume.
        if (LockType.needReload) {
            presenter.loadConcernState();
        }
    }

    /**
     * Called with true or false from onRefresh, onPostsLoaded and onNewWorkCount; in
     * onNewWorkCount a positive count sends false and zero or less sends true.
     */
    public interface RefreshCallback {
		void onLoadingChanged(boolean state);
	}

	/**
	 * Null until setRefreshCallback is called; every call site checks for null first.
	 */
	private RefreshCallback refreshCallback;
	/**
	 * Starts true so the first scroll to the bottom may ask for a page, but hasMore starts false,
	 * so no page is requested until onPostsLoaded has stored a value. lastPage is handed back to
	 * presenter.loadPosts as-is.
	 */
	private boolean canLoadMore = true;
	private boolean lastPage,hasMore;

	public AttentionFragment() {

	}

    public AttentionFragment(com.transferee.transfer.Transferee transferee) {
        this.transfereeHelper = transferee;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setPageName("AttentionFragment");
        appContext = AppUtils.getAppContext(hostActivity);
        // Read once here; showState reads it again for a logged-in user, since the login may have
        // changed after creation.
        userId = appContext.getUserId();
        presenter = new CircleHomePresenter(this, hostActivity);
        presenter.setUserId(userId);
    }

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_attention, container, false);
        // Views must exist before these requests, because the presenter's replies (showState,
        // onNewWorkCount) use swipeRefresh, recyclerView and the empty header.
        initViews(v);
        presenter.checkLoginState(userId);
        presenter.loadNewWorkCount();
        return v;
	}

	private void initViews(View v) {
		recyclerView = (ARecyclerView) v.findViewById(R.id.attRecyclerView);
		noLoginLayout = (LinearLayout) v.findViewById(R.id.ll_nologin);
		loginButton = (TextView) v.findViewById(R.id.btn_login);
		swipeRefresh = (VerticalSwipeRefreshLayout) v.findViewById(R.id.swip);
		swipeRefresh.setProgressBackgroundColorSchemeResource(
				android.R.color.white);
		swipeRefresh.setColorSchemeResources(R.color.ks_yellow);
		// The spinner starts 100 px above the top, out of sight, and stops 80dp down, converted
		// with the screen density, e.g. 80dp is 240 px at density 3.0.
		swipeRefresh.setProgressViewOffset(false, -100,
				(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 80,
						getResources().getDisplayMetrics()));
		adapter = new CircleDetailAdapter(getContext(),
				new CircleDetailAdapter.OnPostClickListener() {

					@Override
					public void onPostClick(int position,CircleDetailPostInfo data) {
                        // The click is tracked before the null check, so a click with null data is
                        // still counted but opens nothing.
                        HashMap<String, String> statMap = new HashMap<>();
                        statMap.put("点击任意热门帖子", "点击任意热门帖子");
                        EventTracker.trackEvent(getActivity(), statMap, "event_plaza_hotarticle_pv",
                                "event_plaza_hotarticle_uv", 282);

						if (data != null) {
                            // Position and praise flag are kept so updatePostStatus can patch this
                            // row when the detail screen reports back; request code 100.
                            clickedPosition = position;
                            clickedPraise = data.getIsPraise();
                            Intent intent = new Intent(getActivity(),
                                    CardDetailActivity.class);
                            intent.putExtra("work_id", data.getId());
                            intent.putExtra("position", position);
                            intent.putExtra("show_circle", true);
                            startActivityForResult(intent, 100);
                        }
					}
				}, null);
        adapter.setImageTransferee(transfereeHelper);
		loginButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				getActivity().startActivity(
						new Intent(getActivity(), LoginUI.class));
			}
		});
		recyclerView.init(hostActivity).setAdapter(adapter);
		recyclerView.enableLoadMore();
		recyclerView.setOnLoadMoreListener(new ARecyclerView.OnLoadMoreListener() {
			@Override
			public void onLoadMore() {
				// canLoadMore is cleared until onDataLoaded or an error sets it again, so scrolling cannot
				// request a second page while one is pending. hasMore comes from the last
				// response.
				if (canLoadMore && hasMore) {
					canLoadMore = false;
					presenter.loadPosts(true, lastPage);
				}
			}
		});
		swipeRefresh
				.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

					@Override
					public void onRefresh() {
						// A pull re-enables load-more and shows the load-more indicator. Offline,
						// only cached data is used, and loadFromCache shows it only when the list
						// is still empty.
						canLoadMore = true;
						if (refreshCallback != null) {
							refreshCallback.onLoadingChanged(true);
						}
						recyclerView.setLoadMoreFreshing(true);
						if (appContext.isNetworkConnected()) {
							presenter.loadConcernState();
                            presenter.loadNewWorkCount();
						} else {
							loadFromCache();
						}

					}
				});
		// Inflated once and reused; showState and loadFromCache add it only when the recycler has
		// no header, so it is never added twice, and emptyText lives inside it.
		emptyHeader = LayoutInflater.from(getContext()).inflate(
				R.layout.header_none_collect_layout, null);
		emptyText = (TextView) emptyHeader.findViewById(R.id.no_favor_txt);
		loginButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				getActivity().startActivity(
						new Intent(getActivity(), LoginUI.class));
			}
		});
	}

	@Override
	public void loadData() {
		// With a connection the follow state is requested and the presenter's replies fill the
		// list; otherwise cached posts are shown.
		if (appContext.isNetworkConnected()) {
			presenter.loadConcernState();
		} else {
			loadFromCache();
		}

	}

	@Override
	public void showMessage(String error) {
		hideRefreshing();
		// An error releases the load-more lock, so scrolling to the bottom can try the same page
		// again.
		canLoadMore = true;
		recyclerView.setLoadMoreFreshing(false);
		AppUtils.showToast(getContext(), error);
	}

	@Override
	public View createContentView() {
		return null;
	}

	@Override
	public void onPostsLoaded(boolean onRefresh, boolean hasMore,
							 List<CircleDetailPostInfo> posts, boolean lastPage) {
		if (!onRefresh && lastPage) {
			if (refreshCallback != null) {
				refreshCallback.onLoadingChanged(true);
			}
		}
		// Releases the lock set by the load-more listener, so the next page can be requested.
		canLoadMore = true;
		// The guest state hides the list; any posts that arrive make it visible again.
		if (swipeRefresh.getVisibility() == View.GONE) {
			swipeRefresh.setVisibility(View.VISIBLE);
		}
		if (!onRefresh && refreshCallback != null) {
			refreshCallback.onLoadingChanged(true);
		}
		this.lastPage = lastPage;
		hideRefreshing();
		// The empty header is removed only by a non-refresh load reporting lastPage true, for
		// example once the fallback feed started by showState has reached its end.
		if (recyclerView.getHeaderCount() > 0 && lastPage && !onRefresh) {
			recyclerView.removeHeaderView(emptyHeader);
		}
		this.hasMore = hasMore;
		// A refresh replaces all rows; anything else, including cached data, is appended after the
		// existing rows.
		if (onRefresh)
			adapter.setData(posts);
		else
			adapter.appendData(posts);
	}

	@Override
	public void onNewWorkCount(int loading) {
		if (loading > 0) {
			if (refreshCallback != null) {
				refreshCallback.onLoadingChanged(false);
			}
		} else {
			if (refreshCallback != null) {
				refreshCallback.onLoadingChanged(true);
			}
		}
	}

	private void hideRefreshing() {
		// Guards against calls before initViews has run, when swipeRefresh is still null.
		if (swipeRefresh != null && swipeRefresh.isRefreshing())
			swipeRefresh.setRefreshing(false);
	}

	@Override
	public void onNoMore() {
		recyclerView.setLoadMoreFreshing(false);
	}

	@Override
	public void onHasMore() {
		recyclerView.setOnLoadFinish(true);
	}

	public void onRetry() {

	}

	@Override
	public void showState(int state) {
		// States are compared with the int fields the presenter exposes; a value matching none of
		// them only stops the spinner.
		hideRefreshing();
		if (state == presenter.stateGuest) {
			// Guest: the list is hidden and the login prompt is shown.
			swipeRefresh.setVisibility(View.GONE);
			noLoginLayout.setVisibility(View.VISIBLE);
		} else if (state == presenter.stateUser) {
			// Logged in: the login prompt is hidden, but the list stays as it is until
			// onPostsLoaded makes it visible.
			presenter.setUserId(appContext.getUserId());
			noLoginLayout.setVisibility(View.GONE);
			recyclerView.setLoadMoreFreshing(true);
			if (LockType.needReload) {
				presenter.loadConcernState();
			}
		} else if (state == presenter.stateNoConcern) {
			if (recyclerView != null && adapter != null) {
				hideRefreshing();
				if (recyclerView.getHeaderCount() > 0) {
					// The no-concern and no-data branches work alike: show the header once with a
					// message, save "false" under record 5 (which loadFromCache checks offline to
					// decide whether to show the header), then load the fallback list without
					// refreshing.
					emptyText.setText("你还没有关注任何人哦\n先看看虫娘的推荐吧");
				} else {
					recyclerView.addHeaderView(emptyHeader);
					emptyText.setText("你还没有关注任何人哦\n先看看虫娘的推荐吧");
				}
                presenter.saveLocalRecord(false, 5, "false");
                presenter.loadPosts(false, false);
                lastPage = false;
			}
		} else if (state == presenter.stateNoData) {
			if (recyclerView != null && adapter != null) {
				hideRefreshing();
				lastPage = false;
				if (recyclerView.getHeaderCount() > 0) {
					emptyText.setText("还没有你关注的人发布的内容哦\n先看看虫娘的推荐吧");
				} else {
					recyclerView.addHeaderView(emptyHeader);
					emptyText.setText("还没有你关注的人发布的内容哦\n先看看虫娘的推荐吧");
				}
                presenter.saveLocalRecord(false, 5, "false");
                presenter.loadPosts(false, false);
            }
        }
    }

	public void updatePostStatus(int clickedPosition, boolean isPraise, int commentCount) {
		// Ignores reports for any row other than the last one opened, and does nothing when the
		// list is missing or empty.
		if (clickedPosition != this.clickedPosition || adapter == null || adapter.getList() == null || adapter.getList().size() == 0) {
			return;
		}
		// Worked example: with clickedPraise 0, isPraise true and 12 praises, the row becomes
		// praised with 13. When the praise state has not changed, only the comment count is
		// updated.
		int praiseCount = adapter.getList().get(clickedPosition).getPraise();
		adapter.getList().get(clickedPosition).setComment_num(commentCount);
		if (isPraise && clickedPraise == 0) {
			adapter.getList().get(clickedPosition).setIsPraise(1);
			adapter.getList().get(clickedPosition).setPraise(praiseCount + 1);
		} else if(!isPraise && clickedPraise == 1){
			adapter.getList().get(clickedPosition).setIsPraise(0);
			adapter.getList().get(clickedPosition).setPraise(praiseCount - 1);
		}
		adapter.notifyItemChanged(clickedPosition);
	}

	public void reloadData() {
		// Before onCreate the presenter is null, and this call does nothing.
		if (presenter != null) {
			presenter.loadConcernState();
		}
	}

	public void setLoginState(boolean isLoggin) {
		// Needs onCreateView to have run, because swipeRefresh and noLoginLayout are used without
		// a null check. Both are hidden first; the guest state then shows the login prompt, and
		// the user state leaves the list hidden until posts arrive.
		swipeRefresh.setVisibility(View.GONE);
		noLoginLayout.setVisibility(View.GONE);
		if(presenter == null){
			presenter = new CircleHomePresenter(this,hostActivity);
		}
		if (isLoggin) {
            showState(presenter.stateUser);
		} else {
            showState(presenter.stateGuest);
        }
    }

	public void setRefreshCallback(RefreshCallback callback) {
		this.refreshCallback = callback;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Cancels HTTP requests registered under this fragment as their tag.
		HttpClient.getInstance().cancelTag(this);

	}

	// Offline: show the cached posts when the list is still empty
	private void loadFromCache() {
		hideRefreshing();
		// Runs only when the adapter is empty, so appending cached posts never duplicates rows
		// already shown.
		if (recyclerView != null && adapter != null && adapter.getItemCount() <= 0) {
            CacheManager cacheManager = appContext.getImageManager();
			// Record 5 equal to "false" is what showState saves when there is nothing from
			// followed users, so the empty header is shown offline too.
			if (cacheManager.getRecord(appContext.getUserId(), 5).equals("false")) {
				lastPage = false;
				if (recyclerView.getHeaderCount() > 0) {
					emptyText.setText("还没有你关注的人发布的内容哦\n先看看虫娘的推荐吧");
				} else {
					recyclerView.addHeaderView(emptyHeader);
					emptyText.setText("还没有你关注的人发布的内容哦\n先看看虫娘的推荐吧");
				}
			}
			// Record 6 is parsed as a JSON list of posts and passed as a non-refresh load, so it
			// is appended; hasMore false stops load-more from asking for further pages.
			onPostsLoaded(false, false, GsonUtils.fromJsonToList(cacheManager.getRecord(appContext.getUserId(), 6),
					CircleDetailPostInfo.class), lastPage);
		}
	}

}
