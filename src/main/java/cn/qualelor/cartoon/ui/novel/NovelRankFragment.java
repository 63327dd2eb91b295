/*
 * Shows a ranking list of novels in a ListView, choosing its source by network state when data is
 * loaded: online it requests the ranking through HttpRequest3, offline it parses the cached JSON
 * stored under key 33. Both paths unwrap a BaseBean into a MainRank, copy its entries into the
 * rankInfos list the adapter was built with, pass the image host to the adapter and refresh it.
 * Loading is started from initViews during onCreateView.
 */
package cn.qualelor.cartoon.ui.novel;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import cn.qualelor.cartoon.AppContext;
import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.adapter.RankAdapter3;
import cn.qualelor.cartoon.api.ApiCache;
import cn.qualelor.cartoon.api2.ApiEndpoints;
import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.common.StringUtils;
import cn.qualelor.cartoon.http.HttpRequest3;
import cn.qualelor.cartoon.qcbean.BaseBean;
import cn.qualelor.cartoon.qcbean.MainRank;
import cn.qualelor.cartoon.qcbean.MainRankInfo;
import cn.qualelor.cartoon.ui.base.LazyFragment;

import com.netlib.http.core.HttpResponse;
import com.netlib.http.core.RequestError;
import com.netlib.http.core.RequestQueue;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class NovelRankFragment extends LazyFragment {

    private ArrayList<MainRankInfo> rankInfos = new ArrayList<>();

    private RankAdapter3 rankAdapter;
    private ListView listView;
    private RequestQueue requestManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setPageName("FragmentNovlRank");
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_novel_rank,container,false);
        initViews(view);
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        requestManager = new RequestQueue(getActivity());
    }

    private void initViews(View view) {
        listView = (ListView) view.findViewById(R.id.fragment_novel_rank_listview);
        rankAdapter = new RankAdapter3(getActivity(), rankInfos);
        listView.setAdapter(rankAdapter);

        loadData();
    }

    @Override
    public View createContentView() {
        return null;
    }

    @Override
    public void loadData() {
        //Decide whether to parse local json data or asynchronous data based on network conditions
        boolean isNetwork = AppUtils.getAppContext(getActivity()).isNetworkConnected();
        if (isNetwork){
            loadRankAsync();
        }else{
            loadRankSync();
        }
    }


    /**
     * Parses a BaseBean json string and returns its data
     * @param data json
     * @return object
     */
    public Object parseData(String data, Type type){
        Object o = null;
        // Null or empty input returns null, so callers must check the result before use.
        if (StringUtils.isEmpty(data)){
            return null;
        }
        Gson gson = new Gson();
        o= gson.fromJson(data, type);
        // Only the payload inside the BaseBean wrapper is returned.
        o = ((BaseBean)o).getData();
        return o;
    }

    //Loads ranking data from the local cache
    private void loadRankSync() {
        AppContext ac = AppUtils.getAppContext(getActivity());
        // Reads the cached response stored under the same id, 33, that the online request sets.
        String data = ApiCache.loadCachedJson(ac.getApiClient(), 33);
        MainRank mainRank = (MainRank)parseData(data, new TypeToken<BaseBean<MainRank>>() {}.getType());

        // Without cached data the current list is left unchanged.
        if (mainRank != null){
            String srcHost = mainRank.getSrc_host();
            ArrayList<MainRankInfo> list = mainRank.getData();
            // The list is updated in place rather than replaced, then the adapter is notified.
            rankInfos.clear();
            rankInfos.addAll(list);
            rankAdapter.setSrcHost(srcHost);
            rankAdapter.notifyDataSetChanged();
        }
    }


    //Loads ranking data from the network
    private void loadRankAsync() {
        // loadData runs from onCreateView, before onActivityCreated creates the queue, so the
        // queue is created here when still null.
        if (requestManager == null){
            requestManager = new RequestQueue(getActivity());
        }
        AppContext ac = AppUtils.getAppContext(getActivity());
        if (ac != null){
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("ui", 0);
            params.put("ui_id", 0);
            // Anonymous users are sent user id 0.
            params.put("userid", ac.isUserLogged() ? ac.getUserId() : 0);
            params.put("type", 0);

            HttpRequest3 request = new HttpRequest3(requestManager, getActivity(), ApiEndpoints.labelRankPicUrl, 1, params, new TypeToken<BaseBean<MainRank>>() {
            }.getType(), false, new HttpRequest3.ApiCallback() {
                @Override
                public void onResponse(HttpResponse response) {

                }

                @Override
                public void onError(RequestError error) {

                }

                @Override
                public void onSuccess(Object data, String body, int start, int end, int code) {
                    // The result is cast to MainRank and its entries replace the current ones in
                    // place, the same way as the cached path.
                    MainRank mainRank = (MainRank)data;
                    String srcHost = mainRank.getSrc_host();
                    ArrayList<MainRankInfo> list = mainRank.getData();
                    rankInfos.clear();
                    rankInfos.addAll(list);
                    rankAdapter.setSrcHost(srcHost);
                    rankAdapter.notifyDataSetChanged();
                }
            });
            request.setRequestId(33);
            request.setMethod(1);
            request.execute();
        }
    }
}
