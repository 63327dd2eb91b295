/*
 * Shows a paged list of praise the user received, for cartoons when the "CommentType" extra is 1
 * or novels when it is 2. onCreate wires the XRecyclerView, an adapter over the shared praiseItems
 * list and this activity as loading listener, then setupTitle sets the title and requests the
 * first page. Pull-to-refresh reloads from start 0, and load-more requests from lastEnd. Both
 * loaders write into the same praiseItems, lastEnd and adapter, and each of their callbacks stops
 * the list's refresh or load-more indicator. A returned result with a positive "del_id" removes
 * matching rows.
 */
package cn.qualelor.cartoon.ui.mine;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.qualelor.cartoon.ApiException;
import cn.qualelor.cartoon.AppContext;
import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.adapter.PraiseAdapter;
import cn.qualelor.cartoon.api2.RequestError;
import cn.qualelor.cartoon.bean.PraiseListItem;
import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.common.NetworkUtils;
import cn.qualelor.cartoon.common.RequestTask;
import cn.qualelor.cartoon.request.PraiseListRequest;
import cn.qualelor.cartoon.ui.base.BaseActivity;

import com.jcodecraeer.xrecyclerview.XRecyclerView;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;

/*****************************************************************************************
 * 评论－赞列表
 * 
 * 1，漫画收到的赞 2，小说收到的赞
 * 
 *****************************************************************************************/

public class CommentPraiseActivity extends BaseActivity implements View.OnClickListener,XRecyclerView.LoadingListener {

	/**
	 * Tracks the paging cursor. It is updated only when a response's end is non-zero: a zero end,
	 * the last page, keeps the cursor and turns load-more off until the next refresh.
	 */
	private RelativeLayout backLayout; // 返回按钮
	private TextView titleText; // 标题栏文字

	private String TAG = "CommentPraiseActivity";

	private XRecyclerView praiseList; // 赞列表
	private AppContext appContext;
	/**
	 * Same list instance the adapter reads, so rows are changed in place here and the adapter must
	 * be notified after each change.
	 */
	private ArrayList<PraiseListItem> praiseItems;
	private PraiseAdapter adapter;

	private int lastEnd = 0;
	private int commentType;
	
