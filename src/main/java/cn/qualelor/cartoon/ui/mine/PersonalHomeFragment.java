/*
 * Builds a user's profile home page from two independent loads. An HTTP request brings counters
 * and four lists of works: favorite cartoons and novels, plus the lists under the 'game' and
 * 'fiction' keys. A JoinedCirclesLoader brings the user's joined circles. onCreateView finds the
 * views, binds adapters and click listeners, then starts both loads for targetId, which
 * setTargetId must supply beforehand. Each load fills its own section and hides it when empty,
 * then calls updateEmptyState, which puts a tip layout in place of the scroll view only when all
 * five lists are empty. Grid and link clicks open detail or 'more' screens, passing targetId and
 * book ids taken from the same lists the adapters display.
 */
package cn.qualelor.cartoon.ui.mine;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.qualelor.cartoon.AppContext;
import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.adapter.CollectGridAdapter;
import cn.qualelor.cartoon.adapter.FavoriteNovelAdapter;
import cn.qualelor.cartoon.adapter.JoinedCircleAdapter;
import cn.qualelor.cartoon.adapter.MyChongQuanAdapter;
import cn.qualelor.cartoon.api.CartoonHelper;
import cn.qualelor.cartoon.api2.ApiUrls;
import cn.qualelor.cartoon.bean.ZpJoinedCircleBean;
import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.common.JsonUtils;
import cn.qualelor.cartoon.listener.JoinedCircleListener;
import cn.qualelor.cartoon.presenter.JoinedCirclesLoader;
import cn.qualelor.cartoon.qcbean.MyCollect;
import cn.qualelor.cartoon.ui.base.BaseFragment;
import cn.qualelor.cartoon.ui.newsquare.SquareCircleDetailActivity;
import cn.qualelor.cartoon.ui.novel.NovelNewDetailActivity;
import cn.qualelor.cartoon.widget.ScrollGridView;
import cn.qualelor.cartoon.widget.MyRecyclerView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.netlib.http.core.HttpResponse;
import com.netlib.http.core.RequestError;
import com.netlib.http.core.RequestQueue;
import com.netlib.http.core.RequestBuilder;
import com.netlib.http.core.RequestCallback;
import com.scrollable.ScrollableHelper;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Also acts as the joined-circles loader's listener through onLoaded and onFailed, and hands its
 * scroll view to ScrollableHelper.
 */
public class PersonalHomeFragment extends BaseFragment implements JoinedCircleListener, ScrollableHelper.ScrollableContainer {

    private JoinedCirclesLoader presenter;
    private View rootView;
    private RelativeLayout tipLayout;
    private MyRecyclerView recyclerView;
    private LinearLayout circleLayout;
    private JoinedCircleAdapter joinedCircleAdapter;
    private TextView postNumber1, postNumber2, postNumber3, postNumber4, postNumber5, postNumber6;
    private TextView moreCircleText, moreCartoonCollectText, moreNovelCollectText, moreTaCartoonText, moreTaNovelText;
    private LinearLayout taCollectCartoonLayout, taCollectNovelLayout, taCartoonLayout, taNovelLayout, linearLayouts;
    /**
     * Id of the user whose page is shown; onCreateView and every 'more' link read it, so it must
     * be set before the view is created.
     */
    private int targetId;
    private ScrollGridView cartoonCollectGrid, novelCollectGrid, hisCartoonGrid, hisNovelGrid;
    private CollectGridAdapter cartoonCollectAdapter, hisCartoonAdapter;
    private FavoriteNovelAdapter novelCollectAdapter, hisNovelAdapter;
    private MyChongQuanAdapter profileAdapter;
    private RequestQueue httpClient;
    /**
     * These four lists back the grid adapters directly and are only cleared and refilled in place,
     * never reassigned, so the adapters always see the current contents.
     */
    private List<MyCollect> favoriteNovels = new ArrayList<MyCollect>();
    private List<MyCollect> favoriteCartoons = new ArrayList<MyCollect>();
    private List<MyCollect> historyCartoons = new ArrayList<MyCollect>();
    private List<MyCollect> historyNovels = new ArrayList<MyCollect>();
    private ScrollView scrollView;

    private AppContext appContext;

    /**
     * Counts finished loads: the circles load adds one on success and on failure, and the
     * home-data load adds one after its response has been parsed.
     */
    private int loadCount = 0;

