/*
 * Shows the detail screen for one novel, whose book id arrives as an intent extra, with a two-page
 * pager for the content and comment fragments under a collapsing app bar. On creation it loads the
 * book detail and the chapter list independently. Each load reads the keyed local cache first,
 * using type 3 for the detail and type 4 for the chapters. On a miss it goes to the network and
 * writes the raw reply back to the cache. A separate request fetches only the comment total. The
 * chapter list and the saved read history together decide which chapter the read button names and
 * which chapter the reader receives. Collect toggling sends add or delete requests, guarded by a
 * requesting flag, and mirrors each success in the local collect record and the book's download
 * directory.
 */
package cn.qualelor.cartoon.ui.novel;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.qualelor.cartoon.ActivityStack;
import cn.qualelor.cartoon.AppConstants;
import cn.qualelor.cartoon.AppContext;
import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.api.CacheManager;
import cn.qualelor.cartoon.api2.ApiEndpoints;
import cn.qualelor.cartoon.bean.GetScoreInfo;
import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.common.FileUtils;
import cn.qualelor.cartoon.common.StringUtils;
import cn.qualelor.cartoon.http.HttpManager;
import cn.qualelor.cartoon.http.HttpRequest;
import cn.qualelor.cartoon.http.HttpRequest2;
import cn.qualelor.cartoon.qcRead.ReadActivity;
import cn.qualelor.cartoon.qcbean.BaseBean;
import cn.qualelor.cartoon.qcbean.BookHistoryBean;
import cn.qualelor.cartoon.qcbean.ChapterInfo;
import cn.qualelor.cartoon.qcbean.NovelAddCollect;
import cn.qualelor.cartoon.qcbean.NovelDeleteCollect;
import cn.qualelor.cartoon.qcbean.NovelDetailInfo;
import cn.qualelor.cartoon.qcbean.NovelInfo;
import cn.qualelor.cartoon.qcdownload.QcDownloadActivity;
import cn.qualelor.cartoon.ui.base.BaseActivity;
import cn.qualelor.cartoon.ui.base.BaseFragment;
import cn.qualelor.cartoon.ui.collect.CollectManager2;
import cn.qualelor.cartoon.ui.login.LoginUI;
import cn.qualelor.cartoon.umeng.ShareContent;
import cn.qualelor.cartoon.umeng.ShareContentFactory;
import cn.qualelor.cartoon.util2.LockType;
import cn.qualelor.cartoon.widget.ShareDialog;

import com.netlib.http.core.RequestBuilder;
import com.netlib.http.core.RequestCallback;
import com.netlib.http.core.HttpResponse;
import com.netlib.http.core.RequestError;
import com.netlib.http.core.RequestQueue;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;

import java.io.File;
import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 小说详情页面
 *
 */
public class NovelNewDetailActivity extends BaseActivity implements View.OnClickListener {
    private SimpleDraweeView coverView;
    private TextView shareText;
    private TextView downloadText;
    private TextView nameText;
    private TextView contentText;
    private TextView commentText;
    private TextView titleText;
    private TextView commentNumText;
    private ImageView backIcon;
    private View dividerView;

    private AppBarLayout appBarLayout;
    private ViewPager viewPager;
    private ImageView indicatorView;
    private CheckedTextView collectButton;
    private CheckedTextView readButton;

    private DetailPagerAdapter pagerAdapter;
    private NovelContentFragment detailFragment;
    /**
     * Holds the page-1 NovelCommentFragment; PageFactory creates it on first use and returns the
     * same instance afterwards.
     */
    private NovelCommentFragment catalogueFragment;

    /**
     * Although it comes from getImageManager, it is used here as a string cache keyed by the
     * numeric book id. Type 3 holds the detail JSON and type 4 holds the chapter list JSON.
     */
    private CacheManager apiCache;
    private AppContext appContext;

    /** 小说的ID */
    private String bookId;
    /**
     * Stays null until bindDetail receives a wrapper with data, from either the cache or the
     * network. Share, download and startReading read it.
     */
    public NovelDetailInfo detail;

    /**
     * Read history for this book and user, looked up again on every resume. Its cid chooses the
     * chapter and its mindex the page passed to the reader.
     */
    private BookHistoryBean history;


    /** 是否正在请求 */
    private boolean requesting;
    /** 是否是收藏 */
    private  boolean collected = false;
    /** 已加载完成的数据数 */
    private int loadCount;

    /** 当前选择的Tab */
    private int selectedTab = -1;
    /** 缓存Tab */
    private View[] tabViews = new View[2];
    /**
     * Index 0 is the content tab and index 1 the comment tab. tabViews uses the same indices, and
     * both arrays are filled in initViews.
     */
    private TextView[] tabTexts = new TextView[2];

    /**
     * Null until parseChapters runs. The read button label, startReading and the database save all
     * depend on it.
     */
    private ArrayList<ChapterInfo> chapters;
    /**
     * Chapter passed to the reader. It is set from the history match when one exists, and
     * otherwise falls back to the first chapter.
     */
    private ChapterInfo currentChapter;