	private TextView emptyText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_comment_praise);
		// A missing extra yields 0, which matches no case below, so the screen then has no title
		// and never loads.
		commentType = getIntent().getIntExtra("CommentType",0);
		titleText = (TextView) findViewById(R.id.title_txt);
		emptyText = (TextView) findViewById(R.id.textviewsgson);
		praiseList = (XRecyclerView) findViewById(R.id.comment_praise_list);
		backLayout = (RelativeLayout) findViewById(R.id.back_layout);
		backLayout.setOnClickListener(this);
		appContext = AppUtils.getAppContext(this);
        LinearLayoutManager manager = new LinearLayoutManager(this);
		praiseList.setLayoutManager(manager);
		praiseItems = new ArrayList<PraiseListItem>();
		// The adapter also receives commentType, so each row can be rendered for the cartoon or
		// novel variant.
		adapter = new PraiseAdapter(this , praiseItems , commentType);
		praiseList.setAdapter(adapter);
		praiseList.setLoadingListener(this);
		
		// For type 0 neither refresh nor load-more does anything either, since their switches have
		// no case for it.
		if (commentType != 0)
			setupTitle();
	}

	// 设置标题并加载列表
	private void setupTitle() {
		switch (commentType) {
		case 1:
			titleText.setText(getResources().getString(R.string.cartoon_received_praise));
			loadCartoonPraise(0,true);
			break;
		case 2:
			titleText.setText(getResources().getString(R.string.novel_received_praise));
			loadNovelPraise(0,true);
			break;
		// Any other non-zero type clears the title and starts no request.
		default:
			titleText.setText("");
			break;
		}
	}

	// 加载漫画获的赞列表
	private void loadCartoonPraise(final int start,final boolean refresh) {
		if (appContext == null) {
			Log.i(TAG, "appContext is null");
			return;
		}
		int userId = appContext.getUserId();
		// start is the paging offset: 0 for the first page or a refresh, lastEnd for load-more.
		PraiseListRequest request = new PraiseListRequest(this, userId, start);
		request.setCallback(new RequestTask.ResultCallback2() {
			
			@SuppressWarnings("unchecked")
			@Override
			public void onResult(Object result, Map<String, Object> params,
					Map<String, File> files) {
				Map<String, Object> responseMap = (Map<String, Object>) result;
				// "end" is the server's cursor for the next page; 0 means there are no further
				// pages.
				int end = (Integer) responseMap.get("end");
				ArrayList<PraiseListItem> items = (ArrayList<PraiseListItem>) responseMap.get("list");
				// Clearing only on start 0 makes a refresh replace the rows while load-more
				// appends to them.
				if(start == 0){
					praiseItems.clear();
				}
				
				if(items != null && items.size() != 0){
					praiseItems.addAll(items);
				}
				// refresh picks which indicator to stop: the pull header or the load-more footer.
				if(refresh){
					praiseList.refreshComplete();
				}
				else{
					praiseList.loadMoreComplete();
				}
				adapter.notifyDataSetChanged();
				// Example: end 20 stores lastEnd 20, so the next load-more asks for start 20; end
				// 0 leaves lastEnd unchanged and calls setNoMore(true).
				if(end != 0){
					lastEnd = end;
				}else{
					praiseList.setNoMore(true);
				}
			}
			
			@Override
			public void onResponse(RequestError error, Map<String, Object> params,
					Map<String, File> files) {
				if(refresh){
					praiseList.refreshComplete();
				}
				else{
					praiseList.loadMoreComplete();
				}
				if(!NetworkUtils.isNetworkAvailable(CommentPraiseActivity.this)){
					
				}
			}
			
			@Override
			public void onError(ApiException e, Map<String, Object> params,
					Map<String, File> files) {
				if(refresh){
					praiseList.refreshComplete();
				}
				else{
					praiseList.loadMoreComplete();
				}
			}
			
			// onFinished repeats the same stop, so the indicator is stopped whichever callback
			// path runs.
			@Override
			public void onFinished() {
				if(refresh){
					praiseList.refreshComplete();
				}
				else{
					praiseList.loadMoreComplete();
				}
			}
		});
		// Set before start so the request goes out with the current type.
		request.setCommentType(commentType);
		request.start();
	}

	// 加载小说获的赞列表
	private void loadNovelPraise(final int start , final boolean refresh) {
		if (appContext == null) {
			Log.i(TAG, "appContext is null");
			return;
		}
		int userId = appContext.getUserId();
		PraiseListRequest request = new PraiseListRequest(this, userId, start);
		request.setCallback(new RequestTask.ResultCallback2() {
		
			@SuppressWarnings("unchecked")
			@Override
			public void onResult(Object result, Map<String, Object> params,
					Map<String, File> files) {
				Map<String, Object> responseMap = (Map<String, Object>) result;
				int end = (Integer) responseMap.get("end");
				ArrayList<PraiseListItem> items = (ArrayList<PraiseListItem>) responseMap.get("list");
				if(start == 0){
					praiseItems.clear();
				}
				
				// Only the novel path updates the empty view, after each page is applied.
				if(items != null && items.size() != 0){
					praiseItems.addAll(items);
				}
				// Runs after the rows change and before notifyDataSetChanged, so the empty text
				// matches the new row count.
				updateEmptyView();
				if(refresh){
					praiseList.refreshComplete();
				}
				else{
					praiseList.loadMoreComplete();
				}
				adapter.notifyDataSetChanged();
				if(end != 0){
					lastEnd = end;
				}else{
					praiseList.setNoMore(true);
				}
			}
			
			@Override
			public void onResponse(RequestError error, Map<String, Object> params,
					Map<String, File> files) {
				if(refresh){
					praiseList.refreshComplete();
				}
				else{
					praiseList.loadMoreComplete();
				}
			}
			
			@Override
			public void onError(ApiException e, Map<String, Object> params,
					Map<String, File> files) {
				if(refresh){
					praiseList.refreshComplete();
				}
				else{
					praiseList.loadMoreComplete();
				}
			}
			
			@Override
			public void onFinished() {
				if(refresh){
					praiseList.refreshComplete();
				}
				else{
					praiseList.loadMoreComplete();
				}
			}
		});
		// Only reached for type 2, so novel requests always carry type 2.
		request.setCommentType(commentType);
		request.start();
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.back_layout:
			finish();
			break;
		}
	}
	/**
	 * 刷新加载表列数据
	 */
	@Override
	public void onRefresh() {
		switch (commentType) {
		case 1:
			loadCartoonPraise(0,true);
			break;
		case 2:
			loadNovelPraise(0 , true);
			break;
		}
	}

	// 加载更多
	@Override
	public void onLoadMore() {
		switch (commentType) {
		case 1:
			// lastEnd starts at 0, so a load-more before any non-zero end asks for start 0, and
			// the result handler then clears the list as it would on a refresh.
			loadCartoonPraise(lastEnd,false);
			break;
		case 2:
			loadNovelPraise(lastEnd , false);
			break;
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Only results with RESULT_OK and a data intent are handled.
		if(data == null || resultCode != RESULT_OK){
			return;
		}
		// A missing extra defaults to 0, which the check below ignores.
		int delId = data.getIntExtra("del_id", 0);
		if(delId > 0){
			removeComment(delId);
		}		
	}
	
	private void updateEmptyView(){
		if(emptyText == null || praiseList == null){
			return;
		}
		// Shows the empty text when there are no rows and hides it otherwise. The list stays
		// visible so it can still be pulled to refresh.
		if(praiseItems != null && praiseItems.size() > 0){
			emptyText.setVisibility(View.GONE);
		}
		else{
			emptyText.setVisibility(View.VISIBLE);
		}
	}
	
	protected void removeComment(int delId){
		if(praiseItems == null && adapter != null){
			return;
		}
		// Matches are collected first and removed with removeAll, so the loop's indexes don't
		// shift; every row with that id, duplicates included, is dropped.
		int count = praiseItems.size();
		ArrayList<PraiseListItem> deleteList = new ArrayList<PraiseListItem>();
		for(int i = 0 ; i < count ; i++){
			PraiseListItem lItem = praiseItems.get(i);
			if(lItem.getId() == delId){
				deleteList.add(lItem);
			}
		}
		praiseItems.removeAll(deleteList);
		adapter.notifyDataSetChanged();
	}
}