    /**
     * Derived again from the current lists each time updateEmptyState runs.
     */
    private boolean emptyCircles = false;
    private boolean emptyFavoriteNovels = false;
    private boolean emptyFavoriteCartoons = false;
    private boolean emptyHistoryCartoons = false;
    private boolean emptyHistoryNovels = false;
    /**
     * Full joined-circle list from the last non-empty circles load; it stays null until one
     * arrives, and null counts as empty.
     */
    private List<ZpJoinedCircleBean> circles = null;

    @Nullable
    @Override
    public View onCreateView(final LayoutInflater inflater, @Nullable final ViewGroup container,
        @Nullable final Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.personal_homeaata_freagment, null);
        // One queue per fragment; onDestroy cancels and stops it.
        httpClient = new RequestQueue(getActivity());

        // Order matters: initAdapters and bindListeners use the views that initViews finds.
        initViews();
        initAdapters();
        bindListeners();
        appContext = AppUtils.getAppContext(getActivity());
        // The viewer's id goes as userid and the page owner's id as target_id, with start set to
        // 0.
        loadHomeData(appContext.getUserId(), targetId, 0);
        presenter = new JoinedCirclesLoader(this);
        // Runs alongside the HTTP request; whichever finishes second settles the final empty
        // state, because both call updateEmptyState.
        presenter.loadJoinedCircles(targetId, 0);

