/*
 * Shows one area label's high-score book list with pull-to-refresh and paging, loaded from
 * ApiUrls.HIGH_SCORE_BOOKS. newInstance stores the label, type and tab position as arguments,
 * which onCreate reads back. The host must implement FragmentInteractionListener and be a
 * HighsScoreBookActivity, whose sex field is sent with each request. page is the start value for
 * the next request: after each success it takes the server's end value, and 0 ends paging. A
 * refresh replaces the adapter's rows and a load-more appends to them; item clicks record a
 * statistic chosen by type and open the book.
 */
package cn.qualelor.cartoon.ui.cartoon;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import cn.qualelor.cartoon.AppContext;
import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.adapter.HighScoreAdapter;
import cn.qualelor.cartoon.api2.ApiUrls;
import cn.qualelor.cartoon.qcbean.BaseBean;
import cn.qualelor.cartoon.bean.CartoonBookDetailInfo;
import cn.qualelor.cartoon.bean.HighsScreBean;
import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.listener.FragmentInteractionListener;
import cn.qualelor.cartoon.ui.base.BaseFragment;
import cn.qualelor.cartoon.util2.BookNavigator;
import cn.qualelor.cartoon.util2.EventTracker2;
import cn.qualelor.cartoon.util2.GsonUtils;

import com.arecyclerview.ARecyclerView;

import okhttp3.Call;
import com.http.HttpClient;
import com.http.callback.ResultCallback2;

public class HighScoreFragment extends BaseFragment implements View.OnClickListener{
	
	
	public static final String TAG = "HighScoreFragment";
	
	/**
	 * Sent as the type parameter; a value of 2 also picks the recommend click statistic over the
	 * rank one.
	 */
	private int type;
	/**
	 * Start of the next page: 1 before any response and after a refresh, and 0 once the server has
	 * no more.
	 */
	private int page = 1;
	private SwipeRefreshLayout refreshLayout;
	private ARecyclerView recyclerView;
	private AppContext appContext;
	private HighScoreAdapter adapter;
	private HighsScoreBookActivity activity;
	private EventTracker2 statisticsHelper;
	private View noNetView = null;
	private View noDataView = null;
	private int position;
	private FragmentInteractionListener listener;
	private HighsScreBean.AreaLable areaLabel;
	
