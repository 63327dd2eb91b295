/*
 * Shows another user's profile page: their avatar, nickname, sex and level icons, certification
 * badge, follow button, and four grids of comic and novel favourites and browsing history.
 * onCreate finds the views, binds each grid's adapter to one of the list fields, attaches the
 * listeners, and then requests the profile from the user-home endpoint using the viewer's id and
 * the target id. The profile parsing callback fills the scalar fields, calls refreshUi, and then
 * refills each list in place before notifying its adapter. The follow button reads and writes
 * concern_state, which the response sets first and the follow and unfollow callbacks change later.
 * The chapter-loading and reader-opening methods share chapterList and the static
 * LockType.chapters list with the reading screen.
 */
package cn.qualelor.cartoon.ui.mine;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

import cn.qualelor.cartoon.ApiException;
import cn.qualelor.cartoon.AppContext;
import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.adapter.CollectGridAdapter;
import cn.qualelor.cartoon.adapter.FavoriteNovelAdapter;
import cn.qualelor.cartoon.api.CartoonHelper;
import cn.qualelor.cartoon.api2.ApiEndpoints;
import cn.qualelor.cartoon.api2.ApiUrls;
import cn.qualelor.cartoon.api2.RequestError;
import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.common.Logger;
import cn.qualelor.cartoon.common.NetworkUtils;
import cn.qualelor.cartoon.common.RequestTask;
import cn.qualelor.cartoon.common.StringUtils;
import cn.qualelor.cartoon.http.HttpRequest3;
import cn.qualelor.cartoon.presenter.ChatManager;
import cn.qualelor.cartoon.qcRead.ReadActivity;
import cn.qualelor.cartoon.qcbean.BaseBean;
import cn.qualelor.cartoon.qcbean.BookHistoryBean;
import cn.qualelor.cartoon.qcbean.ChapterInfo;
import cn.qualelor.cartoon.qcbean.MyCollect;
import cn.qualelor.cartoon.qcbean.hitTimeInfo;
import cn.qualelor.cartoon.request.ItemStatusRequest;
import cn.qualelor.cartoon.request.ScoreTask;
import cn.qualelor.cartoon.ui.base.BaseActivity;
import cn.qualelor.cartoon.ui.collect.CollectManager2;
import cn.qualelor.cartoon.ui.login.LoginUI;
import cn.qualelor.cartoon.ui.novel.NovelMoreListActivity;
import cn.qualelor.cartoon.ui.novel.NovelNewDetailActivity;
import cn.qualelor.cartoon.util2.EventTracker;
import cn.qualelor.cartoon.util2.LevelUtils;
import cn.qualelor.cartoon.util2.LockType;
import cn.qualelor.cartoon.widget.ScrollGridView;

import com.netlib.http.core.RequestQueue;
import com.netlib.http.core.RequestBuilder;
import com.netlib.http.core.RequestCallback;
import com.netlib.http.core.HttpResponse;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.umeng.socialize.UMShareAPI;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * 个人主页
 */
public class PersonalHomeActivity extends BaseActivity implements OnClickListener{

    SimpleDraweeView mAvatarView;//头像
    TextView mTitleView;//昵称
    ScrollGridView mCartoonCollectGrid;//漫画收藏
    ScrollGridView mNovelCollectGrid;//小说收藏
    ScrollGridView mHisNovelGrid;//小说浏览
    ScrollGridView mHisCartoonGrid;//漫画浏览
    TextView mMoreCartoonCollect;
    TextView mMoreNovelCollect;
    TextView mMoreTaCartoon;
    TextView mMoreTaNovel;
    TextView mSignButton;
    private TextView mMessagesButton;
    private ImageView mSexIcon;
    ImageView mLevelImage;
    LinearLayout mTaCartoonLayout;//漫画浏览记录root
    LinearLayout mTaNovelLayout;//小说浏览记录root
    LinearLayout mTaCollectCartoonLayout;//漫画收藏root
    LinearLayout mTaCollectNovelLayout;//小说收藏root
    TextView mNoWorksTip;
    LinearLayout mWorksLayout;
    private String mNickname;
    private String mAvatarUrl;
    /**
     * The adapters built in initAdapters hold these same list objects, so every refresh uses clear
     * and addAll on them instead of assigning a new list. The click listeners index them with the
     * grid position.
     */
    private List<MyCollect> mFavoriteNovelList = new ArrayList<>();// 小说收藏列表
    private CollectGridAdapter mCartoonCollectAdapter;//漫画收藏adapter
    private FavoriteNovelAdapter mNovelCollectAdapter;//小说收藏adapter
    private List<MyCollect> mFavoriteCartoonList = new ArrayList<>();//漫画收藏列表
    /**
     * The history grids reuse the favourites adapter classes, wrapped around mTaCartoonList and
     * mTaNovelList.
     */
    private CollectGridAdapter mTaCartoonAdapter;
    private List<MyCollect> mTaCartoonList = new ArrayList<>();
    private FavoriteNovelAdapter mTaNovelAdapter;
    private List<MyCollect> mTaNovelList = new ArrayList<>();


