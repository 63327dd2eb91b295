/*
 * Shows one ranking list, for the label passed to newInstance, in a pull-to-refresh list that also
 * pages in more rows on scroll. Every load goes through loadData, which sends a GET request with
 * the current startId cursor. The reply either replaces the adapter's rows (a refresh from cursor
 * "0") or appends to them, and then the cursor moves to the reply's end value. The shared fields
 * loading and requestSeq keep one request in charge: a load-more is dropped while busy, a refresh
 * supersedes the request in flight, and replies to superseded requests are discarded. The host
 * activity must implement FragmentInteractionListener, and the list type always comes from the
 * static RankingActivity.rankingType.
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
import cn.qualelor.cartoon.adapter.RankingAdapter;
import cn.qualelor.cartoon.api2.ApiUrls;
import cn.qualelor.cartoon.qcbean.BaseBean;
import cn.qualelor.cartoon.bean.CartoonRankingBean;
import cn.qualelor.cartoon.bean.RankLabelBean;
import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.listener.FragmentInteractionListener;
import cn.qualelor.cartoon.ui.base.BaseFragment;
import cn.qualelor.cartoon.util2.GsonUtils;
import cn.qualelor.cartoon.widget.RefreshListView;

import okhttp3.Call;
import com.http.HttpClient;
import com.http.callback.ResultCallback2;

public class RankingFragment extends BaseFragment implements View.OnClickListener
{
    /**
     * Stores the label under the key "lable", which onCreate reads back with the same spelling;
     * the label travels in the arguments bundle, so it is still there when the framework recreates
     * the fragment.
     */
    public static RankingFragment newInstance(RankLabelBean.RankLabel rankLabel){
        RankingFragment fragment = new RankingFragment();
        Bundle args = new Bundle();
        args.putSerializable("lable",rankLabel);
        fragment.setArguments(args);

        return fragment;
    }
    private RankLabelBean.RankLabel rankLabel;
    private SwipeRefreshLayout refreshLayout;
    private RefreshListView listView;
    private RankingAdapter adapter;
    private View noNetView = null;
    private View noDataView = null;
    /**
     * Paging cursor sent as the "start" parameter; "0" means the first page, and after each
     * non-empty reply it holds that reply's end value.
     */
    private String startId = "0";
    /**
     * Set while a request is in flight; further load-more calls are ignored until onResponse or
     * onError clears it. A refresh replaces the request in flight.
     */
    private boolean loading = false;
    /**
     * Number of the latest request; replies to older requests are ignored.
     */
    private int requestSeq = 0;
    private AppContext appContext;
    //加载的类型
    private int requestType = 0;
    public static final String TAG = "HighScoreFragment";

    private FragmentInteractionListener interactionListener;

    public RankingFragment() {
        // Required empty public constructor
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof FragmentInteractionListener) {
            interactionListener = (FragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needs the arguments bundle that newInstance sets; a fragment built with only the empty
        // constructor has no arguments, and getArguments() returns null here.
        rankLabel = (RankLabelBean.RankLabel) getArguments().getSerializable("lable");
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_ranking, container, false);
        // Order matters: setupListView needs the bound views, and setListeners needs the adapter
        // created in setupListView, because the adapter also serves as the item click listener.
        bindViews(view);
        setupListView();
        setListeners();
        return view;
    }

    private void bindViews(View rootView) {
        refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.ranking_sfl);
        listView = (RefreshListView) rootView.findViewById(R.id.ranking_rv);
        noNetView = rootView.findViewById(R.id.no_net_layout);
        noDataView = rootView.findViewById(R.id.no_data_layout);
    }

    private void setupListView() {
        // appContext must be set before the loadData call below, which checks the network through
        // it.
        appContext = (AppContext) getActivity().getApplicationContext();
        adapter = new RankingAdapter(getContext(),rankLabel.getRank_id());
        listView.setAdapter(adapter);
        //设置进度条的背景颜色
        refreshLayout.setProgressBackgroundColorSchemeResource(android.R.color.white);
        //设置进度条的颜色
        refreshLayout.setColorSchemeResources(R.color.ks_yellow);
        //设置进度条的偏移量，第一个参数表示是否有缩放效果，后两个表示开始结束的偏移量
        refreshLayout.setProgressViewOffset(false, -100, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 80, getResources().getDisplayMetrics()));

        int color = this.getResources().getColor(R.color.full_transparent);
        listView.setCacheColorHint(color);
        this.listView.setDivider(this.getResources().getDrawable(R.color.new_line));
        float f = getResources().getDimension(R.dimen.dim1);
        this.listView.setDividerHeight((int) f);
        this.listView.setSelector(R.drawable.sel_background);
        // The first page loads as soon as the view is built, as a refresh from cursor "0".
        startId = "0";
        loadData(RankingActivity.rankingType, true);
    }

    private void setListeners() {
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Resetting the cursor and clearing the rows before loading sends the reply into
                // the replace branch of handleResponse.
                startId = "0";
                adapter.clear();
                loadData(RankingActivity.rankingType, true);
            }
        });

        listView.setOnRefreshListener(new RefreshListView.OnRefreshListener() {
            //加载更多
            @Override
            public void onLoadingMore() {
                // A load-more keeps the current cursor, so its reply is appended after the
                // existing rows.
                loadData(RankingActivity.rankingType, false);
            }
        });
        listView.setOnItemClickListener(adapter);
        noNetView.setOnClickListener(this);
    }

    /**
     * 加载数据
     *
     * @param getType   加载的类型
     * @param isRefresh 是否为下拉刷新，否则为加载更多
     */
    private void loadData(final int getType, final boolean isRefresh) {
        // When offline, an empty list shows the no-network layout, while a non-empty list keeps
        // its rows and only shows a toast. In both cases the indicator that started this call is
        // stopped, since no reply will arrive to stop it.
        if (!appContext.isNetworkConnected()) {
            if (adapter.getCount() <= 0)
                setNoNetVisible(true);
            else {
                AppUtils.showToast(getContext(), "网络连接失败，请检查网络", Toast.LENGTH_SHORT);
            }
            if (isRefresh) {
                if (null != refreshLayout) {
                    refreshLayout.setRefreshing(false);
                }
            } else {
                if (null != listView) {
                    listView.hideFooterView();
                }
            }
        } else {
            // A load-more requested while another load is in flight is dropped without stopping
            // its own indicator; a refresh replaces the load in flight.
            if (!loading || isRefresh) {
                // The request being replaced will have its reply discarded, so nothing else would
                // hide a load-more footer it left showing.
                if (loading && null != listView) {
                    listView.hideFooterView();
                }
                // Example: a load-more takes seq 3, then a pull-to-refresh takes seq 4. When the
                // seq 3 reply arrives, 3 != 4 and it is ignored; only the seq 4 reply clears
                // loading.
                final int seq = ++requestSeq;
                // Remembers which type this load used, so that refresh() can tell whether the
                // activity's type has changed since.
                requestType = getType;
                String url;
                // Label "4" is fetched from a separate URL; every other label uses RANKING_URL,
                // with the label sent as a parameter.
                if (rankLabel.getRank_id().equals("4")){
                    url = ApiUrls.RANKING_URL_LABEL_4;
                }else{
                    url = ApiUrls.RANKING_URL;
                }
                loading = true;
                    HttpClient.get().url(url)
                            .addParam("userid", String.valueOf(appContext.getUserId()))
                            .addParam("label", String.valueOf(rankLabel.getRank_id()))
                            .addParam("get_type", String.valueOf(getType))
                            .addParam("start", String.valueOf(startId))
                            .addParam("home", String.valueOf(0))
                            .sign(false, null)
                            .build().execute(new ResultCallback2() {
                        @Override
                        public void onResponse(Object o, int id) {
                            // Routes the raw reply through handleResponse, which treats it as a
                            // String.
                            handleResponse((String) o, id);
                        }

                        @Override
                        public void onError(Call call, Exception e, int id) {
                            // A stale error returns without touching loading, because the flag now
                            // belongs to the newer request.
                            if (seq != requestSeq) {
                                return;
                            }
                            loading = false;
                            if (isRefresh) {
                                if (null != refreshLayout) {
                                    refreshLayout.setRefreshing(false);
                                }
                            } else {
                                if (null != listView) {
                                    listView.hideFooterView();
                                }
                            }
                        }

                        // Only the latest request gets past the seq check. It clears loading,
                        // hides the no-network view and stops its own indicator before parsing, so
                        // the indicator stops even when the body is null or fails to parse.
                        public void handleResponse(String response, int id) {
                            if (seq != requestSeq) {
                                return;
                            }
                            loading = false;
                            setNoNetVisible(false);
                            if (isRefresh) {
                                if (null != refreshLayout) {
                                    refreshLayout.setRefreshing(false);
                                }
                            } else {
                                if (null != listView) {
                                    listView.hideFooterView();
                                }
                            }

                            if (response != null) {
                                BaseBean<CartoonRankingBean> bean = GsonUtils.fromJsonToBean(response, CartoonRankingBean.class);
                                if (bean != null) {
                                    // Rows are used only when the code is 0 and the data payload
                                    // is non-null; any other reply leaves the adapter and the
                                    // cursor unchanged.
                                    if (bean.getCode() == 0) {
                                        CartoonRankingBean data = bean.getData();
                                        if (data != null) {
                                            // 判断是否是刷新
                                            if (isRefresh && startId.equals("0")) {
                                                if (data.getData() != null && data.getData().size() > 0) {
                                                    adapter.setData(data.getData());
                                                }
                                            } else if (!startId.equals("0") && data.getData() != null && data.getData().size() > 0){
                                                adapter.addData(data.getData());
                                            }

                                            if (data.getData() != null && data.getData().size() > 0){
                                                // The cursor advances only on a non-empty page, so
                                                // after an empty page the next load-more asks for
                                                // the same position again.
                                                startId = data.getEnd();
                                            }
                                        }
                                    }

                                }

                            }

                            // Runs for every accepted reply, whatever its code, so the no-data
                            // layout matches the adapter's contents after this reply.
                            updateEmptyView();
                        }
                    });
            }
        }
    }

    /**
     * Only switches between GONE and VISIBLE; a view in any other visibility state is left as it
     * is.
     */
    protected void setNoNetVisible(boolean visible) {
        if (visible) {
            if (noNetView.getVisibility() == View.GONE) {
                noNetView.setVisibility(View.VISIBLE);
            }
        } else {
            if (noNetView.getVisibility() == View.VISIBLE) {
                noNetView.setVisibility(View.GONE);
            }
        }
    }

    private void updateEmptyView(){
        if (adapter.getCount() <= 0) {
            if (noDataView.getVisibility() == View.GONE) {
                noDataView.setVisibility(View.VISIBLE);
            }
        } else {
            if (noDataView.getVisibility() == View.VISIBLE) {
                noDataView.setVisibility(View.GONE);
            }
        }
    }
    /**
     * Reloads only if the activity's rankingType differs from the type of the last request.
     * Example: the last load used type 1 and the activity now holds 2, so both empty-state views
     * are hidden, the rows are cleared and type 2 loads from cursor "0". If the activity still
     * holds 1, nothing happens.
     */
    public void refresh() {
        if (requestType != RankingActivity.rankingType) {
            startId = "0";
            if (noDataView != null && noDataView.getVisibility() == View.VISIBLE) {
                noDataView.setVisibility(View.GONE);
            }
            if (noNetView != null && noNetView.getVisibility() == View.VISIBLE) {
                noNetView.setVisibility(View.GONE);
            }
            // Before onCreateView the adapter is null, so nothing loads here; setupListView loads
            // the current type once the view exists.
            if (adapter != null) {
                adapter.clear();
                loadData(RankingActivity.rankingType, true);
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.no_net_layout:
                // Tapping the no-network layout retries as a refresh, but it keeps the current
                // cursor and rows.
                loadData(RankingActivity.rankingType, true);
                break;
        }
    }
}
