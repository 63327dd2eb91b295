/*
 * Runs a two-step area picker: a province list, then the city list for the chosen province. Both
 * steps read from a static cache that AreaListRequest fills once and every instance reuses.
 * selectedProvince and selectedCity record the current step: the back button, the item clicks and
 * the save callbacks all check or reset them. Picking a city sends SaveAreaRequest. On success the
 * ids and names in its query are stored in AppContext and the screen closes.
 */
package cn.qualelor.cartoon.ui.mine;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import cn.qualelor.cartoon.ApiException;
import cn.qualelor.cartoon.AppContext;
import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.adapter.SelectAreaAdapter;
import cn.qualelor.cartoon.api2.CityInfo;
import cn.qualelor.cartoon.api2.RequestError;
import cn.qualelor.cartoon.api2.UserTaskState;
import cn.qualelor.cartoon.bean.GetScoreInfo;
import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.common.RequestTask;
import cn.qualelor.cartoon.request.AreaListRequest;
import cn.qualelor.cartoon.request.SaveAreaRequest;
import cn.qualelor.cartoon.ui.base.BaseActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SelectAreaActivity extends BaseActivity {
    /**
     * Static, so areas loaded once are reused by later instances. It is filled in place with clear
     * and addAll because both adapters are built on this same list object.
     */
    public static List<CityInfo> cachedAreas = new ArrayList<CityInfo>();

    /**
     * Static in-flight flag. It is set right after the request starts and cleared in onFinished,
     * so a second instance does not send a duplicate request while one is running.
     */
    public static boolean areasLoading = false;

    protected CityInfo selectedProvince;
    protected CityInfo selectedCity;
    protected CityInfo selectedArea;
    protected ListView provinceList;
    protected ListView cityList;

    protected SelectAreaAdapter provinceAdapter;
    protected SelectAreaAdapter cityAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setPageName("SelectAreaActivity");
        setContentView(R.layout.select_area);
        findViewById(R.id.back_layout).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // While the city list is showing and no city has been picked yet, back returns to
                // the province list and clears the province instead of closing. In any other state
                // it closes the screen.
                if (selectedProvince != null && selectedCity == null) {
                    provinceList.setVisibility(View.VISIBLE);
                    cityList.setVisibility(View.GONE);
                    selectedProvince = null;
                    return;
                }

                finish();
            }
        });
        TextView title = (TextView) findViewById(R.id.title_txt);
        title.setText(R.string.area);

        provinceList = (ListView) findViewById(R.id.area1_layout);
        cityList = (ListView) findViewById(R.id.area2_layout);

        // Both adapters start on the shared cache. The last argument is 0 for the province adapter
        // and 1 for the city adapter. The city adapter's items are replaced with a province's
        // sub-areas when that province is clicked.
        provinceAdapter = new SelectAreaAdapter(mThis, cachedAreas, 0);
        cityAdapter = new SelectAreaAdapter(mThis, cachedAreas, 1);

        provinceList.setAdapter(provinceAdapter);
        cityList.setAdapter(cityAdapter);

        provinceList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                AppContext appContext = AppUtils.getAppContext(mThis);

                // Clicks are ignored when no user is logged in.
                if (!appContext.isUserLogged()) {
                    return;
                }

                CityInfo newSelectedProvince = (CityInfo) provinceAdapter.getItems().get(position);

                // Acts only while no province is chosen, so a repeated tap cannot switch provinces
                // mid-step.
                if (newSelectedProvince != null && selectedProvince == null) {
                    selectedProvince = newSelectedProvince;
                    cityAdapter.setItems(newSelectedProvince.getSubAreas());
                    cityAdapter.notifyDataSetChanged();
                    provinceList.setVisibility(View.GONE);
                    cityList.setVisibility(View.VISIBLE);
                }
            }
        });

        cityList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                AppContext appContext = AppUtils.getAppContext(mThis);

                // A city click needs both a logged-in user and a chosen province.
                if (!appContext.isUserLogged() || selectedProvince == null) {
                    return;
                }

                CityInfo newSelectedCity = (CityInfo) cityAdapter.getItems().get(position);

                // selectedCity is set before the save starts, so further taps are ignored until a
                // failure clears it.
                if (newSelectedCity != null && selectedCity == null) {
                    selectedCity = newSelectedCity;
                    saveArea();
                }
            }
        });

        loadAreas();
    }

    /**
     * 加载省份数据列表
     */
    protected void loadAreas() {

        // If the cache is already filled, or another load is running, the province list is shown
        // without a new request.
        if (!cachedAreas.isEmpty() || areasLoading) {
            provinceList.setVisibility(View.VISIBLE);
            cityList.setVisibility(View.GONE);
            return;
        }

        AppContext appContext = AppUtils.getAppContext(mThis);

        AreaListRequest request = new AreaListRequest(mThis, appContext.getUserId());
        request.setPageName(mPageName);
        request.setCallback(new RequestTask.ResultCallback2() {
            @Override
            public void onFinished() {
                areasLoading = false;
            }

            @Override
            public void onResult(Object result, Map<String, Object> query, Map<String, File> files) {
                // The result is cast to a list of CityInfo and copied into the shared cache. Both
                // adapters are then notified because they hold that list.
                List<CityInfo> areas = (List<CityInfo>) result;
                cachedAreas.clear();
                cachedAreas.addAll(areas);
                provinceAdapter.notifyDataSetChanged();
                cityAdapter.notifyDataSetChanged();

                provinceList.setVisibility(View.VISIBLE);
                cityList.setVisibility(View.GONE);
            }

            @Override
            public void onResponse(RequestError error, Map<String, Object> query, Map<String, File> files) {
            }

            @Override
            public void onError(ApiException exception, Map<String, Object> query, Map<String, File> files) {
            }
        });
        request.execute();

        // Set after execute, and cleared again by onFinished.
        areasLoading = true;
    }


    protected void saveArea() {
        AppContext appContext = AppUtils.getAppContext(mThis);
        // Only the province and the city are sent; the last argument is null.
        SaveAreaRequest request = new SaveAreaRequest(SelectAreaActivity.this, appContext.getUserId(),
                selectedProvince, selectedCity, null);
        request.setShowProgress(false);
        request.setPageName(mPageName);
        request.setCallback(new RequestTask.ResultCallback2() {
            @Override
            public void onFinished() {
            }

            @Override
            public void onResult(Object result, Map<String, Object> query, Map<String, File> files) {
                AppContext appContext = AppUtils.getAppContext(mThis);
                // A non-null result carries score info. It is shown to the user, and a score-task
                // flag is set.
                if (result != null) {
                    GetScoreInfo getScoreInfo = (GetScoreInfo) result;
                    AppUtils.showScoreInfo(getScoreInfo, mThis);
                    appContext.getScoreTask().setFlag(UserTaskState.getKeyName(1), true);
                }
                // Reads back the ids and names that SaveAreaRequest put in its query map. This
                // assumes those four keys are present, because unboxing a missing Integer would
                // throw.
                int areaId = (Integer) query.get("area_id");
                String areaName = (String) query.get("area_id_name");
                int areaId1 = (Integer) query.get("area_id1");
                String areaName1 = (String) query.get("area_id1_name");
                appContext.setScreenInfo(areaId, areaId1, areaName, areaName1);
                finish();
            }

            @Override
            public void onResponse(RequestError error, Map<String, Object> query, Map<String, File> files) {
                // A RequestError clears the city and closes the screen.
                selectedCity = null;
                finish();
            }

            @Override
            public void onError(ApiException exception, Map<String, Object> query, Map<String, File> files) {
                // An ApiException only clears the city, so the screen stays open and another city
                // can be picked.
                selectedCity = null;
            }
        });
        request.execute();
    }
}
