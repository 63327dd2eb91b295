/*
 * Lists the user's auto-unlock entries in a RecyclerView with scroll-to-bottom paging. onCreate
 * builds the views and adapter, calls loadData for the first page, and installs a scroll listener
 * that asks for the next page when scrolling stops on the last item. loadData shows the empty
 * layout for logged-out users; otherwise it posts userid and start, appends the results to items
 * and moves start to the returned end. The loading and noMore flags keep the scroll listener from
 * sending overlapping or pointless requests, and after a network error the empty layout's image
 * acts as a retry button.
 */
package cn.qualelor.cartoon.ui.mine;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.qualelor.cartoon.AppContext;
import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.adapter.AutoLockAdapter;
import cn.qualelor.cartoon.api2.ApiUrls;
import cn.qualelor.cartoon.bean.AutoLockBean;
import cn.qualelor.cartoon.bean.AutoLockItem;
import cn.qualelor.cartoon.common.NetworkUtils;
import cn.qualelor.cartoon.http.HttpRequest2;
import cn.qualelor.cartoon.ui.base.BaseActivity;

import com.netlib.http.core.HttpResponse;

import java.util.ArrayList;

public class AutoLockActivity extends BaseActivity {

	private RecyclerView recyclerView;
	private LinearLayoutManager layoutManager;
	AutoLockAdapter adapter;
	AppContext appContext;
    /**
     * Server paging cursor: 0 for the first page, then the end value from the last non-empty
     * response.
     */
    private int start = 0;
    private ArrayList<AutoLockItem>items=new ArrayList<AutoLockItem>();
	/**
	 * Refreshed on every onScrolled and read when scrolling becomes idle.
	 */
	private int lastVisiblePosition;
	/**
	 * True from execute until either the success or error callback runs.
	 */
	private boolean loading;
	/**
	 * Set once a later page comes back empty; only the retry tap clears it.
	 */
	private boolean noMore;
	private RelativeLayout emptyLayout;
    private TextView emptyText;
    private ImageView emptyImage;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ac_autolock);
		appContext = (AppContext)getApplicationContext();
		((TextView)findViewById(R.id.title_txt)).setText("自动解锁");

		initViews();
		adapter = new AutoLockAdapter(this,items);
		layoutManager=new LinearLayoutManager(this);
		layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
		recyclerView.setLayoutManager(layoutManager);
		
		recyclerView.setAdapter(adapter);
		loadData();

		recyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
				super.onScrollStateChanged(recyclerView, newState);
					// reached the last item: fetch the next page
					if (newState == RecyclerView.SCROLL_STATE_IDLE && !loading && !noMore
							&& lastVisiblePosition + 1 == adapter.getItemCount()) {
						// Load state 1 is set just before a page request, 0 after a page is added
						// and 2 when a later page is empty.
						adapter.setLoadState(1);
						loadData();
					}
			}
			@Override
			public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
				super.onScrolled(recyclerView, dx, dy);
				lastVisiblePosition = layoutManager.findLastVisibleItemPosition();
			}
				});
		// The adapter's empty callback shows the same empty screen used for the logged-out and
		// no-data cases.
		adapter.setOnEmptyListener(new AutoLockAdapter.OnEmptyListener() {
			@Override
			public void onEmpty() {
				emptyLayout.setVisibility(View.VISIBLE);
				recyclerView.setVisibility(View.GONE);
				emptyText.setText(getString(R.string.autolock_1));
				emptyImage.setImageResource(R.drawable.iv_nothing);
			}
		});

	}

	private void initViews() {
		recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
		emptyLayout = (RelativeLayout) findViewById(R.id.rl_noting);
		emptyText = (TextView) findViewById(R.id.tv_txt);
		// Offline at startup, the empty text shows click_again, which is the text the retry tap
		// checks for.
		if (!appContext.isNetworkConnected()){
			emptyText.setText(getString(R.string.click_again));
		}
		emptyImage = (ImageView) findViewById(R.id.iv_noting);
		emptyImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Retry works only while click_again is shown (offline start or request error); it
				// resets paging and drops the loaded items before reloading.
				if (emptyText.getText().toString().equals(getString(R.string.click_again))){
					start = 0;
					noMore = false;
					items.clear();
					loadData();
				}
			}
		});
	}

	public void onClick(View view) {
		this.finish();
	}


	private void loadData() {
		// No request is sent while logged out, so loading stays false.
		if (!appContext.isUserLogged()){
			//未登录状态
			emptyLayout.setVisibility(View.VISIBLE);
			recyclerView.setVisibility(View.GONE);
			emptyText.setText(getString(R.string.autolock_1));
			emptyImage.setImageResource(R.drawable.iv_nothing);
		}else {
			int userId = appContext.getUserId();
			HttpRequest2 request2 = new HttpRequest2(this, AutoLockBean.class,
					new HttpRequest2.SuccessCallback() {
						@Override
						public void onSuccess(Object object) {
							loading = false;
							AutoLockBean bean= (AutoLockBean)object;
							if(bean!=null){
								ArrayList<AutoLockItem> data=bean.getData();

								if(data==null||data.size()==0){
									// A nonzero start means a later page, so an empty result marks
									// the end of the list; an empty first page shows the empty
									// screen instead.
									if(start!=0){
										adapter.setLoadState(2);
										noMore = true;
									}else {
										emptyLayout.setVisibility(View.VISIBLE);
										recyclerView.setVisibility(View.GONE);
										emptyText.setText(getString(R.string.autolock_1));
										emptyImage.setImageResource(R.drawable.iv_nothing);
									}
								}else{
									emptyLayout.setVisibility(View.GONE);
									recyclerView.setVisibility(View.VISIBLE);
									items.addAll(data);
									adapter.setLoadState(0);
									start = bean.getEnd();
								}
							}
						}
					});
			request2.setErrorCallback(new HttpRequest2.ErrorCallback() {
				@Override
				public void onError(HttpResponse response) {
					// Loaded items stay in the list, but the empty screen covers it and offers the
					// retry tap.
					loading = false;
					NetworkUtils.showNetworkError(AutoLockActivity.this);
					emptyLayout.setVisibility(View.VISIBLE);
					recyclerView.setVisibility(View.GONE);
					emptyText.setText(getString(R.string.click_again));
					emptyImage.setImageResource(R.drawable.fail_img);

				}
			});
			request2.addParam("userid", userId);
			request2.addParam("start", start);
			request2.setUrl(ApiUrls.AUTOLOCK_LIST_URL);
			// Set before execute so a scroll-to-bottom during the request does not send a second
			// one.
			loading = true;
			request2.execute();
		}
    }
}
