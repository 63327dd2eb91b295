/*
 * Shows another user's novel collection in a grid and opens the tapped novel. The view-building
 * method reads the signed-in user's id, creates a request queue and binds an adapter over
 * novelList. loadCollectInfo sends a request to the collect endpoint, and its success callback
 * passes the parsed list to showFavorites, which refills novelList in place. Because novelList is
 * static, every instance of this fragment shares it, and each new view empties it.
 */
package cn.qualelor.cartoon.ui;

import android.content.Context;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.GridView;
import android.widget.TextView;

import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.adapter.NovelCollectAdapter;
import cn.qualelor.cartoon.api.BookNavigator;
import cn.qualelor.cartoon.http.HttpRequest2;
import cn.qualelor.cartoon.api2.ApiUrls;
import cn.qualelor.cartoon.qcbean.BaseBean;
import cn.qualelor.cartoon.qcbean.NovelBookCollect;
import cn.qualelor.cartoon.qcbean.NovelCollectInfo;
import cn.qualelor.cartoon.common.AppUtils;

import com.netlib.http.core.RequestQueue;
import com.netlib.http.core.HttpResponse;
import com.netlib.http.core.RequestError;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TaNovelCollectFragment extends BaseFragment {
	private GridView gridView;
	private NovelCollectAdapter adapter = null;
	/**
	 * Static, so one list object serves all instances. The adapter holds this object, which is why
	 * it is cleared and refilled rather than reassigned.
	 */
	public static List<NovelBookCollect> novelList = new ArrayList<NovelBookCollect>();
	private SparseArray<NovelBookCollect> selectedItems = new SparseArray<NovelBookCollect>();
	private TextView emptyText;
	private int userId;
	private RequestQueue requestClient;	
	public static TaNovelCollectFragment newInstance(String param1, String param2) {
		TaNovelCollectFragment fragment = new TaNovelCollectFragment();		
		return fragment;
	}

	@Override
	public void a(Bundle savedInstanceState) {
		super.a(savedInstanceState);
		
	}

	@Override
	public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_ta_novel_collect, container, false);
		emptyText = (TextView) view.findViewById(R.id.no_favor_txt);
		gridView = (GridView) view.findViewById(R.id.favorGridView);		
		// loadCollectInfo reads both requestClient and userId, so it depends on this view having
		// been built.
		requestClient = new RequestQueue(r());
		userId = AppUtils.getAppContext((Context) r()).getUserId();	
		// Emptied before the adapter is bound, so a new view does not start with the novels
		// another instance loaded.
		novelList.clear();
		initGridView();
		return view;
	}

	private void initGridView() {
		adapter = new NovelCollectAdapter(novelList, r(), false, R.layout.novelfavorgridviewitem);
		adapter.setSelectedItems(selectedItems);
		gridView.setAdapter(adapter);
		gridView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (novelList != null) {
					NovelBookCollect novelBook = novelList.get(position);
					// The row's bid is passed on as the novel id.
					openNovel(novelBook.getBid());
				}
			}
		});
	}

	/**
	 * 打开小说
	 */
	public void openNovel(int nid) {
	    // The int id is converted to its decimal string, and no BookInfo is supplied.
	    BookNavigator.openNovel(r(), nid + "", false, null);
	    
	}
	
	/**
	 * 显示小说收藏
	 * 
	 */
	public void showFavorites(List<NovelBookCollect> novelBooksCollect) {
		// Null or empty input only sets the empty message, leaving whatever novelList already held
		// on screen.
		if (novelBooksCollect == null || novelBooksCollect.size() == 0) {
			emptyText.setText("TA还没有收藏小说╮(╯▽╰)╭");
			return;
		}
		emptyText.setText("");
		novelList.clear();
		novelList.addAll(novelBooksCollect);
		adapter.notifyDataSetChanged();

	}

	@Override
	public void g() {
		super.g();
	}
	/**
	 * 加载小说收藏
	 */
	public void loadCollectInfo(Context context, int pager) {		
		// The signed-in user goes out as userid and the pager argument is sent as target_id, with
		// start fixed at 0. context is used only to build the request.
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("ui_id", 0);
		map.put("ui", 0);
		map.put("userid", userId);
		map.put("start", 0);
		map.put("target_id", pager);
		HttpRequest2 request = new HttpRequest2(requestClient, context, ApiUrls.USER_NOVEL_COLLECT,
				1, map, new TypeToken<BaseBean<NovelCollectInfo>>() {
				}.getType(), false, new HttpRequest2.HttpCallback() {

					@Override
					public void onSuccess(Object respones, String response,
							int tag, int page, int recordcnt) {
						// The cast assumes the callback object is a NovelCollectInfo, and anything
						// else throws ClassCastException. A null getData() reaches showFavorites
						// and takes its empty branch.
						NovelCollectInfo collectInfo = (NovelCollectInfo)respones;
						List<NovelBookCollect> list = collectInfo.getData();
						showFavorites(list);						
					}

					// Failure leaves the grid and the message unchanged; an error shows a
					// load-failure text.
					@Override
					public void onFailure(HttpResponse response) {
						
					}

					@Override
					public void onError(RequestError request) {
						emptyText.setText("加载失败，请稍后重试");
					}
			
		});
		request.setRequestMethod(1);
		request.execute();
	}
}
