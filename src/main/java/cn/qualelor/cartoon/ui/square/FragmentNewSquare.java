/*
 * Runs the square home screen: a two-column staggered list of hot works under a header that holds
 * an ad banner, a row of recommended themes, a second theme row whose entries open a per-user
 * works screen, and upload status bars. onActivityCreated builds the views, fills them first from
 * cached JSON, then requests fresh data over the network, and each response refills the matching
 * list and repopulates its grid or adapter. Hot works page through a cursor kept in pagingEnd:
 * swipe-to-refresh resets it, and load-more at the list end continues from it. A static network
 * listener list and a broadcast receiver call back into this fragment until onDestroy detaches
 * both.
 */
package cn.qualelor.cartoon.ui.square;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.OnClick;

import cn.qualelor.cartoon.ApiException;
import cn.qualelor.cartoon.AppContext;
import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.adapter.SquareHotAdapter;
import cn.qualelor.cartoon.api.ApiCache;
import cn.qualelor.cartoon.api.NetBroadcastReceiver;
import cn.qualelor.cartoon.api2.ApiUrls;
import cn.qualelor.cartoon.api2.RequestError;
import cn.qualelor.cartoon.bean.SquareAdvertise;
import cn.qualelor.cartoon.bean.SquareHotInfo;
import cn.qualelor.cartoon.bean.SquareNewstInfo;
import cn.qualelor.cartoon.bean.SquareTheme;
import cn.qualelor.cartoon.bean.ThemeData;
import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.common.RequestTask;
import cn.qualelor.cartoon.http.HttpRequest2;
import cn.qualelor.cartoon.request.HotRequest;
import cn.qualelor.cartoon.ui.AdvertiseWebActivity;
import cn.qualelor.cartoon.ui.BroadCast;
import cn.qualelor.cartoon.ui.base.LazyFragment;
import cn.qualelor.cartoon.ui.newsquare.ZpToReportActivity;
import cn.qualelor.cartoon.util.AdvertiseView;
import cn.qualelor.cartoon.util.SquareAdvertiseLoader;
import cn.qualelor.cartoon.util.SquareUploadManager;
import cn.qualelor.cartoon.util.ThemeGridView;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.jcodecraeer.xrecyclerview.XRecyclerView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class FragmentNewSquare extends LazyFragment implements View.OnClickListener, View.OnTouchListener, NetBroadcastReceiver.NetworkListener, AdvertiseView.OnAdClickListener {

    /**
     * Intent action that the receiver registered in initComponents filters on; broadcasts with
     * this action reach SquareBroadcastReceiver while the fragment is alive.
     */
    public static final String ACTION_SQUARE = "cn.qualelor.cartoon.square";

    /**
     * Request code used for the upload-failed and search screens; a RESULT_OK return with this
     * code reloads the failed-upload count, while REQUEST_SEARCH results fall to the default
     * branch and change nothing.
     */
    private final static int REQUEST_NONE = 0x00;
    private final static int REQUEST_SEARCH = 0x01;
    private final static int REQUEST_DETAIL = 0x02;

    XRecyclerView recyclerView;
    private FragmentNewSquare.SquareBroadcastReceiver receiver;
    Activity activity;
    private AppContext appContext;
    // 热门作品
    private ArrayList<SquareHotInfo> hotInfos;
    /**
     * Recommended themes shown by hotThemeAdapter; the grid holds this same list instance, so it
     * is cleared and refilled in place rather than reassigned.
     */
    private ArrayList<ThemeData> hotThemes;
    // 大神上镜
    private ArrayList<ThemeData> godThemes;

    /**
     * Adapter over hotInfos; each change to that list is followed by notifyDataSetChanged so the
     * grid redraws.
     */
    private SquareHotAdapter hotInfoAdapter = null;
    /**
     * Paging cursor sent with each HotRequest: 0 asks for the first page, and a positive "end"
     * from a response becomes the start of the next load-more.
     */
    private int pagingEnd = 0;

    private ThemeGridView hotThemeAdapter;
    private View rootView;
    private View searchView;
    private View editorView;
    private View headerView;
    private DisplayMetrics displayMetrics;
    private FrameLayout bannerLayout;
    private LinearLayout hotLayout;
    private LinearLayout godLayout;

    private AdvertiseView bannerHelper;

    private LinearLayout uploadFailedLayout;
    private TextView uploadFailedCount;
    private FrameLayout uploadProgressLayout;
    private View uploadProgressDegree;

    private ThemeGridView godThemeAdapter;

    /**
     * Fraction from 0 to 1 last shown by the upload bar; it is the starting point of the next
     * animation and drops back to 0 once an upload reports 1.
     */
    private double uploadProgress = 0.00;

    private Gson gson;

    /**
     * Prefix added to theme thumbnails when a recommended theme is opened; it is set from the
     * cached or network theme response and stays null until one of them has a non-empty list.
     */
    private String cdnUrl;

    private SwipeRefreshLayout refreshLayout;

    private int clickedPosition;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setPageName("FragmentNewSquare");
        appContext = (AppContext) getActivity().getApplicationContext();
        // The listener list is static and outlives this fragment; onDestroy removes the entry.
        NetBroadcastReceiver.getListeners().add(this);

        // These screen metrics are used by initViews to size the search box and the editor margin,
        // so they must be filled before onActivityCreated runs.
        Display display = AppUtils.getDisplay(appContext);
        displayMetrics = new DisplayMetrics();
        display.getMetrics(displayMetrics);

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_new_square, container, false);
        rootView.setOnTouchListener(this);
        return rootView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Order matters: initViews creates the lists and adapters and initComponents creates gson,
        // and loadCachedData needs both; cached content is shown first and refreshData then
        // overwrites it with network results.
        initViews();
        initComponents();
        loadCachedData();
        refreshData();
        loadUploadFailedCount();
    }

    @Override
    public void loadData() {

    }

    /**
     * Fills the banner, both theme rows and the hot list from the API cache so the screen has
     * content before the network replies; a section whose cached text is empty, fails to parse or
     * holds no items leaves its current view untouched.
     */
    private void loadCachedData() {
        // 加载缓存的广告位
        if (advertiseLoader == null)
            advertiseLoader = new SquareAdvertiseLoader(getContext());
        advertiseLoader.loadCachedAdvertise(new SquareAdvertiseLoader.CachedAdvertiseCallback() {
            @Override
            public void onLoaded(List<SquareAdvertise> ads) {
                bannerHelper.setSquareAdvertises(ads);
            }
        });

        // 加载缓存的推荐主题
        String hotThemeData = ApiCache.readCache(appContext.getApiClient(), 20);
        if (!TextUtils.isEmpty(hotThemeData)) {
            SquareTheme tmp = null;
            try {
                tmp = gson.fromJson(hotThemeData, SquareTheme.class);
            } catch (JsonSyntaxException e) {
                e.printStackTrace();
            }
            if (tmp != null && tmp.data != null && tmp.data.size() > 0) {
                hotThemes.clear();
                hotThemes.addAll(tmp.data);
                hotThemeAdapter.setImageBaseUrl(tmp.cdn);
                hotThemeAdapter.populate();
                cdnUrl = tmp.cdn;
            }
        }

        // 加载缓存的大神主题
        String godThemeData = ApiCache.readCache(appContext.getApiClient(), 21);
        if (!TextUtils.isEmpty(godThemeData)) {
            List<ThemeData> tmp = null;
            try {
                tmp = gson.fromJson(godThemeData, new TypeToken<List<ThemeData>>() {
                }.getType());
            } catch (JsonSyntaxException e) {
                e.printStackTrace();
            }
            if (tmp == null) return;
            godThemes.clear();
            godThemes.addAll(tmp);
            godThemeAdapter.populate();
        }

        // 加载缓存的热门作品
        String hotInfoData = ApiCache.readCache(appContext.getApiClient(), 18);
        if (!TextUtils.isEmpty(hotInfoData)) {
            ArrayList<SquareHotInfo> tmp = null;
            try {
                String dataStr = new JSONObject(hotInfoData).getString("data");
                if (!TextUtils.isEmpty(dataStr)) {
                    tmp = gson.fromJson(dataStr, new TypeToken<ArrayList<SquareHotInfo>>() {
                    }.getType());
                }
            } catch (JsonSyntaxException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (tmp == null || tmp.size() <= 0)
                return;
            hotInfos.clear();
            hotInfos.addAll(tmp);
            hotInfoAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Starts the four network loads independently; none waits for another, so their results can
     * land in any order, and the hot list restarts from the first page.
     */
    private void refreshData() {
        loadAdvertises();
        requestThemeData();
        requestGodData();
        loadHotInfos(true);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Kept so that onNetworkChanged can look up the app context through it.
        this.activity = activity;
    }

    /**
     * Called through the static NetBroadcastReceiver list. It does nothing while offline, and
     * nothing before initViews has run, because the lists and adapters that a refresh writes into
     * do not exist yet.
     */
    @Override
    public void onNetworkChanged() {
        if (!AppUtils.getAppContext(activity).isNetworkConnected()) {
            return;
        }
        if (rootView == null || recyclerView == null)
            return;
        refreshData();
    }

    private void initComponents() {
        gson = new Gson();
        SquareUploadManager.getInstance(getActivity()).setSquareFragment(this);
        receiver = new SquareBroadcastReceiver();
        IntentFilter filter = new IntentFilter(ACTION_SQUARE);
        // Registered against the host activity, so it has to be unregistered from that same
        // activity, which onDestroy does.
        getActivity().registerReceiver(receiver, filter);
    }

    /**
     * All handling is inherited from BroadCast; the override adds nothing of its own.
     */
    private class SquareBroadcastReceiver extends BroadCast {
        @Override
        public void onReceive(Context context, Intent intent) {
            super.onReceive(context, intent);
        }
    }

    /**
     * Shows the upload bar for any positive fraction and hides it at 0 or below. The bar animates
     * from the stored value to the new one; at exactly 1 the stored value resets to 0, so the next
     * upload animates up from empty. Example: calls with 0.4, then 1, then 0.2 animate 0 to 0.4,
     * then 0.4 to 1, then 0 to 0.2.
     */
    public void setUploadProgress(double progress) {
        if (progress <= 0d) {
            uploadProgressLayout.setVisibility(View.GONE);
        } else {
            uploadProgressLayout.setVisibility(View.VISIBLE);
            animateProgress((float) uploadProgress, (float) progress);
            if (progress == 1d) {
                uploadProgress = 0.00;
            } else {
                uploadProgress = progress;
            }
        }
    }

    /**
     * Animates a float from currentProgress to progress over 1.5 seconds and on each frame sets
     * the degree view's width to the unfinished share of the screen width. Example: on a
     * 1080-pixel-wide display at value 0.25 the view is 810 pixels wide, and at 1 it shrinks to 0.
     */
    private void animateProgress(float currentProgress, float progress) {
        ObjectAnimator anim = ObjectAnimator.ofFloat(uploadProgressLayout, "zhy", currentProgress, progress).setDuration(1500);
        anim.start();
        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                float cVal = (Float) valueAnimator.getAnimatedValue();
                ViewGroup.LayoutParams layoutParams = uploadProgressDegree.getLayoutParams();
                layoutParams.width = (int) ((1 - cVal) * AppUtils.getDisplay(appContext).getWidth());
                uploadProgressDegree.setLayoutParams(layoutParams);
            }
        });
    }

    private void initViews() {
        LinearLayout searchLayout = (LinearLayout) rootView.findViewById(R.id.ll_square_search);
        ViewGroup.LayoutParams params = searchLayout.getLayoutParams();
        // The search box gets the screen width divided by 1.44, about 69 percent; on a 1080-pixel
        // screen that is 750 pixels.
        params.width = (int) (displayMetrics.widthPixels / 1.44);
        searchLayout.setLayoutParams(params);

        editorView = rootView.findViewById(R.id.iv_square_editor);
        editorView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goEditor();
            }
        });
        RelativeLayout.LayoutParams editorParams = (RelativeLayout.LayoutParams) editorView.getLayoutParams();
        // Right margin of one twentieth of the screen width, 54 pixels on a 1080-pixel screen; the
        // cast requires the editor icon's parent to be a RelativeLayout.
        editorParams.setMargins(0, 0, displayMetrics.widthPixels / 20, 0);
        editorView.setLayoutParams(editorParams);

        refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swiperefreshlayout);
        refreshLayout.setProgressBackgroundColorSchemeResource(android.R.color.white);
        refreshLayout.setColorSchemeResources(R.color.ks_yellow);
        // The spinner starts 100 pixels above the top and settles 80 dp down, converted to pixels
        // with the current density.
        refreshLayout.setProgressViewOffset(false, -100, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 80, getResources().getDisplayMetrics()));
        recyclerView = (XRecyclerView) rootView.findViewById(R.id.xrv_square);
        // XRecyclerView's own pull-to-refresh is off because the surrounding SwipeRefreshLayout
        // handles refresh; only its load-more footer is used.
        recyclerView.setPullRefreshEnabled(false);
        // Two columns of items with varying heights; the setOrientation call repeats the vertical
        // setting already given to the constructor.
        StaggeredGridLayoutManager layoutManager = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
        layoutManager.setOrientation(StaggeredGridLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);

        searchView = rootView.findViewById(R.id.et_square_search);
        searchView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goSearch();
            }
        });

        // Inflated without a parent, so the root's layout attributes are not applied against a
        // container here; it is then added as the list's header row.
        headerView = LayoutInflater.from(getActivity()).inflate(R.layout.item_square_header_new, null);

        int spaceSize = getResources().getDimensionPixelSize(R.dimen.space_10);
        recyclerView.addItemDecoration(new SpaceItemDecoration(spaceSize));

        initHeaderView(headerView);

        recyclerView.addHeaderView(headerView);
        // Created after initHeaderView; hotInfoAdapter keeps this list instance, so later updates
        // clear and refill it rather than reassign it.
        hotInfos = new ArrayList<SquareHotInfo>();
        hotInfoAdapter = new SquareHotAdapter(getActivity(), hotInfos);
        hotInfoAdapter.setOnItemClickListener(new SquareHotAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                clickedPosition = position;
                SquareHotInfo tmp = hotInfos.get(position);
                onCommentSynced(tmp.getId(), tmp.getUserid());
            }
        });
        recyclerView.setAdapter(hotInfoAdapter);
        recyclerView.setLoadingListener(new XRecyclerView.LoadingListener() {
            @Override
            public void onRefresh() {

            }

            @Override
            public void onLoadMore() {
                loadHotInfos(false);
            }
        });
        // A swipe restarts the hot list from the first page and rechecks failed uploads; the
        // banner and theme rows are reloaded only by refreshData, not here.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                pagingEnd = 0;
                loadUploadFailedCount();
                loadHotInfos(true);
            }
        });
    }

    /**
     * Gives the first two adapter positions negative left and right insets, so they stretch offset
     * pixels past their column edges; all other items keep zero offsets.
     */
    public class SpaceItemDecoration extends RecyclerView.ItemDecoration {
        private int columnCount = 2;
        private int spaceSize;

        public SpaceItemDecoration(int spaceSize) {
            this.spaceSize = spaceSize;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            int offset = (int) appContext.getResources().getDimension(R.dimen.space_5);
            int index = parent.getChildAdapterPosition(view);
            // 头部项向左右两侧各扩展 offset
            if (index <= 1) {
                outRect.set(-offset, 0, -offset, 0);
            }
        }
    }

    /**
     * Builds the header: the banner helper reports ad taps to onAdClick, both "more" links go to
     * onClick, and each theme row gets its own ThemeGridView over a list created here, so the
     * cached loads and the requests can refill those lists in place. Both upload bars start
     * hidden.
     */
    private void initHeaderView(View parentView) {
        bannerLayout = (FrameLayout) parentView.findViewById(R.id.fl_banner);
        bannerHelper = new AdvertiseView(getContext(), bannerLayout);
        bannerHelper.setOnAdClickListener(this);

        parentView.findViewById(R.id.tv_square_hot_more).setOnClickListener(this);
        parentView.findViewById(R.id.tv_square_god_more).setOnClickListener(this);

        hotLayout = (LinearLayout) parentView.findViewById(R.id.ll_square_hot);
        hotThemes = new ArrayList<>();
        hotThemeAdapter = new ThemeGridView(getActivity(), getResources().getDimension(R.dimen.space_4),
                getResources().getDimension(R.dimen.space_12), R.layout.item_recycle_theme, hotLayout);
        hotThemeAdapter.setThemes(hotThemes);
        hotThemeAdapter.setOnThemeClickListener(new ThemeGridView.OnThemeClickListener() {
            @Override
            public void onThemeClick(View view, int position) {
                // Opens the theme with a thumbnail URL built from the cdnUrl prefix plus the
                // theme's thumb.
                ThemeData theme = hotThemes.get(position);
                openThemeDetail(theme.id, theme.title, cdnUrl + theme.thumb);
            }
        });

        godLayout = (LinearLayout) parentView.findViewById(R.id.ll_square_god);
        godThemes = new ArrayList<>();
        godThemeAdapter = new ThemeGridView(getActivity(), getResources().getDimension(R.dimen.space_4),
                getResources().getDimension(R.dimen.space_12), R.layout.item_recycle_theme, godLayout);
        godThemeAdapter.setThemes(godThemes);
        godThemeAdapter.setOnThemeClickListener(new ThemeGridView.OnThemeClickListener() {
            @Override
            public void onThemeClick(View view, int position) {
                ThemeData theme = godThemes.get(position);
                // Opens the per-user works screen with the theme's userid and nickname rather than
                // its id.
                openGodWork(theme.userid, theme.nickname);
            }
        });

        uploadFailedLayout = (LinearLayout) parentView.findViewById(R.id.ll_square_upload_failed);
        uploadFailedLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // If this screen returns RESULT_OK, onActivityResult reloads the failed count.
                Intent intent = new Intent(appContext, UploadFailedActivity.class);
                startActivityForResult(intent, REQUEST_NONE);
            }
        });
        uploadFailedCount = (TextView) parentView.findViewById(R.id.tv_square_upload_failed_count);
        uploadFailedLayout.setVisibility(View.GONE);
        uploadProgressLayout = (FrameLayout) parentView.findViewById(R.id.fl_square_upload_progress);
        uploadProgressLayout.setVisibility(View.GONE);
        uploadProgressDegree = parentView.findViewById(R.id.square_upload_progress_degree);
    }

    /**
     * Only RESULT_OK results are handled, and only REQUEST_NONE acts on them, by reloading the
     * failed-upload count.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != Activity.RESULT_OK)
            return;
        switch (requestCode) {
            case REQUEST_NONE:
                loadUploadFailedCount();
                break;
            default:
                break;
        }
    }

    /**
     * Overwrites the counters of the item at position, which must be a valid index into hotInfos
     * or get throws IndexOutOfBoundsException; the whole list is then redrawn.
     */
    private void updateHotInfoCounts(int position, int commentCount, int shareCount, int praise) {
        SquareHotInfo tmp = hotInfos.get(position);
        tmp.setComment_num(commentCount);
        tmp.setShare_count(shareCount);
        tmp.setPraise(praise);
        hotInfoAdapter.notifyDataSetChanged();
    }

    private void onCommentSynced(int postion, int count) {
    }

    /**
     * Removes the first item whose id matches, scanning in list order; the loop breaks before
     * removal so the list is never changed while it is iterated, and an absent id changes nothing.
     */
    public void removeHotInfo(int id) {
        SquareHotInfo info = null;
        for (SquareHotInfo m : hotInfos) {
            if (m.getId() == id) {
                info = m;
                break;
            }
        }
        if (info != null) {
            hotInfos.remove(info);
            hotInfoAdapter.notifyDataSetChanged();
        }
    }

    /**
     * The image is passed through unchanged: theme clicks supply a cdn-prefixed URL, while ad
     * clicks pass the ad's thumb as it is. This screen and the per-user works screen both use
     * REQUEST_SEARCH, whose results onActivityResult ignores.
     */
    private void openThemeDetail(int id, String name, String image) {
        Intent intent = new Intent(appContext, SquareThemeActivity.class);
        intent.putExtra("id", id);
        intent.putExtra("name", name);
        intent.putExtra("image", image);
        startActivityForResult(intent, REQUEST_SEARCH);
    }

    private void openGodWork(int id, String name) {
        Intent intent = new Intent(appContext, SquareGodWorkActivity.class);
        intent.putExtra("id", id);
        intent.putExtra("name", name);
        startActivityForResult(intent, REQUEST_SEARCH);
    }

    @OnClick(R.id.et_square_search)
    void goSearch() {
        Intent intent = new Intent(getActivity(), SquareSearchMainActivity.class);
        Bundle b = new Bundle();
        b.putString("searchContent", "1");
        intent.putExtras(b);
        startActivityForResult(intent, REQUEST_NONE);
    }

    @OnClick(R.id.iv_square_editor)
    void goEditor() {
        Intent intent = new Intent(getActivity(), TemplateListActivity.class);
        intent.putExtra("type", 1);
        // Started without a request code, so returning from this screen reloads nothing here.
        startActivity(intent);
    }

    /**
     * Counts failed uploads for the current user in doInBackground, which runs on a worker thread,
     * and updates the views in onPostExecute on the main thread. A null or empty list hides the
     * bar and sets the text to "0"; otherwise the bar shows with the count, for example "3" for
     * three entries. It also runs on swipe refresh and after an OK return from the upload-failed
     * screen.
     */
    public void loadUploadFailedCount() {
        new AsyncTask() {
            @Override
            protected Object doInBackground(Object[] params) {
                return loadDrafts((Void[]) params);
            }

            @Override
            protected void onPostExecute(Object result) {
                updateFailedCount((List<SquareNewstInfo>) result);
            }

            protected List<SquareNewstInfo> loadDrafts(Void... params) {
                int userId = appContext.getUserId();
                return appContext.getApiClient().getFailedUploads(userId);
            }

            protected void updateFailedCount(List<SquareNewstInfo> newstInfos) {
                super.onPostExecute(newstInfos);
                if (newstInfos == null || newstInfos.size() == 0) {
                    uploadFailedLayout.setVisibility(View.GONE);
                    uploadFailedCount.setText("0");
                } else {
                    uploadFailedLayout.setVisibility(View.VISIBLE);
                    uploadFailedCount.setText(newstInfos.size() + "");
                }
            }

        }.execute(new Void[0]);
    }

    /**
     * Created lazily by whichever of loadCachedData and loadAdvertises runs first and then shared,
     * so both feed the same banner.
     */
    private SquareAdvertiseLoader advertiseLoader;

    /**
     * Network results replace the cached banner ads; on error the banner keeps what it already
     * shows.
     */
    public void loadAdvertises() {
        if (advertiseLoader == null)
            advertiseLoader = new SquareAdvertiseLoader(getContext());
        advertiseLoader.loadAdvertise(new SquareAdvertiseLoader.AdvertiseLoadListener() {
            @Override
            public void onLoaded(List<SquareAdvertise> ads) {
                bannerHelper.setSquareAdvertises(ads);
            }

            @Override
            public void onError() {

            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();

    }

    @Override
    public View createContentView() {
        return null;
    }

    /**
     * Fetches the recommended themes for the current user with home=1 and start=0 under cache id
     * 20. A response with no items is ignored, so the row keeps cached or earlier themes;
     * otherwise the list, the grid's image base and cdnUrl are replaced together.
     */
    private void requestThemeData() {
        int userId = ((AppContext) getActivity().getApplicationContext()).getUserId();
        HttpRequest2 request = new HttpRequest2(appContext, SquareTheme.class, new HttpRequest2.SuccessCallback() {
            @Override
            public void onSuccess(Object data) {
                if (data != null) {
                    SquareTheme tmp = (SquareTheme) data;
                    if (tmp.data != null && tmp.data.size() > 0) {
                        hotThemes.clear();
                        hotThemes.addAll(tmp.data);
                        hotThemeAdapter.setImageBaseUrl(tmp.cdn);
                        hotThemeAdapter.populate();
                        cdnUrl = tmp.cdn;
                    }
                }
            }
        });
        request.setUrl(ApiUrls.SQUARE_HOT_THEMES);
        request.addParam("userid", userId);
        request.addParam("home", 1);
        request.addParam("start", 0);
        request.setCacheId(20);
        request.send();
    }

    /**
     * Fetches the second theme row as a bare ThemeData list under cache id 21. Unlike the
     * recommended themes, any non-null response replaces the row, even an empty list.
     */
    private void requestGodData() {
        int userId = AppUtils.getAppContext(getActivity()).getUserId();
        HttpRequest2 request = new HttpRequest2(appContext, new TypeToken<List<ThemeData>>() {
        }.getType(), new HttpRequest2.SuccessCallback() {
            @Override
            public void onSuccess(Object data) {
                if (data != null) {
                    List<ThemeData> tmp = (List<ThemeData>) data;
                    godThemes.clear();
                    godThemes.addAll(tmp);
                    godThemeAdapter.populate();
                }
            }
        });
        request.setUrl(ApiUrls.SQUARE_GOD_THEMES);
        request.addParam("userid", userId);
        request.addParam("home", 1);
        request.setCacheId(21);
        request.send();
    }

    /**
     * Requests one page of hot works starting at pagingEnd, and a refresh first resets the cursor
     * to 0. Returns without requesting when no application context is available.
     */
    public void loadHotInfos(final boolean isRefresh) {
        AppContext context = AppUtils.getAppContext(getActivity());
        if (context == null)
            return;
        int userId = context.getUserId();
        if (isRefresh) {
            pagingEnd = 0;
        }
        HotRequest hotRequest = new HotRequest(context, userId, pagingEnd);
        hotRequest.setTag("FragmentSquareHot");
        hotRequest.setResultCallback(new RequestTask.ResultCallback2() {
            @Override
            public void onResult(Object result, Map<String, Object> pms, Map<String, File> fms) {
                // Example: a refresh that returns end 20 and ten items replaces the list with
                // those ten and sets pagingEnd to 20, and the next load-more sends 20 and appends.
                // A refresh that returns no items leaves the old list in place.
                int newEnd = 0;
                Map<String, Object> resultMap = (Map<String, Object>) result;
                newEnd = (int) resultMap.get("end");
                // An "end" of 0 or less keeps the previous cursor and marks the last page, so
                // load-more stops until a refresh.
                if (newEnd > 0) {
                    pagingEnd = (int) resultMap.get("end");
                }
                recyclerView.setNoMore(newEnd <= 0);
                ArrayList<SquareHotInfo> tmp = (ArrayList<SquareHotInfo>) resultMap.get("list");
                if (tmp != null && tmp.size() > 0) {
                    if (isRefresh) {
                        hotInfos.clear();
                    }
                    hotInfos.addAll(tmp);
                    hotInfoAdapter.notifyDataSetChanged();
                }
                // Every outcome, including both error callbacks, ends the indicator that started
                // the load: the swipe spinner for a refresh, the load-more footer otherwise.
                if (isRefresh) {
                    refreshLayout.setRefreshing(false);
                } else {
                    recyclerView.loadMoreComplete();
                }
            }

            @Override
            public void onResponse(RequestError error, Map<String, Object> pms, Map<String, File> fms) {
                if (isRefresh) {
                    refreshLayout.setRefreshing(false);
                } else {
                    recyclerView.loadMoreComplete();
                }
            }

            @Override
            public void onError(ApiException e, Map<String, Object> pms, Map<String, File> fms) {
                if (isRefresh) {
                    refreshLayout.setRefreshing(false);
                } else {
                    recyclerView.loadMoreComplete();
                }
            }

            @Override
            public void onFinished() {
            }
        });
        hotRequest.start();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        ButterKnife.unbind(this);
    }

    /**
     * Handles only the two "more" links from the header; other ids do nothing.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.tv_square_hot_more:
                openReport();
                break;
            case R.id.tv_square_god_more:
                openAllGod();
                break;
        }
    }

    private void openReport() {
        startActivity(new Intent(getActivity(), ZpToReportActivity.class));
    }

    private void openAllGod() {
        startActivity(new Intent(getActivity(), SquareAllGodActivity.class));
    }

    /**
     * Routes an ad tap by type: 0 opens a theme and 1 a user's works, both reading man_id as a
     * decimal integer through Integer.parseInt; 2 parses man_id the same way and passes it to
     * onCommentSynced; 3 treats man_id as the URL for the web screen. Any other type is ignored.
     */
    @Override
    public void onAdClick(SquareAdvertise adData, int type) {
        switch (type) {
            case 0:
                openThemeDetail(Integer.parseInt(adData.getMan_id()), adData.getTitle(), adData.getThumb());
                break;
            case 1:
                openGodWork(Integer.parseInt(adData.getMan_id()), adData.getTitle());
                break;
            case 2:
                onCommentSynced(Integer.parseInt(adData.getMan_id()), 0);
                break;
            case 3:
                Intent intent = new Intent(getActivity(), AdvertiseWebActivity.class);
                intent.putExtra("url", adData.getMan_id());
                AppUtils.startActivity(getActivity(), AdvertiseWebActivity.class, intent);
                break;
        }
    }

    // 消费触摸事件，避免穿透到下层界面
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        return true;
    }

    /**
     * Undoes the registrations made in onCreate and initComponents: it unregisters the receiver
     * from the host activity and removes this fragment from the static network listener list.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        getActivity().unregisterReceiver(receiver);
        NetBroadcastReceiver.getListeners().remove(this);
    }
}