    /** 分享弹出框 */
    private ShareDialog shareDialog;

    /**
     * Updated only by tab taps. Swiping between pages goes through selectTab and leaves this value
     * unchanged.
     */
    private int currentTab = 0;


    public static final String TAG = "NovelNewDetailActivity";

    /**
     * Intent extra key for the book id string. Several methods pass that value to
     * Integer.parseInt, so it must hold a decimal integer.
     */
    public static final String BOOK_ID = "bookid";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_novel_new_detail);
        initViews();
    }

    private void initViews() {
        // The shared app context loads its GIF drawables only once. After the first load, mReady
        // makes later detail screens skip the load.
        appContext = AppUtils.getAppContext(this);
        if (!appContext.mReady) {
            appContext.loadGifDrawables();
            appContext.mReady = true;
        }
        bookId = getIntent().getStringExtra(BOOK_ID);
        apiCache = appContext.getImageManager();

        appBarLayout = (AppBarLayout) findViewById(R.id.appbar);
        backIcon = (ImageView) findViewById(R.id.cartoon_title_back_iv);
        titleText = (TextView) findViewById(R.id.cartoon_title_tv);
        shareText = (TextView) findViewById(R.id.cartoon_title_share_tv);
        downloadText = (TextView) findViewById(R.id.cartoon_title_download_iv);
        nameText = (TextView) findViewById(R.id.cartoon_name_tv);
        coverView = (SimpleDraweeView) findViewById(R.id.strip_man_cover);
        commentNumText= (TextView) findViewById(R.id.comment_num_txt);
        contentText = (TextView) findViewById(R.id.content_layout);
        commentText = (TextView) findViewById(R.id.comment_layout);
        indicatorView = (ImageView) findViewById(R.id.imgTransTab);
        viewPager = (ViewPager) findViewById(R.id.view_pager);

        dividerView = findViewById(R.id.cartoon_line_1);
        shareText.setTextColor(getResources().getColor(R.color.novel_tab_blue));
        downloadText.setTextColor(getResources().getColor(R.color.novel_tab_blue));
        shareText.setText(R.string.frame_title_question_share);
        downloadText.setText(R.string.bookselfTitle_DownLoad);


        backIcon.setOnClickListener(this);
        shareText.setOnClickListener(this);
        downloadText.setOnClickListener(this);

        collectButton = (CheckedTextView) findViewById(R.id.collect_btn);
        readButton = (CheckedTextView) findViewById(R.id.read_btn);
        readButton.setBackgroundColor(getResources().getColor(R.color.novel_tab_blue));
        readButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startReading();
            }
        });

        collectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleCollect();
            }
        });
        // With two pages and an offscreen limit of 2, both fragments stay alive while the user
        // switches tabs.
        pagerAdapter = new DetailPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        viewPager.setOffscreenPageLimit(2);

        // Swiping to a page calls selectTab, so the indicator and tab colours follow the swipe
        // just as they do for taps.
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                pagerAdapter.getCurrentFragment();
            }

            @Override
            public void onPageSelected(int position) {
                selectTab(position, true);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        appBarLayout.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener(){

            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int offset) {
                // The offset is 0 when the app bar is fully expanded and grows negative as it
                // collapses. Within 88 pixels the title fades in proportionally, for example
                // offset -44 gives alpha 44/88 = 0.5, and the divider stays hidden. At -88 or
                // beyond, both are forced to full opacity, and the value checks skip redundant
                // setAlpha calls.
                if(offset>-88) {
                    float alpha = Math.abs(offset)/88.0f;
                    titleText.setAlpha(alpha);
                    dividerView.setAlpha(0f);
                }else{
                    if(titleText.getAlpha()<1.0f){
                        titleText.setAlpha(1.0f);
                    }

                    if(dividerView.getAlpha()<1.0f){
                        dividerView.setAlpha(1.0f);
                    }

                }
            }
        });


        RelativeLayout relayout_chapter = (RelativeLayout) findViewById(R.id.chapter_relayout);
        RelativeLayout relayout_comment = (RelativeLayout) findViewById(R.id.comment_relayout);

        // Both the tab text and its surrounding layout select the same page, so a tap anywhere on
        // the tab works.
        tabTexts[0] = contentText;
        tabViews[0] = relayout_chapter;
        contentText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectTab(0, true);
                currentTab = 0;
            }
        });
        relayout_chapter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectTab(0, true);
                currentTab = 0;
            }
        });
        tabTexts[1] = commentText;
        tabViews[1] = relayout_comment;
        /** 评论点击 */
        commentText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectTab(1, true);
                currentTab = 1;

            }
        });

        relayout_comment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectTab(1, true);
                currentTab = 1;
            }
        });


        // The queue must exist before loadChapters runs, because its network path adds a request
        // to this queue. The three loads do not wait on one another.
        loader = new RequestQueue(this);
        loadDetail();
        loadCommentCount(bookId, 0);
        loadChapters();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, including when the reader closes, so the button label follows the
        // newest saved history.
        refreshReadButton();
    }

    private void refreshReadButton(){
        // A null result means no saved position exists for this book and user, and the button
        // falls back to the first-chapter label.
        history = appContext.getApiClient().getReadHistory(Integer.parseInt(bookId), appContext.getUserId());
        if(history!=null){
            if(chapters!=null){
                int cid = history.getCid();
                int i=0;
                // Scans for the chapter whose cid equals the history cid. With cids 11, 12 and 13
                // and a history cid of 12, the loop stops at i = 1 and the label names the second
                // chapter.
                for(i=0; i<chapters.size();i++){
                    if(chapters.get(i).getCid()==cid){
                        currentChapter = chapters.get(i);
                        break;
                    }
                }
                // 未找到阅读记录对应的章节时显示第一章
                if(i>=chapters.size()){
                    // No chapter matched, so the loop left i equal to the list size. Resetting it
                    // to 0 makes the label name the first chapter.
                    i = 0;
                }

                String chapterName = "";
                // Guards the empty-list case, where index 0 does not exist; the label then ends
                // with an empty name.
                if(i<chapters.size()){
                    chapterName = chapters.get(i).getName();
                }
                readButton.setText("续看"+chapterName);
            }else{
                resetReadButton();
            }

        }else{
            resetReadButton();

        }
    }
    /**
     * Falls back to the first chapter only when the list has entries. With a null or empty list,
     * currentChapter keeps whatever it held.
     */
    private void resetReadButton(){
        if(chapters!=null && !chapters.isEmpty()) {
            currentChapter = chapters.get(0);
        }
        readButton.setText(R.string.novel_begin_read);
    }

    /**
     * 获取评论数量
     *
     * @param bookId
     * @param commentId
     */
        public void loadCommentCount(String bookId, int commentId) {
            // Requests the first comment page (start 0) only to read the total count passed to
            // onResult. Anonymous users send userid 0, and commentid is sent as 0 here.
            Map<String, Object> paras = new HashMap<String, Object>();
            paras.put("ui", "NovelDetailActivity");
            paras.put("ui_id", "NovelDetailActivity");
            paras.put("bid", bookId);
            paras.put("userid", appContext.isUserLogged() ? appContext.getUserId() : 0);
            paras.put("start", 0);
            paras.put("type", 0);
            paras.put("commentid", 0);
            new HttpRequest(HttpManager.getInstance(this)
                    .getRequestQueue(), this, ApiEndpoints.commentUrl, paras, null,
                    false, new HttpRequest.ResponseListener() {

                @Override
                public void onFailure(HttpResponse response) {
                }

                @Override
                public void onError(RequestError error) {
                }

                @Override
                public void onResult(Object object, int result, int errorCode,
                                               int currentState, int total) {
                    ArrayList<?> commentLst = (ArrayList<?>) object;
                    // A result of 0 means success. The failure and error callbacks leave the count
                    // text as it was.
                    if (result == 0) {
                        showCommentCount(total);
                    }
                }

            });

    }

    /**
     * Counts up to 9999 are printed as they are. Larger counts are shown in units of ten thousand
     * with one decimal, rounded half up, plus the suffix. For example, 12345 becomes 1.2345, then
     * 1.2; 15500 becomes 1.55, then 1.6; 10000 gives 1.0.
     */
    private String formatCount(int count){
        String result = "";
        if (count>9999 ){
            // Building the BigDecimal from the float's string form gives it the short decimal
            // text, such as 1.55, rather than the float's exact binary value, so half-up rounding
            // behaves as expected.
            String tenThousands = String.valueOf((float)count/(float)10000);
            BigDecimal b = new BigDecimal(tenThousands);
            float rounded = b.setScale(1,BigDecimal.ROUND_HALF_UP).floatValue();//保留1位小数并四舍五入.
            result =String.valueOf(rounded)+"万";

        }else {

            result = String.valueOf(count);
        }
        return result;
    }
    /**
     * 显示评论的数量
     *
     * @param count
     */
    private void showCommentCount(int count) {
        String num = formatCount(count);
        // The count can arrive at any time after the request, so the view is checked before its
        // text is set.
        if (commentNumText != null) {
            commentNumText.setText(num);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Tab views have no size before layout, so the indicator is first placed when the window
        // gains focus. This happens only while no tab has been selected yet (selectedTab is -1);
        // later focus changes skip it.
        if (hasFocus && selectedTab == -1) {
            updateTabIndicator(0);
        }
    }

    /**
     * 直接更新指示器位置(无监听）
     *
     * @param index
     */
    protected void updateTabIndicator(int index) {
        // Places the indicator without relying on a previous selection. The target is the tab's
        // horizontal centre minus half the indicator's width. For example, a tab with left 0 and
        // width 200 and an indicator 40 wide gives 0 + 100 - 20 = 80.
        View tabButton = tabViews[index];
        TextView tabText = tabTexts[index];

            int x = tabButton.getLeft() + tabButton.getWidth() / 2 - indicatorView.getWidth() / 2;
            int startX = indicatorView.getLeft();
            TranslateAnimation tanim = new TranslateAnimation(startX, x, 0, 0);
            tanim.setDuration(100);
            // The animation does not move the view's layout position, so setFillAfter keeps the
            // indicator drawn at the end point afterwards.
            tanim.setFillAfter(true);

            indicatorView.startAnimation(tanim);
            // Recording the tab here is what enables moveIndicatorTo, which does nothing while
            // selectedTab is -1.
            selectedTab = index;

        // On the content tab the comment count badge is grey and the content label is highlighted.
        // On the comment tab the badge turns blue and the highlight moves to the comment label.
        if(index==0){
            commentNumText.setBackgroundResource(R.drawable.comment_num_gray_bg);
            commentNumText.setTextColor(getResources().getColor(R.color.to_top_color));
            tabTexts[0].setTextColor(getResources().getColor(R.color.update_txt_color));
            tabTexts[1].setTextColor(getResources().getColor(R.color.nomal_txt_color));

        }else {
            commentNumText.setBackgroundResource(R.drawable.comment_num_bg_blue);
            commentNumText.setTextColor(getResources().getColor(R.color.novel_tab_blue));
            tabTexts[0].setTextColor(getResources().getColor(R.color.nomal_txt_color));
            tabTexts[1].setTextColor(getResources().getColor(R.color.update_txt_color));
        }
    }

    /**
     * Animates the indicator before changing the page. When a tap changes the page, onPageSelected
     * calls this method again with the same index. On that second pass the animation starts and
     * ends at the same tab.
     */
    private void selectTab(int index, boolean scroll) {
        moveIndicatorTo(index);
        viewPager.setCurrentItem(index);
    }


    private void moveIndicatorTo(int index) {
        // Unlike updateTabIndicator, this animates from the centre of the previously selected tab,
        // so it needs a first placement to have set selectedTab.
        View tabButton = tabViews[index];

            if (selectedTab != -1) {
                View oldTabView = tabViews[selectedTab];
                int fromX = oldTabView.getLeft()
                        + oldTabView.getWidth()
                        / 2 - indicatorView.getWidth()
                        / 2;
                int toX = tabButton.getLeft()
                        + tabButton.getWidth()
                        / 2 - indicatorView.getWidth()
                        / 2;
                TranslateAnimation tanim = new TranslateAnimation(fromX,
                        toX, 0, 0);
                tanim.setDuration(100);
                tanim.setFillAfter(true);

                indicatorView.startAnimation(tanim);
                if(index==0){
                    commentNumText.setBackgroundResource(R.drawable.comment_num_gray_bg);
                    commentNumText.setTextColor(getResources().getColor(R.color.to_top_color));

                    tabTexts[0].setTextColor(getResources().getColor(R.color.update_txt_color));
                    tabTexts[1].setTextColor(getResources().getColor(R.color.nomal_txt_color));


                }else {
                    commentNumText.setBackgroundResource(R.drawable.comment_num_bg_blue);
                    commentNumText.setTextColor(getResources().getColor(R.color.novel_tab_blue));

                    tabTexts[0].setTextColor(getResources().getColor(R.color.nomal_txt_color));
                    tabTexts[1].setTextColor(getResources().getColor(R.color.update_txt_color));
                }
                selectedTab = index;
            }

    }

    /**
     * Handles only the three title-bar views registered with this listener. The read, collect and
     * tab views use their own anonymous listeners.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.cartoon_title_back_iv:
                goBack();
                break;

            case R.id.cartoon_title_share_tv:
                showShareDialog();
                break;

            case R.id.cartoon_title_download_iv:
                startDownload();
                break;

        }
    }


    private void goBack() {
        // Passes this class to the shared ActivityStack rather than calling finish() on this
        // instance.
        ActivityStack.getInstance().finishActivity(NovelNewDetailActivity.class);
    }
    private void showShareDialog() {
        // The share content is rebuilt from the current detail each time the dialog opens. The
        // dialog and its listener are created once and then reused.
        ShareContent shareContent = ShareContentFactory.create(detail,this);
        if (shareDialog == null) {
            shareDialog = new ShareDialog(this, new ShareAction(this));
           shareDialog.setOnShareListener(new UMShareListener() {

                @Override
                public void onStart(SHARE_MEDIA share_media) {
                }

                @Override
                public void onResult(SHARE_MEDIA media) {
                    AppUtils.showToast(NovelNewDetailActivity.this, "分享成功");
                    // Only a completed share is reported to the server, using the platform enum's
                    // string form.
                    reportShare(media.toString());
                }

                @Override
                public void onError(SHARE_MEDIA share_media, Throwable throwable) {
                    AppUtils.showToast(NovelNewDetailActivity.this, "分享失败");
                }

                @Override
                public void onCancel(SHARE_MEDIA share_media) {
                    AppUtils.showToast(NovelNewDetailActivity.this, "取消分享");

                }
            });
        }

        shareDialog.setUmengContent(shareContent);
        shareDialog.show();

    }


    /**
     * Anonymous users are skipped. The silent POST reports the share. When the reply's data object
     * contains get_score, that block is parsed, shown as a score tip, and its level id is pushed
     * to the app context. Replies without these keys do nothing, and malformed JSON is only
     * logged.
     */
    private void reportShare(String share_platform){
        if(AppUtils.getAppContext(this).isUserLogged()){
            int userid = AppUtils.getAppContext(this).getUserId();

            HttpRequest2 shareRequest = new HttpRequest2(this, null, new HttpRequest2.SuccessCallback() {
                @Override
                public void onSuccess(Object o) {
                    String data = (String) o;

                    try {
                        JSONObject body = new JSONObject(data);
                        if (body.has("data")) {
                            JSONObject dataObject = body.getJSONObject("data");
                            if (dataObject.has("get_score")) {
                                JSONObject jsonObject = dataObject.getJSONObject("get_score");
                                GetScoreInfo getScoreInfo = new GetScoreInfo();
                                getScoreInfo.parseJson(jsonObject);
                                AppUtils.showScoreTip(getScoreInfo, 0, mThis);
                                appContext.updateVipLevel(getScoreInfo.getExp_lv_id());
                            }
                        }
                    }catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
            shareRequest.setUrl(ApiEndpoints.shareSuccessUrl);
            shareRequest.setPost(true);
            shareRequest.addParam("userid", userid);
            shareRequest.addParam("bid", bookId);
            shareRequest.addParam("platform", share_platform);
            shareRequest.setSilent(true);
            shareRequest.execute();



        }


    }

    private void startDownload(){

        // Anonymous users are sent to login instead. Logged-in users always get the id extra,
        // while name and thumb are added only once detail has loaded.
        if (!appContext.isUserLogged()) {
            AppUtils.startActivity(mThis, LoginUI.class);
        }else{
            Intent intent =new Intent(mThis, QcDownloadActivity.class);
            intent.putExtra("id",bookId);
            if(detail!=null) {
                intent.putExtra("name", detail.getTitle());
                intent.putExtra("thumb", detail.getThumb());
            }
            // The download screen is started for a result, tagged with REQUEST_DOWNLOAD.
            startActivityForResult(intent, REQUEST_DOWNLOAD);
        }

    }

    /**
     * Keeps the collected flag and the button's checked state, label and colour in step with each
     * other.
     */
    protected void updateCollectState(boolean isCollected) {
        this.collected = isCollected;
        if (collectButton != null) {
            collectButton.setChecked(isCollected);
            if (isCollected) {// 根据状态显示文字颜色
                collectButton.setText(getResources().getString(R.string.del_collect));
                collectButton.setTextColor(
                        getResources().getColor(R.color.edit_textview_color));
            } else {
                collectButton.setText(getResources().getString(R.string.add_collect_2));
                collectButton.setTextColor(
                        getResources().getColor(R.color.update_txt_color));
            }
            // Clearing requesting here re-enables toggleCollect after any add or delete reply,
            // whether it succeeded or failed. This only happens when the button exists.
            requesting = false;
        }
    }


    private void loadDetail() {
        // Reads the cached detail JSON (type 3) off the main thread. A hit binds it and takes the
        // collect state from the local record; an empty or missing entry goes to the network.
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... voids) {

                return apiCache.getCache(Integer.parseInt(bookId), 3);
            }

            @Override
            protected void onPostExecute(String s) {
                if (!TextUtils.isEmpty(s)) {
                    loadCount++;
                    NovelInfo comicDetailInfo = new Gson().fromJson(s, NovelInfo.class);
                    // Cached data is bound with isNet false, so the collect button follows
                    // refreshCollectState rather than a flag stored in the cached reply.
                    if (comicDetailInfo != null) {
                        bindDetail(comicDetailInfo, false);
                    }
                    refreshCollectState();
                } else {
                    loadDetailFromNetwork();
                }
            }
        }.execute();
    }

    private void loadDetailFromNetwork() {
        int uid = AppUtils.getAppContext(this).getUserId();
        // When checkNetworkAndTip returns true, no request is sent and the screen keeps its
        // unfilled views.
        if (appContext.checkNetworkAndTip()) {
        } else {
            HttpRequest2 hr = new HttpRequest2(NovelNewDetailActivity.this, NovelInfo.class, new HttpRequest2.SuccessCallback() {
                @Override
                public void onSuccess(Object o) {
                    NovelInfo comicDetailInfo = (NovelInfo) o;
                    if (comicDetailInfo != null) {
                        bindDetail(comicDetailInfo, true);
                    }
                }
            });
            hr.setOnDataListener(new HttpRequest2.OnDataListener() {
                @Override
                public void onData(String o) {
                    // Caches the raw reply text, not the parsed object, under type 3 for this
                    // book. The next visit can then bind it through loadDetail. The 120 matches
                    // the value requestCatalogue passes for type 4.
                    apiCache.putCache(Integer.parseInt(bookId), 3, o,
                            120);
                }
            });
            hr.setOnFinishListener(new HttpRequest2.OnFinishListener() {
                @Override
                public void onFinish() {
                    // Counts the load as finished whether or not it succeeded.
                    loadCount++;
                }
            });

            hr.setUrl(ApiEndpoints.bookInfoUrl);
            hr.addParam("id", bookId);
            hr.addParam("userid", uid);
            hr.execute();
        }
    }

    /**
     * 在本地查找是否收藏
     */
    private void refreshCollectState() {
        int uid = appContext.getUserId();
        // A non-null local collect record for this book and user id counts as collected.
        boolean isCollected = appContext.getApiClient().getCollect(Integer.parseInt(bookId), uid) != null;
        updateCollectState(isCollected);
    }


    /**
     * 绑定数据
     *
     * @param isNet 本地数据还是网络数据
     */
    private void bindDetail(NovelInfo info, boolean isNet) {
        // Does nothing unless both the wrapper and its data exist. Only network data carries the
        // server's collect flag. That flag drives the button and, when true, is also saved
        // locally, so the later cache-based check in refreshCollectState agrees.
        if (info != null && info.data != null) {
            detail = info.data;
           titleText.setText(detail.getTitle());
            if (isNet) {
                updateCollectState(info.getCollect());
                if (info.getCollect()) {
                    appContext.getApiClient().saveCollect(info.data.getBookid(), appContext.getUserId(), info.data.getTitle(), info.data.getThumb());
                }
            }
            nameText.setText(detail.getTitle());
            titleText.setText(detail.getTitle());
            // An empty big-thumbnail URL leaves the cover view unchanged.
            if (!TextUtils.isEmpty(detail.getThumb_big())) {
                Uri thumbUri = Uri.parse(detail.getThumb_big());
                coverView.setImageURI(thumbUri);

            }
            if (detail.getGet_coin() == 1) {
            }
            // The update time is multiplied by 1000L to turn seconds into milliseconds in long
            // arithmetic. In int arithmetic, any value above about 2,147,483 seconds would
            // overflow.
            String updatetime = "更新于" + new SimpleDateFormat("yyyy-MM-dd").format(new Date(info.data.getUpdatetime() * 1000L));

            List<NovelDetailInfo.NovelDetailLabel> label = info.data.getLabel();
            List<NovelDetailInfo.NovelDetailLabel> labeltwo = info.data.getLabeltwo();
            if ((label != null && label.size() > 0) || labeltwo == null || labeltwo.size() > 0) {
            }

            if (detail.getStatus_bz() == 1) {
            } else if (detail.getStatus_bz() == 2) {
            }

            if (!TextUtils.isEmpty(detail.getInset_author_name())) {
            }



        }
    }

    /**
     * Anonymous users are sent to login. Otherwise the requesting flag ignores repeat taps until a
     * reply arrives. The current collected flag decides whether an add or a delete request is
     * sent.
     */
    private void toggleCollect() {
        if (!appContext.isUserLogged()) {
            AppUtils.startActivity(mThis, LoginUI.class);
        } else if (!requesting) {
            requesting = true;
            CollectManager2.firstLoad = true;
            if (appContext.checkNetworkAndTip()) {
                // No request was sent, so the flag is cleared here directly; otherwise further
                // taps would stay blocked.
                requesting = false;

            } else {
                final int uid = appContext.getUserId();
                if (!collected) {
                    HttpRequest2 hr = new HttpRequest2(NovelNewDetailActivity.this, NovelAddCollect.class, new HttpRequest2.SuccessCallback() {
                        @Override
                        public void onSuccess(Object o) {
                            NovelAddCollect addCollect = (NovelAddCollect) o;
                            if (addCollect != null) {
                                updateCollectState(true);
                                // Saving the local record needs the title and thumb, so it is
                                // skipped when detail has not loaded, even though the server
                                // accepted the add.
                                if (detail != null) {
                                    // 成功后向本地写一份数据
                                    appContext.getApiClient()
                                            .saveCollect(Integer.parseInt(bookId), uid, detail.getTitle(), detail.getThumb());

                                    /**
                                     * 收藏的时候判断如果已下载此书，则把临时目录下的移到书籍目录下
                                     */
                                    if (FileUtils.exists(AppConstants.TEMP_BOOK_DIR, bookId)) {
                                        // Collecting a book that was downloaded earlier moves its
                                        // folder, named by the book id, from the temporary book
                                        // directory into the book directory. The move result is
                                        // only printed.
                                        boolean b = FileUtils.move(AppConstants.TEMP_BOOK_DIR + bookId, AppConstants.BOOK_DIR + bookId);
                                        System.out.println("移目录------" + b);
                                    }
                                } else {
                                    System.out.println("minfo------ null----本地未保存此书收藏--------");
                                }
                            }
                        }
                    });
                    hr.setErrorCallback(new HttpRequest2.ErrorCallback() {
                        @Override
                        public void onError(HttpResponse object) {

                            // On error the button is redrawn with the unchanged flag, which also
                            // clears requesting.
                            updateCollectState(collected);
                        }
                    });
                    hr.setPost(true);
                    hr.addParam("bid", bookId);
                    hr.addParam("userid", uid);
                    hr.setUrl(ApiEndpoints.addCollectUrl);
                    hr.execute();
                } else {
                    HttpRequest2 hr = new HttpRequest2(NovelNewDetailActivity.this, NovelDeleteCollect.class, new HttpRequest2.SuccessCallback() {
                        @Override
                        public void onSuccess(Object o) {
                            NovelDeleteCollect baseBean = (NovelDeleteCollect) o;
                            if (baseBean != null) {
                                updateCollectState(false);
                                appContext.getApiClient()
                                        .deleteCollect(Integer.parseInt(bookId), uid);

                                // Removing the collect also deletes the book's folder under
                                // BOOK_DIR, which is the same place the add path moves a download
                                // to.
                                File bookDir = new File(AppConstants.BOOK_DIR + bookId);
                                if(bookDir.exists()){
                                    FileUtils.deleteDir(bookDir);
                                    System.out.println("删除书----成功");
                                }
                            }
                        }
                    });
                    hr.setErrorCallback(new HttpRequest2.ErrorCallback() {
                        @Override
                        public void onError(HttpResponse object) {
                            updateCollectState(collected);
                        }
                    });
                    // The delete request sends bid as a JSON array string, for example ["123"] for
                    // book id 123, while the add request sends the plain id.
                    JSONArray jsonArray = new JSONArray();
                    jsonArray.put(bookId);
                    String jstr = jsonArray.toString();
                    hr.setPost(true);
                    hr.addParam("bid", jstr);
                    hr.addParam("userid", uid);
                    hr.setUrl(ApiEndpoints.delCollectUrl);
                    hr.execute();
                }
            }
        }
    }

    /**
     * Created in initViews and released in onDestroy; requestCatalogue adds its chapter request to
     * this queue.
     */
    RequestQueue loader;

    private void loadChapters() {
        // Reads the cached chapter JSON (type 4) synchronously on the calling thread. A hit is
        // parsed directly; a miss goes to the network.
        String json = apiCache.getCache(Integer.parseInt(bookId), 4);
     if(!TextUtils.isEmpty(json)){
            loadCount++;
            try {
                // A JSONException is only logged, and the read button keeps the label it had.
                parseChapters(json);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }else {
            requestCatalogue();
        }
    }

    private void requestCatalogue(){
        // The request is a GET carrying the book id and userid, which is 0 for anonymous users.
        // The parameters are kept in insertion order.
        LinkedHashMap<String,Object> param=new  LinkedHashMap<String,Object>();
        param.put("id", bookId);
        param.put("userid", appContext.isUserLogged() ? appContext.getUserId() : 0);
        param.put("ui", "CatalogueFragment");
        param.put("ui_id",0);
        RequestBuilder builder=new RequestBuilder(this);
        builder.setPost(false);
        builder.setUrl(ApiEndpoints.chapterListUrl);
        builder.setParams(param);
        RequestCallback callback=new RequestCallback(){

            @Override
            public void onFinish(boolean result, RequestError requestError) {
                // Counts the load as finished whether or not it succeeded.
                loadCount++;
            }

            @Override
            public void onFailure(HttpResponse response, RequestError requestError) {

            }

            @Override
            public void onError(HttpResponse response, RequestError requestError) {

            }

            @Override
            public void onStart(RequestError requestError) {

            }

            @Override
            public void onSuccess(Object object, RequestError requestError) {

            }

            @Override
            protected HttpResponse parseResponse(String content, HttpResponse response) throws Exception {
                JSONObject json = new JSONObject(content);

                // The reply's data value is taken as text, cached under type 4 and parsed. The
                // cache therefore holds exactly the text that loadChapters later reads, and that
                // text is itself a wrapper whose own data field is the chapter list.
                String data = json.getString("data");
                apiCache.putCache(Integer.parseInt(bookId), 4, data, 120);
                parseChapters(data);
                // The chapter list is already stored in the field by parseChapters, so no parsed
                // object is handed on.
                return null;
            }
        };
        loader.add(builder, callback);
        loader.start();
    }

    private void parseChapters(String data) throws JSONException {
        // A TypeToken keeps the generic element type, so Gson builds ChapterInfo objects rather
        // than plain maps.
        Type type = new TypeToken<BaseBean<ArrayList<ChapterInfo>>>() {
        }.getType();
        BaseBean<ArrayList<ChapterInfo>> cartoonCataLogueInfo = new Gson().fromJson(data, type);

        chapters = cartoonCataLogueInfo.getData();

        JSONObject jsonObject = new JSONObject(data);

        // The org.json parse above must succeed before this line runs. If it throws, chapters is
        // already set but nothing is written to the database.
        saveChaptersToDb();

    }


    private void saveChaptersToDb(){
        new AsyncTask<Void,Void,Void>(){

            @Override
            protected Void doInBackground(Void... voids) {
                // Replaces this book's stored chapters on a background thread. It first deletes
                // every row for the book id, then saves each chapter in list order. It reads the
                // chapters field when it runs, not a copy taken at call time.
                int bookid=Integer.valueOf(bookId).intValue();
                appContext.getApiClient().deleteChapters(bookid);
                for(int i=0;i<chapters.size();i++){
                    ChapterInfo chapter=chapters.get(i);
                    appContext.getApiClient().saveChapter(chapter);
                }
                System.out.println("------目录保存成功---");
                return null;
            }
        }.execute();
    }

    private void startReading(){
        // Reading cannot start until a non-empty chapter list has loaded.
        if(chapters!=null && !chapters.isEmpty()){
            Intent intent = new Intent(mThis, ReadActivity.class);
            int cid=0;

                // Defaults to the first chapter, so the reader always receives a chapter even
                // without history or a cid match.
                if(currentChapter==null){
                    currentChapter = chapters.get(0);
                }
            // With history, its cid and page index tell the reader where to open. A cid that
            // matches no chapter still keeps the chapter chosen above and sends that cid.
            if(history!=null) {
                cid = history.getCid();
                int i = 0;

                for (i = 0; i < chapters.size(); i++) {
                    if (chapters.get(i).getCid() == cid) {
                        currentChapter = chapters.get(i);
                        break;
                    }
                }
                // The page index is sent as a string; for example, page 5 becomes "5".
                int page = history.getMindex();//第n页
                if (detail != null) {
                    intent.putExtra("bookName", StringUtils.isEmpty(detail.getTitle()) ? "" : detail.getTitle());
                    intent.putExtra("bookThumb", StringUtils.isEmpty(detail.getThumb()) ? "" : detail.getThumb());
                }
                intent.putExtra("cid", cid);
                intent.putExtra("mindex", page + "");
            }else {
                // Without history, the detail must have loaded to build the extras; until it has,
                // the tap does nothing.
                if(detail==null){
                    return;
                }
                if(detail!=null){
                    intent.putExtra("bookid", detail.getBookid());
                    intent.putExtra("bookName", StringUtils.isEmpty(detail.getTitle()) ? "" : detail.getTitle());
                    intent.putExtra("bookThumb", StringUtils.isEmpty(detail.getThumb()) ? "" : detail.getThumb());
                }

            }
            intent.putExtra("chapterinfo",currentChapter);
            if (LockType.chapters != null) {
                LockType.chapters.clear();
            }
            // LockType.chapters is shared static state. The previous list is cleared and replaced
            // with a shallow copy, so the reader gets its own list object holding the same
            // ChapterInfo instances.
            LockType.chapters = (ArrayList) chapters.clone();
            intent.putExtra("collected",collected);
            // Sets the bookid extra as the int parsed from bookId. Because putExtra keeps only the
            // last value for a key, this replaces the value set from detail above.
            intent.putExtra("bookid",Integer.parseInt(bookId));
            startActivity(intent);

        }

    }


    public class PageFactory {
        /**
         * Returns the same instance for an index on every call, keeping it in the activity's
         * fields. Any index other than 0 or 1 yields null, and getCount limits the pager to those
         * two.
         */
        public Fragment createFragment(int index) {
            BaseFragment fragment = null;
            switch (index) {
                case 0:
                    if (detailFragment == null) {
                        detailFragment = new NovelContentFragment();
                    }
                    fragment = detailFragment;
                    break;
                case 1:
                    if (catalogueFragment == null) {
                        catalogueFragment = NovelCommentFragment.newInstance();
                    }
                    fragment = catalogueFragment;
                    break;
            }
            return fragment;
        }
    }

    class DetailPagerAdapter extends FragmentPagerAdapter {

        PageFactory pageFactory = new PageFactory();

        Fragment currentFragment;

        public DetailPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return pageFactory.createFragment(position);
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            super.setPrimaryItem(container,position,object);
            // Records the page the pager is currently showing, which getCurrentFragment returns.
            currentFragment=(Fragment) object;
        }

        @Override
        public int getCount() {
            return 2;
        }

        public Fragment getCurrentFragment() {
            return currentFragment;
        }
    }

    /**
     * 下载页请求码
     */
    public static final int REQUEST_DOWNLOAD = 209;



    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (loader != null) {
            // Pending requests are cancelled before the queue is stopped and the reference
            // released.
            loader.cancelAll();
            loader.stop();
            loader = null;
        }
    }
}
