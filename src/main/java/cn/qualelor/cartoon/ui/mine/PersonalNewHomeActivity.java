/*
 * Shows a user's profile page, which may be another user's or the viewer's own. onCreate reads the
 * target id from the intent and builds a two-page pager, with a dynamic feed at index 0 and a
 * profile page at index 1. It then sends three separate signed GET requests for user info,
 * signature and fan count, and their callbacks fill the header views. Follow and unfollow go
 * through ReactionHelper; on success they flip isConcerned and change the local fansCount by one
 * without fetching again. actionCount and followed decide whether handleBack returns a result to a
 * caller that opened the page from the focus list.
 */
package cn.qualelor.cartoon.ui.mine;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.qualelor.cartoon.AppContext;
import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.adapter.TitledFragmentAdapter;
import cn.qualelor.cartoon.api2.ApiUrls;
import cn.qualelor.cartoon.listener.LoadCallback;
import cn.qualelor.cartoon.common.DensityUtils;
import cn.qualelor.cartoon.common.JsonUtils;
import cn.qualelor.cartoon.common.NetworkUtils;
import cn.qualelor.cartoon.common.StringUtils;
import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.presenter.ChatManager;
import cn.qualelor.cartoon.presenter.ReactionHelper;
import cn.qualelor.cartoon.util2.EventTracker;
import cn.qualelor.cartoon.util2.LevelUtils;
import cn.qualelor.cartoon.util2.EventTracker2;
import cn.qualelor.cartoon.ui.base.BaseActivity;
import cn.qualelor.cartoon.ui.login.LoginUI;
import cn.qualelor.cartoon.ui.square.SquareMyFoucusActivity;

import com.netlib.http.core.RequestQueue;
import com.facebook.drawee.view.SimpleDraweeView;
import com.scrollable.ScrollableLayout;
import com.transferee.transfer.Transferee;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;

import org.json.JSONException;
import org.json.JSONObject;
import com.http.HttpClient;
import com.http.builder.GetRequestBuilder;
import com.http.callback.ResultCallback2;

/**
 * 个人主页
 */
public class PersonalNewHomeActivity extends BaseActivity implements View.OnClickListener{

    /**
     * Pager pages in tab order: index 0 is the dynamic feed and index 1 is the profile page. These
     * indices must match the ones used in onClick and updateTabSelection.
     */
    private List<Fragment> fragments = null;
    private List<String> tabTitles = null;
    private TextView followButton, signText, postCountText, fansText, messagesText;
    private RelativeLayout chatLayout;
    /**
     * targetId comes from the "targetid" extra and is 0 when that extra is missing. authType is
     * read from user_auth_info, and only the values 2 and 5 choose a badge and a certification
     * page. fansCount is a local counter that the follow callbacks change by one.
     */
    private int targetId, authType, authColor, fansCount = 0;
    private TextView squareAllText, squareNewText;
    private SimpleDraweeView avatarImage;
    private ImageView levelImage, sexImage;
    private TextView nameText, titleText;
    private LinearLayout infoLayout, certLayout;
    private View layoutView;
    private ImageView backImage, circleBackImage, tabImage, tabImage2;
    private TitledFragmentAdapter pagerAdapter;
    private ViewPager viewPager;
    private String nickname, sex,headUrl, authName, authUrl;
    /**
     * fromFocus comes from the "isFocus" extra. followed holds the follow state that handleBack
     * sends back, as 1 when true and 2 when false.
     */
    private boolean needsRefresh = true, fromFocus = false, followed = false;
    /**
     * A value of zero makes handleBack finish without a result. The counter goes up on each follow
     * tap, and also on each refreshUserView call when the page belongs to another user.
     */
    private int actionCount = 0;
    /**
     * Created in onCreate; onDestroy cancels its pending work, stops it and sets it to null.
     */
    private RequestQueue cacheHelper;

    /**
     * isConcerned is the server's is_concern value. 1 means the viewer already follows the target,
     * and the follow button branches on it.
     */
    private int isConcerned,levelId;
    private AppContext appContext;
    private ScrollableLayout scrollLayout;
    private RelativeLayout titleBar;