    /**
     * Comes from user_lv_title.exp_lv_id in the profile response, and is 0 when that field is JSON
     * null. refreshUi turns it into an icon through getLevelIcon.
     */
    private int mExpLevelId;//等级
    /**
     * One queue is created in onCreate and shared by loadUserInfo, loadChapters and loadHitTime,
     * so it must exist before any of them runs.
     */
    private RequestQueue mHttpClient;
    private AppContext mAppContext;
    private View viewLayout;//底部布局view
    private LinearLayout bottom_linlayou;//底部布局
    /**
     * Read from the "targetid" intent extra, and 0 when the extra is absent. refreshUi compares it
     * with the logged-in user id to decide whether the follow and message controls show. The
     * follow callbacks compare it with the id they get back.
     */
    private int targetId;//用户id
    /**
     * 1 means the viewer follows the target, and any other value means they do not. It is set from
     * is_concern, then by follow and unfollow, and onClick reads it to choose which request to
     * send.
     */
    private int concern_state;//是否关注
    private String defaultTitle = ApiUrls.DEFAULT_TITLE;
    private LinearLayout certificationLayout;
    private TextView certificationText;
    private ImageView certificationFlag;
    private String authName;//用户认证名称
    private String authUrl;//用户认证图标
    private int authId;//用户认证id
    /**
     * authId picks both the badge style in loadUserInfo and the page the badge opens. Only the
     * values 2 and 5 are handled; any other value keeps the layout defaults and sends no url
     * extra.
     */
    private int authColor;//用户认证颜色
    /**
     * loadChapters fills this list and openReader then reads it, so openReader depends on
     * loadChapters having run first.
     */
    private ArrayList<ChapterInfo> chapterList;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Setup order matters: views are looked up and adapters attached before loadUserInfo
        // starts. Its parsing callback writes to those views and adapters directly.
        super.onCreate(savedInstanceState);
        // The translucent status bar flag is only added on API 19 and above.
        if (android.os.Build.VERSION.SDK_INT >= 19) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
        Logger.log(PersonalHomeActivity.class.getSimpleName(), "11111111111111111111");
        setContentView(R.layout.activity_personal_home);
        // ButterKnife is bound, but every view used below is also fetched by findViewById in
        // initTopViews and initViews.
        ButterKnife.bind(this);
        initTopViews();
        initViews();
        // The queue and the app context must be set before loadUserInfo and refreshUi, because
        // both use them.
        mHttpClient = new RequestQueue(this);
        mAppContext = AppUtils.getAppContext(this);
        int viewerId = mAppContext.getUserId();
        // If the caller sends no "targetid", the request goes out with target_id 0.
        targetId = getIntent().getIntExtra("targetid", 0);
        // initAdapters has to come before loadUserInfo, because the response handler calls
        // notifyDataSetChanged on these adapters. Listeners read the lists only when clicked, so
        // their order is looser.
        initAdapters();
        initListeners();
        // The viewer's id becomes the "userid" parameter and targetId becomes "target_id", with
        // paging start 0.
        loadUserInfo(viewerId, targetId, 0);//targetId为所跳用户对应的id
    }

    /**
     * 初始化顶部布局
     */
    private void initTopViews(){
        // These four views are shown or hidden together in refreshUi, depending on whether the
        // page is the viewer's own profile.
        viewLayout = findViewById(R.id.view_layout);
        bottom_linlayou = (LinearLayout) findViewById(R.id.l_linlayou);
        mSignButton = (TextView) findViewById(R.id.textview_sign);
        mMessagesButton = (TextView) findViewById(R.id.textview_messages);
        // Both buttons go to this activity's onClick switch, which tells them apart by view id.
        mSignButton.setOnClickListener(this);
        mMessagesButton.setOnClickListener(this);

    }
    /**
     * Looks up the header, grid and certification views. It also wires up the back button and the
     * certification badge click.
     */
    public void initViews() {
        mAvatarView = (SimpleDraweeView) this.findViewById(R.id.mine_img);//头像
        ImageView goBack = (ImageView) findViewById(R.id.relareturn);//返回按钮
        mTitleView = (TextView) findViewById(R.id.mine_title);//昵称
        mCartoonCollectGrid = (ScrollGridView) findViewById(R.id.cartoon_collect_gridview);//漫画收藏
        mNovelCollectGrid = (ScrollGridView) findViewById(R.id.novel_collect_gridview);//小说收藏
        mHisNovelGrid = (ScrollGridView) findViewById(R.id.his_novel_gridview);//小说浏览
        mHisCartoonGrid = (ScrollGridView) findViewById(R.id.his_cartoon_gridview);//漫画浏览
        mMoreCartoonCollect = (TextView) findViewById(R.id.more_cartoon_collect);//更多漫画收藏
        mMoreNovelCollect = (TextView) findViewById(R.id.more_novel_collect);//更多小说收藏
        mMoreTaCartoon = (TextView) findViewById(R.id.more_ta_cartoon);//更多漫画浏览
        mMoreTaNovel = (TextView) findViewById(R.id.more_ta_novel);//更多小说浏览
        mSexIcon = (ImageView) findViewById(R.id.i_sexs);//性别
        mLevelImage = (ImageView) findViewById(R.id.level_img);//等级
        mTaCartoonLayout = (LinearLayout) findViewById(R.id.ta_cartoon_layout);//漫画浏览记录
        mTaNovelLayout = (LinearLayout) findViewById(R.id.ta_novel_layout);//小说浏览记录
        mTaCollectCartoonLayout = (LinearLayout) findViewById(R.id.ta_collect_cartoon_layout);//漫画收藏root
        mTaCollectNovelLayout = (LinearLayout) findViewById(R.id.ta_collect_novel_layout);//小说收藏root
        mNoWorksTip = (TextView) this.findViewById(R.id.no_works_tip);
        mWorksLayout = (LinearLayout) findViewById(R.id.works_layout);
        certificationLayout=(LinearLayout) findViewById(R.id.ll_certification);
        certificationText=(TextView) findViewById(R.id.tv_certification_flag);
        certificationFlag=(ImageView) findViewById(R.id.iv_certification_flag);
        // The badge stays hidden until a profile response carries a non-empty user_auth_name.
        // Nothing in this class hides it again after that.
        certificationLayout.setVisibility(View.GONE);
        goBack.setOnClickListener(this);
        // The listener reads authId when it is clicked, not when it is attached. So it uses
        // whatever value the latest profile response set.
        certificationLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
				HashMap<String, String> event = new HashMap<String, String>();
				event.put("点击用户认证", "点击用户认证");
				EventTracker.onEvent(mThis, event, "event_user_author_pv", "event_user_author_uv",293);
                Intent intent = new Intent(mThis, AgreementWebActivity.class);
                intent.putExtra("title", "示例应用");
                // The url extra is set only for authId 2 or 5. Any other id opens the agreement
                // page with a title and textLarge but no url.
                if (authId == 2) {
                    intent.putExtra("url", "http://cert.example/renzheng/renzheng.html");
                } else if (authId == 5) {
                    intent.putExtra("url", "https://cert.example/renzheng/renzheng.html?gf=0");
                }
                intent.putExtra("textLarge", true);
                AppUtils.startActivity(mThis, AgreementWebActivity.class, intent);
            }
        });

    }

    /**
     * 初始化adapter
     */
    private void initAdapters(){
        //漫画收藏
        mCartoonCollectAdapter = new CollectGridAdapter(mFavoriteCartoonList, this, R.layout.bookshelffavorgridviewitem);
        // Each of the four grids gets its own adapter over its own list field. Data later reaches
        // the screen only through those list objects.
        mCartoonCollectGrid.setAdapter(mCartoonCollectAdapter);
        //漫画浏览
        mTaCartoonAdapter = new CollectGridAdapter(mTaCartoonList, this, R.layout.bookshelffavorgridviewitem);
        mHisCartoonGrid.setAdapter(mTaCartoonAdapter);
        //小说收藏
        mNovelCollectAdapter = new FavoriteNovelAdapter(mFavoriteNovelList, this, R.layout.bookshelfnovelfavorgridviewitem);
        mNovelCollectGrid.setAdapter(mNovelCollectAdapter);
        //小说浏览
        mTaNovelAdapter = new FavoriteNovelAdapter(mTaNovelList, this, R.layout.bookshelfnovelfavorgridviewitem);
        mHisNovelGrid.setAdapter(mTaNovelAdapter);
    }

    /**
     *  初始化监听
     */
    private void initListeners(){
        //漫画收藏点击
        mCartoonCollectGrid.setOnItemClickListener(new OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Position comes straight from the grid and is used as the list index, so the list
                // must stay in step with what the adapter last showed.
                if (mFavoriteCartoonList != null) {
                    // Position indexes the same list the adapter displays. A view_type of 0 opens
                    // openBookDetail, and any other value opens openTiaomanDetail.
                    if(mFavoriteCartoonList.get(position).getView_type()==0){
                        CartoonHelper.openBookDetail(PersonalHomeActivity.this, mFavoriteCartoonList.get(position).getBookid(), null);
                    }else{
                        CartoonHelper.openTiaomanDetail(PersonalHomeActivity.this, mFavoriteCartoonList.get(position).getBookid(), null);
                    }

                }
            }

        });
        //漫画浏览点击
        mHisCartoonGrid.setOnItemClickListener(new OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (mTaCartoonList != null) {
                    // History cartoons follow the same rule as favourites: view_type 0 goes to
                    // openBookDetail, and any other value goes to openTiaomanDetail.
                    if(mTaCartoonList.get(position).getView_type()==0){
                        CartoonHelper.openBookDetail(PersonalHomeActivity.this, mTaCartoonList.get(position).getBookid(), null);
                    }else{
                        CartoonHelper.openTiaomanDetail(PersonalHomeActivity.this, mTaCartoonList.get(position).getBookid(), null);
                    }
                }
            }

        });
        //小说收藏点击
        mNovelCollectGrid.setOnItemClickListener(new OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The novel detail screen gets the book id as a string, so 42 is sent as "42".
                int bookid = mFavoriteNovelList.get(position).getBookid();
                Intent intent = new Intent(PersonalHomeActivity.this, NovelNewDetailActivity.class);
                intent.putExtra("bookid", "" + bookid);
                startActivity(intent);
            }

        });
        //小说浏览模块
        mHisNovelGrid.setOnItemClickListener(new OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Works the same way as the novel favourites grid, but reads from the history list
                // mTaNovelList.
                int bookid = mTaNovelList.get(position).getBookid();
                Intent intent = new Intent(PersonalHomeActivity.this, NovelNewDetailActivity.class);
                intent.putExtra("bookid", "" + bookid);
                startActivity(intent);
            }

        });

        //更多漫画浏览
        mMoreTaCartoon.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(PersonalHomeActivity.this, MoreBookListActivity.class);
                // With no history loaded, the more-list screen opens with no extras at all.
                // Otherwise it gets more_type 1, the first history book's id as more_extra_id, and
                // is_except false.
                if (mTaCartoonList != null && mTaCartoonList.size() != 0) {
                    intent.putExtra("more_type", 1);
                    intent.putExtra("more_extra_id",  mTaCartoonList.get(0).getBookid());
                    intent.putExtra("is_except", false);
                }
                AppUtils.startActivity(PersonalHomeActivity.this,  MoreBookListActivity.class, intent);
            }
        });
        //更多小说浏览
        mMoreTaNovel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(PersonalHomeActivity.this, NovelMoreListActivity.class);
                if (mTaNovelList != null && mTaNovelList.size() != 0) {
                    // Novel history sends the first book's id as a string under "bookid" and an
                    // int isexcept of 1. These keys differ from the cartoon version above.
                    intent.putExtra("bookid", "" + mTaNovelList.get(0).getBookid());
                    intent.putExtra("isexcept", 1);
                }
                AppUtils.startActivity(PersonalHomeActivity.this, NovelMoreListActivity.class, intent);
            }
        });

        //更多漫画收藏
        mMoreCartoonCollect.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both "more favourites" links open the same shelf screen. Only the iscartoon flag
                // changes, and the target user's id is passed along.
                Intent intent = new Intent(PersonalHomeActivity.this,  TaBookShelfActivity.class);
                intent.putExtra("iscartoon", true);
                intent.putExtra("targetid", targetId);
                AppUtils.startActivity(PersonalHomeActivity.this, TaBookShelfActivity.class, intent);
            }
        });

        //更多小说收藏
        mMoreNovelCollect.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(PersonalHomeActivity.this, TaBookShelfActivity.class);
                intent.putExtra("iscartoon", false);
                intent.putExtra("targetid", targetId);
                AppUtils.startActivity(PersonalHomeActivity.this,  TaBookShelfActivity.class, intent);
            }
        });

        //头像点击
        mAvatarView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the avatar opens the target user's account page, keyed by targetId.
                Intent intent = new Intent(PersonalHomeActivity.this, TAAccountSettingNewActivity.class);
                intent.putExtra("targetid", targetId);
                AppUtils.startActivity(PersonalHomeActivity.this,  TAAccountSettingNewActivity.class, intent);
            }
        });
    }

    /**
     *  底部布局点击监听
     */
    @Override
    public void onClick(View v) {
        // Handles the views registered with this activity as listener: the back button, the follow
        // button and the message button.
        switch (v.getId()) {
            case R.id.relareturn:// 返回
                finish();
                break;
            case R.id.textview_sign:// 关注
                // A logged-out viewer is sent to the login screen, and no follow request is made.
                if(mAppContext.isUserLogged()){
                    // Follow works as a toggle. When already followed (1), it unfollows and
                    // returns without recording an event. Otherwise it records the follow event
                    // and then sends the follow request.
                    if (concern_state == 1) {
                        unfollow();
                        return;
                    }
                    //用户主页_关注
                    HashMap<String, String> event = new HashMap<String, String>();
                    event.put("用户主页_关注", "用户主页_关注");
                    EventTracker.onEvent(mThis, event, "event_userhome_concern_but_pv", "event_userhome_concern_but_uv",513);
                    follow();
                }else{
                    this.startActivity(new Intent(this, LoginUI.class));
                }

                break;
            case R.id.textview_messages:// 发信息
                // Records the event first, then creates a ChatManager only when the network is
                // available. Logged-out viewers go to the login screen instead.
                if(mAppContext.isUserLogged()){
                    //个人主页到私信
                    HashMap<String,String> map = new HashMap<String,String>();
                    map.put("个人主页到私信","个人主页到私信");
                    EventTracker.onEvent(mThis,map,"event_plaza_own_to_privatemsg_pv","event_plaza_own_to_privatemsg_uv",277);
                    //判断网络
                    if (NetworkUtils.isNetworkAvailable(this)) {
                        ChatManager chatManager = new ChatManager();
                    }
                }else{
                    this.startActivity(new Intent(this, LoginUI.class));
                }

                break;

            default:
                break;
        }
    }


    /**
     * 加载用户相关数据
     */
    public void loadUserInfo(int uiId, int userid, int start) {
        // ui_id and ui are fixed at 0. uiId is the viewer and userid is the profile owner, even
        // though these parameter names look swapped.
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("ui_id", 0);
        params.put("ui", 0);
        params.put("userid", uiId);
        params.put("start", start);
        params.put("target_id", userid);
        RequestBuilder builder = new RequestBuilder(this);
        // setPost(false) sends the profile lookup as a non-POST request.
        builder.setPost(false);
        builder.setUrl(ApiUrls.USER_HOME);
        builder.setParams(params);
        // All handling happens in parseResponse. The start, success, failure, error and finish
        // callbacks are empty, so a failed request leaves the page in its initial state.
        RequestCallback callback = new RequestCallback(){

            @Override
            public void onStart(com.netlib.http.core.RequestError request) {
            }

            @Override
            public void onSuccess(Object result, com.netlib.http.core.RequestError request) {
            }

            @Override
            public void onFailure(HttpResponse response, com.netlib.http.core.RequestError request) {
            }

            @Override
            public void onError(HttpResponse response, com.netlib.http.core.RequestError request) {
            }

            @Override
            public void onFinish(boolean success, com.netlib.http.core.RequestError request) {
            }

            @Override
            protected HttpResponse parseResponse(String data, HttpResponse httpResponse) throws Exception {
                // The raw response body is written to the error log under this class's name.
                Log.e(PersonalHomeActivity.class.getSimpleName(), data);
                JSONObject j = new JSONObject(data);
                // The "data" member is read as text and parsed again. This works whether the
                // server sends it as a nested object or as a string containing JSON.
                String str = j.getString("data");
                JSONObject jsonObject = new JSONObject(str);
                // Every key is optional. A missing key leaves the field with its earlier value,
                // which is null for strings and 0 for ints on a first load.
                if (jsonObject.has("nickname")) {
                    mNickname = jsonObject.getString("nickname");
                }
                if (jsonObject.has("head")) {
                    mAvatarUrl = jsonObject.getString("head");
                }
                if (jsonObject.has("sex")) {
                    sex = jsonObject.getString("sex");
                }
                if (jsonObject.has("user_lv_title")) {
                    JSONObject userLvTitle = jsonObject.getJSONObject("user_lv_title");
                    // A JSON-null exp_lv_id becomes level 0, not an exception.
                    mExpLevelId= userLvTitle.isNull("exp_lv_id")?0:userLvTitle.getInt("exp_lv_id");
                }
                if (jsonObject.has("is_concern")) {
                    // is_concern decides the follow label that refreshUi is about to draw.
                    concern_state = jsonObject
                            .getInt("is_concern");
                }
                // refreshUi runs after the scalar fields are parsed and before the lists, so the
                // header shows this response even if a later list fails to parse.
                refreshUi();
                if (jsonObject.has("favoriteG")) {
                    // favoriteG holds the target's comic favourites. A non-empty list shows the
                    // section and replaces the contents. For example, with 2 items the "more" link
                    // is hidden. With 3 or more its visibility stays as the layout left it.
                    String taCCollect = jsonObject.getString("favoriteG");
                    List<MyCollect> collectList = new Gson().fromJson(taCCollect, new TypeToken<List<MyCollect>>() {
                    }.getType());
                    if (collectList != null && collectList.size() != 0) {
                        mTaCollectCartoonLayout.setVisibility(View.VISIBLE);
                        mCartoonCollectGrid.setVisibility(View.VISIBLE);
                        //更新adapter数据
                        mFavoriteCartoonList.clear();
                        mFavoriteCartoonList.addAll(collectList);
                        mCartoonCollectAdapter.notifyDataSetChanged();
                        if(mFavoriteCartoonList.size()<3){
                            mMoreCartoonCollect.setVisibility(View.GONE);
                        }
                    }else{
                        // An empty or null list hides both the section root and its grid, but
                        // leaves the old contents in mFavoriteCartoonList.
                        mTaCollectCartoonLayout.setVisibility(View.GONE);
                        mCartoonCollectGrid.setVisibility(View.GONE);
                    }
                }
                if (jsonObject.has("favoriteF")) {
                    // favoriteF holds novel favourites and works like favoriteG, with a threshold
                    // of 2. With a single novel the "more" link is hidden; with 2 or more it is
                    // left unchanged.
                    String taCNovel = jsonObject.getString("favoriteF");
                    List<MyCollect> collectList = new Gson().fromJson(taCNovel, new TypeToken<List<MyCollect>>() {
                    }.getType());
                    if (collectList != null && collectList.size() != 0) {
                        mTaCollectNovelLayout.setVisibility(View.VISIBLE);
                        mNovelCollectGrid.setVisibility(View.VISIBLE);
                        //更新adapter
                        mFavoriteNovelList.clear();
                        mFavoriteNovelList.addAll(collectList);
                        mNovelCollectAdapter.notifyDataSetChanged();
                        if(mFavoriteNovelList.size()<2){
                            mMoreNovelCollect.setVisibility(View.GONE);
                        }
                    }else{
                        mTaCollectNovelLayout.setVisibility(View.GONE);
                        mNovelCollectGrid.setVisibility(View.GONE);
                    }
                }
                if (jsonObject.has("game")) {
                    // The "game" array fills the comic browsing history. Here the threshold works
                    // the other way: 3 or more items make the "more" link visible, and fewer leave
                    // it as it was.
                    String taCartoon = jsonObject.getString("game");
                    List<MyCollect> collectList = new Gson().fromJson(taCartoon, new TypeToken<List<MyCollect>>() {
                    }.getType());
                    if (collectList != null && collectList.size() != 0) {
                        if(collectList.size()>=3){
                            mMoreTaCartoon.setVisibility(View.VISIBLE);
                        }
                        mTaCartoonLayout.setVisibility(View.VISIBLE);
                        mHisCartoonGrid.setVisibility(View.VISIBLE);
                        //更新adapter
                        mTaCartoonList.clear();
                        mTaCartoonList.addAll(collectList);
                        mTaCartoonAdapter.notifyDataSetChanged();
                    }else{
                        mTaCartoonLayout.setVisibility(View.GONE);
                        mHisCartoonGrid.setVisibility(View.GONE);
                    }
                }
                if (jsonObject.has("fiction")) {
                    // The "fiction" array fills the novel browsing history with a threshold of 2.
                    // For example, 2 items show the "more" link and 1 leaves it unchanged.
                    String taFiction = jsonObject.getString("fiction");
                    List<MyCollect> collectList = new Gson().fromJson(taFiction, new TypeToken<List<MyCollect>>() {
                    }.getType());
                    if (collectList != null && collectList.size() != 0) {
                        if(collectList.size()>=2){
                            mMoreTaNovel.setVisibility(View.VISIBLE);
                        }
                        mTaNovelLayout.setVisibility(View.VISIBLE);
                        mHisNovelGrid.setVisibility(View.VISIBLE);
                        //更新adapter
                        mTaNovelList.clear();
                        mTaNovelList.addAll(collectList);
                        mTaNovelAdapter.notifyDataSetChanged();
                    }else{
                        mTaNovelLayout.setVisibility(View.GONE);
                        mHisNovelGrid.setVisibility(View.GONE);
                    }
                }
                if (jsonObject.has("user_auth_info")) {
                    // Each certification field that is JSON null falls back to an empty string or
                    // 0, so the checks below never see null from this object.
                    JSONObject user_auth_info = jsonObject.getJSONObject("user_auth_info");
                    authName = user_auth_info.isNull("user_auth_name") ? "" : user_auth_info.getString("user_auth_name");
                    authUrl = user_auth_info.isNull("user_auth_url") ? "" : user_auth_info.getString("user_auth_url");
                    authId = user_auth_info.isNull("user_auth_id") ? 0 : user_auth_info.getInt("user_auth_id");
                    authColor = user_auth_info.isNull("user_auth_color") ? 0 : user_auth_info.getInt("user_auth_color");
                    // The badge becomes visible only for a non-empty name, and the text is set
                    // under the same condition.
                    if (null != authName && !"".equals(authName)) {
                        certificationLayout.setVisibility(View.VISIBLE);
                    }
                    if(!TextUtils.isEmpty(authName)){
                        certificationText.setText(authName);
                    }
                    // Ids 2 and 5 each get their own flag image and text colour. Any other id
                    // keeps the layout's defaults.
                    if (authId == 2) {
                        certificationFlag.setBackgroundResource(R.mipmap.zp_renzhengzuozhe);
                        certificationText.setTextColor(getResources().getColor(R.color.text_number_press_color));
                    } else if (authId == 5){
                        certificationFlag.setBackgroundResource(R.mipmap.zp_daiv);
                        certificationText.setTextColor(getResources().getColor(R.color.fe715f));
                    }
                }
                // The HttpResponse passed in is returned as is. All the results have already been
                // applied to fields and views.
                return httpResponse;
            }
        };
        // The request is queued and then the queue is started. Each load call starts the shared
        // queue again.
        mHttpClient.add(builder, callback);
        mHttpClient.start();
    }

    /**
     * 刷新数据
     */
    private String sex;
    /**
     * Copies the parsed profile fields into the header views and sets up the follow and message
     * controls. It runs from the profile parsing callback.
     */
    public void refreshUi() {
        // The avatar is loaded only for a non-empty URL. Otherwise whatever image the view already
        // shows stays in place.
        if (!StringUtils.isEmpty(mAvatarUrl)) {
            Uri uri = Uri.parse(mAvatarUrl);
            mAvatarView.setImageURI(uri);
        }
        // The level is mapped to a drawable through LevelUtils, so level 0 still produces whatever
        // icon that mapping returns.
        mLevelImage.setImageResource(this.getLevelIcon(mExpLevelId));
        mTitleView.setText(StringUtils.toDisplayText(mNickname));
        // A sex icon of 0 means there is nothing to show, so the icon view is hidden rather than
        // given resource 0.
        if(LevelUtils.getSexIcon(sex)!=0){
            mSexIcon.setVisibility(View.VISIBLE);
            mSexIcon.setImageResource(LevelUtils.getSexIcon(sex));
        }else{
            mSexIcon.setVisibility(View.GONE);
        }

        // On the viewer's own profile, the follow button, message button, bottom bar and divider
        // are all hidden.
        if(targetId ==mAppContext.getUserId()){
            mSignButton.setVisibility(View.GONE);
            bottom_linlayou.setVisibility(View.GONE);
            viewLayout.setVisibility(View.GONE);
            mMessagesButton.setVisibility(View.GONE);
        }else{
            mSignButton.setVisibility(View.VISIBLE);
            bottom_linlayou.setVisibility(View.VISIBLE);
            viewLayout.setVisibility(View.VISIBLE);
            mMessagesButton.setVisibility(View.VISIBLE);
            // Only a concern_state of exactly 1 shows the followed label. Any other value shows
            // the follow label and colour.
            if (concern_state == 1) {
                mSignButton.setText("已关注");
                mSignButton.setTextColor(getResources().getColor(R.color.toolbar_line_color));
            } else {
                mSignButton.setText("关注");
                mSignButton.setTextColor(getResources().getColor(R.color.update_txt_color));
            }
        }

    }

    /** 获取章节信息 */
    private void loadChapters(int itemid, String bookName, String bookThumb) {
        // A LinkedHashMap keeps the request parameters in the order they were inserted.
        LinkedHashMap<String, Object> params = new LinkedHashMap<String, Object>();
        params.put("id", itemid);
        // Logged-out users are sent as userid 0.
        params.put(
                "userid",
                mAppContext.isUserLogged() ? mAppContext
                        .getUserId() : 0);
        params.put("ui", "FragmentNovelCollect");
        params.put("ui_id", 0);
        RequestBuilder builder = new RequestBuilder(this);
        builder.setPost(false);
        // Asks the chapter-list endpoint for every chapter of book itemid. The parsing callback
        // then stores them and opens the reader.
        builder.setUrl(ApiEndpoints.CHAPTER_LIST);
        builder.setParams(params);
        RequestCallback callback = new RequestCallback(){

            @Override
            public void onStart(com.netlib.http.core.RequestError request) {
            }

            @Override
            public void onSuccess(Object result, com.netlib.http.core.RequestError request) {
            }

            @Override
            public void onFailure(HttpResponse response, com.netlib.http.core.RequestError request) {
            }

            @Override
            public void onError(HttpResponse response, com.netlib.http.core.RequestError request) {
            }

            @Override
            public void onFinish(boolean success, com.netlib.http.core.RequestError request) {
            }

            @Override
            protected HttpResponse parseResponse(String data, HttpResponse httpResponse) throws Exception {
                // The "data" text is parsed a second time as a BaseBean whose data is the chapter
                // list. That list is stored in chapterList for openReader.
                JSONObject j = new JSONObject(data);
                String str = j.getString("data");
                BaseBean<ArrayList<ChapterInfo>> mChapterBean = new Gson().fromJson(str, new TypeToken<BaseBean<ArrayList<ChapterInfo>>>() {
                }.getType());
                chapterList = mChapterBean.getData();
                JSONObject jsonObject = new JSONObject(str);
                // Every chapter is saved through the app's API client before the reader opens, in
                // list order.
                for (int i = 0; i < chapterList.size(); i++) {
                    ChapterInfo chapterInfo = chapterList.get(i);
                    mAppContext.getApiClient().saveChapter(chapterInfo);
                }
                // openReader is called from inside the parser once chapterList is set, so the
                // reader only opens after a successful parse.
                openReader(itemid, bookName, bookThumb);
                // This parser returns null instead of the HttpResponse it was given.
                return null;
            }
        };
        mHttpClient.add(builder, callback);
        mHttpClient.start();
    }

    /** 打开阅读器 */
    private void openReader(int bid, String bookName, String bookThumb) {
        // Picks the chapter to open and builds the reader intent. It relies on chapterList having
        // been filled by loadChapters.
        int userid = 0;
        userid = mAppContext.getUserId();
        // Looks up the saved reading history for this book and the current user id.
        BookHistoryBean bookHistoryBean = mAppContext.getApiClient().getBookHistory(bid, userid);
        // With an empty chapter list, no reader is started and the method just returns.
        if (chapterList.size() != 0) {
            // The first chapter is the default. If history exists, the chapter whose cid matches
            // replaces it. For example, history cid 17 with no matching chapter still opens the
            // first chapter, but sends cid 17.
            ChapterInfo chapterinfo = chapterList.get(0);
            Intent intent = new Intent(PersonalHomeActivity.this, ReadActivity.class);
            if (null != bookHistoryBean) {
                int cid = bookHistoryBean.getCid();
                for (int i = 0; i < chapterList.size(); i++) {
                    if (chapterList.get(i).getCid() == cid) {
                        chapterinfo = chapterList.get(i);
                        break;
                    }
                }
                // mindex comes from the history entry and is sent as a string, so 3 becomes "3".
                // cid is sent as an int.
                int mindex = bookHistoryBean.getMindex();
                intent.putExtra("bookName", bookName);
                intent.putExtra("bookThumb", bookThumb);
                intent.putExtra("cid", cid);
                intent.putExtra("mindex", "" + mindex);
            } else {
                intent.putExtra("bookName", bookName);
                intent.putExtra("bookThumb", bookThumb);
            }
            // The book id and the chosen ChapterInfo are attached whether or not history was
            // found.
            intent.putExtra("bookid", bid);
            intent.putExtra("chapterinfo", chapterinfo);
            // LockType.chapters is a static list shared with other screens. It is cleared and then
            // pointed at a shallow copy of chapterList, so later changes to chapterList's
            // membership do not reach it.
            if (LockType.chapters != null) {
                LockType.chapters.clear();
            }
            LockType.chapters = (ArrayList<ChapterInfo>) chapterList
                    .clone();
            startActivity(intent);
        }
    }

    /**
     * 获取某一本漫画的浏览时间
     */
    public void loadHitTime(int bid) {
        // Fetches the hit time for one book for the current user. The result goes into the
        // matching CollectManager2 entries.
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("ui", 0);
        params.put("ui_id", 0);
        params.put("userid", mAppContext.getUserId());
        params.put("bid", bid);

        // The response is parsed as BaseBean<hitTimeInfo>, and onGetBaseBean receives the inner
        // hitTimeInfo.
        HttpRequest3 req_hit_time = new HttpRequest3(mHttpClient, this,
                ApiEndpoints.HIT_TIME, 2, params, new TypeToken<BaseBean<hitTimeInfo>>() {
        }.getType(), false, new HttpRequest3.ApiCallback() {

            @Override
            public void onResponse(HttpResponse response) {

            }

            @Override
            public void onGetBaseBean(Object obj, String msg, int allPages, int curPage, int ret) {
                // Every collect whose bid matches gets the new hit time. The loop does not stop at
                // the first match. An empty collects list changes nothing.
                hitTimeInfo hitTime = (hitTimeInfo) obj;
                for (int i = 0; i < CollectManager2.collects.size(); i++) {
                    if (CollectManager2.collects.get(i).getBid() == hitTime.getBid()) {
                        CollectManager2.collects.get(i).setHit_time(hitTime.getTime());

                    }
                }

            }

            @Override
            public void onError(com.netlib.http.core.RequestError error) {

            }

        });
        req_hit_time.setMethod(1);
        req_hit_time.execute();

    }

    /**
     * 关注
     */
    private void follow() {
        // Sends a follow request from the current user to targetId. Nothing is sent when no app
        // context is available.
        AppContext appContext = AppUtils.getAppContext(this);
        if (appContext != null) {
            int userid = appContext.getUserId();
            ScoreTask task2 = new ScoreTask(this, userid, targetId, 1);
            task2.setCallback(new RequestTask.ResultCallback2() {

                @Override
                public void onResult(Object result, Map<String, Object> param, Map<String, File> files) {
                    Map<String, Object> object = (Map<String, Object>) result;
                    // The result is read as a map whose "id" is the followed user. Only a matching
                    // id updates the button and sets concern_state to 1.
                    int id = (Integer) object.get("id");

                    if (id == targetId) {
                        mSignButton.setText("已关注");
                        mSignButton.setTextColor(getResources().getColor(R.color.comment_txt_color));
                        concern_state = 1;
                    }
                }

                @Override
                public void onResponse(RequestError error, Map<String, Object> param, Map<String, File> files) {
                }

                @Override
                public void onError(ApiException exception, Map<String, Object> param, Map<String, File> files) {
                }

                @Override
                public void onFinished() {

                }
            });
            // The request runs asynchronously. The button does not change until onResult arrives
            // with a matching id.
            task2.start();

        }
    }

    /**
     * 取消关注
     */
    private void unfollow() {
        // Unfollow uses ItemStatusRequest with the same viewer and target pair that follow uses.
        AppContext appContext = AppUtils.getAppContext(this);
        if (appContext != null) {
            int userid = appContext.getUserId();
            ItemStatusRequest i_s_r = new ItemStatusRequest(this, userid, targetId, 1);
            i_s_r.setCallback(new RequestTask.ResultCallback2() {
                @Override
                public void onResult(Object result, Map<String, Object> param, Map<String, File> files) {
                    Map<String, Object> object = (Map<String, Object>) result;
                    int id = (Integer) object.get("id");
                    // Only a matching id restores the follow label and colour and resets
                    // concern_state to 0. Errors leave the button and state unchanged.
                    if (id == targetId) {
                        mSignButton.setText("关注");
                        mSignButton.setTextColor(getResources().getColor(R.color.update_txt_color));
                        concern_state = 0;
                    }
                }

                @Override
                public void onResponse(RequestError error, Map<String, Object> param, Map<String, File> files) {

                }

                @Override
                public void onError(ApiException exception, Map<String, Object> param, Map<String, File> files) {
                }

                @Override
                public void onFinished() {
                }

            });
            i_s_r.start();
        }
    }

    /**
     * Thin wrapper over LevelUtils.getLevelIcon, used by refreshUi to turn mExpLevelId into a
     * drawable id.
     */
    public int getLevelIcon(int level) {
        return LevelUtils.getLevelIcon(level);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Activity results are also passed to UMShareAPI, so share or login flows started from
        // this screen get their results.
        UMShareAPI.get( this ).onActivityResult( requestCode, resultCode, data);
    }
}
