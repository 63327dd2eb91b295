/*
 * Lists novels for a chosen tag and type, page by page, and opens a book's detail screen when one
 * is tapped. setFilter must run before the view is created, because setupViews passes typeId to
 * the adapter and the first request, sent in onActivityCreated, carries labelType and typeId. Each
 * request sends the offset in start, and a response sets start to that page's end. Scrolling to
 * the bottom fetches again while start is nonzero and no request is in flight, and the no-result
 * view follows the list after every page.
 */
package cn.qualelor.cartoon.ui.novel;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.adapter.NovelDetailAdapter;
import cn.qualelor.cartoon.api.CartoonHelper;
import cn.qualelor.cartoon.api2.ApiEndpoints;
import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.common.Logger;
import cn.qualelor.cartoon.http.HttpRequest3;
import cn.qualelor.cartoon.qcbean.BaseBean;
import cn.qualelor.cartoon.qcbean.NovelBookCategroyObj;
import cn.qualelor.cartoon.qcbean.NovelDetailInfo;
import cn.qualelor.cartoon.ui.base.BaseFragment;
import cn.qualelor.cartoon.widget.LoadingDialog;

import com.netlib.http.core.HttpResponse;
import com.netlib.http.core.RequestError;
import com.netlib.http.core.RequestQueue;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 小说分类搜索结果列表
 */
public class NovelCategorySearchFragment extends BaseFragment {
	
	ListView bookList;
	LinearLayout noResultLayout;
	TextView noResultText;
	
	/**
	 * True from the moment a request is sent until one of its callbacks runs. The scroll handler
	 * checks it so that reaching the bottom does not send a second request.
	 */
	private boolean loading;
	/**
	 * Kept for the callback, so only a load started as a refresh may clear the list.
	 */
	private boolean isRefresh;
	
	private int categoryId;
	private int typeId;
	private int labelType;
	
	/**
	 * Offset of the next page. It is 0 before the first response and after the server reports end
	 * 0, and in both cases load-more does not run.
	 */
	private int start = 0;
	
	private RequestQueue httpClient;
	
	private LoadingDialog loadingDialog;
	
	private NovelDetailAdapter bookAdapter;
	private List<NovelDetailInfo> books = new ArrayList<NovelDetailInfo>();
	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		httpClient = new RequestQueue(getContext());
	}
	
	@Override
	@Nullable
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.nov_fragment_category_search, container, false);
		bindViews(view);
		setupViews();
		return view;
	}
	
	private void bindViews(View view) {
		noResultLayout = (LinearLayout) view.findViewById(R.id.nosearch_result_layout);
		noResultText = (TextView) view.findViewById(R.id.nosearch_result_txt);
		bookList = (ListView) view.findViewById(R.id.book_list);
	}
	
	private void setupViews() {
		bookAdapter = new NovelDetailAdapter(getContext(), books);
		bookAdapter.setFilter(typeId, 4);
		bookList.setAdapter(bookAdapter);
		loadingDialog = new LoadingDialog(getContext(), true);
		bookList.setOnScrollListener(new AbsListView.OnScrollListener() {
			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				
			}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
					int totalItemCount) {
				// The bottom counts as reached once the last visible row reaches the item count.
				// This fires repeatedly while the list rests there, which is why start and loading
				// are checked.
				if ((firstVisibleItem+visibleItemCount) >= totalItemCount) {
					Logger.d("search", "on bottom");
					if (start != 0 && !loading) {
						loadBooks(false);
					}
				}
			}
		});
		bookList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				NovelDetailInfo book = bookAdapter.getBook(position);
				CartoonHelper.openNovelDetail(getContext(), book.getBookid() + "", false, book);
			}
		});
	}
	
	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		loadBooks(true);
	}
	
	private void loadBooks(boolean isRefresh) {
		this.isRefresh = isRefresh;
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("ui", mPageName);
		params.put("ui_id", 0);
		params.put("userid", AppUtils.getAppContext(getContext()).getUserId());
		params.put("tag", labelType);
		params.put("type", typeId);
		params.put("label_type", 0);
		
		params.put("start", start);
		HttpRequest3 request = new HttpRequest3(httpClient, getContext(), ApiEndpoints.tagBookUrl, 
				1, params, new TypeToken<BaseBean<NovelBookCategroyObj>>() {}.getType(), 
				false, new HttpRequest3.ApiCallback() {

			@Override
			public void onSuccess(Object result, String rawData, int method, int tag1, int tag2) {
				NovelBookCategroyObj value = (NovelBookCategroyObj) result;
				List<NovelDetailInfo> data = value.getData();
				int start = value.getStart();
				int end = value.getEnd();
				// The list is cleared only for a refresh whose page begins at 0. Load-more pages
				// are appended.
				if (start == 0 && NovelCategorySearchFragment.this.isRefresh) {
					books.clear();
				}
				// For example, a page with start 0 and end 20 sets start to 20 and the next
				// request sends start=20. An end of 0 sets start to 0, and onScroll then stops
				// loading.
				NovelCategorySearchFragment.this.start = end;
				books.addAll(data);
				bookAdapter.notifyDataSetChanged();
				updateEmptyView();
				loading = false;
			}

			@Override
			public void onHttpError(HttpResponse response) {
				loading = false;
			}

			@Override
			public void onRequestError(RequestError error) {
				loading = false;
				if (loadingDialog != null && loadingDialog.isShowing()) {
					loadingDialog.dismiss();
				}
			}
		});
		request.setMethod(1);
		request.execute();
		// loading is set after execute, and each callback sets it back to false.
		loading = true;
	}
	
	/**
	 * 根据点击的分类设置过滤条件
	 * @param categoryId 分类ID
	 */
	public void setFilter(int categoryId, int labelType, int typeId) {
		this.categoryId = categoryId;
		this.labelType = labelType;
		this.typeId = typeId;
	}
	
	private void updateEmptyView() {
		if (books == null || books.isEmpty()) {
			noResultLayout.setVisibility(View.VISIBLE);
			// Shows a fixed message whenever the list is empty.
			String tip = "没有找到跟“"+"啦啦啦"+"”相关的内容";
			noResultText.setText(tip);
		} else {
			noResultLayout.setVisibility(View.GONE);
		}
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}
}
