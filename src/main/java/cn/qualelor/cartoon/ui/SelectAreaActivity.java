/*
 * Lets a logged-in user pick a province and then one of its cities, and sends the pair to the
 * server as the user's area. The region tree is kept in a static list that both adapters start
 * from and that outlives the activity, so it is fetched only while empty and not already loading.
 * A province tap swaps to the list of its children; a city tap submits, and on success the area
 * ids and names are stored in AppContext and the screen closes. The selected fields carry the
 * state, which the back button and both tap handlers check.
 */
package cn.qualelor.cartoon.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import cn.qualelor.cartoon.AppContext;
import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.api2.RequestError;
import cn.qualelor.cartoon.adapter.AreaListAdapter;
import cn.qualelor.cartoon.loader.AreaListRequest;
import cn.qualelor.cartoon.loader.UpdateAreaRequest;
import cn.qualelor.cartoon.model.ApiError;
import cn.qualelor.cartoon.model.AttrKeys;
import cn.qualelor.cartoon.model.RegionItem;
import cn.qualelor.cartoon.model.ScoreInfo;
import cn.qualelor.cartoon.util.ApiRequest;
import cn.qualelor.cartoon.common.AppUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Two-level area selection: a province first, then a city within it.
 */
public class SelectAreaActivity extends BaseActivity {
	protected ListView provinceList;
	protected ListView cityList;
	protected AreaListAdapter provinceAdapter;
	protected AreaListAdapter cityAdapter;
	/**
	 * Static, so the loaded tree survives this activity and later instances skip the request.
	 */
	public static List<RegionItem> areas = new ArrayList<RegionItem>();
	/**
	 * Static guard against a second fetch while one is running; onFinish clears it.
	 */
	public static boolean loadingArea = false;
	protected RegionItem selectedProvince;
	protected RegionItem selectedCity;
	protected RegionItem selectedDistrict;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setPageName("SelectAreaActivity");
		setContentView(R.layout.select_area);
		findViewById(R.id.back_layout).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// On the city list with no city chosen yet, back returns to the provinces
						// and clears the choice instead of closing; once a city is chosen, back
						// finishes.
						if (selectedProvince != null && selectedCity == null) {
							provinceList.setVisibility(View.VISIBLE);
							cityList.setVisibility(View.GONE);
							selectedProvince = null;
							return;
						}
						finish();
					}
				});
		((TextView) findViewById(R.id.title_txt)).setText(R.string.area);
		provinceList = (ListView) findViewById(R.id.area1_layout);
		cityList = (ListView) findViewById(R.id.area2_layout);
		provinceAdapter = new AreaListAdapter(activity, areas, 0);
		cityAdapter = new AreaListAdapter(activity, areas, 1);
		provinceList.setAdapter(provinceAdapter);
		cityList.setAdapter(cityAdapter);
		provinceList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Taps do nothing when not logged in, and a province is taken only while none is
				// chosen, so repeated taps have no effect.
				if (AppUtils.getAppContext(activity).isLoggedIn()) {
					RegionItem region = (RegionItem) provinceAdapter.getAreas().get(position);
					if (region != null && selectedProvince == null) {
						selectedProvince = region;
						// The city adapter is pointed at the chosen province's child regions.
						cityAdapter.setAreas(region.getChildren());
						cityAdapter.notifyDataSetChanged();
						provinceList.setVisibility(View.GONE);
						cityList.setVisibility(View.VISIBLE);
					}
				}
			}
		});
		cityList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				if (AppUtils.getAppContext(activity).isLoggedIn()) {
					if(selectedProvince != null) {
						RegionItem region = (RegionItem) cityAdapter.getAreas().get(position);
						// Only the first city tap submits; selectedCity is reset only when the
						// submit fails.
						if (region != null && selectedCity == null) {
							selectedCity = region;
							submitArea();
						}
					}
				}
			}
		});
		loadAreas();
	}

	protected void loadAreas() {
		// With the tree already cached, or a fetch already running, the province list is just
		// shown; on error or failure areas stays empty, so the next loadAreas call retries.
		if (areas.isEmpty() && !loadingArea) {
			AppContext appContext = AppUtils.getAppContext(activity);
			AreaListRequest task = new AreaListRequest(activity, appContext.getUserId());
			task.setTag(requestTag);
			task.setCallback(new ApiRequest.ApiCallback() {

				@SuppressWarnings("unchecked")
				@Override
				public void onSuccess(Object o, Map<String, Object> params,
						Map<String, File> fileParams) {
					List<RegionItem> items = (List<RegionItem>) o;
					areas.clear();
					// Clearing and refilling keeps the same list object the adapters were built
					// with, so notifying them is enough.
					areas.addAll(items);
					provinceAdapter.notifyDataSetChanged();
					cityAdapter.notifyDataSetChanged();
					provinceList.setVisibility(View.VISIBLE);
					cityList.setVisibility(View.GONE);
				}

				@Override
				public void onError(ApiError error, Map<String, Object> params,
						Map<String, File> fileParams) {
				}

				@Override
				public void onFailure(RequestError error, Map<String, Object> params,
						Map<String, File> fileParams) {
				}

				@Override
				public void onFinish() {
					loadingArea = false;
				}
			});
			task.execute();
			loadingArea = true;
		} else {
			provinceList.setVisibility(View.VISIBLE);
			cityList.setVisibility(View.GONE);
		}
	}

	protected void submitArea() {
		AppContext appContext = AppUtils.getAppContext(activity);
		// Only province and city are sent; the district argument is null.
		UpdateAreaRequest task = new UpdateAreaRequest(
				this, appContext.getUserId(), selectedProvince, selectedCity,
				null);
		task.setTag(requestTag);
		task.setCallback(new ApiRequest.ApiCallback() {

			@Override
			public void onSuccess(Object object, Map<String, Object> params,
					Map<String, File> fileParams) {
				AppContext ac = AppUtils.getAppContext(activity);
				// A non-null response carries a score, which is shown, and the flag for key 1 is
				// set.
				if (object != null) {
					AppUtils.showScore((ScoreInfo) object, activity);
					ac.getFlagStore().setFlag(AttrKeys.keyFor(1), true);
				}
				// The ids and names are read from the request parameter map handed to the
				// callback, then saved through AppContext.setArea before finishing.
				int id = (Integer) params.get("area_id");
				String name = (String) params.get("area_id_name");
				int id2 = (Integer) params.get("area_id1");
				String name2 = (String) params.get("area_id1_name");
				ac.setArea(id, id2, name, name2);
				finish();
			}

			@Override
			public void onError(ApiError error, Map<String, Object> params,
					Map<String, File> fileParams) {
				// Clearing selectedCity lets the user tap a city again to retry.
				selectedCity = null;
			}

			@Override
			public void onFailure(RequestError error, Map<String, Object> params,
					Map<String, File> fileParams) {
				selectedCity = null;
			}

			@Override
			public void onFinish() {
			}
		});
		task.execute();
	}
}
