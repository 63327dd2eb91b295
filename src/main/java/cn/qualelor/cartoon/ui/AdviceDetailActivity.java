/*
 * Shows the message thread of one feedback entry, chosen by the "adviceid" intent extra, and lets
 * a logged-in user add a reply to it. Older messages are fetched a page at a time with
 * AdviceDetailRequest and inserted at the top of adviceList, while a small progress bar sits in
 * the list header during each load. The scroll listener asks for another page when scrolling stops
 * with the header row visible. nextCursor carries the paging position between requests and is set
 * equal to adviceId when a page comes back empty, which stops any further loads. Replies are sent
 * through AdviceSubmitRequest and appended at the bottom.
 */
package cn.qualelor.cartoon.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;

import cn.qualelor.cartoon.AppContext;
import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.adapter.AdviceDetailAdapter;
import cn.qualelor.cartoon.loader.AdviceDetailRequest;
import cn.qualelor.cartoon.loader.AdviceDetailRequest.AdviceDetailCallback;
import cn.qualelor.cartoon.loader.AdviceSubmitRequest;
import cn.qualelor.cartoon.loader.AdviceSubmitRequest.AdviceSubmitCallback;
import cn.qualelor.cartoon.model.AdviceDetailItem;
import cn.qualelor.cartoon.common.AppUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

//用户反馈详情页
public class AdviceDetailActivity extends Activity{
	private ListView listView;
	private LinearLayout headerLayout;
	/**
	 * Whether this bar is shown tells the scroll listener if a load is already running.
	 */
	ProgressBar progressBar;
	
	/**
	 * Index of the first visible row as last reported by onScroll, and -1 before the first
	 * callback; the header row counts as row 0.
	 */
	private int firstVisibleItem = -1;
	/**
	 * Starts at 0 for the first request, takes the cursor returned with each non-empty page, and
	 * becomes adviceId once an empty page arrives.
	 */
	private int nextCursor = 0; //当前加载的最小id
	
	private List<AdviceDetailItem> adviceList = new ArrayList<AdviceDetailItem>();
	private AdviceDetailAdapter adapter = null;
	private AppContext appContext;
	private View backButton;
	private EditText contentEdit;
	private Button submitButton;
	private int adviceId;//反馈id
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_advice_detail);
		Intent intent = getIntent();
		// Falls back to 0 when the extra is missing.
		adviceId = intent.getIntExtra("adviceid", 0);
		backButton = this.findViewById(R.id.report_back);
		listView = (ListView) this.findViewById(R.id.report_list);
		
		headerLayout = new LinearLayout(this);
		headerLayout.setGravity(Gravity.CENTER);
		progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleSmallTitle);
		headerLayout.addView(progressBar, new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		
		listView.addHeaderView(headerLayout);
		
		listView.setOnScrollListener(new OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// nextCursor equal to adviceId marks that everything has been loaded
				if ( nextCursor == adviceId ) {
					AppUtils.showMessage(appContext, "没有更多数据了");
				} else if ( firstVisibleItem == 0 && scrollState == SCROLL_STATE_IDLE && !progressBar.isShown()) {
					// The header is put back so the spinner shows during the load; onLoaded and
					// onFailed take it off again.
					listView.addHeaderView(headerLayout);
					loadPrevious();
				}
				
			}
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
					int totalItemCount) {
				AdviceDetailActivity.this.firstVisibleItem =  firstVisibleItem;
			}
		});
		contentEdit = (EditText)this.findViewById(R.id.write_advice_content);
		submitButton = (Button)this.findViewById(R.id.report_btn);
		setupListeners();
		appContext = AppUtils.getAppContext(this);
		adapter = new AdviceDetailAdapter(this, adviceList);
		listView.setAdapter(adapter);

		loadPrevious();
	}
	
	public void loadPrevious() {
		// When the user is not logged in, nothing is requested.
		if (appContext.isLogin()) {
			int userId = appContext.getUserId();
			AdviceDetailRequest request = new AdviceDetailRequest(appContext, userId, adviceId, nextCursor, 1, new AdviceDetailCallback() {
				
				@Override
				public void onLoaded(int nextCursor, List<AdviceDetailItem> items) {
					// The header comes off in both outcomes, so list positions match adviceList
					// indexes again before setSelection runs.
					listView.removeHeaderView(headerLayout);	
					if (items.size() != 0) {
						// Reversing and then inserting at index 0 puts the page's last item
						// directly above the rows already shown; for example a page [c,b,a]
						// becomes [a,b,c] and goes in front of an existing [d,e], giving
						// [a,b,c,d,e].
						Collections.reverse(items);/*反序排列*/
						adviceList.addAll(0, items);
						adapter.notifyDataSetChanged();
						// Keeps the view near the old top row instead of jumping to the start;
						// with 3 new items the selection goes to index 2, just above the rows that
						// were visible before.
						listView.setSelection(items.size()-1);
						AdviceDetailActivity.this.nextCursor = nextCursor;
					} else {
						// An empty page makes the scroll listener's first branch report that
						// nothing more is left.
						AdviceDetailActivity.this.nextCursor = adviceId;
						AppUtils.showMessage(appContext, "没有更多数据了");
					}
					
				}
				
				@Override
				public void onFailed() {					
					// nextCursor is left unchanged, so the next idle scroll at the top retries the
					// same page.
					listView.removeHeaderView(headerLayout);
				}
				
			});
			request.execute();
		}
		
		
	}
	
	public void setupListeners() {
		backButton.setOnClickListener(AppUtils.getBackListener(this));
		submitButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(appContext.isLogin()){
					String content = contentEdit.getText().toString();
					// Only an empty string is rejected; whitespace-only text is still sent.
					if(content.isEmpty()){
						AppUtils.showMessage(appContext, getString(R.string.CONTENT_IS_NULL));
					}else{
						int userId = appContext.getUserId();
						AdviceSubmitRequest request = new AdviceSubmitRequest(appContext, userId, content, adviceId, new AdviceSubmitCallback() {
							
							@Override
							public void onSubmitted(AdviceDetailItem adviceDetailItem) {
								if(adviceDetailItem!=null){
									// The item returned by the server goes at the end, the newest
									// position in this order.
									adviceList.add(adviceDetailItem);
									adapter.notifyDataSetChanged();
								}
								if(adviceList.size()!=0){
									listView.setSelection(adviceList.size()-1);
								}
								// The input is cleared and the keyboard hidden even when no item
								// came back.
								contentEdit.setText("");
								AppUtils.hideSoftInput(AdviceDetailActivity.this);
							}
							
							@Override
							public void onFailed() {
								
							}
						});
						request.execute();	
					}		
				}else{
					AppUtils.showToast(appContext, R.string.nologintxt);
				}
			}
		});
	}
}
