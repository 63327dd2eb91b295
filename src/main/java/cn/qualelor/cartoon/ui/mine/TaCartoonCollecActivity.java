/*
 * Lists a user's cartoons in a three-column grid: with intent extra type 0 it shows that user's
 * works, otherwise the cartoons they collected. onCreate reads targetid, type and more_extra_id,
 * binds the grid and adapter in initViews, and then loadCollects sends one request for the first
 * page. The response is unwrapped from its code and a nested data object, parsed into
 * NewCollectBook items and passed to showCollects. showCollects either swaps the items into
 * collectBooks and refreshes the adapter, or shows an empty message.
 */
package cn.qualelor.cartoon.ui.mine;

import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.widget.TextView;

import cn.qualelor.cartoon.AppContext;
import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.adapter.FavorBookAdapter;
import cn.qualelor.cartoon.api2.ApiUrls;
import cn.qualelor.cartoon.bean.NewCollectBook;
import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.common.JsonUtils;
import cn.qualelor.cartoon.widget.CollapsingToolbarActivity;
import cn.qualelor.cartoon.widget.MainSpaceItemDecoration3;

import com.http.HttpClient;
import com.http.callback.ResultCallback2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import okhttp3.Call;

public class TaCartoonCollecActivity extends CollapsingToolbarActivity {

    private TextView emptyText;
    /**
     * This screen's own list, shared with the adapter by reference. clear() and addAll() on this
     * list change what the adapter shows.
     */
    public List<NewCollectBook> collectBooks = new ArrayList<>();
    private FavorBookAdapter adapter;
    private RecyclerView recyclerView;

    /**
     * Viewed user's id; loadCollects reads this field for target_id.
     */
    private int targetId = 0;
    private AppContext appContext;
    /**
     * 0 selects the works endpoint and its extra parameters, and any other value selects the
     * collection endpoint.
     */
    private int type;
    /**
     * Sent as bid for type 0, and 0 when the extra is absent.
     */
    private int moreExtraId = 0;
    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_ta_cartoon_collect);
        targetId = getIntent().getIntExtra("targetid", 0);
        type = getIntent().getIntExtra("type", 0);
        moreExtraId = getIntent().getIntExtra("more_extra_id", 0);
        setTitle(type == 0 ? "他的漫画" : "漫画收藏");
        // initViews must run first, because it sets appContext, which loadCollects reads for the
        // viewer's id.
        initViews();
        loadCollects(targetId);
    }

    private void initViews() {
        emptyText = (TextView)findViewById(R.id.no_favor_txt);
        recyclerView = (RecyclerView)findViewById(R.id.r_high_distraction);
        final GridLayoutManager gridLayoutManager = new GridLayoutManager(this, 3);
        recyclerView.setLayoutManager(gridLayoutManager);
        recyclerView.addItemDecoration(new MainSpaceItemDecoration3(4));
        adapter = new FavorBookAdapter(this, collectBooks);
        recyclerView.setAdapter(adapter);
        appContext = AppUtils.getAppContext(this);
        // Cleared after the adapter is attached; the adapter shows the same list.
        collectBooks.clear();
    }

    /**
     * Requests the first page only, since start is fixed at "0". The viewer is sent as userid and
     * the viewed user as target_id.
     */
    public void loadCollects(int targetuserid) {
        Map<String, String> params = new HashMap<>();
        params.put("userid", appContext.getUserId() + "");
        params.put("start", "0");
        params.put("target_id", targetId + "");
        params.put("ui", 0 + "");
        params.put("ui_id", 0 + "");
        if (type == 0) {
            params.put("bid", 0 + "");
            params.put("except", 0 + "");
            params.put("type", 1 + "");
            // This replaces the bid of 0 put three lines above, so the request carries
            // moreExtraId.
            params.put("bid", moreExtraId + "");
        }
        HttpClient.get().params(params).url(type == 0 ? ApiUrls.TA_CARTOON_WORKS : ApiUrls.TA_CARTOON_COLLECT)
                .build()
                .execute(new ResultCallback2() {
                    @Override public void onResponse(Object response, int id) {
                        parseCollects((String)response, id);
                    }

                    // Any failure passed to onError replaces the empty text with a failure
                    // message.
                    @Override public void onError(Call call, Exception e, int id) {
                        Log.w("TaCartoonCollecActivity", "load collects failed", e);
                        emptyText.setText("加载失败");
                    }

                    public void parseCollects(String json, int id) {

                        JsonUtils helper = new JsonUtils();
                        // A non-zero code, empty data or empty inner data leaves the screen
                        // unchanged and shows no empty message.
                        if (0 == helper
                                .getJsonIntValue(json, "code")) {
                            String dataString = helper.getJsonStringValue(
                                    json, "data");
                            if (!TextUtils.isEmpty(dataString)) {
                                String listString = helper.getJsonStringValue(
                                        dataString, "data");
                                if (!TextUtils.isEmpty(listString)) {
                                    LinkedList<NewCollectBook> list = helper.parseCollectBookList(listString);
                                    showCollects(list);
                                }
                            }

                        }
                    }
                });
    }

    /**
     * A null or empty list only sets the empty message and leaves any earlier items in the grid. A
     * non-empty list replaces the items, and notifyDataSetChanged redraws the grid from the shared
     * list.
     */
    public void showCollects(List<NewCollectBook> list) {
        if (list == null || list.size() == 0) {
            emptyText.setText("TA还没有收藏漫画╮(╯▽╰)╭");
        } else {
            emptyText.setText("");
            collectBooks.clear();
            collectBooks.addAll(list);
            adapter.notifyDataSetChanged();
        }
    }
}
