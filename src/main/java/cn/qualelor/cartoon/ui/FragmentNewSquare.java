/*
 * Builds the square screen: a two-column staggered list of works, below a header that holds an
 * advert banner, a theme row, a god row, an upload-failure badge and an upload progress bar. d()
 * must create the views and adapters, then gson, then show cached JSON, because each step reads
 * what the one before it made. After that, network requests replace the cached content.
 * Pull-to-refresh reloads from offset 0, and load-more appends from pageOffset. Network changes,
 * deletion broadcasts on SQUARE_ACTION and results from opened screens each update the same lists
 * in place.
 */
package cn.qualelor.cartoon.ui;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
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

import cn.qualelor.cartoon.model.ApiError;
import cn.qualelor.cartoon.AppContext;
import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.adapter.SquareHotAdapter;
import cn.qualelor.cartoon.api.ApiCacheCleaner;
import cn.qualelor.cartoon.api.NetBroadcastReceiver;
import cn.qualelor.cartoon.bean.SquareAdvertise;
import cn.qualelor.cartoon.bean.SquareHotInfo;
import cn.qualelor.cartoon.bean.SquareNewstInfo;
import cn.qualelor.cartoon.bean.SquareTheme;
import cn.qualelor.cartoon.bean.ThemeData;
import cn.qualelor.cartoon.helper.AdvertiseLoader;
import cn.qualelor.cartoon.helper.BannerController;
import cn.qualelor.cartoon.helper.ThemeRowAdapter;
import cn.qualelor.cartoon.helper.UploadTaskManager;
import cn.qualelor.cartoon.http.JsonRequest;
import cn.qualelor.cartoon.loader.SquareHotListRequest;
import cn.qualelor.cartoon.model.ApiUrls2;
import cn.qualelor.cartoon.api2.RequestError;
import cn.qualelor.cartoon.ui.fragment.BaseFragment;
import cn.qualelor.cartoon.util.ApiRequest;
import cn.qualelor.cartoon.common.AppUtils;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.jcodecraeer.xrecyclerview.XRecyclerView;

import java.io.File;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 广场界面
 */
