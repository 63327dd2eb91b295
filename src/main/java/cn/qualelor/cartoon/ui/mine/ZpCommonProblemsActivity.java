/*
 * Feedback screen that lists the user's reported issues and links to the page for filing a new
 * one. ReportListLoader does the fetching and calls back onIssuesLoaded through IssueView. It is
 * created before initViews because initViews starts the first load. A RefreshUsesEvent on the
 * EventBus reloads from offset 0, and scrolling to the end appends the next page.
 */
package cn.qualelor.cartoon.ui.mine;

import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.adapter.ReportIssueAdapter;
import cn.qualelor.cartoon.bean.ReportListInfo;
import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.event.RefreshUsesEvent;
import cn.qualelor.cartoon.view.IssueView;
import cn.qualelor.cartoon.presenter.ReportListLoader;
import cn.qualelor.cartoon.ui.base.BaseActivity;
import cn.qualelor.cartoon.util2.EventTracker2;

import com.arecyclerview.ARecyclerView;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ZpCommonProblemsActivity extends BaseActivity implements View.OnClickListener,IssueView{
	private TextView feedbackText;
	private RelativeLayout emptyLayout;
	private TextView issueTitle;
	private ReportIssueAdapter issueAdapter ;
	private RelativeLayout backLayout;
	private ARecyclerView issueList;
	private EventTracker2 tracker = null;
	private ReportListLoader issuePresenter ;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setPageName("ZpCommonProblemsActivity");
		setContentView(R.layout.zp_common_problems);
		// Registered with mThis and unregistered in onDestroy with the same object, so the event
		// subscription lasts exactly as long as the activity.
		EventBus.getDefault().register(mThis);
		tracker = new EventTracker2(this);
		issuePresenter = new ReportListLoader(mThis,this);
		initViews();
		initListeners();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		EventBus.getDefault().unregister(mThis);
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onRefreshUsesEvent(RefreshUsesEvent reportListInfo) {
		// Resetting the offset first makes the refresh fetch from the start; passing true makes
		// onIssuesLoaded replace the rows instead of appending.
		issuePresenter.setOffset(0);
		issuePresenter.loadReports(true);
	}


	private void initViews() {
		// The back_layout view is held in emptyLayout, and the tip view in backLayout (below).
		// onClick and onIssuesLoaded use the two fields in those roles.
		emptyLayout = (RelativeLayout) findViewById(R.id.back_layout);
		feedbackText = (TextView) findViewById(R.id.sign_layout);

		TextView title_txt = (TextView) findViewById(R.id.title_txt);
		title_txt.setText(getResources().getString(R.string.main_menu_email));
		 
		TextView noUsefultext = (TextView) findViewById(R.id.no_downloadbook_txt);
		backLayout = (RelativeLayout) findViewById(R.id.tip_layout);
		noUsefultext.setText(getResources().getString(R.string.no_tickling));

		issueList = (ARecyclerView) findViewById(R.id.rv_issue);
		issueTitle = (TextView) findViewById(R.id.tv_issueTitle);
		issueAdapter = new ReportIssueAdapter(mThis);

		issueList.init(mThis).setAdapter(issueAdapter);
		
		issuePresenter.loadReports(true);
	}

	private void initListeners() {
		feedbackText.setOnClickListener(this);
		emptyLayout.setOnClickListener(this);
		issueList.setOnLoadMoreListener(new ARecyclerView.OnLoadMoreListener() {
			@Override
			public void onLoadMore() {
				// Passing false tells the loader this is a page append, so onIssuesLoaded takes
				// its non-refresh branch.
				issuePresenter.loadReports(false);
			}
		});
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.sign_layout:
			if (tracker != null) {
				tracker.trackClickEvent("我要反馈", 562);
			}
			// The click is tracked before opening the report page.
			AppUtils.startActivity(ZpCommonProblemsActivity.this,ReportUsefulIssueAc.class);
			break;

		case R.id.back_layout:
			finish();
			break;
		}
	}

	@Override
	public void onIssuesLoaded(List<ReportListInfo> reportListInfos,boolean isRefresh,boolean stopLoadMore) {
		// A refresh with a null or empty list shows the tip, hides the title and clears the
		// adapter's rows.
		if (isRefresh) {
			if (reportListInfos == null || reportListInfos.size() == 0) {
				backLayout.setVisibility(View.VISIBLE);
				issueTitle.setVisibility(View.GONE);
				issueAdapter.setData(new ArrayList<ReportListInfo>());
			} else {
				issueTitle.setVisibility(View.VISIBLE);
				backLayout.setVisibility(View.GONE);
				issueAdapter.setData(reportListInfos);
			}
		} else {
			// On an append, stopLoadMore ends the list's loading indicator. The returned rows are
			// still handed to the adapter.
			if(stopLoadMore){
				issueList.setLoadMoreFreshing(false);
			}
			issueAdapter.appendData(reportListInfos);
		}
	}
}
