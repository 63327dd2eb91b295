/*
 * Shows the user's collected books in a grid backed by the shared list
 * CollectManager.collectedBooks, and swaps to a recommendation list when that list is empty.
 * loadFavorites asks CollectManager for a page. Its callbacks append rows, switch between the grid
 * layout and the empty-place layout, and notify the listeners set by the host. A long press enters
 * edit mode: taps then fill the position-keyed selectedItems that the grid adapter also reads, and
 * the bottom bar deletes the selection or toggles its update flags. Recommendations come from a
 * signed network request or from API cache slot 36, and initViews must run before the load and
 * edit methods because they use the views and adapter it builds.
 */
package cn.qualelor.cartoon.ui.collect;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.qualelor.cartoon.AppContext;
import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.adapter.CartoonCollectAdapter;
import cn.qualelor.cartoon.adapter.CollectBookAdapter;
import cn.qualelor.cartoon.api.ApiCache;
import cn.qualelor.cartoon.api.CartoonHelper;
import cn.qualelor.cartoon.api2.ApiUrls;
import cn.qualelor.cartoon.api2.CollectBook;
import cn.qualelor.cartoon.qcbean.BaseBean;
import cn.qualelor.cartoon.bean.CartoonBookDetailInfo;
import cn.qualelor.cartoon.bean.CollRecomInfo;
import cn.qualelor.cartoon.bean.RecomBook;
import cn.qualelor.cartoon.stats.StatsReporter;
import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.common.StringUtils;
import cn.qualelor.cartoon.dialog.PushPermissionDialog;
import cn.qualelor.cartoon.request.CollectAddRequest;
import cn.qualelor.cartoon.ui.base.LazyFragment;
import cn.qualelor.cartoon.util2.BookNavigator;
import cn.qualelor.cartoon.util2.EventTracker;
import cn.qualelor.cartoon.util2.GsonUtils;
import cn.qualelor.cartoon.widget.LoadingDialog;
import cn.qualelor.cartoon.widget.PromptDialog;
import cn.qualelor.cartoon.widget.RefreshListView;

import com.http.HttpClient;
import com.http.callback.ResultCallback2;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import okhttp3.Call;

/**
 * Implements the recommendation adapter's click callback; initRecommendView registers this
 * fragment with that adapter, so taps on recommended books arrive in onRecommendClick.
 */