    private ReactionHelper followHelper;
    private TextView certFlagText;
    private ImageView certFlagImage;
    private Transferee imageBrowser;
    private EventTracker2 tracker;
    /**
     * Taken from the "sessionType" extra (default 0) and passed unchanged to startPrivateChat.
     */
    private int sessionType = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.personal_new_home_activity);
        cacheHelper = new RequestQueue(this);
        appContext = AppUtils.getAppContext(this);
        imageBrowser = Transferee.getDefault(this);
        // A missing extra gives 0, and every request then asks about user id 0.
        targetId = this.getIntent().getIntExtra("targetid", 0);
        sessionType = this.getIntent().getIntExtra("sessionType",0);
        fromFocus = this.getIntent().getBooleanExtra("isFocus", false);
        followHelper = new ReactionHelper(this);
        tracker = new EventTracker2(this);
        // initViews must run before initListeners, because the listeners read fragments and
        // scrollLayout, which initViews creates. The three loads come last because their callbacks
        // write to views found in initViews.
        initViews();
        initListeners();
        // Passes the viewer's own id and the target id; the third argument, 0, is sent as the
        // "start" parameter.
        loadUserInfo(appContext.getUserId(),targetId,0);
        loadSignature();
        loadFansCount();
    }

    /**
     * Shows the count on the tab badge, capped at "99+". For example, 150 shows "99+" and 42 shows
     * "42". Zero or a negative count hides the badge but keeps its space (INVISIBLE). The null
     * check covers a call made before initViews has found the view.
     */
    public void updatePostCount(int count){
        if (count > 0) {
            if (postCountText != null) {
                postCountText.setText(count > 99 ? "99+" : ""+count);
                postCountText.setVisibility(View.VISIBLE);
            }
        } else {
            if (postCountText != null) {
                postCountText.setVisibility(View.INVISIBLE);
            }
        }
    }

    private void initViews() {
        followButton = (TextView) this.findViewById(R.id.textview_sign);
        signText = (TextView) this.findViewById(R.id.t_sing);
        postCountText = (TextView) this.findViewById(R.id.t_post_number);
        fansText = (TextView) this.findViewById(R.id.t_fensi);
        messagesText = (TextView) this.findViewById(R.id.textview_messages);
        chatLayout = (RelativeLayout) this.findViewById(R.id.relayout_chessent);
        squareAllText = (TextView) this.findViewById(R.id.square_all);
        squareNewText = (TextView) this.findViewById(R.id.square_new);
        viewPager = (ViewPager) this.findViewById(R.id.vp_circle_detail);
        scrollLayout = (ScrollableLayout)findViewById(R.id.sl_root);
        titleBar = (RelativeLayout)findViewById(R.id.ll_title_bar);
        titleText = (TextView)findViewById(R.id.tv_title_bar_name);
        backImage = (ImageView) this.findViewById(R.id.iv_back);
        circleBackImage = (ImageView) this
                .findViewById(R.id.iv_circle_detail_back);
        tabImage = (ImageView) this.findViewById(R.id.square_imgTransTab);
        tabImage2 = (ImageView) this.findViewById(R.id.square_imgTransTab2);
        //认证信息
        certLayout = (LinearLayout)this.findViewById(R.id.ll_certification);
        // Logs a click event, then opens the certification web page. The url extra is chosen by
        // authType, 2 or 5; any other type opens the page without a url extra.
        certLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                HashMap<String, String> tagType = new HashMap<String, String>();
                tagType.put("点击用户认证", "点击用户认证");
                EventTracker.onEvent(mThis, tagType, "event_user_author_pv", "event_user_author_uv",
                        293);
                Intent mIntent = new Intent(mThis, AgreementWebActivity.class);
                mIntent.putExtra("title", "示例应用");
                if (authType == 2){
                    mIntent.putExtra("url", "http://certification.example/renzheng/renzheng.html");
                } else if (authType == 5){
                    mIntent.putExtra("url", "https://certification.example/renzheng/renzheng.html?gf=0");
                }
                mIntent.putExtra("textLarge", true);
                AppUtils.startActivity(mThis, AgreementWebActivity.class, mIntent);
            }
        });
        //头像
        avatarImage = (SimpleDraweeView) this
                .findViewById(R.id.mine_img);
        //认证标志
        certFlagImage = (ImageView)this.findViewById(R.id.iv_certification_flag);
        certFlagText = (TextView)this.findViewById(R.id.tv_certification_flag);
        levelImage = (ImageView) this.findViewById(R.id.level_img);
        nameText = (TextView) this.findViewById(R.id.mine_title);
        sexImage = (ImageView) this.findViewById(R.id.i_sexs);
        infoLayout = (LinearLayout) this.findViewById(R.id.l_linlayou);
        layoutView = this.findViewById(R.id.view_layout);
        chatLayout.setOnClickListener(this);
        squareNewText.setOnClickListener(this);
        messagesText.setOnClickListener(this);
        followButton.setOnClickListener(this);
        backImage.setOnClickListener(this);
        circleBackImage.setOnClickListener(this);
        avatarImage.setOnClickListener(this);
        // initViews runs once from onCreate, so both lists start empty and end up with exactly two
        // entries.
        if (fragments == null) {
            fragments = new ArrayList<Fragment>();
        }
        // The feed fragment gets the target id and shares the activity's image browser, which
        // onDestroy releases.
        PersonalDynamicFragment dynamicFragment = new PersonalDynamicFragment();
        dynamicFragment.setCategory(targetId, imageBrowser);
        fragments.add(dynamicFragment);
        PersonalHomeFragment homeFragment = new PersonalHomeFragment();
        homeFragment.setTargetId(targetId);
        fragments.add(homeFragment);
        if (tabTitles == null) {
            tabTitles = new ArrayList<String>();
        }
        // One empty title per fragment. The visible tab labels are the layout's own text views,
        // not adapter titles.
        tabTitles.add("");
        tabTitles.add("");
        pagerAdapter = new TitledFragmentAdapter(getSupportFragmentManager(),
                fragments, tabTitles);
        viewPager.setAdapter(pagerAdapter);
        viewPager.setCurrentItem(0);
        // The page-change listener is only registered later in initListeners, so this call is what
        // sets the first tab's highlight and logs its event.
        updateTabSelection(0);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private void initListeners(){
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                updateTabSelection(position);
                // 让ScrollableLayout跟随当前页的可滚动视图
                scrollLayout.getHelper().setCurrentScrollableContainer((com.scrollable.ScrollableHelper.ScrollableContainer) fragments.get(position));
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        // The compact title bar appears after 30dp of scroll. Its opacity rises linearly up to
        // 100dp and never drops below 50/255.
        scrollLayout.setOnScrollListener(new ScrollableLayout.OnScrollListener() {
            @Override
            public void onScroll(int currentY, int maxY) {
                // Worked example at a density of 2: minTop is 60px and maxTop is 200px. At
                // currentY 40 the bar is hidden. At currentY 100 it shows with alpha 0.5, which
                // becomes 127 and then 127/255. At 300 the alpha clamps to 1.
                currentY = Math.abs(currentY);
                int minTop = DensityUtils.dp2px(PersonalNewHomeActivity.this,30.0F);
                int maxTop = DensityUtils.dp2px(PersonalNewHomeActivity.this,100.0F);
                if (currentY > minTop) {
                    titleBar.setVisibility(View.VISIBLE);
                }else {
                    titleBar.setVisibility(View.GONE);
                }
                float alpha = (float)currentY/(float)maxTop;
                alpha = alpha > 1 ? 1 : alpha;
                alpha = alpha < 0 ? 0 : alpha;
                int alphaInt = (int)(alpha * 255);
                // A raw value such as 10/200 = 0.05 gives 12, and this line raises it to 50, so
                // the bar is never nearly transparent while it is visible.
                alphaInt = alphaInt < 50 ? 50 : alphaInt;
                alpha = (float)alphaInt/(float)255;
                titleBar.setAlpha(alpha);
            }
        });
        // onPageSelected does not fire for the first page, so the scroll container for page 0 is
        // set here by hand.
        scrollLayout.getHelper().setCurrentScrollableContainer((com.scrollable.ScrollableHelper.ScrollableContainer) fragments.get(0));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // chatLayout and squareNewText serve as tab headers. Changing the page fires
            // onPageSelected, which updates the highlight and the scroll container.
            case R.id.relayout_chessent:
                //动态
                viewPager.setCurrentItem(0);
                break;
            case R.id.square_new:
                //资料
                viewPager.setCurrentItem(1);
                break;
            // Tapping the avatar opens the account page for the same target id.
            case R.id.mine_img:
                //头像
                Intent intent = new Intent(this,
                        TAAccountSettingNewActivity.class);
                intent.putExtra("targetid", targetId);
                AppUtils.startActivity(this, TAAccountSettingNewActivity.class,
                        intent);
                break;
            case R.id.textview_sign:
                // The button is disabled so that a second tap cannot send another request while
                // one is pending. The follow callbacks re-enable it, and the login branch
                // re-enables it at once.
                followButton.setClickable(false);
                if (appContext.isUserLogged()) {
                    // The choice between follow and unfollow rests on isConcerned, the server
                    // state, not on followed.
                    if (isConcerned == 1) {
                        // 取消关注
                        actionCount++;
                        // followed is set to the expected result before the request goes out;
                        // onFailure resets it from isConcerned.
                        followed = false;
                        unfollowUser();
                    } else {
                        // 关注
                        actionCount++;
                        followed = true;
                        HashMap<String, String> tag = new HashMap<String, String>();
                        tag.put("用户主页_关注", "用户主页_关注");
                        EventTracker.onEvent(mThis, tag, "event_userhome_concern_but_pv", "event_userhome_concern_but_uv", 513);
                        followUser();
                    }
                } else {
                    followButton.setClickable(true);
                    startActivity(new Intent(this, LoginUI.class));
                }
                break;
            case R.id.textview_messages:
                // 个人私信
                if (appContext.isUserLogged()) {
                    HashMap<String, String> tagType = new HashMap<String, String>();
                    tagType.put("个人主页到私信", "个人主页到私信");
                    EventTracker.onEvent(mThis, tagType, "event_plaza_own_to_privatemsg_pv", "event_plaza_own_to_privatemsg_uv",
                            277);
                    // The chat only starts when a network connection exists; otherwise the tap is
                    // logged and nothing more happens. nickname and headUrl come from loadUserInfo
                    // and are still null until its response arrives.
                    if (NetworkUtils.isNetworkConnected(this)) {
                        new ChatManager().startPrivateChat(this,targetId+"",nickname,headUrl,sessionType);
                    }
                } else {
                    startActivity(new Intent(this, LoginUI.class));
                }
                break;
            case R.id.iv_back:
                handleBack();
                break;
            // Both back controls lead to handleBack. This case continues into default, which only
            // breaks.
            case R.id.iv_circle_detail_back:
                handleBack();
            default:
                break;
        }
    }

    /**
     * There are three outcomes, and only one sets a result. Because refreshUserView also
     * increments actionCount on another user's page, a page opened from the focus list returns a
     * result once the info has loaded, even if the follow button was never tapped.
     */
    private void handleBack(){
        if (actionCount == 0) {
            finish();
        } else if (fromFocus) {
            // 从关注界面进来的，要将状态回传回去
            Intent intent = new Intent(this,
                    SquareMyFoucusActivity.class);
            // The caller receives result code 1000 with isFocus set to 1 when followed is true and
            // 2 otherwise.
            intent.putExtra("isFocus", followed ? 1
                    : 2);
            setResult(1000, intent);
            finish();
        } else {
            finish();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // The back key goes through handleBack so that the focus-list result is set before
        // finishing. The method returns false for every key.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            handleBack();
        }
        return false;
    }

    /**
     * loadFansCount (获取粉丝的数量)
     */
    private void loadFansCount() {
        Map<String, String> params = new HashMap<String, String>();
        // The count is requested for the target user, not the viewer.
        params.put("userid", targetId + "");
        GetRequestBuilder gr = HttpClient.get().url(ApiUrls.USER_FANS_COUNT);
        // Errors are ignored, so a failed request leaves the label with its layout text.
        gr.params(params).sign(true, null).build().execute(new ResultCallback2() {
            @Override
            public void onError(Call call, Exception e, int id) {
            }
            @Override
            public void onResponse(Object body, int id) {
                parseResponse((String)body,id);
            }

            public void parseResponse(String body, int id) {
                JSONObject jsonObject;
                try {
                    jsonObject = new JSONObject(body);
                    if (jsonObject.has("data")) {
                        JSONObject json = jsonObject.getJSONObject("data");
                        if (json.has("concerned_num")) {
                        }
                        // isNull is true both for a missing key and for JSON null, so either one
                        // gives 0. The label is "粉丝", three spaces and the count, for example "粉丝
                        // 12"; the follow callbacks rebuild it in the same format.
                        fansCount = json.isNull("concerned_num") ? 0 : json.getInt("concerned_num");
                        fansText.setText(
                                "粉丝" + "   " + fansCount);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        });
    }

    /**
     * loadUserInfo(加载用户的基本信息）
     */
    public void loadUserInfo(int uerId,int targetid,int superlevel) {
        Map<String, String> params = new HashMap<String, String>();
        // ui_id and ui are always sent as 0; only userid, start and target_id vary with the
        // arguments.
        params.put("ui_id", 0 + "");
        params.put("ui", 0 + "");
        params.put("userid", uerId + "");
        params.put("start", superlevel + "");
        params.put("target_id", targetid + "");
        GetRequestBuilder gr = HttpClient.get().url(ApiUrls.USER_INFO);
        gr.params(params).sign(true, null).build().execute(new ResultCallback2() {
            @Override
            public void onError(Call call, Exception e, int id) {

            }
            @Override
            public void onResponse(Object body, int id) {
                parseResponse((String)body,id);
            }

            public void parseResponse(String body, int id) {
                try {
                    JSONObject jsonObject = new JSONObject(body);
                    // "data" is read as a string and parsed again. If it is missing, getString
                    // throws, the catch below takes it, and no view is refreshed.
                    String data = jsonObject.getString("data");
                    JSONObject json = new JSONObject(data);
                    if (json.has("nickname")){
                        nickname = json.getString("nickname");
                    }
                    if (json.has("head")){
                        headUrl = json.getString("head");
                    }
                    if (json.has("sex")){
                        sex = json.getString("sex");
                    }

                    if (json.has("user_lv_title")) {
                        JSONObject levelTitle = json.getJSONObject("user_lv_title");
                        // A missing or null exp_lv_id gives level 0. Without user_lv_title,
                        // levelId keeps its previous value, which starts at 0.
                        levelId = levelTitle.isNull("exp_lv_id") ? 0 : levelTitle.getInt("exp_lv_id");
                    }

                    if (json.has("is_concern")) {
                        isConcerned = json.getInt("is_concern");
                    }

                    // refreshUserView runs before the auth block, so a failure while parsing auth
                    // info still leaves the name, avatar and follow button filled.
                    refreshUserView();

                    if (json.has("user_auth_info")){
                        JSONObject authInfo = json.getJSONObject("user_auth_info");
                        authName = authInfo.isNull("user_auth_name") ? "" : authInfo.getString("user_auth_name");
                        authUrl = authInfo.isNull("user_auth_url") ? "" : authInfo.getString("user_auth_url");
                        authType = authInfo.isNull("user_auth_id") ? 0 : authInfo.getInt("user_auth_id");
                        authColor = authInfo.isNull("user_auth_color") ? 0 : authInfo.getInt("user_auth_color");
                        // The certification row is shown only when the auth name is non-empty. A
                        // missing or null user_auth_name becomes "" and hides the row.
                        if (authName!=null&&!"".equals(authName)){
                            certLayout.setVisibility(View.VISIBLE);
                        }else{
                            certLayout.setVisibility(View.GONE);
                        }

                        if (!TextUtils.isEmpty(authName)){
                            certFlagText.setText(authName);
                        }

                        // Only auth types 2 and 5 set a badge image and text color; any other type
                        // keeps the layout's defaults.
                        if (authType == 2){
                            certFlagImage.setBackgroundResource(R.mipmap.zp_renzhengzuozhe);
                            certFlagText.setTextColor(getResources().getColor(R.color.text_number_press_color));
                        } else if (authType == 5){
                            certFlagImage.setBackgroundResource(R.mipmap.zp_daiv);
                            certFlagText.setTextColor(getResources().getColor(R.color.fe715f));
                        }
                    }
                } catch (Exception e) {
                    // The catch takes any Exception, including JSON errors and errors thrown by
                    // the view calls above.
                    e.printStackTrace();
                }

            }
        });
    }

    /**
     * loadSignature(加载个性签名）
     */
    private void loadSignature() {
        HashMap<String, String> subParams = new HashMap<String, String>();
        subParams.put("userid",targetId+"");
        GetRequestBuilder gr = HttpClient.get().url(ApiUrls.USER_SIGNATURE);
        gr.params(subParams).sign(true, null).build().execute(new ResultCallback2() {
            @Override
            public void onResponse(Object body, int id) {
                parseResponse((String)body,id);
            }

            @Override
            public void onError(Call call, Exception e, int id) {

            }

            public void parseResponse(String body, int id) {
                JsonUtils jsonUtils = new JsonUtils();
                // Only a response with code 0 is used. An empty data or content value leaves the
                // signature view with its layout text.
                int code = jsonUtils.getJsonIntValue(body, "code");
                if (code == 0) {
                    String data = jsonUtils.getJsonStringValue(body, "data");
                    if (!TextUtils.isEmpty(data)) {
                        String content = jsonUtils.getJsonStringValue(data, "content");
                        if (!TextUtils.isEmpty(content)) {
                            signText.setText(""+ StringUtils.toDisplayText(content));
                        }
                    }
                }
            }
        });
    }

    /**
     * 刷新用户信息显示
     */
    public void refreshUserView() {
        // The avatar is replaced only when a head URL was received; otherwise the current image
        // stays.
        if (!StringUtils.isEmpty(headUrl)) {
            Uri uri=Uri.parse(headUrl);
            avatarImage.setImageURI(uri);
        }
        // levelId is 0 until the info response supplies a level.
        levelImage.setImageResource(getLevelIcon(levelId));
        nameText.setText(
                StringUtils.toDisplayText(nickname));
        // A sex icon id of 0 means there is no matching icon, so the icon is hidden.
        if (LevelUtils.getSexIcon(
                sex) != 0) {
            sexImage.setVisibility(View.VISIBLE);
            sexImage.setImageResource(LevelUtils
                    .getSexIcon(sex));
        } else
            sexImage.setVisibility(View.GONE);
        titleText.setText(StringUtils.toDisplayText(nickname));

        // 自己
        if (targetId == appContext.getUserId()) {
            followButton.setVisibility(View.GONE);
            infoLayout.setVisibility(View.GONE);
            layoutView.setVisibility(View.GONE);
            messagesText.setVisibility(View.GONE);
        }
        // 别人
        else {
            followButton.setVisibility(View.VISIBLE);
            infoLayout.setVisibility(View.VISIBLE);
            layoutView.setVisibility(View.VISIBLE);
            messagesText.setVisibility(View.VISIBLE);
            // 关注
            if (this.isConcerned == 1) {
                actionCount++;
                followed = true;
                followButton.setText("已关注");
                followButton.setTextColor(getResources().getColor(
                        R.color.collect_text_color));
                followButton.setBackgroundResource(
                        R.color.sel_bg_pressed_color);
            } else {
                actionCount++;
                followed = false;
                followButton.setText("关注");
                followButton.setTextColor(getResources().getColor(R.color.update_txt_color));
                followButton.setBackgroundResource(R.color.new_homepage_title_more);
            }
        }
    }

    public int getLevelIcon(int level) {
        return LevelUtils.getLevelIcon(level);
    }

    /**
     * 取消关注
     */
    private void unfollowUser() {
        AppContext loginForm = AppUtils.getAppContext(this);
        if (loginForm != null) {
            int userId = loginForm.getUserId();
            // Cancels the follow (reaction type 1) for the viewer and the target.
            followHelper.cancelReaction(userId, targetId, 1,
                    new LoadCallback() {
                        @Override
                        public void onSuccess(String postion) {
                            followButton.setClickable(true);
                            // The view updates only when the returned string equals the target id
                            // as text; for example, target 42 expects "42". For any other value,
                            // only the button is re-enabled.
                            if (postion.equals(targetId + "")) {
                                followButton.setText("关注");
                                followButton.setTextColor(getResources().getColor(R.color.update_txt_color));
                                followButton.setBackgroundResource(R.color.new_homepage_title_more);
                                isConcerned = 0;
                                fansCount--;
                                // Clamped so that a stale count of 0 stays at 0 rather than
                                // showing -1.
                                fansCount = fansCount < 0 ? 0 : fansCount;
                                fansText.setText("粉丝" + "   "
                                        + fansCount);
                            }
                        }

                        @Override
                        public void onFailure(String postion) {
                            followButton.setClickable(true);
                            // Resets followed to the server state recorded in isConcerned, undoing
                            // the value set when the button was tapped.
                            followed = isConcerned == 1;
                        }
                    });
        }
    }

    /**
     * 关注
     */
    private void followUser() {
        AppContext loginForm = AppUtils.getAppContext(this);
        if (loginForm != null) {
            int userId = loginForm.getUserId();
            // Mirrors unfollowUser with submitReaction; on a matching success it sets isConcerned
            // to 1 and adds one fan.
            followHelper.submitReaction(userId, targetId, 1, new LoadCallback() {
                @Override
                public void onSuccess(String postion) {
                    followButton.setClickable(true);
                    if (postion.equals(targetId + "")) {
                        followButton.setText("已关注");
                        followButton.setTextColor(getResources().getColor(R.color.collect_text_color));
                        followButton.setBackgroundResource(R.color.sel_bg_pressed_color);
                        isConcerned = 1;
                        fansCount++;
                        // After the increment the count is at least 1 when it was 0 or more, so
                        // the clamp only matters for a negative value.
                        fansCount = fansCount < 0 ? 0 : fansCount;
                        fansText.setText("粉丝" + "   " + fansCount);
                    }
                }

                @Override
                public void onFailure(String postion) {
                    followButton.setClickable(true);
                    // The follow was not applied, so followed is reset from isConcerned.
                    followed = isConcerned == 1;
                }
            });
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the image browser shared with the feed fragment and clears the field.
        if (imageBrowser != null) {
            imageBrowser.destroy();
            imageBrowser = null;
        }
        if (cacheHelper != null){
            // Cancels the queue's pending requests before stopping it and dropping the reference.
            cacheHelper.cancelAll();
            cacheHelper.stop();
            cacheHelper = null;
        }
    }

    /**
     * 切换标签选中状态
     */
    private void updateTabSelection(int index) {
        // Every tab indicator is cleared first, then only the chosen index is highlighted. An
        // index other than 0 or 1 leaves all of them cleared.
        squareAllText.setSelected(false);
        postCountText.setSelected(false);
        squareNewText.setSelected(false);
        tabImage.setVisibility(View.INVISIBLE);
        tabImage2.setVisibility(View.INVISIBLE);

        if (index == 0) {
            if (tracker != null) {
                tracker.trackEvent("个人空间->动态",
                        418);
            }
            // Tab 0 highlights both its label and the post-count badge so they change style
            // together; tracker is checked because it could still be null if this ran before
            // onCreate created it.
            squareAllText.setSelected(true);
            postCountText.setSelected(true);
            tabImage.setVisibility(View.VISIBLE);
        }
        if (index == 1) {
            if (tracker != null) {
                tracker.trackEvent("个人空间->资料",
                        419);
            }
            squareNewText.setSelected(true);
            tabImage2.setVisibility(View.VISIBLE);
        }
    }
}
