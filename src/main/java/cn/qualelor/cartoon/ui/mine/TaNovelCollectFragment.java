/*
 * Fragment version of the novel collection list, shown in a GridView backed by NovelFavorAdapter.
 * onCreateView creates the RequestQueue, reads the current user id and attaches the adapter to the
 * emptied novelCollects; loadCollects needs both, so it must be called after that. It sends the
 * request to collectListUrl through HttpRequest3, which parses the reply as
 * BaseBean<NovelCollectInfo>. The success callback passes the inner list to showCollects, and a
 * tap on the grid opens that novel's detail by book id.
 */
package cn.qualelor.cartoon.ui.mine;

import android.content.Context;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.adapter.NovelFavorAdapter;
import cn.qualelor.cartoon.api.CartoonHelper;
import cn.qualelor.cartoon.api2.ApiEndpoints;
import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.http.HttpRequest3;
import cn.qualelor.cartoon.qcbean.BaseBean;
import cn.qualelor.cartoon.qcbean.NovelBookCollect;
import cn.qualelor.cartoon.qcbean.NovelCollectInfo;
import cn.qualelor.cartoon.ui.base.BaseFragment;

import com.netlib.http.core.HttpResponse;
import com.netlib.http.core.RequestError;
import com.netlib.http.core.RequestQueue;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 他人收藏
 */
public class TaNovelCollectFragment extends BaseFragment {

	private GridView gridView;
	private TextView emptyText;
	private RequestQueue httpClient;
	private int userId;
	private NovelFavorAdapter adapter = null;
	/**
	 * Shared with the adapter. It is cleared and refilled in place, never reassigned.
	 */
	public List<NovelBookCollect> novelCollects = new ArrayList<NovelBookCollect>();

	/**
	 * Handed to the adapter in initGridView; this class does not touch it otherwise.
	 */
	private SparseArray<NovelBookCollect> novelsByPosition = new SparseArray<NovelBookCollect>();


	/**
	 * Creates a new instance of this fragment; the parameters are not used.
	 */
	public static TaNovelCollectFragment newInstance(String param1, String param2) {
		return new TaNovelCollectFragment();
	}

	public TaNovelCollectFragment() {
		// Required empty public constructor
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View view = inflater.inflate(R.layout.fragment_ta_novel_collect,
				container, false);

		emptyText = (TextView) view.findViewById(R.id.no_favor_txt);
		gridView = (GridView) view.findViewById(R.id.favorGridView);

		// The queue is recreated with each new view and is used by loadCollects, so calling
		// loadCollects before onCreateView would pass a null queue.
		httpClient = new RequestQueue(getActivity());

		userId = AppUtils.getAppContext( getActivity()).getUserId();

		// Empty the list before the adapter is attached so each new view starts blank.
		novelCollects.clear();
		initGridView();
		return view;
	}

	//初始化gridview
	private void initGridView() {

		adapter = new NovelFavorAdapter(novelCollects, getActivity(), false, R.layout.novelfavorgridviewitem);

		adapter.setItemsByPosition(novelsByPosition);
		gridView.setAdapter(adapter);

		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				// position indexes the same list the adapter draws from, so the tapped item's bid
				// is the one opened.
				if(novelCollects != null) {
					openNovelDetail(novelCollects.get(position).getBid());
				}
			}
		});
	}

	public void openNovelDetail(int bid) {
		// The id is converted to a string and sent with false and no preloaded info.
		CartoonHelper.openNovelDetail(getActivity(), "" + bid, false, null);
	}

	public void showCollects(List<NovelBookCollect> items) {
		// As on the other screens, empty input leaves the old items in place and only sets the
		// message.
		if (items == null || items.size() == 0) {
			emptyText.setText("TA还没有收藏小说╮(╯▽╰)╭");
			return;
		} else {
			emptyText.setText("");
		}

		novelCollects.clear();
		novelCollects.addAll(items);
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}

	public void loadCollects(Context context, int targetId) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("ui_id", 0);
		params.put("ui", 0);
		params.put("userid", userId);
		params.put("start", 0);
		params.put("target_id", targetId);

		// The TypeToken tells HttpRequest3 how to parse the body, and onSuccess receives the
		// resulting NovelCollectInfo payload, which is cast back before its data list is shown.
		HttpRequest3 httpRequest = new HttpRequest3(httpClient, context, ApiEndpoints.collectListUrl, 1, params,
				new TypeToken<BaseBean<NovelCollectInfo>>(){}.getType(), false, new HttpRequest3.ApiCallback() {

					@Override
					public void onSuccess(Object results, String msg, int pages, int curpage, int count) {
						NovelCollectInfo collectInfo = (NovelCollectInfo) results;
						List<NovelBookCollect> items = collectInfo.getData();
						// A null or empty data list reaches showCollects, which then shows the
						// empty message.
						showCollects(items);
					}

					@Override
					public void onHttpResponse(HttpResponse httpResponse) {
					}
					@Override
					public void onRequestError(RequestError requestError) {
						emptyText.setText("加载失败，请稍后重试");
					}
				});

		httpRequest.setRequestType(1);
		// The request is fully configured, including its request type, before start sends it.
		httpRequest.start();

	}


}
