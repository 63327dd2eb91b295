/*
 * Shows a grid of novel categories and opens a category search when one is tapped. Start-up goes
 * onCreate, initViews, initAdapter, initData; initData first fills the grid from the cached
 * response, then always requests a fresh list. Both the cache path and the network path write the
 * shared categories list and srcHost and push them to the adapter. Whether categories is empty
 * decides if a failed or offline load shows the no-network layout. Tapping that layout retries the
 * load once the device is connected.
 */
package cn.qualelor.cartoon.ui.novel;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.GestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.qualelor.cartoon.AppContext;
import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.adapter.NovelCategoryAdapter;
import cn.qualelor.cartoon.api.ApiCache;
import cn.qualelor.cartoon.api2.ApiEndpoints;
import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.common.StringUtils;
import cn.qualelor.cartoon.util.SearchBar;
import cn.qualelor.cartoon.qcbean.BaseBean;
import cn.qualelor.cartoon.qcbean.CategoryObj;
import cn.qualelor.cartoon.qcbean.Categroyinfo;
import cn.qualelor.cartoon.widget.CollapsingToolbarActivity;

import com.netlib.http.core.RequestQueue;
import com.arecyclerview.ARecyclerView;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import com.http.HttpClient;
import com.http.builder.GetRequestBuilder;
import com.http.callback.ResultCallback2;

public class NovelClassifyActivity extends CollapsingToolbarActivity {


    AppContext appContext;