        return rootView;
    }

    public void setTargetId(int targetId) {
        this.targetId = targetId;
    }

    private void initViews() {

        tipLayout = (RelativeLayout) rootView.findViewById(R.id.tip_layout);
        scrollView = (ScrollView) rootView.findViewById(R.id.sv);
        cartoonCollectGrid = (ScrollGridView) rootView.findViewById(R.id.cartoon_collect_gridview);
        novelCollectGrid = (ScrollGridView) rootView.findViewById(R.id.novel_collect_gridview);
        hisNovelGrid = (ScrollGridView) rootView.findViewById(R.id.his_novel_gridview);
        hisCartoonGrid = (ScrollGridView) rootView.findViewById(R.id.his_cartoon_gridview);
        postNumber1 = (TextView) rootView.findViewById(R.id.t_post_number1);
        postNumber2 = (TextView) rootView.findViewById(R.id.t_post_number2);
        postNumber3 = (TextView) rootView.findViewById(R.id.t_post_number3);
        postNumber4 = (TextView) rootView.findViewById(R.id.t_post_number4);
        postNumber5 = (TextView) rootView.findViewById(R.id.t_post_number5);
        postNumber6 = (TextView) rootView.findViewById(R.id.t_post_number6);
        moreCircleText = (TextView) rootView.findViewById(R.id.more_cartoon_quanzi);
        moreCartoonCollectText = (TextView) rootView.findViewById(R.id.more_cartoon_collect);
        moreNovelCollectText = (TextView) rootView.findViewById(R.id.more_novel_collect);
        moreTaCartoonText = (TextView) rootView.findViewById(R.id.more_ta_cartoon);
        moreTaNovelText = (TextView) rootView.findViewById(R.id.more_ta_novel);
        taCollectCartoonLayout = (LinearLayout) rootView.findViewById(R.id.ta_collect_cartoon_layout);
        taCollectNovelLayout = (LinearLayout) rootView.findViewById(R.id.ta_collect_novel_layout);
        taCartoonLayout = (LinearLayout) rootView.findViewById(R.id.ta_cartoon_layout);
        linearLayouts = (LinearLayout) rootView.findViewById(R.id.linlayouts);
        taNovelLayout = (LinearLayout) rootView.findViewById(R.id.ta_novel_layout);
        circleLayout = (LinearLayout) rootView.findViewById(R.id.l_quanzi);
        joinedCircleAdapter = new JoinedCircleAdapter(getActivity(),new JoinedCircleAdapter.JoinedCircleClickListener(){

            @Override
            public void onItemClick(View v,int position,int circleId){
                // A circle id of 0 is ignored, so such an item opens nothing.
                if(circleId != 0){
                    Intent intent = new Intent(getActivity(), SquareCircleDetailActivity.class);
                    intent.putExtra("circleId", circleId);
                    intent.putExtra("needRefresh", true);
                    startActivity(intent);
                }

            }
        });
        recyclerView = (MyRecyclerView) rootView.findViewById(R.id.recycleView_chongquan);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        // Joined circles scroll sideways in a single row.
        linearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setAdapter(joinedCircleAdapter);

    }

    @Override
    public void onLoaded(List<?> models, int page){
        if(models != null && models.size() >0){

                circleLayout.setVisibility(View.VISIBLE);
                // The whole list is kept for updateEmptyState even when only part of it is shown.
                circles = (List<ZpJoinedCircleBean>)models;
                // At most five are shown. With 8 circles the adapter gets items 0 to 4 and the
                // 'more' link appears; with 5 or fewer it gets all of them and the link is hidden.
                // subList is a view of circles, not a copy.
                if(circles.size() > 5){
                    moreCircleText.setVisibility(View.VISIBLE);
                    joinedCircleAdapter.setJoinedCircles(circles.subList(0, 5));
                }else{
                    joinedCircleAdapter.setJoinedCircles(circles);
                    moreCircleText.setVisibility(View.GONE);
                }
                joinedCircleAdapter.notifyDataSetChanged();
        }else{
            // An empty or null result hides both the section and its row; circles keeps whatever
            // it held before.
            circleLayout.setVisibility(View.GONE);
            recyclerView.setVisibility(View.GONE);
        }

        loadCount ++;
        updateEmptyState();
    }

    @Override
    public void onFailed(String msg, int page){
        // A failure hides the section just as an empty result does, and still counts as a finished
        // load.
        circleLayout.setVisibility(View.GONE);
        recyclerView.setVisibility(View.GONE);
        loadCount ++;
        updateEmptyState();
    }


    private void initAdapters() {

        // Cartoon grids share one item layout and novel grids another; each adapter wraps one of
        // the list fields, so refilling that list and notifying is enough to update its grid.
        cartoonCollectAdapter =
            new CollectGridAdapter(favoriteCartoons, getActivity(), R.layout.bookshelffavorgridviewitem);
        cartoonCollectGrid.setAdapter(cartoonCollectAdapter);

        hisCartoonAdapter =
            new CollectGridAdapter(historyCartoons, getActivity(), R.layout.bookshelffavorgridviewitem);
        hisCartoonGrid.setAdapter(hisCartoonAdapter);

        novelCollectAdapter =
            new FavoriteNovelAdapter(favoriteNovels, getActivity(), R.layout.bookshelfnovelfavorgridviewitem);
        novelCollectGrid.setAdapter(novelCollectAdapter);

        hisNovelAdapter =
            new FavoriteNovelAdapter(historyNovels, getActivity(), R.layout.bookshelfnovelfavorgridviewitem);
        hisNovelGrid.setAdapter(hisNovelAdapter);
    }

    /**
     * Sends a GET request for the page owner's counters and work lists and applies them to the
     * views inside parseResponse; the other callback methods have empty bodies, so no other code
     * here reacts to success, failure or error.
     */
    public void loadHomeData(int userId, int targetId, int start) {

        Map<String, Object> params = new HashMap<>();
        // ui_id and ui are always sent as 0.
        params.put("ui_id", 0);
        params.put("ui", 0);
        params.put("userid", userId);
        params.put("start", start);
        params.put("target_id", targetId);

        RequestBuilder builder = new RequestBuilder(getActivity());
        builder.setPost(false);
        builder.setUrl(ApiUrls.PERSONAL_HOME_DATA);
        builder.setParams(params);
        RequestCallback callback = new RequestCallback() {
            @Override
            protected HttpResponse parseResponse(String rawData, HttpResponse response) throws Exception {

                // The 'data' member is read as a string and parsed again. has() checks the parsed
                // object, while counter values are read from that string through JsonUtils. A
                // missing 'data' key makes getString throw, which leaves parseResponse before
                // loadCount or the empty state is updated.
                JSONObject jsonObject = new JSONObject(rawData);
                String datas = jsonObject.getString("data");
                JSONObject data = new JSONObject(datas);

                JsonUtils jsonUtils = new JsonUtils();
                // Counters are capped for display: 7 shows '7' and 150 shows '99+'. A count of 0
                // or a missing key makes the badge INVISIBLE, so it still keeps its space in the
                // layout.
                if (data.has("user_circle_num")) {
                    int post = jsonUtils.getJsonIntValue(datas, "user_circle_num");
                    postNumber1.setText(post > 99 ? "99+" : post + "");
                    postNumber1.setVisibility(post > 0 ? View.VISIBLE : View.INVISIBLE);
                } else {
                    postNumber1.setVisibility(View.INVISIBLE);
                }
                if (data.has("favorite_cartoon_num")) {
                    int post = jsonUtils.getJsonIntValue(datas, "favorite_cartoon_num");
                    postNumber2.setText(post > 99 ? "99+" : post + "");
                    postNumber2.setVisibility(post > 0 ? View.VISIBLE : View.INVISIBLE);
                } else {
                    postNumber2.setVisibility(View.INVISIBLE);
                }
                if (data.has("favorite_fiction_num")) {
                    int post = jsonUtils.getJsonIntValue(datas, "favorite_fiction_num");
                    postNumber3.setText(post > 99 ? "99+" : post + "");
                    postNumber3.setVisibility(post > 0 ? View.VISIBLE : View.INVISIBLE);
                } else {
                    postNumber3.setVisibility(View.INVISIBLE);
                }
                // 'game_num' fills the fifth badge and 'fiction_num' the sixth; the fourth badge
                // is not set here.
                if (data.has("game_num")) {
                    int post = jsonUtils.getJsonIntValue(datas, "game_num");
                    postNumber5.setText(post > 99 ? "99+" : post + "");
                    postNumber5.setVisibility(post > 0 ? View.VISIBLE : View.INVISIBLE);
                } else {
                    postNumber5.setVisibility(View.INVISIBLE);
                }
                if (data.has("fiction_num")) {
                    int post = jsonUtils.getJsonIntValue(datas, "fiction_num");
                    postNumber6.setText(post > 99 ? "99+" : post + "");
                    postNumber6.setVisibility(post > 0 ? View.VISIBLE : View.INVISIBLE);
                } else {
                    postNumber6.setVisibility(View.INVISIBLE);
                }

                // The work count goes to the host activity and defaults to 0 when absent. Because
                // of the cast, the fragment must sit in a PersonalNewHomeActivity, or a
                // ClassCastException is thrown here.
                if (data.has("user_works_num")) {
                    int post = jsonUtils.getJsonIntValue(datas, "user_works_num");
                    ((PersonalNewHomeActivity) getActivity()).updatePostCount(post);
                } else {
                    ((PersonalNewHomeActivity) getActivity()).updatePostCount(0);
                }

                if (data.has("favoriteG")) {
                    String favoriteCartoonsJson = data.getString("favoriteG");
                    // Gson needs a TypeToken to deserialize into a generic List<MyCollect>.
                    Type listType = new TypeToken<List<MyCollect>>() {
                    }.getType();

                    List<MyCollect> glist = new Gson().fromJson(favoriteCartoonsJson, listType);
                    // An empty or null list hides the section and its grid; a missing key leaves
                    // both untouched.
                    if (glist == null || glist.size() == 0) {
                        taCollectCartoonLayout.setVisibility(View.GONE);
                        cartoonCollectGrid.setVisibility(View.GONE);
                    } else {
                        taCollectCartoonLayout.setVisibility(View.VISIBLE);
                        cartoonCollectGrid.setVisibility(View.VISIBLE);
                        favoriteCartoons.clear();
                        favoriteCartoons.addAll(glist);
                        cartoonCollectAdapter.notifyDataSetChanged();
                        // This link is only ever hidden here, when fewer than 3 items came back;
                        // otherwise it keeps the visibility the layout gave it.
                        if (favoriteCartoons.size() < 3) {
                            moreCartoonCollectText.setVisibility(View.GONE);
                        }
                    }
                }
                if (data.has("favoriteF")) {
                    String favoriteNovelsJson = data.getString("favoriteF");
                    Type listType = new TypeToken<List<MyCollect>>() {
                    }.getType();
                    List<MyCollect> flist = new Gson().fromJson(favoriteNovelsJson, listType);
                    if (flist == null || flist.size() == 0) {
                        taCollectNovelLayout.setVisibility(View.GONE);
                        novelCollectGrid.setVisibility(View.GONE);
                    } else {
                        taCollectNovelLayout.setVisibility(View.VISIBLE);
                        novelCollectGrid.setVisibility(View.VISIBLE);
                        favoriteNovels.clear();
                        favoriteNovels.addAll(flist);
                        novelCollectAdapter.notifyDataSetChanged();
                        // Works like the cartoon case, but with a threshold of 2.
                        if (favoriteNovels.size() < 2) {
                            moreNovelCollectText.setVisibility(View.GONE);
                        }
                    }
                }
                if (data.has("game")) {
                    String historyCartoonsJson = data.getString("game");
                    Type listType = new TypeToken<List<MyCollect>>() {
                    }.getType();
                    List<MyCollect> hGlist = new Gson().fromJson(historyCartoonsJson, listType);
                    if (hGlist == null || hGlist.size() == 0) {
                        taCartoonLayout.setVisibility(View.GONE);
                        hisCartoonGrid.setVisibility(View.GONE);
                    } else {
                        // Unlike the favorites, this 'more' link is set both ways: shown for 3 or
                        // more items and hidden below that.
                        if (hGlist.size() >= 3) {
                            moreTaCartoonText.setVisibility(View.VISIBLE);
                        } else {
                            moreTaCartoonText.setVisibility(View.GONE);
                        }
                        taCartoonLayout.setVisibility(View.VISIBLE);
                        hisCartoonGrid.setVisibility(View.VISIBLE);
                        historyCartoons.clear();
                        historyCartoons.addAll(hGlist);
                        hisCartoonAdapter.notifyDataSetChanged();
                    }
                }
                if (data.has("fiction")) {
                    String historyNovelsJson = data.getString("fiction");
                    Type listType = new TypeToken<List<MyCollect>>() {
                    }.getType();
                    List<MyCollect> hFlist = new Gson().fromJson(historyNovelsJson, listType);
                    if (hFlist == null || hFlist.size() == 0) {
                        taNovelLayout.setVisibility(View.GONE);
                        hisNovelGrid.setVisibility(View.GONE);
                    } else {
                        // The threshold for this list is 2: two items show the link, one hides it.
                        if (hFlist.size() >= 2) {
                            moreTaNovelText.setVisibility(View.VISIBLE);
                        } else {
                            moreTaNovelText.setVisibility(View.GONE);
                        }

                        taNovelLayout.setVisibility(View.VISIBLE);
                        hisNovelGrid.setVisibility(View.VISIBLE);
                        historyNovels.clear();
                        historyNovels.addAll(hFlist);
                        hisNovelAdapter.notifyDataSetChanged();
                    }
                }

                // Counts this load and re-checks the empty state only after every section above is
                // filled, so the check sees the new lists.
                loadCount += 1;
                updateEmptyState();

                // The response is returned unchanged; the parsed data is used only for the view
                // updates above.
                return response;
            }

            @Override
            public void onStart(RequestError error) {

            }

            @Override
            public void onSuccess(Object result, RequestError error) {

            }

            @Override
            public void onFailure(HttpResponse response, RequestError error) {

            }

            @Override
            public void onError(HttpResponse response, RequestError error) {

            }

            @Override
            public void onFinish(boolean isMainThread, RequestError error) {

            }
        };

        // The request is queued first, then the queue is started.
        httpClient.add(builder, callback);
        httpClient.start();
    }

    private void updateEmptyState() {
        // Of the five lists, only circles can be null; the four work lists are created with the
        // fragment.
        if (circles == null || circles.size() == 0) {
            emptyCircles = true;
        } else {
            emptyCircles = false;
        }
        if (favoriteNovels == null || favoriteNovels.size() == 0) {
            emptyFavoriteNovels = true;
        } else {
            emptyFavoriteNovels = false;
        }
        if (favoriteCartoons == null || favoriteCartoons.size() == 0) {
            emptyFavoriteCartoons = true;
        } else {
            emptyFavoriteCartoons = false;
        }
        if (historyCartoons == null || historyCartoons.size() == 0) {
            emptyHistoryCartoons = true;
        } else {
            emptyHistoryCartoons = false;
        }
        if (historyNovels == null || historyNovels.size() == 0) {
            emptyHistoryNovels = true;
        } else {
            emptyHistoryNovels = false;
        }

        // Example: if the circles load finishes first with nothing, all five lists are still empty
        // and the tip shows. When home data later brings two favorite novels, the scroll view
        // returns and the tip is hidden.
        if (emptyCircles && emptyFavoriteNovels && emptyFavoriteCartoons && emptyHistoryCartoons && emptyHistoryNovels) {
            scrollView.setVisibility(View.GONE);
            tipLayout.setVisibility(View.VISIBLE);
        } else {
            // Switches only while the scroll view is hidden, so repeated calls with data leave it
            // alone.
            if (scrollView.getVisibility() != View.VISIBLE) {
                scrollView.setVisibility(View.VISIBLE);
                tipLayout.setVisibility(View.GONE);
            }
        }
    }

    private void bindListeners() {

        cartoonCollectGrid.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

                if (favoriteCartoons != null) {
                    // view_type 0 calls openBookDetail and any other value calls
                    // openTiaomanDetail. The grid position indexes the same list the adapter
                    // shows.
                    if (favoriteCartoons.get(position).getView_type() == 0) {
                        CartoonHelper
                            .openBookDetail(getActivity(), favoriteCartoons.get(position).getBookid(), null);
                    } else {
                        CartoonHelper
                            .openTiaomanDetail(getActivity(), favoriteCartoons.get(position).getBookid(), null);
                    }
                }

            }
        });

        hisCartoonGrid.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

                if (historyCartoons != null) {
                    if (historyCartoons.get(position).getView_type() == 0) {
                        CartoonHelper
                            .openBookDetail(getActivity(), historyCartoons.get(position).getBookid(), null);
                    } else {
                        CartoonHelper
                            .openTiaomanDetail(getActivity(), historyCartoons.get(position).getBookid(), null);
                    }
                }
            }
        });

        novelCollectGrid.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

                // The novel detail screen receives the book id as a string extra.
                int bookid = favoriteNovels.get(position).getBookid();

                Intent intent = new Intent(PersonalHomeFragment.this.getActivity(), NovelNewDetailActivity.class);
                intent.putExtra("bookid", bookid + "");
                startActivity(intent);
            }
        });

        hisNovelGrid.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                int bookid = historyNovels.get(position).getBookid();
                Intent intent = new Intent(PersonalHomeFragment.this.getActivity(), NovelNewDetailActivity.class);
                intent.putExtra("bookid", bookid + "");
                startActivity(intent);
            }
        });

        moreTaCartoonText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), TaCartoonCollecActivity.class);
                // History links send type 0 and collection links send type 1, each along with
                // targetId.
                intent.putExtra("targetid", targetId);
                intent.putExtra("type", 0);
                // Reads the first history cartoon, so the list must not be empty; the 'game'
                // branch makes this link visible only while filling the list with 3 or more items.
                intent.putExtra("more_extra_id", historyCartoons.get(0).getBookid());
                AppUtils.startActivity(getActivity(), TaCartoonCollecActivity.class, intent);
            }
        });

        moreTaNovelText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), TaNovelCollectActivity.class);
                intent.putExtra("targetid", targetId);
                // Likewise needs historyNovels to be non-empty; the 'fiction' branch shows this
                // link only when it fills the list with 2 or more items.
                intent.putExtra("bookid", historyNovels.get(0).getBookid());
                intent.putExtra("type", 0);
                AppUtils.startActivity(getActivity(), TaNovelCollectActivity.class, intent);
            }
        });

        moreCartoonCollectText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {

                Intent intent = new Intent(getActivity(), TaCartoonCollecActivity.class);
                intent.putExtra("targetid", targetId);
                intent.putExtra("type", 1);
                AppUtils.startActivity(getActivity(), TaCartoonCollecActivity.class, intent);
            }
        });

        moreNovelCollectText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), TaNovelCollectActivity.class);
                intent.putExtra("targetid", targetId);
                intent.putExtra("type", 1);
                AppUtils.startActivity(getActivity(), TaNovelCollectActivity.class, intent);
            }
        });

        moreCircleText.setOnClickListener(new OnClickListener(){
            @Override
            public void onClick(View v) {
                // Opens the full joined-circle list; its link is shown only when more than five
                // circles were loaded.
                Intent intent = new Intent(getActivity(), ZpJoinedCircleActivity.class);
                intent.putExtra("targetid", targetId);
                AppUtils.startActivity(getActivity(), ZpJoinedCircleActivity.class, intent);
            }
        });
    }

    @Override
    public View getScrollableView() {
        // ScrollableHelper tracks this scroll view for the page.
        return scrollView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Cancels queued requests and stops the queue; setting it to null makes a second call do
        // nothing.
        if (httpClient != null) {

            httpClient.cancelAll();
            httpClient.stop();
            httpClient = null;
        }

    }
}
