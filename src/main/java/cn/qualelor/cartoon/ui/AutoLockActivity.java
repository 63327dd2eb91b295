/*
 * Lists the logged-in user's auto-unlock entries in a RecyclerView, loading them page by page from
 * AUTO_LOCK_LIST with a start cursor. When scrolling stops on the last adapter position, the next
 * page is requested. The adapter's load state is set to 1 before that request, to 0 after a
 * non-empty page, and to 2 after an empty later page. An empty-state layout replaces the list when
 * the user is not logged in, when the first page is empty, when the adapter reports emptiness, or
 * when a request fails. Tapping its icon retries from the start only while it shows the retry
 * text.
 */
package cn.qualelor.cartoon.ui;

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
import cn.qualelor.cartoon.adapter.AutoLockAdapter.OnEmptyListener;
import cn.qualelor.cartoon.bean.AutoLockBean;
import cn.qualelor.cartoon.bean.AutoLockItem;
import cn.qualelor.cartoon.http.JsonRequest;
import cn.qualelor.cartoon.http.JsonRequest.AdFailCallback;
import cn.qualelor.cartoon.http.JsonRequest.AdLoadCallback;
import cn.qualelor.cartoon.model.ApiUrls2;

import java.util.ArrayList;
import com.netlib.http.core.HttpResponse;

public class AutoLockActivity extends BaseActivity {

	private RecyclerView recyclerView;
	private RelativeLayout emptyLayout;
	private TextView emptyText;
	private ImageView emptyIcon;
	private LinearLayoutManager layoutManager;
	/**
	 * Refreshed on every onScrolled callback from the layout manager.
	 */
	private int lastVisiblePosition;
	/**
	 * 0 marks the first page; it separates an empty first page, which shows the empty state, from
	 * an empty later page, which only changes the load state.
	 */
	private int startIndex = 0;
	AutoLockAdapter adapter;
	private ArrayList<AutoLockItem> items=new ArrayList<AutoLockItem>();
	AppContext appContext;

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ac_autolock);
        // The application object must be an AppContext for this cast to work.
        appContext = (AppContext) getApplicationContext();
        ((TextView) findViewById(R.id.title_txt)).setText("自动解锁");
        // appContext has to be set before this call because initViews checks the network.
        initViews();
        adapter = new AutoLockAdapter(this,items);
        layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        loadData();
        recyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
        	@Override
			public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
				super.onScrollStateChanged(recyclerView, newState);
				// load the next page once scrolling stops on the last item
				if (newState == RecyclerView.SCROLL_STATE_IDLE
						&& lastVisiblePosition + 1 == adapter.getItemCount()) {
					// For example, with getItemCount() at 11 and last visible position 10, 10 + 1
					// == 11 and a new page is requested.
					adapter.setLoadState(1);
					loadData();
				}
			}

			@Override
			public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
				super.onScrolled(recyclerView, dx, dy);
				lastVisiblePosition = layoutManager
						.findLastVisibleItemPosition();
			}
		});
		// The adapter reports emptiness through this listener, and it shows the same view used for
		// the logged-out case.
		adapter.setOnEmptyListener(new OnEmptyListener() {			
	        @Override
	        public void onEmpty() {
	        	emptyLayout.setVisibility(View.VISIBLE);
				recyclerView.setVisibility(View.GONE);
				emptyText.setText(getString(R.string.autolock_1));
				emptyIcon.setImageResource(R.drawable.iv_nothing);
	        }
        });
    }
	private void initViews(){
		recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
		emptyLayout = (RelativeLayout) findViewById(R.id.rl_noting);
		emptyText = (TextView) findViewById(R.id.tv_txt);
		// Being offline at startup puts up the retry text, so a tap on the icon can reload.
		if (!appContext.isNetworkConnected())
			emptyText.setText(getString(R.string.click_again));
		emptyIcon = (ImageView) findViewById(R.id.iv_noting);
		emptyIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The icon reacts only while the retry text is shown, which happens when offline
				// at start or after a failed request.
				if (emptyText.getText().toString()
						.equals(getString(R.string.click_again))) {
					// The cursor is reset and the list cleared so the retry starts again from the
					// first page.
					startIndex = 0;
					items.clear();
					adapter.notifyDataSetChanged();
					loadData();
				}
			}
		});
	}
	/**
	 * Finishes the activity, whatever view is passed in.
	 */
	public void onClick(View v) {
		finish();
	}
	private void loadData(){
		// No request is sent when the user is not logged in; only the empty state is shown.
		if (!appContext.isLogin()) {
			emptyLayout.setVisibility(View.VISIBLE);
			recyclerView.setVisibility(View.GONE);
			emptyText.setText(getString(R.string.autolock_1));
			emptyIcon.setImageResource(R.drawable.iv_nothing);
			return;
		} else {

			int userId = appContext.getUserId();
			JsonRequest request = new JsonRequest(this, AutoLockBean.class, new AdLoadCallback() {
				
				@Override
				public void onLoaded(Object result) {
					AutoLockBean bean = (AutoLockBean) result;
					if (bean != null) {
						ArrayList<AutoLockItem> beans = bean.getData();
						if (beans != null && beans.size() != 0) {
							emptyLayout.setVisibility(View.GONE);
							recyclerView.setVisibility(View.VISIBLE);
							items.addAll(beans);
							adapter.setLoadState(0);
							// The next request continues from the end value of this page.
							startIndex = bean.getEnd();
						} else if (startIndex != 0) {
							adapter.setLoadState(2);
						} else {
							emptyLayout.setVisibility(View.VISIBLE);
							recyclerView.setVisibility(View.GONE);
							emptyText.setText(getString(R.string.autolock_1));
							emptyIcon.setImageResource(R.drawable.iv_nothing);
						}
					}
				}
			});
			
			// Any failure swaps the list for the retry view, even on a later page; the items
			// already loaded stay in memory.
			request.setFailCallback(new AdFailCallback() {
				
				@Override
				public void onFailed(HttpResponse error) {
					emptyLayout.setVisibility(View.VISIBLE);
					recyclerView.setVisibility(View.GONE);
					emptyText.setText(getString(R.string.click_again));
					emptyIcon.setImageResource(R.drawable.fail_img);
				}
			});
			request.addParam("userid", userId);
			// startIndex is read when the request is built, so it reflects the last page that came
			// back or the last reset.
			request.addParam("start", startIndex);
			request.setUrl(ApiUrls2.AUTO_LOCK_LIST);
			request.send();
		}
		
	}

}
