/*
 * Shows the current user's posts in a recycler list with load-more paging, and keeps the rows in
 * step with events posted from other screens. onCreate builds the adapter around the shared posts
 * list, registers with EventBus and loads the first page. Each later page starts at the end cursor
 * returned by the previous response. Tapping a post records its position and praise state before
 * opening its detail screen, and a later CardEvent for that position adjusts the row's praise and
 * comment counts. A CardRefreshEvent removes a row, and refreshEmptyState switches between the
 * list and a tip layout after each change.
 */
package cn.qualelor.cartoon.ui.mine;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.qualelor.cartoon.AppContext;
import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.adapter.CircleDetailAdapter2;
import cn.qualelor.cartoon.api2.ApiUrls;
import cn.qualelor.cartoon.bean.CircleDetailPostInfo;
import cn.qualelor.cartoon.bean.SquareCardEventInfo;
import cn.qualelor.cartoon.bean.TieziListBean;
import cn.qualelor.cartoon.bean.WorkPic;
import cn.qualelor.cartoon.event.CardEvent;
import cn.qualelor.cartoon.event.CardRefreshEvent;
import cn.qualelor.cartoon.ui.base.BaseActivity;
import cn.qualelor.cartoon.ui.newsquare.CardDetailActivity;
import cn.qualelor.cartoon.ui.square.SquareBigImageActivity;

import com.arecyclerview.ARecyclerView;
import com.http.HttpClient;
import com.http.callback.JsonResponseCallback;
import com.transferee.transfer.Transferee;

import java.util.ArrayList;

