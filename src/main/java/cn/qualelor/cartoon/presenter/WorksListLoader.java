package cn.qualelor.cartoon.presenter;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.api2.SquareWork;
import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.ui.WeiManDetailActivity;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.http.HttpClient;
import com.http.callback.ResultCallback2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Pages of works of the works square ({start, end, data:[work]}) shown in the screen's list
 * R.id.weiman_list: the list part of the weiman screens' presenters. A tapped work opens its
 * detail; scrolling to the end loads the next page.
 */
public abstract class WorksListLoader implements AbsListView.OnScrollListener, AdapterView.OnItemClickListener {

	protected final Activity activity;
	protected final SearchPresenter.SearchListener listener;
	protected final List<SquareWork> works = new ArrayList<SquareWork>();
	protected final ListView listView;
	protected BaseAdapter adapter;
	/** What kind of list this is, handed back to the listener. */
	protected int source;
	/** A value of the screen handed back with each page. */
	protected int margin;
	protected int type;
	/** Where the next page starts; 0 = no more. */
	private int next;
	private boolean loading;
	private boolean released;

	protected WorksListLoader(Activity activity, SearchPresenter.SearchListener listener) {
		this.activity = activity;
		this.listener = listener;
		listView = (ListView) activity.findViewById(R.id.weiman_list);
		listView.setOnScrollListener(this);
		listView.setOnItemClickListener(this);
	}

	/** The url of the list for the current type. */
	protected abstract String url();

	/** Parameters besides userid and start. */
	protected void putParams(Map<String, String> params) {
	}

	public void setType(int type) {
		this.type = type;
	}

	public int getType() {
		return type;
	}

	public BaseAdapter getAdapter() {
		return adapter;
	}

	/** Answers arriving after this are dropped. */
	public void release() {
		released = true;
	}

	/** Loads the page from start; clear replaces the list, otherwise the page is appended. */
	public void load(final int start, final boolean clear) {
		final int loadedType = type;
		Map<String, String> params = new HashMap<String, String>();
		params.put("userid", String.valueOf(AppUtils.getAppContext(activity).getUserId()));
		params.put("start", String.valueOf(start));
		putParams(params);
		loading = true;
		HttpClient.get().url(url()).params(params).tag(this).build().execute(new ResultCallback2<String>() {
			@Override
			public void onResponse(String response, int id) {
				loading = false;
				if (released || loadedType != type) {
					return;
				}
				try {
					JSONObject json = new JSONObject(response);
					if (json.optInt("code", -1) != 0) {
						AppUtils.showToast(activity, json.optString("msg"));
						return;
					}
					onData(json.getJSONObject("data"), start, clear, loadedType);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onError(Call call, Exception e, int id) {
				loading = false;
			}
		});
	}

	protected void onData(JSONObject data, int start, boolean clear, int loadedType) {
		JSONArray array = data.optJSONArray("data");
		List<SquareWork> page = array == null ? new ArrayList<SquareWork>()
				: new Gson().<List<SquareWork>>fromJson(array.toString(), new TypeToken<ArrayList<SquareWork>>() {
				}.getType());
		if (clear) {
			works.clear();
		}
		works.addAll(page);
		next = data.optInt("end");
		adapter.notifyDataSetChanged();
		listener.onLoadResult(source, margin, works.size(), page.size(), loadedType, page, start == 0, data);
		listener.onListLoaded(source, margin, works.size(), page.size(), loadedType, page, start == 0);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		int index = position - listView.getHeaderViewsCount();
		if (index >= 0 && index < works.size()) {
			Intent intent = new Intent(activity, WeiManDetailActivity.class);
			intent.putExtra(WeiManDetailActivity.EXTRA_WEIMAN_ID, (long) works.get(index).getWorksId());
			activity.startActivity(intent);
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		if (next > 0 && !loading && totalItemCount > 0 && firstVisibleItem + visibleItemCount >= totalItemCount) {
			load(next, false);
		}
	}
}
