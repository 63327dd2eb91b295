/*
 * Shows a paged contribution ranking for one book: a list with a title header and a row for the
 * current user's own rank, filled from JSON requests. onCreate reads the book id and rank type
 * from the intent, then initViews builds the list and fires the first load. Each pull-up calls
 * loadRankData again, starting at the offset the last response returned. The response callback
 * shows the user's own rank only on the first page, appends rank rows and refreshes the adapter.
 * Tapping a ranked row opens that user's home screen.
 */
package cn.qualelor.cartoon.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.adapter.ContributionRankAdapter;
import cn.qualelor.cartoon.bean.CoinRank;
import cn.qualelor.cartoon.bean.CoinRankData;
import cn.qualelor.cartoon.http.JsonRequest;
import cn.qualelor.cartoon.api2.ApiUrls;
import cn.qualelor.cartoon.model.ApiUrls2;
import cn.qualelor.cartoon.common.AppUtils;

import com.facebook.common.util.UriUtil;
import com.lee.pullrefresh.ui.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;

public class ContributionRankActivity extends BaseActivity {
	@Bind(R.id.lv_contribution_rank)
	PullToRefreshListView mRefreshView;
	private ListView listView;
	/**
	 * Offset sent as start. 0 means the first page, which resets the list and shows the user's own
	 * row; afterwards it holds the end value of the last non-empty response.
	 */
	private int rankStart;
	private List<CoinRankData> rankList;
	private ContributionRankAdapter rankAdapter;
	/**
	 * Current user's rank row, inside the second header view; kept GONE until the first page
	 * returns self data.
	 */
	private View selfView;
	private ImageView headImage;
	private TextView nameText;
	private TextView contributionTxt;
	private TextView countText;
	private TextView rankText;
	private TextView contributeText;
	private RelativeLayout headLayout;
	private Display display;
	private DisplayMetrics metrics;
	private int bookId;
	/**
	 * Picks the endpoint: 0, which is also the default when the extra is missing, uses ApiUrls2;
	 * any other value uses ApiUrls.
	 */
	private  int rankType;
	
	@Bind(R.id.title_txt)
	TextView titleTxt;

	@OnClick(R.id.back_layout)
	void onBack() {
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_contribution_rank);

