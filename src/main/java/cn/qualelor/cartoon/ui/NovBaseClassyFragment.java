/*
 * Shows a list of novels for one tag and type, loads it from the server and reports an empty
 * result. The host first passes parameters through setCategoryParams. Then onCreate makes the
 * request queue, onCreateView binds the views and wires the adapter and list listeners, and
 * onActivityCreated sends the first request. The novels list is handed to the adapter. The
 * package-visible fields loading, refreshing and offset can be reached by the helper objects that
 * are built with this fragment.
 */
package cn.qualelor.cartoon.ui;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.ui.base.BaseFragment;
import cn.qualelor.cartoon.adapter.NovelDetailAdapter;
import cn.qualelor.cartoon.api2.ApiEndpoints;
import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.http.HttpRequest3;
import cn.qualelor.cartoon.qcbean.NovelDetailInfo;
import cn.qualelor.cartoon.widget.LoadingDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import com.netlib.http.core.RequestQueue;

public class NovBaseClassyFragment extends BaseFragment {

	@Bind(R.id.nosearch_result_layout)
	LinearLayout nosearch_result_layout;
	@Bind(R.id.nosearch_result_txt)
	TextView nosearch_result_txt;
	@Bind(R.id.book_list)
	ListView book_list;
	private int categoryId;
	/**
	 * Both tag and type stay 0 until setCategoryParams runs, and every request sends them.
	 */
	private int tag;
	private int type;
	private RequestQueue requestQueue;
	NovelDetailAdapter adapter;
	List<NovelDetailInfo> novels = new ArrayList<NovelDetailInfo>();
	boolean loading;
	boolean refreshing;
	/**
	 * This class never changes offset, and each request sends it as the start parameter.
	 */
	int offset = 0;
	LoadingDialog loadingDialog;

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestQueue = new RequestQueue(getActivity());
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
			@Nullable Bundle savedInstanceState) {
		View view = inflater.inflate(
				R.layout.nov_fragment_category_search, container, false);
		ButterKnife.bind(this, view);
		setupListView();
		return view;
	}

	/**
	 * This method needs the bound views, so it must follow ButterKnife.bind. It reads type once
	 * for the adapter filter.
	 */
	private void setupListView() {
		adapter = new NovelDetailAdapter(getActivity(), novels);
		adapter.setFilter(type, 4);
		book_list.setAdapter(adapter);
		loadingDialog = new LoadingDialog(getActivity(), true);
		book_list.setOnScrollListener(new BookListScrollListener(this));

		book_list.setOnItemClickListener(new BookItemClickListener(this));

	}

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The first load runs with refresh true, after onCreateView has built the list and
		// adapter.
		loadNovels(true);
	}

	/**
	 * Builds one POST-style request from the current tag, type and offset. ListTypeHolder gives
	 * the response type and NovelListCallback receives the result. The loading flag is set only
	 * after execute is called.
	 */
	void loadNovels(boolean refresh) {
		this.refreshing = refresh;

		Map<String, Object> map = new HashMap<String, Object>();
		map.put("ui", mPageName);
		map.put("ui_id", 0);
		map.put("userid", AppUtils.getAppContext(getActivity()).getUserId());
		map.put("tag", tag);
		map.put("type", type);
		map.put("label_type", 0);
		map.put("start", offset);

		HttpRequest3 task = new HttpRequest3(requestQueue, getActivity(), ApiEndpoints.tagBookUrl,
				1, map,
				new ListTypeHolder(this).getType(), false,
				new NovelListCallback(this));
		task.setMethod(1);
		task.execute();
		loading = true;
	}

	/**
	 * Call this before the view is created: setupListView reads type only once, while later
	 * requests pick up any new values.
	 */
	public void setCategoryParams(int categoryId, int tag, int type) {
		this.categoryId = categoryId;
		this.tag = tag;
		this.type = type;
	}

	/**
	 * A null or empty list shows the no-result panel and its message, otherwise the panel is
	 * hidden. This only works while the views are bound.
	 */
	final void updateNoResultView() {
		if (novels == null || novels.isEmpty()) {
			nosearch_result_layout.setVisibility(View.VISIBLE);
			String content = "没有找到跟“" + "啦啦啦" + "”相关的内容";
			nosearch_result_txt.setText(content);
		} else {
			nosearch_result_layout.setVisibility(View.GONE);
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// The view fields stay null after this until the next onCreateView.
		ButterKnife.unbind(this);
	}
}