	public static HighScoreFragment newInstance(HighsScreBean.AreaLable areaLabel,int type,int pos) {
		HighScoreFragment fragment = new HighScoreFragment();
		Bundle bundle = new Bundle();
		bundle.putInt("type",type);
		bundle.putInt("pos",pos);
		// These keys must match the ones read in onCreate.
		bundle.putSerializable("lable", areaLabel);
		fragment.setArguments(bundle);
		return fragment;
	}
	
	
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		if (context instanceof FragmentInteractionListener) {
			listener = (FragmentInteractionListener) context;
		} else {
			// Fails at attach time, rather than later, if the host lacks the listener.
			throw new RuntimeException(context.toString()
					+ " must implement OnFragmentInteractionListener");
		}
	}
	
	
	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		type = getArguments().getInt("type");
		position = getArguments().getInt("pos");
		areaLabel = (HighsScreBean.AreaLable) getArguments().getSerializable("lable");
	}
	
	
	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater,
			@Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_high_score, container, false);
		statisticsHelper = new EventTracker2(getContext());	
		// The order matters: initData needs the views and calls loadData, which uses the
		// appContext and activity that initData sets first; initListeners needs the adapter
		// created in initData.
		initViews(view);
		initData();
		initListeners();
		return view;
	}

	private void initViews(View view) {
		refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.high_score_sfl);
		recyclerView = (ARecyclerView) view.findViewById(R.id.high_score_rv);
		noNetView = view.findViewById(R.id.no_net_layout);
		noDataView = view.findViewById(R.id.no_data_layout);
	}

	private void initData(){
		activity = (HighsScoreBookActivity) getActivity();
		appContext = AppContext.getInstance();
		adapter = new HighScoreAdapter(getContext(), 2);
		recyclerView.init(getContext());
		recyclerView.setAdapter(adapter);
		refreshLayout.setProgressBackgroundColorSchemeResource(android.R.color.white);
		refreshLayout.setColorSchemeResources(R.color.ks_yellow);
		// The spinner starts 100 px above the top and settles 80 dp down, for example 160 px on a
		// density-2 screen.
		refreshLayout.setProgressViewOffset(false, -100, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 80, getResources().getDisplayMetrics()));
		recyclerView.enableLoadMore();
		loadData(true);
	}

	private void initListeners() {
		noNetView.setOnClickListener(this);
		refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				page = 1;
				loadData(true);
			}
		});
		recyclerView.setOnLoadMoreListener(new ARecyclerView.OnLoadMoreListener() {
			@Override
			public void onLoadMore() {
				// While page is still 1 (no response yet, or the server returned end 1), load-more
				// only stops its spinner; with page 0, loadData is called and stops there.
				if(page != 1){
					loadData(false);
				} else {
					recyclerView.setLoadMoreFreshing(false);
				}
				
			}
		});
		adapter.setOnItemClickListener(new com.arecyclerview.OnItemClickListener<CartoonBookDetailInfo, HighScoreAdapter.HighScoreViewHolder>() {
			
			@Override
			public void onItemClick(int position, CartoonBookDetailInfo t,
					HighScoreAdapter.HighScoreViewHolder viewHolder) {
				super.onItemClick(position, t, viewHolder);
				// 统计
				if(statisticsHelper!=null){
					if(type==2){
						// The inner position parameter shadows the field, so the tab position is
						// read through HighScoreFragment.this; both positions are made one-based.
						statisticsHelper.recordRecommendClick(HighScoreFragment.this.position+1,areaLabel.getLabelname(),position+1, t.getId());
					}else{
						statisticsHelper.recordRankClick(HighScoreFragment.this.position+1, areaLabel.getLabelname(),position+1, t.getId());
					}
				}
				// view_type 0 opens the detail page; any other value opens the book by its id.
				if(t.getView_type() == 0){//进入详情
					BookNavigator.openDetail(getContext(), t);
				} else {
					BookNavigator.openByBookId(getContext(), t.getBookid());
				}
			}
		});
	}
	
	private void loadData(final boolean refresh) {
		// When offline, rows already shown stay and a toast appears; with no rows the no-network
		// view appears instead. The matching indicator is stopped either way.
		if(!appContext.isNetworkConnected()){//无网络
			if(adapter.getItemCount() > 0){//已经加载到了数据
				AppUtils.showToast(getContext(), "网络连接失败，请检查网络", Toast.LENGTH_SHORT);
			} else {//未加载出数据
				setNoNetVisible(true);
			}
			if(refresh){
				//刷新
				if(refreshLayout != null){
					refreshLayout.setRefreshing(false);
				}
			} else {
				if(recyclerView != null){
					recyclerView.setOnLoadFinish(true);
				}
			}
		} else {
			// A page below 1 ends a load-more here; a refresh instead stops its spinner, resets
			// page to 1 and still requests from the start.
			if(page < 1){
				if(refresh){
					//刷新
					if(refreshLayout != null){
						refreshLayout.setRefreshing(false);
					}
				} else {//加载更多
					if(recyclerView != null){
						recyclerView.setOnLoadFinish(true);
					}
					return;
				}
				page = 1;//重置page
			}
			HttpClient.get().url(ApiUrls.HIGH_SCORE_BOOKS).addParam("userid", String.valueOf(appContext.getUserId()))
				.addParam("type", String.valueOf(type)).addParam("sex", String.valueOf(activity.sex))
				.addParam("start", String.valueOf(page)).addParam("label_id", areaLabel.getLabel_id()).build().execute(new ResultCallback2() {

					@Override
					public void onResponse(Object response, int id) {
						handleResponse((String) response, id);
					}

					@Override
					public void onError(Call call, Exception e, int id) {
						// Only the indicator is stopped; the rows, the no-network view and the
						// empty view are left as they are.
						if(refresh){
							//刷新
							if(refreshLayout != null){
								refreshLayout.setRefreshing(false);
							}
						} else {
							if(recyclerView != null){
								recyclerView.setOnLoadFinish(true);
							}
						}
					}
					
					public void handleResponse(String response, int id) {
						// The indicator is stopped before parsing, so it ends even when the body
						// is null or the code is not 0.
						if(refresh){
							//刷新
							if(refreshLayout != null){
								refreshLayout.setRefreshing(false);
							}
						} else {
							if(recyclerView != null){
								recyclerView.setOnLoadFinish(true);
							}
						}
						if(response != null){
							HighsScreBean bean = null;
							BaseBean baseBean = GsonUtils.fromJsonToBean(response, HighsScreBean.class);
							// Code 0 marks success; any other code keeps page and the rows
							// unchanged.
							if(baseBean != null && baseBean.getCode() == 0){
								bean = (HighsScreBean) baseBean.getData();
								//更新page
								page = bean != null ? bean.getEnd() : page;
								if(page == 0 && recyclerView != null){//无更多数据
									recyclerView.setLoadMoreFreshing(false);
								}
								// An empty page leaves the existing rows in place, on refresh as
								// well as on load-more.
								if(refresh){
									if(bean != null && bean.getArea_data() != null && bean.getArea_data().size() > 0){
										adapter.setData(bean.getArea_data());
									}
								} else {
									if(bean != null && bean.getArea_data() != null && bean.getArea_data().size() > 0){
										adapter.appendData(bean.getArea_data());
									}
								}
							}
						}
						// Reached for every non-error response, so the no-network view hides and
						// the empty view follows the adapter's row count.
						setNoNetVisible(false);
						updateEmptyView();
					}
				});
			}
	}
	
	private void updateEmptyView() {
		// The empty view is shown when the adapter has no rows and hidden otherwise.
		if(adapter.getItemCount() <= 0){//添加空视图
			if(noDataView.getVisibility() == View.GONE){
				noDataView.setVisibility(View.VISIBLE);
			}
		}else if(noDataView.getVisibility() == View.VISIBLE){
			noDataView.setVisibility(View.GONE);
		}
	}

	protected void setNoNetVisible(boolean visible) {
		if(visible){
			if(noNetView.getVisibility() == View.GONE){
				noNetView.setVisibility(View.VISIBLE);
			}
		} else {
			if(noNetView.getVisibility() == View.VISIBLE){
				noNetView.setVisibility(View.GONE);
			}
		}
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.no_net_layout:
			// Retries as a refresh without resetting page; loadData resets a page of 0 to 1
			// itself.
			loadData(true);
			break;

		default:
			break;
		}
	}

	
}