import okhttp3.Call;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MyNewSquareWorksActivity extends BaseActivity {

	ARecyclerView postList;
	CircleDetailAdapter2 postAdapter;
	ArrayList<CircleDetailPostInfo> posts;
	AppContext appContext;
	/**
	 * clickedPosition and clickedIsPraise are set on the latest tap; onCardEvent compares incoming
	 * events against them.
	 */
	int clickedPosition;
	private Transferee transferHelper;
	int clickedIsPraise;

	/**
	 * startIndex is the start sent with each request; endIndex is the end from the last response,
	 * where 0 means no further page.
	 */
	private int startIndex,endIndex;

	private TextView titleText;

	private RelativeLayout tipLayout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ac_mynewsquarework);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
		initViews();

		// Paired with the unregister call in onDestroy, so the subscriber methods below receive
		// events only while the activity exists.
		EventBus.getDefault().register(mThis);

		appContext = (AppContext) getApplicationContext();

		posts = new ArrayList<CircleDetailPostInfo>();
		postAdapter = new CircleDetailAdapter2(this, posts, 0);
		transferHelper = Transferee.getDefault(this);
		postAdapter.setTransferee(transferHelper);
		postAdapter.setFlagEnabled(true);
		postAdapter.setShowCircleName(true);

		titleText = (TextView)findViewById(R.id.title_txt);
		tipLayout = (RelativeLayout)findViewById(R.id.tip_layout);
		titleText.setText(getResources().getString(R.string.my_card1));

		findViewById(R.id.back_layout).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		postList = (ARecyclerView) findViewById(R.id.rv_mywork);
		postList.init(MyNewSquareWorksActivity.this);

		postList.setAdapter(postAdapter);
		postList.enableLoadMore();

		postAdapter.setOnPostClickListener(new CircleDetailAdapter2.OnPostClickListener() {
			@Override
			public void onPostClick(int position, CircleDetailPostInfo post) {
				clickedPosition = position;
				clickedIsPraise = post.getIsPraise();
				openCardDetail(post.getId(), position);
			}
		});

		postList.setOnLoadMoreListener(new ARecyclerView.OnLoadMoreListener() {
			@Override
			public void onLoadMore() {

				// When the last response reported end 0 there is nothing more to load, so the
				// spinner is stopped. Otherwise the next request starts at the old end; for
				// example, a first response with end 20 makes load-more request start 20 and
				// append.
				boolean isFirstPage = isFirstPage();
				if (!isFirstPage) {
					postAdapter.setVisible(true);
					startIndex = endIndex;
					loadPosts(appContext.getUserId(), true);
				} else {
					postList.setLoadMoreFreshing(false);
				}
			}
		});
		// The first load uses startIndex 0 and replaces the list.
		loadPosts(appContext.getUserId(), false);
	}


	@Override
	protected void onBackKeyDown() {
		super.onBackKeyDown();
	}


	private void initViews() {

	}

	private void loadPosts(int uid, final boolean isAppend) {

		// Requests are tagged with this activity so that onDestroy can cancel them.
		HttpClient.get()
				.url(ApiUrls.USER_WORKS_LIST_URL)
				.addParam("userid", String.valueOf(uid)).addParam("start", String.valueOf(startIndex))
				.addParam("thid", "0").addParam("type", "user_works_list").tag(MyNewSquareWorksActivity.this)
				.build().execute(new JsonResponseCallback(MyNewSquareWorksActivity.this, TieziListBean.class) {
			@Override
			public void onResponse(Object obj,int id) {
				handleResult((TieziListBean)obj,id);
			}

			@Override
			public void onError(Call call, Exception e, int id) {
				super.onError(call, e, id);
				// Only an append failure closes the load-more footer; a failed first load leaves
				// the list unchanged.
				if (isAppend) {
					postList.setOnLoadFinish(true);
				}
			}
			public void handleResult(TieziListBean objectResult,int id) {
				super.onResponse(objectResult,id);
				ArrayList<CircleDetailPostInfo> posts = objectResult.getData();
				if (!isAppend) {
					MyNewSquareWorksActivity.this.posts.clear();
					MyNewSquareWorksActivity.this.posts.addAll(posts);
				} else {
					MyNewSquareWorksActivity.this.posts.addAll(posts);
				}
				endIndex = objectResult.getEnd();
				// End 0 stops load-more, and any other end finishes the current load so that more
				// pages can still be requested.
				if(endIndex==0){
					postList.setLoadMoreFreshing(false);
				}else{
					postList.setOnLoadFinish(true);
				}
				postAdapter.notifyDataSetChanged();
				refreshEmptyState();
			}});

	}
	/**
	 * True when the last response reported no further page.
	 */
	private boolean isFirstPage() {
		return endIndex == 0;
	}


	/**
	 * 打开大图
	 */
	public void openBigImage(int position, ArrayList<WorkPic> picUrls,
							 String picHeaders) {
		// Passes the picture list, the position to show first and the picHeaders string as extras.
		Intent intent = new Intent(this, SquareBigImageActivity.class);
		intent.putExtra("workpiclist", picUrls);
		intent.putExtra("position", position);
		intent.putExtra("cdn", picHeaders);
		startActivity(intent);
	}

	/**
	 * 跳转详情
	 */
	public void openCardDetail(int postId, int position) {
		Intent intent = new Intent(this, CardDetailActivity.class);
		// The position sent here is what the events handled below carry back for matching rows.
		intent.putExtra("work_id", postId);
		intent.putExtra("position", position);
		intent.putExtra("show_circle",true);
		startActivity(intent);
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onDeleteCard(CardRefreshEvent event) {
		// -1 carries no position, and the in-range check guards the removal. After the removal,
		// rows that follow are rebound so their positions stay current. For example, removing
		// position 2 from 5 posts leaves 4 and rebinds positions 2 to 3, and removing the last row
		// rebinds nothing.
		if (event.getPosition() !=-1 && posts != null && posts.size() > event.getPosition()) {
			int position = event.getPosition();
			posts.remove(position);
			postAdapter.notifyItemRemoved(position);
			if (event.getPosition() != posts.size()) {
				postAdapter.notifyItemRangeChanged(position,
					posts.size() - position);
			}
			refreshEmptyState();
		}
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onCardEvent(CardEvent event) {
		SquareCardEventInfo eventInfo = event.getInfo();
		int position = eventInfo.getPosition();
		boolean is_praise = eventInfo.is_praise();
		int commentCount = eventInfo.getComment_num();
		// The change is judged against the praise state at tap time, not the row's current state.
		// For example, a post tapped with isPraise 0 and praise 7 that receives is_praise true
		// becomes isPraise 1 with praise 8.
		if (position == clickedPosition && postAdapter != null && posts != null && posts.size() != 0) {
			int praise = posts.get(position).getPraise();
			posts.get(position).setComment_num(commentCount);

			if (is_praise && clickedIsPraise == 0) {
				posts.get(position).setIsPraise(1);
				posts.get(position).setPraise(praise + 1);
			} else if (!is_praise && clickedIsPraise == 1) {
				posts.get(position).setIsPraise(0);
				posts.get(position).setPraise(praise - 1);
			}
			postAdapter.notifyItemChanged(position);
		}
		postAdapter.notifyItemChanged(eventInfo.getPosition());
		refreshEmptyState();
	}

	private void updatePraiseState(int position, boolean isPraise) {
		// Applies the same praise rule as onCardEvent, with a bounds check on the position.
		if (position == clickedPosition && postAdapter != null && posts != null && posts.size() != 0
			&& posts.size() > position) {
			int praise = posts.get(position).getPraise();
			if (isPraise && clickedIsPraise == 0) {
				posts.get(position).setIsPraise(1);
				posts.get(position).setPraise(praise + 1);
			} else if (!isPraise && clickedIsPraise == 1) {
				posts.get(position).setIsPraise(0);
				posts.get(position).setPraise(praise - 1);
			}
			postAdapter.notifyItemChanged(position);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancels pending requests before unregistering and releasing the image viewer helper.
		HttpClient.getInstance().cancelTag(this);
		EventBus.getDefault().unregister(mThis);//注销eventbus
		if (transferHelper != null) {
			transferHelper.destroy();
			transferHelper = null;
		}
	}

	/**
	 * 刷新空状态
	 */
	private void refreshEmptyState() {
		if (posts != null && posts.size() > 0) {
			// Views are switched only when the list is not already visible; an empty or null list
			// always shows the tip.
			if (postList.getVisibility() != View.VISIBLE) {
				tipLayout.setVisibility(View.GONE);
				postList.setVisibility(View.VISIBLE);
			}
		} else {
			tipLayout.setVisibility(View.VISIBLE);
			postList.setVisibility(View.GONE);
		}
	}
}
