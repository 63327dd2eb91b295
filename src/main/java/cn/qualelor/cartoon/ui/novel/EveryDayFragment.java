/*
 * Shows a server-hosted list page in a WebView wrapped in a pull-to-refresh layout, and swaps to a
 * no-network layout when loading fails. onActivityCreated builds the refresh layout and WebView in
 * code, adds them to the placeholder layout, and fires the first load through the same refresh
 * listener the pull gesture uses. reload() sends network changes, taps on the no-network layout
 * and the first time the page becomes visible back through that listener. A page error sets
 * loadFailed and shows the no-network layout; a page that finishes without an error schedules a
 * message that shows the content two seconds later. newInstance hands out one shared instance,
 * which onDestroy clears.
 */
package cn.qualelor.cartoon.ui.novel;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;

import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.adapter.CartoonListAdapter;
import cn.qualelor.cartoon.api.NetBroadcastReceiver;
import cn.qualelor.cartoon.api2.ApiEndpoints;
import cn.qualelor.cartoon.ui.base.BaseFragment;
import cn.qualelor.cartoon.util.WebViewHelper;

public class EveryDayFragment extends BaseFragment implements NetBroadcastReceiver.NetworkListener {

	
	private SwipeRefreshLayout refreshLayout;
	SwipeRefreshLayout.OnRefreshListener refreshListener;
	/**
	 * 天天上新
	 */
	protected WebViewHelper webHelper;
	protected WebView webView;
	protected View placeLayout; // 放置view的布局
	protected View noNetLayout;
	protected int pageState;

	protected CartoonListAdapter adapter; // 内容适配器

	/**
	 * Shared instance for newInstance's double-checked locking; volatile so a thread reading it
	 * without the lock sees a fully built fragment.
	 */
	public volatile static EveryDayFragment instance = null;
	
	protected boolean needsLoad = true;
	protected boolean loadFailed = false;
	
	/**
	 * Arguments are set only when the first check finds no instance, so a later call with a
	 * different title returns the existing fragment with its old arguments.
	 */
	public static EveryDayFragment newInstance(String param1) {
		if (instance == null) {
			synchronized (EveryDayFragment.class) {
				if (instance == null) {
					instance = new EveryDayFragment();
				}
			}
			Bundle args = new Bundle();
			args.putString("fragmenttitle", param1);
			instance.setArguments(args);
		}
		return instance;
	}

	/**
	 * Reached through the listener list joined in onCreate; before onActivityCreated builds the
	 * WebView, a network change does nothing.
	 */
	@Override
	public void onNetworkChanged() {
		if (webView != null) {
			reload();
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		NetBroadcastReceiver.getListeners().add(this);
	}
	
	@Override
	public void onDestroy() {
		// Leaving the listener list here pairs with the add in onCreate, so the receiver stops
		// calling a destroyed fragment.
		NetBroadcastReceiver.getListeners().remove(this);
		synchronized (EveryDayFragment.class) {
			if (instance == this) {
				instance = null;
			}
		}
		super.onDestroy();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		setPageName("FragmentEveryDay");
		View view = inflater.inflate(R.layout.every_day, container, false);
		placeLayout = view.findViewById(R.id.place_layout_id); // 放置view
		noNetLayout = view.findViewById(R.id.no_net_layout);
		return view;

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		refreshLayout = new SwipeRefreshLayout(getActivity());
		refreshLayout.setProgressBackgroundColorSchemeResource(android.R.color.white);
		refreshLayout.setColorSchemeResources(R.color.ks_yellow);
		// The spinner starts 100 px above the top and rests 80 dp down, converted to pixels for
		// the screen density.
		refreshLayout.setProgressViewOffset(false, -100,
				(int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 80f, this.getResources().getDisplayMetrics()));
		
		((LinearLayout)placeLayout).addView(refreshLayout);
		
		webView = new WebView(getActivity());
		refreshLayout.addView(webView);
		webHelper = new WebViewHelper(getActivity(),
				webView);
		webHelper.setListener(new WebViewHelper.WebPageListener() {
			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				loadFailed = true;
				showNoNetLayout(true);
			}
			@Override
			public void onPageFinished(WebView view, String url) {
				// The finished callback can follow an error as well; this guard keeps the
				// no-network layout showing in that case.
				if (!loadFailed) {
					timeoutHandler.sendEmptyMessageDelayed(0, 2000L);
				}
				
			}
		});
		refreshListener=new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				String flAndGenre = ApiEndpoints.httpsRoot + "index.php?m=web_app&c=index&a=dw_list";
				webView.loadUrl(flAndGenre);
				// The spinner is cleared as soon as the load starts, not when the page finishes.
				refreshLayout.setRefreshing(false);
			}
		};
		refreshLayout.setOnRefreshListener(refreshListener);
		// Runs the refresh once by hand so the page loads without a pull.
		refreshListener.onRefresh();
		noNetLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				reload();
			}
		});
	}

	/**
	 * Each view is changed only when its current visibility differs, so repeated calls with the
	 * same flag change nothing.
	 */
	protected void showNoNetLayout(boolean show) {
		if (show) {
			if (placeLayout.getVisibility() == View.VISIBLE) {
				placeLayout.setVisibility(View.GONE);
			}
			if (noNetLayout.getVisibility() == View.GONE) {
				noNetLayout.setVisibility(View.VISIBLE);
			}
		} else {
			if (placeLayout.getVisibility() == View.GONE) {
				placeLayout.setVisibility(View.VISIBLE);
			}
			if (noNetLayout.getVisibility() == View.VISIBLE) {
				noNetLayout.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		if (isVisibleToUser) {
			if (needsLoad) {
				// If this runs before onActivityCreated, there is no WebView yet, so reload shows
				// the no-network layout or does nothing; needsLoad is cleared either way, so this
				// path runs only once.
				reload();
				needsLoad = false;
			}
		}
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Created with the fragment on its thread; each delayed message from onPageFinished restores
	 * the content layout.
	 */
	private Handler timeoutHandler = new Handler() {
	    @Override
	    public void handleMessage(Message msg) {
	        super.handleMessage(msg);
	        showNoNetLayout(false);
	    }
	};
	
	/**
	 * Clearing loadFailed first lets the next onPageFinished schedule the content to be shown
	 * again.
	 */
	private void reload() {
		loadFailed = false;
		if (webView != null) {
			refreshListener.onRefresh();
		} else if (placeLayout != null) {
			showNoNetLayout(true);
		}
	}
}