public class FragmentNewSquare extends BaseFragment implements View.OnClickListener, View.OnTouchListener,
        NetBroadcastReceiver.NetworkChangeListener, BannerController.OnAdvertiseClickListener {

    /**
     * 精华分页广播消息名
     */
    public static final String SQUARE_ACTION = "cn.qualelor.cartoon.square";

    /**
     * Stored by a(Activity) and cast to Context in onNetChange to reach the app context.
     */
    Activity activity;

    private SquareHotAdapter adapter = null;

    XRecyclerView recyclerView;
    /**
     * The list passed to SquareHotAdapter; the code always clears and refills this same instance,
     * then notifies the adapter, rather than assigning a new list.
     */
    private ArrayList<SquareHotInfo> hotInfos;

    private View rootView;

    private View headerView;

    /**
     * Filled once in a(Bundle); initViews sizes the search box and the editor margin from its
     * widthPixels.
     */
    private DisplayMetrics displayMetrics;

    /** 广告横幅 */
    private FrameLayout bannerLayout;

    /** 滚动板 */
    private BannerController bannerController;

    /**
     * 广告数据
     */
    private AdvertiseLoader advertiseController;

    private LinearLayout hotLayout;
    /**
     * Backs themeAdapter; theme clicks index into it by row position, so it must stay in step with
     * what the row shows.
     */
    private ArrayList<ThemeData> hotThemes;
    private ThemeRowAdapter themeAdapter;
    private LinearLayout godLayout;
    private ArrayList<ThemeData> godThemes;
    private ThemeRowAdapter godAdapter;

    /**
     * 上传失败提示
     */
    private LinearLayout uploadFailedLayout;
    private TextView uploadFailedCount;

    private View searchView;

    private View editorView;

    private SwipeRefreshLayout swipeRefresh;

    private AppContext appContext;

    private WorkDeletedReceiver deleteReceiver;

    /**
     * Prefix joined to each theme's thumb in openTheme; it is set together with
     * themeAdapter.setCdn from either the cache or the network.
     */
    private String cdnUrl;

    /**
     * Created in registerListeners; loadCachedData uses it, so registerListeners must run first.
     */
    private Gson gson;

    /**
     * 请求码
     */
    private static final int REQUEST_REFRESH = 0;

    /**
     * a(int, int, Intent) has no case for this code, so returning from a theme or god screen
     * changes nothing here.
     */
    private static final int REQUEST_THEME = 1;

    /**
     * A RESULT_OK return with this code copies the comment, share and favor counts into the item
     * at selectedPosition.
     */
    private static final int REQUEST_DETAIL = 2;

    /**
     * Next start offset for the work list: reset to 0 on refresh and advanced to the server's
     * "end" value after each successful page.
     */
    private int pageOffset = 0;

    /**
     * 被选中的位置
     */
    private int selectedPosition;

    /**
     * 上传图片的进度条
     */
    private FrameLayout uploadProgressLayout;
    private View uploadProgressDegree;

    /**
     * Fraction shown by the last animation, used as the start of the next one; it goes back to 0
     * once an upload reaches 1.
     */
    private double uploadProgress = 0;

    @Override
    public void a(Bundle savedInstanceState) {
        super.a(savedInstanceState);
        setPageName("FragmentNewSquare");
        appContext = (AppContext) r().getApplicationContext();
        // Makes this fragment receive onNetChange; M() removes it again.
        NetBroadcastReceiver.getHandlers().add(this);
        Display display = AppUtils.getDisplay(appContext);
        displayMetrics = new DisplayMetrics();
        display.getMetrics(displayMetrics);
    }

    @Override
    @android.support.annotation.Nullable
    public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_new_square, container, false);
        // The touch listener (onTouch below) consumes every event that reaches the root view.
        rootView.setOnTouchListener(this);
        return rootView;
    }

    @Override
    public void d(@android.support.annotation.Nullable Bundle savedInstanceState) {
        // The order matters: initViews creates the lists, adapters and bannerController,
        // registerListeners creates gson, and loadCachedData needs both before it fills the
        // screen.
        super.d(savedInstanceState);
        initViews();
        registerListeners();
        loadCachedData();
        loadAll();
        refreshUploadFailedCount();
    }

    @Override
    public void initData() {
    }

    /**
     * 加载缓存数据
     */
    private void loadCachedData() {
        // 加载广告
        if(null == advertiseController) {
            // Created lazily, and shared with loadAdvertise, so only one loader exists whichever
            // path runs first.
            advertiseController = new AdvertiseLoader(q());
        }
        advertiseController.loadCache(new AdvertiseLoader.CacheListener() {

            @Override
            public void onLoaded(List<SquareAdvertise> mDatas) {
                bannerController.setAdvertises(mDatas);
            }
        });

        // 加载新秀榜数据
        String hotCache = ApiCacheCleaner.getCache(appContext.getDbHelper(), 20);
        // Key 20 is the same cache key that loadHotThemes passes to setCacheKey, so this reads the
        // last network response for the theme row.
        if(!TextUtils.isEmpty(hotCache)) {
            // 有缓存内容
            SquareTheme hotData = null;
            try {
                // Malformed cached JSON is only logged; hotData stays null and the row keeps
                // whatever it already shows.
                hotData = gson.fromJson(hotCache, SquareTheme.class);
            } catch(JsonSyntaxException e) {
                e.printStackTrace();
            }

            // Only a non-empty list replaces the current themes, so an empty cached payload never
            // blanks the row.
            if(null != hotData && null != hotData.data && hotData.data.size() > 0) {
                // 填充数据
                hotThemes.clear();
                hotThemes.addAll(hotData.data);
                themeAdapter.setCdn(hotData.cdn);
                themeAdapter.notifyDataChanged();
                cdnUrl = hotData.cdn;
            }
        }

        // 加载大神数据
        String godCache = ApiCacheCleaner.getCache(appContext.getDbHelper(), 21);
        // Key 21 matches setCacheKey in loadGodThemes; its payload is a bare JSON array of
        // ThemeData.
        if(!TextUtils.isEmpty(godCache)) {
            Type type = new TypeToken<List<ThemeData>>() {}.getType();
            List<ThemeData> godSource = null;
            try {
                godSource = gson.fromJson(godCache, type);
            } catch(JsonSyntaxException e) {
                e.printStackTrace();
            }

            // Unlike the theme row there is no size check here, so a cached empty array clears the
            // god row.
            if(null != godSource) {
                godThemes.clear();
                godThemes.addAll(godSource);
                godAdapter.notifyDataChanged();
            }
        }

        // 加载精华列表数据
        String hotListCache = ApiCacheCleaner.getCache(appContext.getDbHelper(), 18);
        // This payload is a JSON object whose "data" field holds the work array as text. A missing
        // field makes getString throw JSONException, which is caught and leaves hotList null.
        if(!TextUtils.isEmpty(hotListCache)) {
            ArrayList<SquareHotInfo> hotList = null;
            try {
                JSONObject dataObject = new JSONObject(hotListCache);
                String dataStr = dataObject.getString("data");
                Type type = new TypeToken<ArrayList<SquareHotInfo>>() {}.getType();
                hotList = !TextUtils.isEmpty(dataStr) ? gson.<ArrayList<SquareHotInfo>>fromJson(dataStr, type) : null;
            } catch(JsonSyntaxException e) {
                e.printStackTrace();
            } catch(JSONException e) {
                e.printStackTrace();
            }

            // An empty or unreadable cache leaves hotInfos untouched.
            if(null != hotList && hotList.size() > 0) {
                hotInfos.clear();
                hotInfos.addAll(hotList);
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Fires all four network loads independently; each callback updates only its own part of the
     * screen, in whatever order responses arrive.
     */
    private void loadAll() {
        // 获取广告数据
        loadAdvertise();

        // 获取主题数据
        loadHotThemes();

        // 获取大神数据
        loadGodThemes();

        // 刷新精华列表
        loadHotList(true);
    }

    @Override
    public void a(Activity activity) {
        super.a(activity);
        this.activity = activity;
    }

    @Override
    public void onNetChange() {
        // Reloads only when the network is connected and the views already exist, so a change
        // reported before initViews has run is ignored.
        if((AppUtils.getAppContext((Context) activity).isNetworkConnected()) && (null != rootView) && (null != recyclerView)) {
            loadAll();
        }
    }

    private void registerListeners() {
        gson = new Gson();
        UploadTaskManager tManager = UploadTaskManager.getInstance(r());
        // Registers this fragment with the upload manager.
        tManager.setSquareFragment(this);

        deleteReceiver = new WorkDeletedReceiver();
        IntentFilter filter = new IntentFilter(SQUARE_ACTION);
        // Must be matched by unregisterReceiver in M(); the receiver removes deleted works from
        // the list.
        r().registerReceiver(deleteReceiver, filter);
    }

    /**
     * Example: calls with 0.3, 0.7, then 1 animate 0→0.3, 0.3→0.7 and 0.7→1, and after the last
     * call uploadProgress goes back to 0. A value of 0 or less only hides the bar and leaves the
     * stored start value as it was.
     */
    public void setUploadProgress(double progress) {
        if(progress <= 0) {
            // 隐藏进度条
            uploadProgressLayout.setVisibility(View.GONE);
        } else {
            uploadProgressLayout.setVisibility(View.VISIBLE);
            animateProgress((float) uploadProgress, (float) progress);

            if(progress == 1) {
                // 全部上传完毕
                uploadProgress = 0;
            } else {
                uploadProgress = progress;
            }
        }
    }

    /**
     * 根据进度显示动画
     */
    private void animateProgress(float start, float end) {
        // The animator targets a property named "zhy" on the layout; what changes on screen is the
        // update listener below, which resizes uploadProgressDegree over 1500 ms.
        ObjectAnimator animator = ObjectAnimator
                .ofFloat(uploadProgressLayout, "zhy", start, end)
                .setDuration(1500);
        animator.start();
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = (Float) animation.getAnimatedValue();
                ViewGroup.LayoutParams params = uploadProgressDegree.getLayoutParams();
                // Width shrinks as progress grows: at value 0.3 on a 1080 px wide display the view
                // becomes (1 - 0.3) × 1080 = 756 px, and at 1 it becomes 0.
                params.width = (int) ((1 - value) * AppUtils.getDisplay(appContext).getWidth());
                uploadProgressDegree.setLayoutParams(params);
            }
        });
    }

    private void initViews() {
        LinearLayout l = (LinearLayout) rootView.findViewById(R.id.ll_square_search);
        ViewGroup.LayoutParams lpm = l.getLayoutParams();
        // Search box width is the screen width divided by 1.44, e.g. 1080 / 1.44 = 750 px.
        lpm.width = (int) (displayMetrics.widthPixels / 1.44);
        l.setLayoutParams(lpm);

        // 编辑按钮
        editorView = rootView.findViewById(R.id.iv_square_editor);
        editorView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                goEditor();
            }
        });
        RelativeLayout.LayoutParams editorPm = (RelativeLayout.LayoutParams) editorView.getLayoutParams();
        // Right margin is one twentieth of the screen width, e.g. 54 px on a 1080 px display.
        editorPm.setMargins(0, 0, displayMetrics.widthPixels / 20, 0);
        editorView.setLayoutParams(editorPm);

        swipeRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.swiperefreshlayout);
        swipeRefresh.setProgressBackgroundColorSchemeResource(android.R.color.white);
        swipeRefresh.setColorSchemeResources(R.color.ks_yellow);
        // The spinner starts 100 px above the top and comes to rest 80 dp down, converted to
        // pixels for the current density.
        swipeRefresh.setProgressViewOffset(false, -100, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 80, t().getDisplayMetrics()));
        // RecyclerView
        recyclerView = (XRecyclerView) rootView.findViewById(R.id.xrv_square);
        // XRecyclerView's own pull refresh is off because the SwipeRefreshLayout drives refresh;
        // the list keeps only load-more.
        recyclerView.setPullRefreshEnabled(false);
        StaggeredGridLayoutManager layoutManagerH = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
        // 1 is the value of StaggeredGridLayoutManager.VERTICAL, so this repeats the orientation
        // given to the constructor.
        layoutManagerH.setOrientation(1);
        recyclerView.setLayoutManager(layoutManagerH);

        // search
        searchView = rootView.findViewById(R.id.et_square_search);
        searchView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                goSearch();
            }
        });

        // 广场精华头文件视图
        headerView = LayoutInflater.from(r()).inflate(R.layout.item_square_header_new, null);
        // The decoration is built with space_10 but takes its offsets from space_5, as shown in
        // getItemOffsets.
        int spacing = t().getDimensionPixelSize(R.dimen.space_10);
        recyclerView.addItemDecoration(new SpaceItemDecoration(spacing));
        initHeaderViews(headerView);

        // Header views must be created by initHeaderViews before being added, because the adapters
        // and lists used by the cache and network loads are set up there.
        recyclerView.addHeaderView(headerView);

        hotInfos = new ArrayList<SquareHotInfo>();
        adapter = new SquareHotAdapter(r(), hotInfos);
        adapter.setOnItemClickListener(new SquareHotAdapter.OnItemClickListener() {

            @Override
            public void onItemClick(View itemView, int position) {
                // Remembered so that the result of the detail screen, which arrives later in
                // a(int, int, Intent), can update this same item.
                selectedPosition = position;
                SquareHotInfo item = hotInfos.get(position);
                openDetail(item.getId(), item.getUserid());
            }
        });
        recyclerView.setAdapter(adapter);
        recyclerView.setLoadingListener(new XRecyclerView.LoadingListener() {

            @Override
            public void onRefresh() {
            }

            @Override
            public void onLoadMore() {
                // Appends the next page starting at pageOffset.
                loadHotList(false);
            }
        });
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {
                // pageOffset is reset here and again inside loadHotList(true), so either path
                // alone starts from the first page.
                pageOffset = 0;
                refreshUploadFailedCount();
                loadHotList(true);
            }
        });
    }

    /**
     * 初始化头文件视图控件
     */
    private void initHeaderViews(View headerView) {
        // 广告横幅
        bannerLayout = (FrameLayout) headerView.findViewById(R.id.fl_banner);
        // Advert clicks come back through onAdvertiseClick on this fragment.
        bannerController = new BannerController(q(), bannerLayout);
        bannerController.setOnAdvertiseClickListener(this);

        // 加载更多新秀榜
        headerView.findViewById(R.id.tv_square_hot_more).setOnClickListener(this);

        // 加载大神作品更多
        headerView.findViewById(R.id.tv_square_god_more).setOnClickListener(this);

        // 新秀榜
        hotLayout = (LinearLayout) headerView.findViewById(R.id.ll_square_hot);
        hotThemes = new ArrayList<ThemeData>();
        themeAdapter = new ThemeRowAdapter(r(), t().getDimension(R.dimen.space_4), t().getDimension(R.dimen.space_12), R.layout.item_recycle_theme, hotLayout);
        themeAdapter.setData(hotThemes);
        themeAdapter.setOnItemClickListener(new ThemeRowAdapter.OnItemClickListener() {

            @Override
            public void onItemClick(View view, int pos) {
                ThemeData theme = hotThemes.get(pos);
                // Builds the image address by joining cdnUrl with the theme's thumb path.
                openTheme(theme.id, theme.title, cdnUrl + theme.thumb);
            }
        });

        // 大神
        godLayout = (LinearLayout) headerView.findViewById(R.id.ll_square_god);
        godThemes = new ArrayList<ThemeData>();
        godAdapter = new ThemeRowAdapter(r(), t().getDimension(R.dimen.space_4), t().getDimension(R.dimen.space_12), R.layout.item_recycle_theme, godLayout);
        godAdapter.setData(godThemes);
        godAdapter.setOnItemClickListener(new ThemeRowAdapter.OnItemClickListener() {

            @Override
            public void onItemClick(View view, int pos) {
                ThemeData user = godThemes.get(pos);
                // The god row passes the item's userid and nickname rather than a theme id.
                openGodWork(user.userid, user.nickname);
            }
        });

        // 上传失败图标
        uploadFailedLayout = (LinearLayout) headerView.findViewById(R.id.ll_square_upload_failed);
        uploadFailedLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                Intent intent = new Intent(appContext, UploadFailedActivity.class);
                // REQUEST_REFRESH makes a RESULT_OK return recount failed uploads.
                a(intent, REQUEST_REFRESH);
            }
        });

        uploadFailedCount = (TextView) headerView.findViewById(R.id.tv_square_upload_failed_count);
        // Both the badge and the progress bar start hidden; refreshUploadFailedCount and
        // setUploadProgress show them when there is something to show.
        uploadFailedLayout.setVisibility(View.GONE);

        // 进度条相关
        uploadProgressLayout = (FrameLayout) headerView.findViewById(R.id.fl_square_upload_progress);
        uploadProgressLayout.setVisibility(View.GONE);
        uploadProgressDegree = headerView.findViewById(R.id.square_upload_progress_degree);
    }

    @Override
    public void a(int requestCode, int resultCode, Intent data) {
        super.a(requestCode, resultCode, data);
        // Any result other than RESULT_OK is ignored, whatever the request code.
        if(Activity.RESULT_OK == resultCode) {
            switch(requestCode) {
                case REQUEST_REFRESH:
                    refreshUploadFailedCount();
                    break;
                case REQUEST_DETAIL:

                    // 更新数据
                    int commentCount = data.getIntExtra("comment_count", 0);
                    // Missing extras default to 0, which would set that count to 0 on the item.
                    int shareCount = data.getIntExtra("share_count", 0);
                    int praise = data.getIntExtra("favor_count", 0);
                    updateHotInfo(selectedPosition, commentCount, shareCount, praise);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * 更新作品的评论、分享和点赞数
     */
    private void updateHotInfo(int position, int commentCount, int shareCount, int praise) {
        // position is an index into hotInfos as it was when the item was tapped.
        SquareHotInfo info = hotInfos.get(position);
        info.setComment_num(commentCount);
        info.setShare_count(shareCount);
        info.setPraise(praise);
        adapter.notifyDataSetChanged();
    }

    /**
     * 查看作品详情
     * 
     * @param workId 作品id
     * @param ownerId 作者id
     */
    private void openDetail(int workId, int ownerId) {
        Intent intent = new Intent(r(), SquareDetailNewActivity.class);
        intent.putExtra("id", workId);
        intent.putExtra("authorId", ownerId);
        // Tagged REQUEST_DETAIL so that the returned counts are written back through
        // updateHotInfo.
        a(intent, REQUEST_DETAIL);
    }

    /**
     * 移除作品数据
     * 
     * @param workId 作品id
     */
    public void removeHotInfo(int workId) {
        SquareHotInfo info = null;
        // Stops at the first work with a matching id; an id that is not in the list changes
        // nothing.
        for(SquareHotInfo resultsInfo : hotInfos) {
            if(resultsInfo.getId() == workId) {
                info = resultsInfo;
                break;
            }
        }
        if(null != info) {
            hotInfos.remove(info);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * 打开主题作品界面
     */
    private void openTheme(int themeId, String name, String image) {
        Intent intent = new Intent(appContext, SquareThemeActivity.class);
        intent.putExtra("id", themeId);
        intent.putExtra("name", name);
        intent.putExtra("image", image);
        // The god work screen also uses REQUEST_THEME, so neither result is acted on.
        a(intent, REQUEST_THEME);
    }

    /**
     * 打开大神作品界面
     */
    private void openGodWork(int godId, String godName) {
        Intent intent = new Intent(appContext, SquareGodWorkActivity.class);
        intent.putExtra("id", godId);
        intent.putExtra("name", godName);
        a(intent, REQUEST_THEME);
    }

    /**
     * 打开精华搜索
     */
    @OnClick(R.id.et_square_search)
    void goSearch() {
        Intent searchIntent = new Intent(r(), SquareSearchMainActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("searchContent", "1");
        searchIntent.putExtras(bundle);
        // Request code 0 equals REQUEST_REFRESH, so a RESULT_OK return from search also recounts
        // failed uploads.
        a(searchIntent, 0);
    }

    /**
     * 打开模板列表
     */
    @OnClick(R.id.iv_square_editor)
    void goEditor() {
        Intent intentTheme = new Intent(r(), TemplateListActivity.class);
        intentTheme.putExtra("type", 1);
        // Called without a request code, so no result from the template list is handled here.
        a(intentTheme);
    }

    /**
     * 更新失败数量
     */
    public void refreshUploadFailedCount() {
        // The database query runs in doInBackground and the badge is updated in onPostExecute on
        // the UI thread.
        new AsyncTask<Void, Void, List<SquareNewstInfo>>() {

            @Override
            protected void onPostExecute(List<SquareNewstInfo> result) {
                super.onPostExecute(result);
                // A null or empty list hides the badge and resets its text to "0"; otherwise the
                // text shows the count, e.g. "3" for three failed works.
                if((null == result) || (0 == result.size())) {
                    // 隐藏失败图标
                    uploadFailedLayout.setVisibility(View.GONE);
                    uploadFailedCount.setText("0");
                } else {
                    // 显示失败图标
                    uploadFailedLayout.setVisibility(View.VISIBLE);
                    uploadFailedCount.setText("" + result.size());
                }
            }

            @Override
            protected List<SquareNewstInfo> doInBackground(Void... params) {
                int userId = appContext.getUserId();
                // Failed works are looked up for the current user id only.
                List<SquareNewstInfo> failedWorksNewst = appContext.getDbHelper().getFailedSquareWorks(userId);
                return failedWorksNewst;
            }
        }.execute();
    }

    /**
     * 广告
     */
    public void loadAdvertise() {
        // Same lazy creation as in loadCachedData, since either method may run first.
        if(null == advertiseController) {
            advertiseController = new AdvertiseLoader(q());
        }
        advertiseController.load(new AdvertiseLoader.LoadListener() {

            @Override
            public void onLoaded(List<SquareAdvertise> mDatas) {
                // Fresh adverts replace the cached ones shown by loadCachedData; onFailed leaves
                // the banner as it is.
                bannerController.setAdvertises(mDatas);
            }

            @Override
            public void onFailed() {

            }
        });
    }

    @Override
    public void j() {
        super.j();
        // Releases ButterKnife bindings for this fragment.
        ButterKnife.unbind(this);

    }

    @Override
    public void K() {
        super.K();
    }

    @Override
    public void L() {
        super.L();
    }

    @Override
    public void M() {
        super.M();
        // Undoes the two registrations made in a(Bundle) and registerListeners.
        NetBroadcastReceiver.getHandlers().remove(this);
        r().unregisterReceiver(deleteReceiver);
    }

    @Override
    public View getTopView() {
        return null;
    }

    @Override
    public void onClick(View v) {
        // Only the two "more" links in the header use this listener; any other id falls through to
        // default.
        switch(v.getId()) {
            case R.id.tv_square_hot_more:
                openAllThemes();
                break;
            case R.id.tv_square_god_more:
                openAllGods();
                break;
            default:
                break;
        }
    }

    /**
     * 加载主题
     */
    private void loadHotThemes() {
        // Asks for the home-page theme list from start 0 for the current user.
        int id = ((AppContext) r().getApplicationContext()).getUserId();
        JsonRequest request = new JsonRequest(appContext, SquareTheme.class, new JsonRequest.AdLoadCallback() {

            @Override
            public void onResult(Object object) {
                if(null != object) {
                    SquareTheme hotData = (SquareTheme) object;
                    if(null != hotData) {
                        // As with the cache, only a non-empty list replaces the row and updates
                        // cdnUrl.
                        if(null != hotData.data && hotData.data.size() > 0) {
                            // 填充数据
                            hotThemes.clear();
                            hotThemes.addAll(hotData.data);
                            themeAdapter.setCdn(hotData.cdn);
                            themeAdapter.notifyDataChanged();
                            cdnUrl = hotData.cdn;
                        }
                    }
                }
            }
        });
        request.setUrl(ApiUrls2.SQUARE_THEME_LIST);
        request.addParam("userid", id);
        request.addParam("home", 1);
        request.addParam("start", 0);
        // Key 20 is read back by loadCachedData the next time the fragment is created.
        request.setCacheKey(20);
        request.execute();
    }

    /**
     * 加载大神
     */
    private void loadGodThemes() {
        int id = AppUtils.getAppContext((Context) r()).getUserId();
        Type type = new TypeToken<List<ThemeData>>() {}.getType();
        JsonRequest request = new JsonRequest(appContext, type, new JsonRequest.AdLoadCallback() {

            @SuppressWarnings("unchecked")
            @Override
            public void onResult(Object object) {
                // Any non-null list, even an empty one, replaces the god row.
                if(null != object) {
                    List<ThemeData> result = (List<ThemeData>) object;
                    godThemes.clear();
                    godThemes.addAll(result);
                    godAdapter.notifyDataChanged();
                }
            }
        });
        request.setUrl(ApiUrls2.SQUARE_GOD_LIST);
        request.addParam("userid", id);
        request.addParam("home", 1);
        // Key 21 is read back by loadCachedData.
        request.setCacheKey(21);
        request.execute();
    }

    /**
     * 刷新精华列表
     */
    public void loadHotList(final boolean refresh) {
        // This local appContext takes precedence over the field for the rest of the method.
        AppContext appContext = AppUtils.getAppContext((Context) r());
        if(null != appContext) {
            int userId = appContext.getUserId();
            if(refresh) {
                pageOffset = 0;
            }
            SquareHotListRequest loader = new SquareHotListRequest(appContext, userId, pageOffset);
            loader.setTag("FragmentSquareHot");
            loader.setCallback(new ApiRequest.ApiCallback() {

                @SuppressWarnings("unchecked")
                @Override
                public void onSuccess(Object object, Map<String, Object> params, Map<String, File> files) {
                    Map<String, Object> list = (Map<String, Object>) object;
                    // A positive "end" becomes the next offset, e.g. end 20 makes the next
                    // load-more request start at 20; 0 or less leaves the offset as it was.
                    if((Integer) list.get("end") > 0) {
                        pageOffset = (Integer) list.get("end");
                    }
                    ArrayList<SquareHotInfo> result = (ArrayList<SquareHotInfo>) list.get("list");
                    // An empty page changes nothing, so a refresh that returns no works keeps the
                    // old list on screen.
                    if(null != result && result.size() > 0) {
                        // 将新获取到的结果放置到集合中
                        if(refresh) {
                            hotInfos.clear();
                        }
                        hotInfos.addAll(result);
                        adapter.notifyDataSetChanged();
                    }
                    // Every callback path stops the matching indicator: the swipe spinner for a
                    // refresh and the load-more footer otherwise.
                    if(refresh) {
                        swipeRefresh.setRefreshing(false);
                    } else {
                        recyclerView.loadMoreComplete();
                    }
                }

                @Override
                public void onError(RequestError e, Map<String, Object> params, Map<String, File> files) {
                    if(refresh) {
                        swipeRefresh.setRefreshing(false);
                    } else {
                        recyclerView.loadMoreComplete();
                    }
                }

                @Override
                public void onFailure(ApiError e, Map<String, Object> params, Map<String, File> files) {
                    if(refresh) {
                        swipeRefresh.setRefreshing(false);
                    } else {
                        recyclerView.loadMoreComplete();
                    }
                }

                @Override
                public void onStart() {
                }
            });
            loader.execute();
        }
    }

    private void openAllThemes() {
        Intent intentTheme = new Intent(r(), SquareAllThemeActivity.class);
        intentTheme.putExtra("type", 2);
        a(intentTheme);
    }

    private void openAllGods() {
        Intent intent = new Intent(r(), SquareAllGodActivity.class);
        a(intent);
    }

    @Override
    public void onAdvertiseClick(SquareAdvertise advertise, int position) {
        // The position value picks the target: 0 opens a theme, 1 a god work list, 2 a work detail
        // with author id 0, and 3 a web page.
        switch(position) {
            case 0:
                // Integer.parseInt throws NumberFormatException if man_id is not a decimal
                // integer.
                openTheme(Integer.parseInt(advertise.getMan_id()), advertise.getTitle(), advertise.getThumb());
                break;
            case 1:
                openGodWork(Integer.parseInt(advertise.getMan_id()), advertise.getTitle());
                break;
            case 2:
                openDetail(Integer.parseInt(advertise.getMan_id()), 0);
                break;
            case 3:
                // For this case man_id is used directly as the page address.
                openWebView(advertise.getMan_id());
                break;
            default:
                break;
        }
    }

    /**
     * 展示网页界面
     */
    private void openWebView(String url) {
        Intent intent = new Intent(r(), AdvertiseWebActivity.class);
        intent.putExtra("url", url);
        // Started through AppUtils.startActivity rather than a(...), so no result comes back to
        // this fragment.
        AppUtils.startActivity(r(), AdvertiseWebActivity.class, intent);
    }

    /**
     * 作品删除广播接收器
     */
    private class WorkDeletedReceiver extends BroadCast {
        @Override
        public void onReceive(Context context, Intent intent) {
            super.onReceive(context, intent);
            // A broadcast without "del_work_id" looks for id 0 and normally removes nothing.
            int workId = intent.getIntExtra("del_work_id", 0);
            removeHotInfo(workId);
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Returning true consumes every touch that reaches the root view, so it is not passed on
        // to views behind the fragment.
        return true;
    }

    /**
     * recyclerview 分割
     */
    public class SpaceItemDecoration extends RecyclerView.ItemDecoration {

        private int spanCount = 2;

        private int spacing;

        public SpaceItemDecoration(int spacing) {
            this.spacing = spacing;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            // The offset is read from resources on each call.
            int left = (int) appContext.getResources().getDimension(R.dimen.space_5);
            // Views for which parent.getChildAdapterPosition returns 0 or 1 get negative left and right offsets of
            // space_5, widening them past the normal item bounds. All other views keep zero
            // offsets.
            if(parent.getChildAdapterPosition(view) <= 1) {
                outRect.set(-left, 0, -left, 0);
            }
        }
    }
}