    private RequestQueue requestHelper;
    private NovelCategoryAdapter categoryAdapter;
    private ARecyclerView recyclerView;
    private String tag = "NovelClassifyActivity";
    private View noNetLayout = null;
    private GestureDetector gestureDetector;
    /**
     * Position of the last tapped category; it is set together with selectedItemView.
     */
    private int selectedPosition = -1;
    /**
     * View of the last tapped item, so its highlight can be undone when another item is tapped and
     * only one item shows as selected.
     */
    private ViewGroup selectedItemView = null;
    /**
     * Host value from the latest parsed response, passed to the adapter together with each new
     * list.
     */
    String srcHost = "";
    /**
     * Holds the categories currently shown. An empty list means nothing is on screen, which is the
     * only case where a failure reveals the no-network layout.
     */
    private List<Categroyinfo> categories = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_novel_classify);
        appContext = AppUtils.getAppContext(this);
        setTitle("分类");
        initViews();
    }

    private void initViews() {
        this.recyclerView = (ARecyclerView) findViewById(R.id.recyclerView);
        this.noNetLayout = findViewById(R.id.no_net_layout);
        this.noNetLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // When still offline the tap does nothing and the layout stays visible.
                if (appContext.isNetworkConnected()) {
                    toggleNoNetLayout(false);
                    loadCategories();
                }
            }
        });
        this.requestHelper = new RequestQueue(mThis);
        initAdapter();
        initData();
    }

    protected void initAdapter() {
        this.categoryAdapter = new NovelCategoryAdapter(this);
        recyclerView.init(this, 3).setAdapter(this.categoryAdapter);
        this.categoryAdapter.setOnItemClickListener(new com.arecyclerview.OnItemClickListener<Categroyinfo, NovelCategoryAdapter.NovelCategoryViewHolder>() {
            @Override
            public void onItemClick(int position, Categroyinfo item, NovelCategoryAdapter.NovelCategoryViewHolder holder) {
                super.onItemClick(position, item, holder);
                if (selectedItemView != null) {
                    highlightItem(selectedItemView, false);
                }
                // Un-highlight the previous item, then highlight the new one.
                selectedPosition = position;
                selectedItemView = (ViewGroup) holder.itemView;
                highlightItem(selectedItemView, true);
                // Only keyword and category take values from the item; startCategorySearch reads
                // keyword, clicked, label and category from these params.
                NovelSearchResultActivity.SearchParams params = new NovelSearchResultActivity.SearchParams();
                params.category = item.getLabel_id();
                params.keyword = item.getLabelname();
                params.type = SearchBar.MODE_TAG;
                params.from = 0;
                startCategorySearch(NovelClassifyActivity.this, params, false);
            }
        });

    }

    /**
     * When offline, a list already on screen (for example from the cache) is left visible and no
     * request is made. Otherwise it sends a GET with the user id and type 0.
     */
    public void loadCategories() {
        if (!appContext.isNetworkConnected()) {
            if (categories.isEmpty())
                toggleNoNetLayout(true);
            return;
        }

        GetRequestBuilder builder = HttpClient.get().url(ApiEndpoints.tagListAltUrl);
        builder.addParam("userid", appContext.getUserId()+"");
        builder.addParam("type", "0");
        builder.build().execute(new ResultCallback2() {
            @Override
            public void onResponse(String response, int id) {
                handleResponse(response, id);
            }

            @Override
            public void onError(Call call, Exception e, int id) {
                // A failed request keeps any list already shown.
                if (categories.isEmpty())
                    toggleNoNetLayout(true);
            }

            public void handleResponse(final String content, int id) {
                // The raw response is saved to cache slot 34 once it parses with data. loadCachedCategories
                // reads the same slot, so the next launch can show it offline.
                BaseBean bean = new Gson().fromJson(content, new TypeToken<BaseBean<CategoryObj>>() {
                }.getType());
                // A null bean or null data leaves both the cache and the shown list unchanged.
                if (bean == null || bean.getData() == null) {
                    return;
                }
                saveCacheData(34, content);
                CategoryObj categoryObj = (CategoryObj) bean.getData();
                srcHost = categoryObj.getSrc_host();
                List<Categroyinfo> data = categoryObj.getData();
                // The cache is written before this check, so a response with an empty list is
                // still cached; loadCachedCategories later returns false for it.
                if (data == null || data.size() == 0) {
                    return;
                }
                categories.clear();
                categories.addAll(data);
                categoryAdapter.setSrcHost(srcHost);
                categoryAdapter.setData(data);
            }
        });
    }

    /**
     * The cached list, if usable, is shown and the no-network layout hidden; the network request
     * always follows and replaces the list when it returns data.
     */
    private void initData() {
        if (loadCachedCategories()) {
            toggleNoNetLayout(false);
        }
        loadCategories();
    }

    /**
     * Returns true only when the cached response holds a non-empty category list. It then fills
     * categories, srcHost and the adapter the same way handleResponse does. srcHost is updated
     * even when the list turns out empty.
     */
    public boolean loadCachedCategories() {

        String content = ApiCache.readCache(appContext.getApiClient(), 34);

        if (content.isEmpty()) {
            return false;
        }
        if (StringUtils.isEmpty(content)) {

        }
        BaseBean obj = new Gson().fromJson(content, new TypeToken<BaseBean<CategoryObj>>() {

        }.getType());

        CategoryObj data = (CategoryObj) obj.getData();
        if (data != null) {
            List<Categroyinfo> cates = data.getData();
            srcHost = data.getSrc_host();
            if (cates == null || cates.size() == 0) {
                return false;
            }
            categories.clear();
            categories.addAll(cates);
            categoryAdapter.setSrcHost(srcHost);
            categoryAdapter.setData(cates);
            return true;
        } else {

            return false;
        }
    }


    /**
     * Expects the item layout to have the image at child 1 and a TextView at child 2. If either
     * child is missing, nothing changes. Selected items get the selection background and black
     * text; otherwise the shadow drawable and the normal text color come back.
     */
    private void highlightItem(ViewGroup parent, boolean highlight) {
        if (parent != null) {
            View imageView = parent.getChildAt(1);
            View titleView = parent.getChildAt(2);
            if (imageView == null || titleView == null) {
                return;
            }
            if (highlight) {
                imageView.setBackgroundColor(this.getResources().getColor(R.color.category_item_select_bg));
                ((TextView) titleView).setTextColor(Color.BLACK);
            } else {
                imageView.setBackgroundResource(R.drawable.shape_category_shadow);
                ((TextView) titleView).setTextColor(this.getResources().getColor(R.color.category_item_text));
            }

        }
    }

    /**
     * Only switches between GONE and VISIBLE; a layout in any other visibility state is left
     * alone.
     */
    protected void toggleNoNetLayout(boolean show) {
        if (show) {
            if (this.noNetLayout.getVisibility() == View.GONE) {
                this.noNetLayout.setVisibility(View.VISIBLE);
            }
        } else {
            if (this.noNetLayout.getVisibility() == View.VISIBLE) {
                this.noNetLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Writes under the given id through the app's API client; loadCachedCategories reads the same
     * id back.
     */
    protected void saveCacheData(int id, String content) {
        ApiCache.writeCache(AppUtils.getAppContext(this).getApiClient(), id, content);
    }

    /**
     * Opens NovelCategorySearchActivity; animate is passed straight to AppUtils.startActivity.
     */
    private void startCategorySearch(FragmentActivity activity, NovelSearchResultActivity.SearchParams params, boolean animate) {
        Intent intent = new Intent(activity, NovelCategorySearchActivity.class);
        intent.putExtra("text", params.keyword);
        intent.putExtra("click", params.clicked);
        intent.putExtra("label", params.label);
        intent.putExtra("category", params.category);
        AppUtils.startActivity(activity, NovelCategorySearchActivity.class, intent, animate);
    }


}
