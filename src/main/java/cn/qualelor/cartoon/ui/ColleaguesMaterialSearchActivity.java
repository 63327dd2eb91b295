/*
 * Shows paged search results, in a pull-to-load list, for the query passed in the "searchContent"
 * extra. onCreate reads the query, titles the screen with it and requests offset 0; each pull
 * calls onRefresh, which requests from nextStart. The loader callback adds the results to the
 * list, clearing it first when the page starts at 0. It also shows or hides the no-result image,
 * ends the list's loading state and stores the server's end value as the next start.
 */
package cn.qualelor.cartoon.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.qualelor.cartoon.AppContext;
import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.api2.RequestError;
import cn.qualelor.cartoon.adapter.SearchResultAdapter;
import cn.qualelor.cartoon.loader.SearchLoader;
import cn.qualelor.cartoon.model.ApiError;
import cn.qualelor.cartoon.model.SearchResult2;
import cn.qualelor.cartoon.util.ApiRequest;
import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.widget.RefreshListView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ColleaguesMaterialSearchActivity extends Activity implements View.OnClickListener, RefreshListView.RefreshListener {

    /**
     * Tag set on every SearchLoader request.
     */
    public final static String TAG = "ColleaguesMaterialSearchActivity";

    private RelativeLayout backLayout;

    private ImageView noResultImage;

    private RefreshListView refreshListView;

    private SearchResultAdapter searchAdapter;

    /**
     * Offset for the next pull, taken from the end value of the last successful response.
     */
    private int nextStart = 0;
    private String searchContent = "";
    /**
     * Backs the SearchResultAdapter; it is only cleared and appended to, never replaced.
     */
    private List<SearchResult2> results = new ArrayList<SearchResult2>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_colleagues_material_search);
        // getExtras() returns null when the intent has no extras, so this screen needs the
        // searchContent extra.
        searchContent = getIntent().getExtras().getString("searchContent");
        initViews(searchContent);
    }

    private void initViews(String searchContent) {
        // Sets RESULT_CANCELED with an empty intent as the result returned to the caller.
        setResult(Activity.RESULT_CANCELED, new Intent());

        TextView titleTview = (TextView) findViewById(R.id.title_txt);
        titleTview.setText("搜 " + searchContent);

        backLayout = (RelativeLayout) findViewById(R.id.back_layout);
        noResultImage = (ImageView) findViewById(R.id.colleagues_search_no_result);
        refreshListView = (RefreshListView) findViewById(R.id.colleagues_search_result_list);
        searchAdapter = new SearchResultAdapter(this, results);
        refreshListView.setAdapter(searchAdapter);
        // The first request uses onRefresh false, so an empty first page shows a toast as well as
        // the no-result image.
        loadSearchResults(searchContent, 0, false);
        setListeners();
    }

    private void setListeners() {
        backLayout.setOnClickListener(this);
        refreshListView.setOnRefreshListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_layout:
                this.finish();
                break;
            default:
                break;
        }

    }

    @Override
    public void onRefresh() {
        // Each pull asks for the page after the last one received and is flagged as a refresh, so
        // an empty page gives no empty-page toast.
        loadSearchResults(searchContent, nextStart, true);
    }

    private void loadSearchResults(final String searchContent, int start,
                                   final boolean onRefresh) {
        AppContext appContext = AppUtils.getAppContext(this);
        // Without an application context no request is made, and the list's loading state is not
        // ended.
        if (appContext == null) {
            return;
        }
        int loginId = appContext.getLoginId();

        SearchLoader searchLoader = new SearchLoader(this, loginId, searchContent, start);
        searchLoader.setTag(TAG);
        searchLoader.setCallback(new ApiRequest.ApiCallback() {

            @Override
            public void onSuccess(Object object, Map<String, Object> params,
                                  Map<String, File> files) {

                boolean isChanged = false;

                // The response is a map holding Integer "start" and "end" values and an ArrayList
                // under "list"; the casts throw if those types differ.
                Map sMap = (Map) object;
                int end = (Integer) sMap.get("end");
                int start2 = (Integer) sMap.get("start");
                @SuppressWarnings("unchecked")
                ArrayList<SearchResult2> newList = (ArrayList<SearchResult2>) sMap.get("list");
                if (!newList.isEmpty()) {
                    isChanged = true;
                    noResultImage.setVisibility(View.GONE);
                    // The server's start value, not the requested one, decides whether the page
                    // replaces the list.
                    if (start2 == 0) {
                        results.clear();
                    }
                    results.addAll(newList);
                } else {
                    if (!onRefresh) {
                        AppUtils.showToast(ColleaguesMaterialSearchActivity.this, R.string.msg_nomore_fail);
                    }
                    // An empty page at start 0 means no results at all: the list is cleared and
                    // the no-result image shown.
                    if (start2 == 0) {
                        results.clear();
                        isChanged = true;
                        noResultImage.setVisibility(View.VISIBLE);
                    }
                }

                // The adapter redraws only when the list changed.
                if (isChanged) {
                    searchAdapter.notifyDataSetChanged();
                }
                refreshListView.onLoadComplete();
                // An end of 0 means no further pages, and nextStart goes back to 0.
                // Otherwise a page returning end 20 makes the next pull start at 20.
                if (end == 0) {
                    AppUtils.showToast(ColleaguesMaterialSearchActivity.this, R.string.msg_nomore_fail);

                }
                nextStart = end;
            }

            @Override
            public void onRequestError(RequestError result,
                                       Map<String, Object> params, Map<String, File> files) {
                // Failures only end the loading indicator; results and nextStart stay as they
                // were.
                refreshListView.onLoadComplete();
            }

            @Override
            public void onError(ApiError apiError, Map<String, Object> params,
                                Map<String, File> files) {
                refreshListView.onLoadComplete();
            }

            @Override
            public void onFinish() {

            }
        });
        searchLoader.execute();
    }

}