public class FavorFragment extends LazyFragment 
	implements CollectBookAdapter.RecommendClickListener {

	/**
	 * Shared static reference handed out by getInstance; onDestroy clears it only when it still
	 * points at the instance being destroyed, so a newer instance is not dropped.
	 */
	public static FavorFragment instance;

	/** The one favourites page of the old shelf screen (the bookshelf tab makes its own). */
	public static FavorFragment getInstance(String title) {
		// Created lazily on the first call; later calls return the same object until onDestroy
		// resets the field.
		if (instance == null) {
			instance = new FavorFragment();
		}
		return instance;
	}

	// 外部依赖监听器
	private ModeListener modeListener;
	/**
	 * The mode listener is told, with no arguments, when a long press switches the grid into edit
	 * mode.
	 */
	public void setModeListener(ModeListener listener) {
		this.modeListener = listener;
	}
	
	/**
	 * The selection listener receives true when a long press starts selecting, and false after a
	 * delete finishes.
	 */
	private SelectionListener selectionListener;
	public void setSelectionListener(SelectionListener listener) {
		this.selectionListener = listener;
	}
	
	/**
	 * Stored here and called after loads and deletes: true when the list ended up empty, false
	 * when books remain.
	 */
	private EmptyStateListener emptyListener;
	
	public void setEmptyListener(EmptyStateListener listener) {
		this.emptyListener = listener;
	}
	
	/**
	 * Decides what a grid tap does: in edit mode it toggles that position in selectedItems,
	 * otherwise it opens the book.
	 */
	private boolean editMode = false;
	private GridView gridView = null;
	private LinearLayout funcLayout = null;
	private CheckBox selectAllBox = null;
	private Button deleteButton = null, addUpdateButton, delUpdateButton;
	private CartoonCollectAdapter adapter = null;
	/**
	 * Keyed by grid position, each value being the book at that position when tapped;
	 * bindGridListeners hands this same instance to the adapter, so clearing it also clears the
	 * adapter's checked state.
	 */
	private SparseArray<CollectBook> selectedItems = new SparseArray<CollectBook>();


	/**
	 * Once the first load finishes, the dialog is dismissed and the field set to null, so
	 * loadFavorites shows it only while it is still non-null.
	 */
	protected LoadingDialog loadingDialog = null;
	protected PromptDialog promptDialog;

	int page = 0;
	
	/**
	 * Written from the page count reported by onPageLoaded; refreshOnFlag resets it to 0 and
	 * passes it as the page index, which requests the first page.
	 */
	int totalPages;
	
	/**
	 * Set true once a page request has been issued, and set false again in onFinish and
	 * onPageLoaded.
	 */
	boolean loading;
	PushPermissionDialog pendingDialog;
	Activity activity;
	private SwipeRefreshLayout refreshLayout;
	private LinearLayout ownLayout, emptyPlaceLayout;
	private RecommendHolder recommendHolder;
	private View headerView,footerView;
	/**
	 * Reset to 0 whenever the list turns empty; the recommendation scroll listener only shows
	 * successHint while this is non-zero.
	 */
	private int refreshPosition = 0;
	private TextView successHint, emptyText;
	private StatsReporter statsHelper;
	private AppContext appContext;
	/**
	 * Parent fragment when nested in CollectFragment, null otherwise; bindGridListeners only
	 * toggles the parent's edit button when this is non-null.
	 */
	private CollectFragment collectFragment;
	/**
	 * True while at least one collected book is known; exposed through isHasData.
	 */
	private boolean hasData;
	private LinearLayout footerLayout;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.activity = activity;
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Order matters: appContext and collectFragment must be set before initViews, because the
		// refresh listener reads appContext and bindGridListeners reads collectFragment.
		// setEditMode(false) runs last, once the adapter and bar exist, to start with the bar
		// hidden.
		setPageName("FavorFragment");
		View view = inflater.inflate(R.layout.fragmentfavor, container, false);
		appContext = AppContext.getInstance();
		collectFragment = (CollectFragment) getParentFragment();
		initViews(view);
		setEditMode(false);
		return view;
	}
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	
	private void initViews(View view) {
		// Looks up every view, then wires refresh, hint and grid listeners; the recommendation
		// list is built last because it is placed inside emptyPlaceLayout found here.
		statsHelper=new StatsReporter(getContext());
		successHint = (TextView) view.findViewById(R.id.collect_success_hint);
		ownLayout = (LinearLayout) view.findViewById(R.id.collect_own_layout);
		gridView = (GridView) view.findViewById(R.id.favorGridView);
		funcLayout = (LinearLayout) view.findViewById(R.id.fav_funbtn_layout);
		selectAllBox = (CheckBox) view.findViewById(R.id.fav_allsel);
		deleteButton = (Button) view.findViewById(R.id.fav_delbtn);
		addUpdateButton = (Button) view.findViewById(R.id.add_update_btn);
		delUpdateButton = (Button) view.findViewById(R.id.del_update_btn);
		refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swiperefreshlayout);
		refreshLayout.setProgressBackgroundColorSchemeResource(android.R.color.white);
		refreshLayout.setColorSchemeResources(R.color.ks_yellow);
		// The spinner starts 100 px above the top and stops 80 dp below it, converted to pixels
		// with the display density; at density 2.0 that is 160 px.
		refreshLayout.setProgressViewOffset(false, -100, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 80, getResources().getDisplayMetrics()));
		refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// Allows CollectManager to use local data again before reloading page 0 without a
				// dialog; offline, the pull only stops the spinner.
				CollectManager.localLoadAllowed = true;
				if (appContext.isNetworkConnected())
					loadFavorites(0, false);
				else
					refreshLayout.setRefreshing(false);
			}
		});

		emptyPlaceLayout = (LinearLayout) view.findViewById(R.id.collect_empty_place_layout);
		// Hidden until a load or delete leaves the list empty.
		emptyPlaceLayout.setVisibility(View.GONE);
		successHint.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Tapping the hint reloads the first page with the loading dialog.
				loadFavorites(0, true);
			}
		});
		// Built with the activity captured in onAttach, and cancelled in onDestroy.
		pendingDialog = new PushPermissionDialog(activity);
		bindGridListeners();
		initRecommendView();
	}
	
	/**
	 * Intentionally empty: data loading is driven by onResume, the refresh gestures and the hint
	 * rather than by LazyFragment.
	 */
	@Override
	public void loadData() {
	}
	@Override
	public View createContentView() {
		// Returns null; the content comes from onCreateView inflating the layout.
		return null;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Every resume reloads the first page if CollectFragment.needRefresh was set meanwhile.
		checkRefresh();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (instance == this) {
			instance = null;
		}

		if (loadingDialog != null) {
			if (loadingDialog.isShowing())
				loadingDialog.dismiss();
			loadingDialog = null;
		}
		
		if (promptDialog != null) {
			if (promptDialog.isShowing())
				promptDialog.dismiss();
			promptDialog = null;
		}
		
		if (pendingDialog != null) {
			// Cancelled and released so the dialog does not outlive the fragment.
			pendingDialog.cancel();
			pendingDialog = null;
		}
	}
	
	/**
	 * 检查是否需要刷新
	 * @return 是否重载列表数据
	 */
	public boolean checkRefresh() {
		// Delegates to refreshOnFlag and returns whether a load was started.
		return refreshOnFlag();
	}
	
	/**
	 * 收藏页标记需要刷新时，重新加载第一页
	 */
	public boolean refreshOnFlag() {
		boolean prompt = false;
		// The flag is static on CollectFragment and is cleared only when a load actually starts;
		// loadFavorites returns false while appContext is null, so the flag survives until the
		// view exists.
		if (CollectFragment.needRefresh) {
			totalPages = 0;
			// totalPages is zeroed first, so page index 0 is requested.
			prompt = loadFavorites(totalPages, true);
			if (prompt)
				CollectFragment.needRefresh = false;
		}
		return prompt;
	}

	/**
	 * 加载收藏数据
	 * @param pageIndex   页码
	 * @param showLoading 是否显示加载框
	 * @return 是否发起了加载
	 */
	public boolean loadFavorites(int pageIndex, final boolean showLoading) {
		boolean isloadData = false;
		// appContext is null before onCreateView; the spinner is stopped and false tells callers
		// nothing was requested.
		if (appContext == null) {
			if (refreshLayout != null)
				refreshLayout.setRefreshing(false);
			return isloadData;
		}
		// The result is not checked, so the request below is issued even when this call shows its
		// tip.
		appContext.checkNetworkAndTip();
		if (showLoading){
			// The dialog is shown only if it still exists and the activity is not finishing.
			if (!getActivity().isFinishing()&&loadingDialog!=null)
				loadingDialog.show();
		}
		

		// The callback object handles both notifications; each one clears loading, and onFinish
		// also tears down the spinner and dialog.
		CollectManager.loadPage(appContext, appContext.getUserId(), pageIndex, new CollectManager.CollectCallback() {
			@Override
			public void onFinish() {
				// Sets the empty-list text in the recommendation header, using the activity stored
				// in onAttach.
				if (emptyText != null && getActivity() !=null&& getActivity().getResources() != null) {
					emptyText.setText(activity.getResources().getString(R.string.collect_empty));
				}
				if (refreshLayout != null)
					refreshLayout.setRefreshing(false);
				if (loadingDialog != null) {
					if (loadingDialog.isShowing())
						loadingDialog.dismiss();
					loadingDialog = null;
				}
				loading = false;
				// With books present, cache slot 36, where recommendations are stored, is cleared,
				// so the next empty state will not reuse stale recommendations; the grid is then
				// shown.
				if (CollectManager.collectedBooks.size() != 0) {
					ApiCache.clearCache(appContext.getApiClient(), 36);
					ownLayout.setVisibility(View.VISIBLE);
					emptyPlaceLayout.setVisibility(View.GONE);
				}
			}
		
			@Override
			public void onPageLoaded(List<CollectBook> collectedBooks, int total, int totalPage, int status) {
				totalPages = totalPage;
				// Status 3 counts as a database result: its rows are not appended, and a zero
				// total does not clear the list.
				boolean isDb = status == 3;
				boolean needRefresh = false;
				// Example: total 0 with status 1 clears the shared list and sets needRefresh, so
				// the branch below shows the empty state and tells the tab updater.
				if (total == 0) {
					if (!isDb)
						CollectManager.collectedBooks.clear();
					needRefresh = true;
				}
				// Rows are appended only while attached to an activity and when the page carries a
				// list.
				if (getActivity() != null && collectedBooks != null) {
					if (successHint.getVisibility() == View.VISIBLE)
						successHint.setVisibility(View.GONE);
					if (!isDb) {
						CollectManager.collectedBooks.addAll(collectedBooks);
						hasData = true;
					}
					needRefresh = true;
				}
				if (needRefresh) {
					adapter.notifyDataSetChanged();
					// The empty state hides the grid, shows the recommendation area, and starts
					// fetching recommendations as if from a pull.
					if (CollectManager.collectedBooks.size() == 0) {
						if (successHint.getVisibility() == View.VISIBLE)
							successHint.setVisibility(View.GONE);
						refreshLayout.setRefreshing(false);
						ownLayout.setVisibility(View.GONE);
						emptyPlaceLayout.setVisibility(View.VISIBLE);
						hasData = false;
						refreshPosition = 0;
						showEmptyState(true);
						MobclickAgent.onEvent(getContext(), "event_collection_empty");
						if (emptyListener != null)
							emptyListener.onEmptyStateChanged(true);
					} else {
						// At least one book: the grid replaces the empty area and the listener is
						// told the list is not empty.
						refreshPosition = 0;
						hasData = true;
						emptyPlaceLayout.setVisibility(View.GONE);
						ownLayout.setVisibility(View.VISIBLE);
						if (emptyListener != null)
							emptyListener.onEmptyStateChanged(false);
					}
					//底部tab提示是否刷新
                    if (status != 1 && !CollectManager.hasUnreadUpdate()) {
						// Reached only when status is not 1 and CollectManager reports no unread
						// update; the tab updater is called with code 2.
						CollectManager.tabUpdater.dispatch(getActivity(), 2);
                    }
				}
				loading = false;
			}
		});
		// Runs right after the request is issued, so the method reports true whenever appContext
		// was available.
		loading = true;
		isloadData = true;
		return isloadData;
	}

	
	
	
	
	/**
	 * 在列表为空时展示推荐内容
	 * @param fromRefresh 是否来自下拉刷新
	 */
	private void showEmptyState(boolean fromRefresh) {
		//无网络时使用缓存的推荐数据
		if (!fetchRecommend(fromRefresh)) {
            // Offline path: fetchRecommend returned false, so cached slot 36 is used; a null or
            // empty cache leaves the current books. Both spinners are stopped because no request
            // will stop them.
            List<RecomBook> recommendData = getCachedRecommend(appContext);
            if (recommendData != null && !recommendData.isEmpty()) {
                recommendHolder.books.clear();
                recommendHolder.books.addAll(recommendData);
                recommendHolder.adapter.notifyDataSetChanged();
            }
            refreshLayout.setRefreshing(false);
            recommendHolder.refreshWrapper.setRefreshing(false);
        }
	}

	/**
	 * Returns true only when the network is connected and the request was issued; the list is then
	 * filled asynchronously in handleResponse.
	 */
	public boolean fetchRecommend(final boolean fromRefresh) {
		boolean isIntercept = false;
		if (appContext.isNetworkConnected()) {
			MobclickAgent.onEvent(getContext(), "event_collection_recommend_cartoon");
			EventTracker.trackEvent(getContext(), "event_collection_recommend_cartoon", 0, null);
			HashMap<String, String> params = new HashMap<String, String>();
			if (appContext != null) {
				params.put("userid", String.valueOf(appContext.getUserId()));
				params.put("deviceId", appContext.getAppDeviceId());
				params.put("sex", String.valueOf(appContext.getApiClient().getSex()));
			}
			// Signed GET carrying the user id, device id and sex; "sm_rec_sign" names the
			// signature parameter for the HTTP helper.
			HttpClient.get().url(ApiUrls.COLLECT_RECOMMEND)
					.params(params)
					.sign(true, "sm_rec_sign").build()
					.execute(new ResultCallback2() {
						@Override
						public void onResponse(Object o, int id) {
							handleResponse((String) o, id);
						}

						@Override
						public void onError(Call call, Exception e, int i) {
							// On error only the pull spinner is stopped (when the fetch came from
							// a pull); the shown books stay as they were.
							if (fromRefresh)
								recommendHolder.refreshWrapper.setRefreshing(false);
						}

						public void handleResponse(String string, int id) {
							if (fromRefresh)
								recommendHolder.refreshWrapper.setRefreshing(false);
							if (string != null) {
								// The raw body is written to slot 36 only when that slot is empty,
								// and this happens before the body is parsed.
								String cache = ApiCache.readCache(appContext.getApiClient(), 36);
								if (cache == null || "".equals(cache)) {
									cacheRecommend(36, string);
								}
								// Code 0 means success; null or empty data returns early and keeps
								// the current list, while a non-empty list replaces the holder's
								// books in place and refreshes the adapter.
								BaseBean<List<RecomBook>> bean = GsonUtils.fromJsonToBaseBean(string, RecomBook.class);
								if (bean != null && bean.getCode() == 0) {
									if (bean.getData() == null) return;
									List<RecomBook> books = bean.getData();
									if (books == null || books.size() == 0) {
										return;
									}
									boolean needRefresh = false;
									if (!books.isEmpty()) {
										recommendHolder.books.clear();
										recommendHolder.books.addAll(books);
										needRefresh = true;
									}
									if (needRefresh) {
										recommendHolder.adapter.notifyDataSetChanged();
									}
								}
							}
						}
					});
			isIntercept = true;
		}
		return isIntercept;
	}

	
	/**
	 * Swipe refresh is disabled while editing, so a pull cannot reload the list while items are
	 * selected by position.
	 */
	public void setEditMode(boolean edit) {
		editMode = edit;
		if (refreshLayout != null)
			refreshLayout.setEnabled(!edit);
		if (editMode) {
			// Entering edit mode always resets the bar first, which also clears any previous
			// selection.
			resetEditBar();
			if (funcLayout != null)
				funcLayout.setVisibility(View.VISIBLE);
		} else {
			if (funcLayout != null)
				funcLayout.setVisibility(View.GONE);
		}
		
		if (adapter != null) {
			adapter.setEditMode(edit);
			// Invalidated rather than just changed, so every cell is rebuilt with or without its
			// edit controls.
			adapter.notifyDataSetInvalidated();
		}
	}
	
	/**
	 * Greys and disables the three action buttons and clears the selection; select-all is enabled
	 * only when the shared list has at least one book. Needs an attached activity for the colour
	 * lookup.
	 */
	public void resetEditBar() {
		if (selectAllBox != null && deleteButton != null && addUpdateButton != null && deleteButton != null){
			selectAllBox.setChecked(false);
			selectAllBox.setText(R.string.bsAllSel);

			deleteButton.setText(R.string.bsDel);

			//按钮文字变灰色，状态不可点击
			int gray = getActivity().getResources().getColor(R.color.comment_txt_color);

			deleteButton.setTextColor(gray);
			addUpdateButton.setTextColor(gray);
			addUpdateButton.setClickable(false);
			delUpdateButton.setTextColor(gray);
			delUpdateButton.setClickable(false);
			deleteButton.setClickable(false);

			selectedItems.clear();
			if (CollectManager.collectedBooks != null) {
				if(CollectManager.collectedBooks.size() > 0){
					selectAllBox.setEnabled(true);
				}else{
					selectAllBox.setEnabled(false);
				}
			}else{
				selectAllBox.setEnabled(false);
			}
		}
	}
	
	/**
	 * Recolours the bar after a selection change. A non-null book first enables cancel-update
	 * (logged in, flag above 0) or add-update (otherwise). If the selection is then empty, all
	 * three buttons are greyed again, which overrides that step.
	 */
	public void updateEditButtons(CollectBook bInfo) {

		if(adapter!=null){
			adapter.notifyDataSetChanged();
		}
		
		int black = getActivity().getResources().getColor(R.color.black);
		int red = getActivity().getResources().getColor(R.color.collect_delete_color);
		int gray = getActivity().getResources().getColor(R.color.comment_txt_color);
		
	    boolean isLogin = appContext.isUserLogged();

		
		if (bInfo != null) {
			if (isLogin) {
				if (bInfo.getUpdateFlag() > 0) {//黑色，可点击
					delUpdateButton.setClickable(true);
					delUpdateButton.setTextColor(black);
				}else {
					addUpdateButton.setClickable(true);
					addUpdateButton.setTextColor(black);
				}
			}else{
				addUpdateButton.setClickable(true);
				addUpdateButton.setTextColor(black);
			}
		}
		
		// Example: deselecting the only selected book passes that book in, so one update button
		// turns black, but the size is 0 here, so every button ends up grey.
		if (selectedItems.size() > 0) {
			deleteButton.setClickable(true);			
			deleteButton.setText("删除");
			deleteButton.setTextColor(red);

		} else {
			deleteButton.setClickable(false);
			deleteButton.setText("删除");
			deleteButton.setTextColor(gray);

			delUpdateButton.setClickable(false);
			delUpdateButton.setTextColor(gray);
			addUpdateButton.setClickable(false);
			addUpdateButton.setTextColor(gray);
		}
	
		//判断全选按钮是否可用
		if (CollectManager.collectedBooks != null) {
			if(CollectManager.collectedBooks.size() > 0){
				selectAllBox.setEnabled(true);
			}else{
				selectAllBox.setEnabled(false);
			}
		}else{
			selectAllBox.setEnabled(false);
		}
	}
	/**
	 * Copies title, thumbnail and update time into a detail object, with null title or thumb
	 * becoming ""; that object is only passed along on the openTiaomanDetail route.
	 */
	public void openBook(int bookId, CollectBook book) {
		CartoonBookDetailInfo bookInfo = new CartoonBookDetailInfo();
		bookInfo.setTitle(book.getTitle() == null ? "" : book.getTitle());
		bookInfo.setThumb(book.getThumb() == null ? "" : book.getThumb());
		bookInfo.setUpdatetime(book.getUpdatetime());
		if(bookInfo.getView_type() == 0){
			BookNavigator.openCartoonDetail(getActivity(), bookId);
		}else{
			CartoonHelper.openTiaomanDetail(getActivity(), bookId, bookInfo);
		}
	}
	/**
	 * Same copy as openBook, but branches on the recommended book's own view type: 0 opens the
	 * cartoon detail by id alone.
	 */
	public void openRecommendBook(int bookId, RecomBook book) {
		CartoonBookDetailInfo bookInfo = new CartoonBookDetailInfo();
		bookInfo.setTitle(book.getTitle() == null ? "" : book.getTitle());
		bookInfo.setThumb(book.getThumb() == null ? "" : book.getThumb());
		bookInfo.setUpdatetime(book.getUpdatetime());
		if(book.getView_type() == 0){
			BookNavigator.openCartoonDetail(getActivity(), bookId);
		}else{
			CartoonHelper.openTiaomanDetail(getActivity(), bookId, bookInfo);
		}
	}
	/**
	 * Always takes the openTiaomanDetail route with the copied title, thumbnail and update time.
	 */
	public void openBookDetail(int bookId, CollectBook book) {
		CartoonBookDetailInfo bookInfo = new CartoonBookDetailInfo();
		bookInfo.setTitle(book.getTitle() == null ? "" : book.getTitle());
		bookInfo.setThumb(book.getThumb() == null ? "" : book.getThumb());
		bookInfo.setUpdatetime(book.getUpdatetime());
		CartoonHelper.openTiaomanDetail(getActivity(), bookId, bookInfo);
	}
	
	public void openRecommendDetail(int bookId, RecomBook book) {
		CartoonBookDetailInfo bookInfo = new CartoonBookDetailInfo();
		bookInfo.setTitle(book.getTitle() == null ? "" : book.getTitle());
		bookInfo.setThumb(book.getThumb() == null ? "" : book.getThumb());
		bookInfo.setUpdatetime(book.getUpdatetime());
		CartoonHelper.openTiaomanDetail(getActivity(), bookId, bookInfo);
	}

	/**
	 * Wires grid taps, long presses, select-all and the three action buttons, and creates the grid
	 * adapter over the shared list.
	 */
	public void bindGridListeners() {
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				CollectBook bInfo = null;
				if (editMode) {
					// Toggles the tapped position: absent positions are added with their book,
					// present ones removed.
					bInfo = CollectManager.collectedBooks.get(position);
					if (selectedItems.get(position) == null) {
						selectedItems.put(position, bInfo);
					} else {
						selectedItems.remove(position);
					}
					updateEditButtons(bInfo);

					// Select-all is checked only when every book is selected; with 3 books, 3
					// selected reads "取消全选" and 2 selected reads "全选".
					if (selectedItems != null && selectedItems.size()>0 && CollectManager.collectedBooks != null && CollectManager.collectedBooks.size()>0) {
						if (selectedItems.size()== CollectManager.collectedBooks.size()) {
							selectAllBox.setChecked(true);
							selectAllBox.setText("取消全选");
						}  else {
							selectAllBox.setChecked(false);
							selectAllBox.setText("全选");
						}
					}else{
						selectAllBox.setChecked(false);
						selectAllBox.setText("全选");
					}

				} else {
					// Outside edit mode a tap reports analytics, records a track entry, then opens
					// the book.
					reportCollectClick();
					if (statsHelper != null) {
						// The id list is a bracketed single id, so book 42 gives "[42]".
						String nidsString = "["+CollectManager.collectedBooks.get(position).getBookId()+"]";
						statsHelper.reportClick(CollectManager.collectedBooks.get(position).getBookId(),nidsString , "mh", "shoucang");
					}

					if (CollectManager.collectedBooks !=null){
						Long clickTime = System.currentTimeMillis();
						appContext.getApiClient().saveTrack(1,clickTime,13,CollectManager.collectedBooks.get(position).getBookId(),0);
						//跳转到作品详情
						bInfo = CollectManager.collectedBooks.get(position);

						// View type 0 goes through openBook; any other value goes straight to
						// openBookDetail.
						if(bInfo.getViewType() == 0){
							openBook(CollectManager.collectedBooks.get(position).getBookId(),bInfo);
						}else{
							openBookDetail(CollectManager.collectedBooks.get(position).getBookId(),bInfo);
						}
					}
				}
			}
		});

		gridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position,
					long id) {
				
				boolean isHandled = false;
				// Returning false in edit mode leaves the long press unconsumed.
				if (editMode) {//编辑模式不处理长按事件
					return isHandled;
				}
				if (selectionListener != null)
					selectionListener.onSelectionChanged(true);
				if (modeListener != null)
					modeListener.onModeChanged();
				
				// Edit mode is entered before the pressed item is selected, because setEditMode
				// clears the selection through resetEditBar and would otherwise drop it.
				setEditMode(true);//编辑
				
				// Bound check against the shared list before the position is used as an index.
				if(position < CollectManager.collectedBooks.size()){
					CollectBook bInfo = CollectManager.collectedBooks.get(position);
					if (selectedItems.get(position) == null) {
						selectedItems.put(position, bInfo);
					} else {
						selectedItems.remove(position);
					}
					updateEditButtons(bInfo);
				}
				
				// Returning true consumes the long press, so no item click follows it.
				isHandled = true;
				return isHandled;
			}
		});
		
		// The adapter wraps CollectManager.collectedBooks itself, so changes made elsewhere appear
		// after a notify; selectedItems is shared so cells can show their checked state.
		adapter = new CartoonCollectAdapter(CollectManager.collectedBooks, getActivity(), true, R.layout.favorgridviewitem);
		adapter.setSelectedItems(selectedItems);
		gridView.setAdapter(adapter);

		// The parent's edit button reflects whether the adapter had rows when the listeners were
		// bound.
		if (collectFragment == null) {
			// hosted by the old shelf screen, which shows its own edit button
		} else if(adapter.getCount()>0){
			collectFragment.showEditButton();
		}else{
			collectFragment.hideEditButton();
		}

		selectAllBox.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The checkbox has already toggled when onClick runs, so true means the user is
				// selecting all.
				boolean isChecked = ((CheckBox) v).isChecked();
				if (isChecked && CollectManager.collectedBooks != null) {
					selectedItems.clear();
					int size = CollectManager.collectedBooks.size();
					int cancleUpdateSize = 0;
					int addUpdateSize = 0;
					
					int black = getActivity().getResources().getColor(R.color.black);

					// Every index is selected and its flag counted. Flags [1, 0, 0] give one
					// cancel-update and two add-update, so both update buttons are enabled.
					for (int i = 0; i < size; i++) {
						CollectBook ci = CollectManager.collectedBooks.get(i);
						selectedItems.put(i, ci);
						if (ci != null) {
							if (ci.getUpdateFlag() > 0) {//取消更新
								cancleUpdateSize++;
							} else {
								addUpdateSize++;	
							}
						}
					}

					if (cancleUpdateSize > 0) {
						// 取消更新
						delUpdateButton.setClickable(true);
						delUpdateButton.setTextColor(black);
					} 
					if (addUpdateSize > 0) {
						// 加入更新
						addUpdateButton.setClickable(true);
						addUpdateButton.setTextColor(black);

					}

					// Passing null skips the per-book step; a non-empty selection turns delete
					// red, while an empty list leaves all buttons grey.
					updateEditButtons(null);
					selectAllBox.setText(R.string.bsAllCancel);
				} else {
					selectedItems.clear();
					updateEditButtons(null);
					selectAllBox.setText(R.string.bsAllSel);
				}
			}
		});
		
		deleteButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Delete does nothing until at least one book is selected.
				if (selectedItems.size() > 0)
					showDeleteDialog();
			}
		});
		addUpdateButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 1 asks for books to join update tracking; the cancel button below passes 0.
				batchUpdate(1);
			}
		});
		delUpdateButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				batchUpdate(0);
			}
		});
	}

	/**
	 * Sends the click event as a pv/uv pair under id 519, with a fixed label map.
	 */
	private void reportCollectClick() {
		HashMap<String, String> param = new HashMap<String, String>();
		param.put("点击收藏作品", "点击收藏作品");
		EventTracker.trackPair(getContext(), param, "event_collection_work_pv", "event_collection_work_uv", 519);
	}

	/**
	 * Builds the recommendation UI in code inside emptyPlaceLayout: a swipe layout wrapping a
	 * RefreshListView, with a header that holds the empty text and a footer that refetches on tap.
	 * The holder is reused if it already exists.
	 */
	public void initRecommendView() {
		if (recommendHolder == null)
			recommendHolder = new RecommendHolder();
		recommendHolder.container = emptyPlaceLayout;
		recommendHolder.refreshWrapper = new SwipeRefreshLayout(getContext());
		recommendHolder.refreshWrapper.setProgressBackgroundColorSchemeResource(android.R.color.white);
		recommendHolder.refreshWrapper.setColorSchemeResources(R.color.ks_yellow);
		// Same spinner setup as the main layout, but it stops 60 dp below the top.
		recommendHolder.refreshWrapper.setProgressViewOffset(false, -100, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60, getResources().getDisplayMetrics()));
		recommendHolder.listView = new RefreshListView(getContext());
		
		headerView  = LayoutInflater.from(getContext()).inflate(R.layout.header_none_collect_layout, null);
		emptyText = (TextView) headerView.findViewById(R.id.no_favor_txt);
		recommendHolder.listView.addHeaderView(headerView);
		
		footerView  = LayoutInflater.from(getContext()).inflate(R.layout.foot_none_collect_layout, null);
		footerLayout = (LinearLayout)footerView.findViewById(R.id.foot_none_collect_ll);
		footerLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The footer refetches with fromRefresh false, so the response does not touch the
				// wrapper's spinner.
				showEmptyState(false);
			}
		});
		
		recommendHolder.listView.addFooterView(footerView);


		
		((LinearLayout)recommendHolder.container).addView(recommendHolder.refreshWrapper);
		// The wrapper is attached to the container before the list is attached to the wrapper.
		recommendHolder.refreshWrapper.addView(recommendHolder.listView);
		// The adapter shares the holder's books list, which later fetches clear and refill in
		// place.
		recommendHolder.adapter = new CollectBookAdapter(recommendHolder.books, R.layout.item_collect_book_info);
		recommendHolder.listView.setAdapter(recommendHolder.adapter);
		int cacheColorHint = getResources().getColor(R.color.full_transparent);
		recommendHolder.listView.setCacheColorHint(cacheColorHint);
		recommendHolder.listView.setDivider(null);
		recommendHolder.listView.setDividerHeight(0);
		recommendHolder.listView.setSelector(R.drawable.sel_background);
		recommendHolder.adapter.setOnRecommendClickListener(this);
		recommendHolder.listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView absListView, int i) {

			}

			@Override
			public void onScroll(AbsListView adsListView, int i, int j, int m) {
					// The hint appears only once the list has scrolled past the header and
					// refreshPosition is non-zero; it hides again when scrolled back above the
					// header.
					int scrollY = computeScrollY(recommendHolder.listView);
					if (scrollY > headerView.getHeight()) {
						if (refreshPosition != 0 && successHint.getVisibility() == View.GONE)
							successHint.setVisibility(View.VISIBLE);
					} else {
						if (successHint.getVisibility() == View.VISIBLE)
							successHint.setVisibility(View.GONE);
					}
			}
		});
		recommendHolder.refreshWrapper.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// Pulling the recommendation list reloads the first page of favourites with the
				// dialog.
				loadFavorites(0, true);
			}
		});
		recommendHolder.listView.setOnRefreshListener(new RefreshListView.OnRefreshListener() {
			@Override
			public void onLoadingMore() {
			}
		});
	}

	/**
	 * Converts the 0-based position to 1-based, so position 2 records prefix + "3". event1 fires
	 * on every click; event2 and the saved track fire at most once per calendar day for that
	 * position and type.
	 */
	private void reportEvent(int position, String key, String prefix, int type, String event1, String event2) {
		HashMap<String, String> param = new HashMap<String, String>();
		int reportPosition = position + 1;
		param.put(key, prefix + reportPosition);
		MobclickAgent.onEvent(getContext(), event1, param);
		EventTracker.trackEvent(getContext(), event1, 0, param);

		Long clickTime = System.currentTimeMillis();
		boolean isReport = shouldReport(reportPosition, clickTime, type, 0);
		if (isReport) {
			appContext.getApiClient().saveTrack(reportPosition, clickTime, type, 0, 0);
			MobclickAgent.onEvent(getContext(), event2, param);
			EventTracker.trackEvent(getContext(), event2, 0, param);
		}
	}

	/**
	 * A stored time of 0 means nothing was recorded, so report; otherwise report only when the
	 * last record falls on a different day than clickTime.
	 */
	private boolean shouldReport (int position, Long clickTime, int type, int value) {
		Long date = appContext.getApiClient().getLastTrackTime(position, type, value, 0);
		if (date != 0) {
			boolean isToday = StringUtils.isSameDay(date, clickTime);
			return !isToday;
		}
		return true;
	}

	/**
	 * Sends the button pv with the key, position and title joined by underscores. The uv and track
	 * entry use type 14 keyed by clickPosition and are limited to once a day.
	 */
	private void reportRecommendCartoon(int clickPosition, String clickTitle) {
		String key = "点击收藏推荐页收藏按钮_漫画_漫画id";
		HashMap<String, String> param = new HashMap<String, String>();
		StringBuilder builder = new StringBuilder();
		// Example: position 7 with title "X" gives key + "_7_X".
		builder.append(key).append("_").append(clickPosition).append("_").append(clickTitle);
		param.put(key, builder.toString());
		MobclickAgent.onEvent(getContext(), "event_collection_recommend_cartoon_id_button_pv", param);
		EventTracker.trackEvent(getContext(), "event_collection_recommend_cartoon_id_button_pv", 14, param);

		Long clickTime = System.currentTimeMillis();
		boolean isReport = shouldReport(1, clickTime, 14, clickPosition);
		if (isReport) {
			appContext.getApiClient().saveTrack(1, clickTime, 14, clickPosition, 0);
			MobclickAgent.onEvent(getContext(), "event_collection_recommend_cartoon_id_button_uv", param);
			EventTracker.trackEvent(getContext(), "event_collection_recommend_cartoon_id_button_uv", 14, param);
		}
	}

	private void reportRecommendProduction(int clickPosition, String clickTitle) {
		String key = "点击收藏推荐页作品_漫画_漫画id";
		HashMap<String, String> param = new HashMap<String, String>();
		StringBuilder builder = new StringBuilder();
		// This builder puts a space before the first underscore, so position 7 and title "X" give
		// key + " _7_X".
		builder.append(key).append(" _").append(clickPosition).append("_").append(clickTitle);
		param.put(key, builder.toString());
		MobclickAgent.onEvent(getContext(), "event_collection_recommend_cartoon_id_production_pv", param);
		EventTracker.trackEvent(getContext(), "event_collection_recommend_cartoon_id_production_pv", 13, param);

		Long clickTime = System.currentTimeMillis();
		// The daily limit here is keyed by type 13 and the id passed in as clickPosition.
		boolean isReport = shouldReport(1, clickTime, 13, clickPosition);
		if (isReport) {
			appContext.getApiClient().saveTrack(1, clickTime, 13, clickPosition, 0);
			MobclickAgent.onEvent(getContext(), "event_collection_recommend_cartoon_id_production_uv", param);
			EventTracker.trackEvent(getContext(), "event_collection_recommend_cartoon_id_production_uv", 13, param);
		}
	}

	@Override
	public void onRecommendClick(int position) {
		// position indexes the holder's books. The position event is reported with type 8, and the
		// book-level event with the book id. View type 0 opens the cartoon detail, anything else
		// the detail route.
		RecomBook book = recommendHolder.books.get(position);
		String key = "点击收藏推荐页作品_漫画_位置";
		String prefix = "点击收藏推荐页作品_漫画_位置_";
		String event1 = "event_collection_recommend_cartoon_weizhi_production_pv";
		String event2 = "event_collection_recommend_cartoon_weizhi_production_uv";
		reportEvent(position, key, prefix, 8, event1, event2);
		if (book != null)
			reportRecommendProduction(book.getBookid(), book.getTitle());
		if(book.getView_type() == 0){
			BookNavigator.openCartoonDetail(getContext(), book.getBookid());
		}else{
			openRecommendDetail(book.getBookid(), book);
		}
	}

	public void showDeleteDialog() {
		// Built once and reused for later deletes; only confirm acts, by calling deleteSelected,
		// and onDestroy dismisses and releases it.
		if (promptDialog == null){
			promptDialog = new PromptDialog(getActivity(), true);
			Resources resource = getResources();
			String msg = resource.getString( R.string.download_alert_suredelete);
			promptDialog.setPromptText(msg);
			String confirm = resource.getString(R.string.yes);
			promptDialog.setConfirmText(confirm);
			String cancel = resource.getString(R.string.no);
			promptDialog.setCancelText(cancel);
			promptDialog.setOnPromptListener(new PromptDialog.OnPromptListener() {
				
				@Override
				public void createDialog(PromptDialog promptDialog) {}
				
				@Override
				public void confirm(PromptDialog promptDialog) {
					deleteSelected();
				}
				
				@Override
				public void cancel(PromptDialog promptDialog) {

				}
				
				@Override
				public void dismiss(PromptDialog promptDialog) {
					
				}
			});
		}
		promptDialog.show();
	}
	
	public void deleteSelected() {
		// Works only with a non-empty selection; each selected book is removed from the shared
		// list at once, whatever the server later answers.
		final AppContext app = AppUtils.getAppContext(getActivity());
		if (CollectManager.collectedBooks != null && selectedItems != null && selectedItems.size() != 0){	
			// A true result from checkNetworkAndTip takes the no-network toast path and nothing is
			// deleted.
			if(app.checkNetworkAndTip()){
				AppUtils.showToast(app, R.string.bookself_del_nonetwork_error);
			}else{
				for (int i = 0; i < selectedItems.size(); i++) {
					CollectBook bInfo = selectedItems.valueAt(i);
					final int bookId = bInfo.getBookId();
					// Logged in: the server removal runs first and the local copy is deleted on
					// success with the returned token; logged out: the local copy is deleted with
					// token 0.
					if (app.isLoggedIn())
						CollectManager.removeCollect(app, bookId, app.getUserId(), new CollectManager.CollectRemoveTask.RemoveCallback() {
							@Override
							public void onRemoveSuccess(int removeAll, int token) {
								CollectManager.deleteLocalCollect(app, bookId, token, true);
							}

							@Override
							public void onRemoveFailure(int removeAll, int token) {
							}
						});
					else CollectManager.deleteLocalCollect(app, bookId, 0, true);
					// Removal is by object rather than by index, so earlier removals shifting
					// positions do not pick the wrong book.
					CollectManager.collectedBooks.remove(bInfo);
				}
                if (!CollectManager.hasUnreadUpdate()) {
					CollectManager.tabUpdater.dispatch(getActivity(), 2);
                }
				if (selectionListener != null)
					selectionListener.onSelectionChanged(false);
				selectedItems.clear();
				
				// The selection is cleared before leaving edit mode, and the bar is hidden.
				setEditMode(false);
				
				if(CollectManager.collectedBooks.size() > 0){
					hasData = true;
					if (emptyListener != null)
						emptyListener.onEmptyStateChanged(false);
				}else{
					ownLayout.setVisibility(View.GONE);
					emptyPlaceLayout.setVisibility(View.VISIBLE);
					hasData = false;
					refreshPosition = 0;
					// An emptied list shows the recommendation area and fetches recommendations
					// without the pull spinner.
					showEmptyState(false);
					if (emptyListener != null)
						emptyListener.onEmptyStateChanged(true);
				}
				
				adapter.notifyDataSetChanged();
			}
		}	
	}
	
	/**
	 * 更新状态
	 * 1 加入更新
	 * 0 取消更新
	 * @param updateFlag 更新状态
	 */
	protected void batchUpdate(final int updateFlag){
		// Proceeds only when checkNetworkAndTip returns false and a network is available. Selected
		// books get the new flag locally before the request starts. The request callbacks are
		// empty, so its outcome never changes those flags.
		final AppContext app = AppUtils.getAppContext(getActivity());
		if(!app.checkNetworkAndTip()){
			if (AppUtils.isNetworkAvailable(getActivity())) {
				if (CollectManager.collectedBooks !=null && selectedItems != null && selectedItems.size() != 0){
				    List<Integer> bookIds = new ArrayList<Integer>();
					for (int i = 0; i < selectedItems.size(); i++) {
						CollectBook info = selectedItems.valueAt(i);
						bookIds.add(info.getBookId());
						info.setUpdateFlag(updateFlag);
					}

					//网络请求
					CollectAddRequest addRequest = new CollectAddRequest(getActivity(), app.getUserId(), bookIds, updateFlag, false, new CollectAddRequest.CollectAddCallback() {
						@Override
						public void onFinish() {
						}

						@Override
						public void onSuccess(int result, List<Integer> fails, int completion, boolean isLocal) {

						}
					});
					addRequest.start();
					
					// The selection is cleared, and setEditMode(true) resets the bar while staying
					// in edit mode.
					selectedItems.clear();
					setEditMode(true);
				}
			}
		}
	}
    /**
     * Reads slot 36 and parses it as CollRecomInfo; a null or empty cache returns null, which
     * showEmptyState treats as "nothing to show".
     */
    public List<RecomBook> getCachedRecommend(AppContext appContext) {
        String json = ApiCache.readCache(appContext.getApiClient(), 36);
        if (json == null || "".equals(json)) {
            return null;
        }
        CollRecomInfo info = new Gson().fromJson(json, new TypeToken<CollRecomInfo>() {}.getType());
        return info.getData();
    }



	/**
	 * Implemented by the host to react when the favourites list becomes empty or non-empty.
	 */
	public interface EmptyStateListener {
		void onEmptyStateChanged(boolean isEmpty);
	}
	
	public interface SelectionListener {
		void onSelectionChanged(boolean isSelecting);
	}
	
	public interface ModeListener {
		void onModeChanged();
	}

	/**
	 * Groups the programmatically built recommendation views; books is the list the adapter
	 * displays and is refilled in place.
	 */
	private class RecommendHolder {
		public View container;
		public SwipeRefreshLayout refreshWrapper;
		public RefreshListView listView;
		public CollectBookAdapter adapter;
		public int itemCount;
		private List<RecomBook> books = new ArrayList<RecomBook>();
	}
	
	public boolean isHasData() {
		return hasData;
	}
	
	/**
	 * Looks up the platform status-bar dimension by name; when the identifier is not found it
	 * returns 0.
	 */
	public int getStatusBarHeight() {
		Resources resources = getActivity().getResources();
		int resourceId = resources.getIdentifier("status_bar_height",
				"dimen", "android");
		int statusBarHeight = 0;
		if (resourceId > 0) {
			statusBarHeight = getResources().getDimensionPixelSize(resourceId);
		}
		return statusBarHeight;
	}

    /**
     * tab is used as the cache slot, so fetchRecommend's call writes slot 36, the one
     * getCachedRecommend reads.
     */
    protected void cacheRecommend(int tab, String data) {
        final AppContext context = AppUtils.getAppContext(getContext());
        ApiCache.writeCache(context.getApiClient(), tab, data);
    }

    /**
     * Estimates the scroll offset from the child at index 1, using its height as the row step.
     * With first visible position 3, step 200, child top -50 and header 300: 3*200 + 50 + 300 =
     * 950. With no such child it returns 0.
     */
    public int computeScrollY(ListView listView) {
        int scrollY;
        View firstVisChild = listView.getChildAt(1);
        if (firstVisChild == null) {
            scrollY = 0;
        } else {
            int firstVisPos = listView.getFirstVisiblePosition();
            int top = -firstVisChild.getTop();
            int step = firstVisChild.getHeight();
            scrollY = (firstVisPos * step) + top + headerView.getHeight();
        }
        return scrollY;
    }
}