		ButterKnife.bind(this);
		// Metrics are read before initViews, which sizes the self row from the screen width.
		display = AppUtils.getDisplay(this);
		metrics = new DisplayMetrics();
		display.getMetrics(metrics);
		initIntentExtras();
		initViews();

	}
	private void initIntentExtras() {
		bookId=getIntent().getIntExtra("id", 0);
		rankType=getIntent().getIntExtra("type",0);
	}
	private void initViews() {
		titleTxt.setText(getResources().getString(R.string.contribution_rank_title));
		View headView = LayoutInflater.from(this).inflate(
				R.layout.contribution_header_layout, null);
		listView = mRefreshView.getRefreshableView();
		// This first header sits at index 0 and the self row header added below at index 1, so
		// ranked rows start at list position 2.
		listView.addHeaderView(headView, null, false);
		listView.setDivider(null);
		listView.setSelector(R.drawable.sel_background);
		listView.setHeaderDividersEnabled(false);
		// Only pull-up is enabled, and it loads the next page rather than refreshing.
		mRefreshView.setPullRefreshEnabled(false);
		mRefreshView.setPullLoadEnabled(true);
		View itemView = View.inflate(context, R.layout.item_contribution_self, null);
		selfView = itemView.findViewById(R.id.ll_contribution_self);
		RelativeLayout layout = (RelativeLayout) selfView
				.findViewById(R.id.layout);
		headLayout = (RelativeLayout) selfView
				.findViewById(R.id.iv_contribution_head_relay);
		headImage = (ImageView) selfView.findViewById(R.id.iv_contribution_head);
		nameText = (TextView) selfView.findViewById(R.id.tv_contribution_name);
		countText = (TextView) selfView
				.findViewById(R.id.tv_contribution_count);
		rankText = (TextView) selfView.findViewById(R.id.tv_contribution_rank);
		contributeText = (TextView) selfView
				.findViewById(R.id.tv_contribution);
		contributionTxt = (TextView) selfView
				.findViewById(R.id.tv_contribution_txt);
		ViewGroup.LayoutParams params = layout.getLayoutParams();
		// The self row's height is a sixth of the screen width, e.g. 1080 px wide gives 180 px.
		params.height = metrics.widthPixels / 6;
		layout.setLayoutParams(params);
		listView.addHeaderView(itemView, null, false);
		selfView.setVisibility(View.GONE);
		rankList = new ArrayList<CoinRankData>();
		rankAdapter = new ContributionRankAdapter(context, rankList);
		listView.setAdapter(rankAdapter);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// the first two rows are header views
				if (position > 1) {
					Intent intent = new Intent(context,
							PersonalHomeActivity.class);
					// Position 2 maps to rankList index 0.
					intent.putExtra("targetid",
							rankList.get(position - 2).userid);
					AppUtils.startActivity(context,
							PersonalHomeActivity.class, intent);
				}
			}
		});
		mRefreshView
				.setOnRefreshListener(new com.lee.pullrefresh.ui.PullToRefreshBase.OnRefreshListener<ListView>() {

					@Override
					public void onPullDownToRefresh(com.lee.pullrefresh.ui.PullToRefreshBase<ListView> refreshView) {

					}

					@Override
					public void onPullUpToRefresh(com.lee.pullrefresh.ui.PullToRefreshBase<ListView> refreshView) {
						loadRankData();
					}
				});
		// Reset before the first load so the callback treats the response as page one.
		rankStart = 0;
		loadRankData();
	}

	private void loadRankData() {
		int userId = AppUtils.getAppContext(context).getUserId();
		final JsonRequest request = new JsonRequest(context, CoinRank.class, new JsonRequest.AdLoadCallback() {
			
			@Override
			public void onResult(Object object) {
				// Becomes true if the first page carried self data or any page carried rank rows;
				// otherwise the no-more-data toast shows, e.g. when a later page returns an empty
				// rank list.
				boolean isOk = false;
				if (object != null) {
					CoinRank coinRank = (CoinRank) object;
					if (coinRank.self != null) {
						if (rankStart == 0) {
							isOk = true;
							selfView.setVisibility(View.VISIBLE);
							showSelfRank(coinRank.self);							
						}
					}
					if (coinRank.rank != null && coinRank.rank.size() > 0) {
						isOk = true;
						if (rankStart == 0) {
							rankList.clear();
						}
						rankList.addAll(coinRank.rank);
						// The server's end value becomes the next start, so the next pull-up
						// continues after this page.
						rankStart = coinRank.end;
					}
				}
				// ButterKnife.unbind in onDestroy sets this field to null, so this guards a
				// response arriving after the screen is gone. Both complete calls stop whichever
				// loading indicator is showing.
				if (mRefreshView != null) {
					mRefreshView.onPullUpRefreshComplete();
					mRefreshView.onPullDownRefreshComplete();				
				}
				if (isOk) {
					rankAdapter.notifyDataSetChanged();
				} else {
					Toast.makeText(context, "没有更多数据",
							Toast.LENGTH_SHORT).show();
				}
			}
		});
		if(rankType==0){
			request.setUrl(ApiUrls2.CONTRIBUTION_RANK_URL);
		}else{
			request.setUrl(ApiUrls.CONTRIBUTION_RANK_URL);
		}
	    request.addParam("book_id",Integer.valueOf(bookId));
		request.addParam("userid", Integer.valueOf(userId));
		request.addParam("start", Integer.valueOf(rankStart));
		request.execute();
	}

	private void showSelfRank(CoinRankData selfRank) {
		selfView.setVisibility(View.VISIBLE);
		headImage.setImageURI(UriUtil.parseUriOrNull(selfRank.head));
		// A missing nickname or title shows as empty text; a non-empty title gets a trailing
		// space.
		String name = TextUtils.isEmpty(selfRank.nickname) ? "" : selfRank.nickname;
		nameText.setText(name);
		String title = TextUtils.isEmpty(selfRank.cur_title) ? "" : selfRank.cur_title + " ";
		countText.setText(title);
		contributeText.setText(selfRank.contribute+"");
		contributeText.setTextColor(getResources().getColor(R.color.comment_txt_color));
		contributionTxt.setTextColor(getResources().getColor(R.color.comment_txt_color));
		rankText.setText(selfRank.rank_id+"");
		rankText.setTextColor(getResources().getColor(R.color.author_txt_color));
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Clears the bound fields, which the response callback checks for null.
		ButterKnife.unbind(this);
	}
}
