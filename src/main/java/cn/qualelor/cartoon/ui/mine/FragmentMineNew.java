/*
 * Runs the profile tab. onCreateView inflates the layout once and keeps rootView, initViews looks
 * up the widgets, and bindClickListeners wires the taps. Most taps check the login state first and
 * open either the target screen or the login page. Each onResume calls refreshUserInfo. For a
 * logged-in user it first shows values cached in CacheManager under keys ending in the user id,
 * then sends requests whose callbacks update the widgets and that cache. For a logged-out user it
 * resets the widgets to placeholders. onDestroy cancels and stops the RequestQueue.
 */
package cn.qualelor.cartoon.ui.mine;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.qualelor.cartoon.AppContext;
import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.api2.ApiUrls;
import cn.qualelor.cartoon.api2.UserInfo2;
import cn.qualelor.cartoon.api2.UserTaskState;
import cn.qualelor.cartoon.bean.ZpDialogSignBead;
import cn.qualelor.cartoon.listener.LoadCallback;
import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.common.CacheManager;
import cn.qualelor.cartoon.common.JsonUtils;
import cn.qualelor.cartoon.common.Logger;
import cn.qualelor.cartoon.common.StringUtils;
import cn.qualelor.cartoon.dialog.ActionSheetDialog;
import cn.qualelor.cartoon.dialog.SignInDialog;
import cn.qualelor.cartoon.presenter.FansMedalRepository;
import cn.qualelor.cartoon.presenter.LevelLoader;
import cn.qualelor.cartoon.ui.AdvertiseWebActivity;
import cn.qualelor.cartoon.ui.HistoryForcartoonAndNovelActivity;
import cn.qualelor.cartoon.ui.MainActivity;
import cn.qualelor.cartoon.ui.base.LazyFragment;
import cn.qualelor.cartoon.ui.login.LoginUI;
import cn.qualelor.cartoon.ui.login.RegistPhoneUI;
import cn.qualelor.cartoon.ui.pay.PayActivity;
import cn.qualelor.cartoon.ui.square.SquareMyFoucusActivity;
import cn.qualelor.cartoon.util.AvatarPicker;
import cn.qualelor.cartoon.util.PublishCooldown;
import cn.qualelor.cartoon.util2.Constant;
import cn.qualelor.cartoon.util2.EventTracker;
import cn.qualelor.cartoon.util2.EventTracker2;
import cn.qualelor.cartoon.util2.LevelUtils;

import com.netlib.http.core.HttpResponse;
import com.netlib.http.core.RequestBuilder;
import com.netlib.http.core.RequestCallback;
import com.netlib.http.core.RequestError;
import com.netlib.http.core.RequestQueue;
import com.facebook.drawee.view.SimpleDraweeView;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;

import okhttp3.Call;
import com.http.HttpClient;
import com.http.callback.ResultCallback2;

/**
 * Implements OnTouchListener so the root view absorbs touches, and LoadCallback so the
 * FansMedalRepository built with this fragment reports the fan-medal name back through onSuccess
 * and onFailure.
 */
public class FragmentMineNew extends LazyFragment implements OnTouchListener, LoadCallback {

    /**
     * Passed to setPageName and sent as the "ui" parameter of every recharge request, so changing
     * it changes both.
     */
    protected String uiName = "FragmentMineNew";

    /**
     * Snapshot written by refreshUserInfo and returned by isLoggedIn; it is not re-read from
     * AppContext, so it can lag until the next refresh.
     */
    protected boolean loggedIn;

    /**
     * Set in onAttach; several listeners open the login screen with this activity instead of
     * getActivity().
     */
    private Activity attachedActivity;
    private View rootView;
    private AppContext appContext;
    private Display display;
    private DisplayMetrics metrics;
    SimpleDraweeView mineBackground;
    private View mineInfoView;

    private SimpleDraweeView mineAvatar;
    private TextView mineTitle;
    private LinearLayout networkSettingLayout;
    private CheckBox networkSettingCheckBox;
    private RelativeLayout networkSettingRow;
    private ImageButton settingButton;
    private CheckBox networkCheckBox;
    private TextView fansNameText;
    private TextView signButton;
    private LinearLayout fansMedalLayout;  //粉丝勋章
    private LinearLayout myAttentionLayout;//我的关注
    private LinearLayout fansLayout;       //我的粉丝
    private TextView workNumText;
    private TextView concernedNumText;     //被关注数
    private TextView concernText;          //关注数
    private TextView updateNumText;        //被关注新增数
    private LinearLayout accountManagementLayout; //账号管理
    private LinearLayout taskLayout;  //任务
    private ImageView messageRedPoint;  //消息红点
    private ImageView sexIcon; //性别图标
    private View accountCenterView;
    private TextView jifenText;
    private TextView chongbiText;
    private TextView signatureText; //个性签名
    private LinearLayout inviteLayout; //邀请好友
    private SimpleDraweeView levelImage; //等级图标
    private ImageView vipFlag;

    private AvatarPicker imagePicker;
    private LevelLoader levelLoader;

    private SignInDialog avatarDialog;

    private LinearLayout historyLayout; //历史记录布局

    protected Button loginButtonLg, loginButtonMobile;
    protected ImageView bindMobileArrow;
    protected View loggedLayout;
    /**
     * limitCoin and coin hold the last values parsed by applyRechargeInfo and stay 0 until a
     * recharge response or cache entry arrives; the pay screen receives both.
     */
    private int limitCoin = 0;
    private int coin = 0;
    /**
     * Becomes true after the first onResume; onHiddenChanged uses it so hide/show changes before
     * that point do not send a message-state request.
     */
    private boolean resumed = false;

    /**
     * Position in backgroundDrawables reached by background taps; it walks 0 to 6 and wraps, and
     * resetBackground puts it back to 0.
     */
    private int colorIndex = 0;
    /**
     * Seven entries. Taps reach indexes 1 and 2 in order, while any colorIndex above 2 is replaced
     * by a random index from 3 to 6. The toast array R.array.mine_toast is read with the same
     * index, so it needs at least seven entries.
     */
    private int[] backgroundDrawables = {R.drawable.zp_diandian1, R.drawable.zp_diandian2,
            R.drawable.zp_diandian3, R.drawable.zp_diandian5, R.drawable.zp_diandian4,
            R.drawable.zp_diandian7, R.drawable.zp_diandian6};

    /**
     * Created in onCreateView, used only by loadRecharge, then cancelled, stopped and set to null
     * in onDestroy.
     */
    private RequestQueue requestClient;
    /**
     * Cache keys are a fixed prefix plus the user id ("fans_name", "setgexing",
     * "getMessageStates", "getrecharge"), so each account keeps its own values.
     */
    private CacheManager preferenceCache;
    private FansMedalRepository fansInfoLoader; //粉丝勋章加载类

    private String placeholderText = "";

    /**
     * 用于防止按钮快速点击
     */
    private PublishCooldown clickThrottle;

    /**
     * Keys come from UserTaskState.getKeyName: key 0 maps to the first text, key 2 to the second
     * and key 1 to the third, following the layout ids.
     */
    protected Map<String, TextView> integrationTexts = new HashMap<String, TextView>();//显示任务三种积分的文本
    private EventTracker2 actionTracker;

    private View reportNewView; // new图标标识
    /**
     * URL of the avatar currently shown. refreshUserInfo reloads the image only when the user's
     * URL differs from it, and the logged-out branch sets it to "" so the next login always loads
     * the avatar.
     */
    private String avatarUrl; //头像路径

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Returning true consumes every touch that reaches rootView, so taps on empty parts of
        // this page are not passed to views below it.
        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        // Builds everything only on the first call; later calls return the same rootView with its
        // listeners and state intact.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragmentmine_new, container,
                    false);
            rootView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

            appContext = AppUtils.getAppContext(getActivity());

            display = AppUtils.getDisplay(getActivity());
            metrics = new DisplayMetrics();
            display.getMetrics(metrics);
            levelLoader = new LevelLoader();
            requestClient = new RequestQueue(getActivity());
            setPageName(uiName);
            preferenceCache = CacheManager.getInstance(getActivity());
            // Passing this as the callback sends fan-medal results to this fragment's onSuccess
            // and onFailure.
            fansInfoLoader = new FansMedalRepository(getActivity(), this);
            clickThrottle = new PublishCooldown();
            // With a 500 ms interval, two night-mode taps closer together than that toggle the
            // mode only once.
            clickThrottle.setIntervalMillis(500L);
            // Must come after appContext, preferenceCache, requestClient and clickThrottle are
            // set, because the views and listeners set up here read them.
            initViews();

            // Registered after initViews so the touch-absorbing listener sits on the fully built
            // root.
            rootView.setOnTouchListener(this);
        }

        return rootView;
    }

    /**
     * Looks up every widget, then runs the night-mode sync, the new-icon refresh and the listener
     * binding. These come last because they need the fields above to be assigned.
     */
    private void initViews() {
        actionTracker = new EventTracker2(getContext());
        vipFlag = (ImageView) rootView.findViewById(R.id.iv_vip_flag);
        sexIcon = (ImageView) rootView.findViewById(R.id.i_sexs);
        messageRedPoint = (ImageView) rootView.findViewById(R.id.message_red_point);
        settingButton = (ImageButton) rootView.findViewById(R.id.ibtn_setting);
        // networkCheckBox and networkSettingCheckBox are found by the same id,
        // R.id.network_setting, so both fields refer to one CheckBox.
        networkCheckBox = (CheckBox) rootView.findViewById(R.id.network_setting);

        networkSettingRow = (RelativeLayout) rootView.findViewById(R.id.r_network_setting);
        mineInfoView = rootView.findViewById(R.id.mine_info);
        mineBackground = (SimpleDraweeView) rootView.findViewById(R.id.mine_bg);
        mineAvatar = (SimpleDraweeView) rootView.findViewById(R.id.mine_img);
        levelImage = (SimpleDraweeView) rootView.findViewById(R.id.level_img);
        mineTitle = (TextView) rootView.findViewById(R.id.mine_title);
        fansNameText = (TextView) rootView.findViewById(R.id.t_fans_medal);
        signatureText = (TextView) rootView.findViewById(R.id.t_sing);
        loggedLayout = rootView.findViewById(R.id.logined_layout);
        loginButtonLg = (Button) rootView.findViewById(R.id.login_btn_lg);
        loginButtonMobile = (Button) rootView.findViewById(R.id.login_btn_mobile);
        bindMobileArrow = (ImageView) rootView.findViewById(R.id.bind_mobile_arrow);
        signButton = (TextView) rootView.findViewById(R.id.sign_layout);
        // The map lets task code look up an integral text by state key instead of by view id.
        integrationTexts.put(UserTaskState.getKeyName(0), (TextView) rootView.findViewById(R.id.integrtionTxtone));
        integrationTexts.put(UserTaskState.getKeyName(2), (TextView) rootView.findViewById(R.id.integrtionTxttow));
        integrationTexts.put(UserTaskState.getKeyName(1), (TextView) rootView.findViewById(R.id.integrtionTxtthree));
        myAttentionLayout = (LinearLayout) rootView.findViewById(R.id.myattention);
        taskLayout = (LinearLayout) rootView.findViewById(R.id.task_layout);
        fansMedalLayout = (LinearLayout) rootView.findViewById(R.id.l_fans_medal);
        networkSettingLayout = (LinearLayout) rootView.findViewById(R.id.networksetting);
        networkSettingCheckBox = (CheckBox) rootView.findViewById(R.id.network_setting);
        // Runs right after networkSettingCheckBox is found, so the switch shows the current mode
        // before any listener is attached.
        updateNightModeCheck();
        accountCenterView = rootView.findViewById(R.id.ll_account_center);
        fansLayout = (LinearLayout) rootView.findViewById(R.id.fans_layout);
        accountManagementLayout = (LinearLayout) rootView.findViewById(R.id.account_management);
        inviteLayout = (LinearLayout) rootView.findViewById(R.id.task_invite);
        workNumText = (TextView) rootView.findViewById(R.id.work_num_txt);
        updateNumText = (TextView) rootView.findViewById(R.id.t_update_number);
        concernedNumText = (TextView) rootView.findViewById(R.id.concerned_num_txt);
        concernText = (TextView) rootView.findViewById(R.id.concern_txt);
        jifenText = (TextView) rootView.findViewById(R.id.jifen_txt);
        chongbiText = (TextView) rootView.findViewById(R.id.chongbi_txt);
        reportNewView = rootView.findViewById(R.id.report_new);
        historyLayout = (LinearLayout) rootView.findViewById(R.id.history_mine);
        refreshReportDot();
        bindClickListeners(rootView);
    }

    /**
     * 根据当前日夜模式初始化开关状态
     */
    private void updateNightModeCheck() {
        // Reads a fresh AppContext from getContext() rather than the field, so it works even if
        // the field has not been set.
        AppContext appContext = AppUtils.getAppContext(getContext());
        if (appContext.isNightMode())
            networkSettingCheckBox.setChecked(true);
        else
            networkSettingCheckBox.setChecked(false);
    }

    /**
     * 切换日夜模式
     */
    private void toggleNightMode() {
        // canClick rejects taps inside the 500 ms window, and recordClick stamps this tap as the
        // start of the next window.
        if (clickThrottle.canClick(getActivity())) {
            clickThrottle.recordClick();
            // Sets the checkbox explicitly after flipping the mode. The CheckBox toggles itself
            // when clicked directly, and the layout tap does not, so this keeps the box matching
            // the mode in both paths.
            if (appContext.isNightMode()) {
                appContext.setNightMode(false);
                networkSettingCheckBox.setChecked(false);
                if (actionTracker != null) {
                    actionTracker.recordMineEvent("我的->夜间模式关", 415);
                }
            } else {
                appContext.setNightMode(true);
                networkSettingCheckBox.setChecked(true);
                if (actionTracker != null) {
                    actionTracker.recordMineEvent("我的->夜间模式开", 414);
                }
            }
            ((MainActivity) getActivity()).nightModeController.switchMode(getActivity(), true, true);
        }
    }

    /**
     * Only moves the checkbox and does not change the mode. The null check lets callers use it
     * before onCreateView has found the view.
     */
    public void setNightMode(boolean flag) {
        if (networkSettingCheckBox != null) {
            networkSettingCheckBox.setChecked(flag);
        }
    }

    /**
     * Creates the AvatarPicker bound to mineAvatar before any listener can use it, then attaches
     * one click handler per entry. Calling setOnClickListener again on a view replaces its earlier
     * handler.
     */
    public void bindClickListeners(final View v) {
        imagePicker = new AvatarPicker(getActivity(), mineAvatar);
        fansLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Activity ctx = getActivity();
                AppContext app = AppUtils.getAppContext(ctx);
                if (app.isUserLogged()) {
                    updateNumText.setVisibility(View.INVISIBLE);
                    AppUtils.openActivity(getActivity(), FansListActivity.class);

                } else {
                    AppUtils.openActivity(ctx, LoginUI.class);
                }
            }
        });

        fansMedalLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses the appContext field, which onHiddenChanged refreshes; logged-out users go
                // to LoginUI through attachedActivity.
                if (appContext.isUserLogged()) {
                    //粉丝勋章设置页面点击埋点
                    AppUtils.openActivity(getActivity(), ZpFansMedalActivity.class);
                    if (actionTracker != null) {
                        actionTracker.recordSettingEvent("设置粉丝勋章", 528);
                    }
                } else {
                    AppUtils.openActivity(attachedActivity, LoginUI.class);
                }
            }
        });



        inviteLayout.setOnClickListener(new OnClickListener() {


            @Override
            public void onClick(View v) {
                // Opens the shared web page with INVITE_URL and isTitle=true as extras; logged-out
                // users see the login page instead.
                if (appContext.isUserLogged()) {
                    if (actionTracker != null) {
                        actionTracker.recordInviteEvent("邀请好友", 557);
                    }
                    Intent intent = new Intent(getActivity(), AdvertiseWebActivity.class);
                    intent.putExtra("url", ApiUrls.INVITE_URL);
                    intent.putExtra("isTitle", true);
                    AppUtils.openActivityWithIntent(getActivity(), AdvertiseWebActivity.class, intent);
                } else {
                    AppUtils.openActivity(getActivity(), LoginUI.class);
                }
            }

        });

        taskLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends the current jifenText value as the int extra "jifen" only when it is not
                // blank. parseInt throws NumberFormatException if the text is not a plain integer;
                // applyRechargeInfo and the logout branch only ever write digits.
                if (AppUtils.getAppContext(getActivity()).isUserLogged()) {
                    Intent intent = new Intent(getActivity(),TaskActivity.class);
                    if (!TextUtils.isEmpty(jifenText.getText().toString().trim())) {
                        intent.putExtra("jifen", Integer.parseInt(jifenText.getText().toString().trim()));
                    }

                    // The result for Constant.TASK_REQUESTCODE reaches onActivityResult, which
                    // forwards it to the avatar picker.
                    startActivityForResult(intent, Constant.TASK_REQUESTCODE);
                    // 我的_任务按钮
                    Map<String, String> taskMap = new HashMap<String, String>();
                    taskMap.put("我的_任务按钮", "我的_任务按钮");
                    EventTracker.trackClick(getContext(), taskMap, "event_my_task_but_pv", "event_my_task_but_uv", 323);

                } else {
                    openLogin();

                }


            }
        });

        networkSettingLayout.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // The row and the checkbox both go through toggleNightMode, so the 500 ms throttle
                // covers both.
                toggleNightMode();


            }
        });

        // 日夜模式开关
        networkSettingCheckBox.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleNightMode();
            }
        });

        myAttentionLayout.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (AppUtils.getAppContext(getActivity()).isUserLogged()) {
                    // 跳转到我的关注界面
                    AppUtils.openActivity(getActivity(), SquareMyFoucusActivity.class);

                } else {
                    openLogin();
                }
            }
        });

        // Opens the fans list when logged in; otherwise it uses openLogin, so the login result
        // comes back with request code 4.
        fansLayout.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (AppUtils.getAppContext(getActivity()).isUserLogged()) {
                    // 跳转到我的粉丝界面
                    AppUtils.openActivity(getActivity(), FansListActivity.class);

                } else {
                    openLogin();
                }
            }
        });

        settingButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                // Records the tracking event before the settings screen opens; the settings entry
                // has no login check.
                if (actionTracker != null) {
                    actionTracker.recordSettingEvent("设置", 527);
                }
                AppUtils.openActivity(getActivity(), SoftwareSettingsActivity.class);
            }
        });

        networkSettingRow.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Flips networkCheckBox directly. setChecked does not fire an OnClickListener, so
                // this path does not call toggleNightMode.
                boolean checked = networkCheckBox.isChecked();
                networkCheckBox.setChecked(!checked);
            }
        });

        mineAvatar.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                final Activity ctx = getActivity();
                final AppContext app = AppUtils.getAppContext(ctx);
                // For a logged-in user, records the avatar event and shows an action sheet with
                // two entries, camera and album. Both entries hand off to AvatarPicker, and
                // permission replies return through onRequestPermissionsResult. Logged-out users
                // go to LoginUI.
                if (app.isUserLogged()) {
                    Map<String, String> headMap = new HashMap<String, String>();
                    headMap.put("我的_头像按钮", "我的_头像按钮");
                    EventTracker.trackClick(getContext(), headMap, "event_my_head_but_pv", "event_my_head_but_uv", 324);
                    new ActionSheetDialog(getActivity()).create().setCancelable(true)
                            .setCanceledOnTouchOutside(true)
                            .addSheetItem("拍照", ActionSheetDialog.ActionSheetColor.Blue,
                                    new ActionSheetDialog.ActionSheetListener() {

                                        @Override
                                        public void onClick(int which) {
                                            imagePicker.openCamera();
                                        }


                                    })
                            .addSheetItem("从相册选择",
                                    ActionSheetDialog.ActionSheetColor.Blue,
                                    new ActionSheetDialog.ActionSheetListener() {

                                        @Override
                                        public void onClick(int which) {
                                            imagePicker.pickFromAlbum();

                                        }
                                    }).show();
                } else {
                    AppUtils.openActivity(ctx, LoginUI.class);

                }
            }
        });

        mineTitle.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                Activity ctx = getActivity();
                AppContext app = AppUtils.getAppContext(ctx);
                // The title acts only as a login shortcut; when logged in the tap does nothing.
                if (!app.isUserLogged()) {
                    AppUtils.openActivity(ctx, LoginUI.class);
                }
            }
        });

        levelImage.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                Activity ctx = getActivity();
                AppContext app = AppUtils.getAppContext(ctx);
                // Same as the title: the level icon responds only while logged out.
                if (!app.isUserLogged()) {
                    AppUtils.openActivity(ctx, LoginUI.class);
                }
            }
        });
        loginButtonLg.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                Activity ctx = getActivity();
                AppContext app = AppUtils.getAppContext(ctx);
                // Goes through openLogin so the result returns with request code 4, unlike the
                // LoginUI launches that use openActivity.
                if (!app.isUserLogged()) {
                    openLogin();
                }
            }
        });
        loginButtonMobile.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                Activity ctx = getActivity();
                AppContext app = AppUtils.getAppContext(ctx);
                if (!app.isUserLogged()) {
                    // Opens phone registration rather than the login screen; does nothing if
                    // already logged in.
                    AppUtils.openActivity(ctx, RegistPhoneUI.class);
                }
            }
        });

        // Found from the passed-in view rather than rootView, so callers must pass the inflated
        // root that contains mywork_linlay and message_linlay.
        final LinearLayout myworks = (LinearLayout) v.findViewById(R.id.mywork_linlay);

        myworks.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Opens the user's posts through openActivityWithFlag with false and records the
                // posts event, or falls back to openLogin.
                if (AppUtils.getAppContext(getActivity()).isUserLogged()) {
                    AppUtils.openActivityWithFlag(getActivity(), MyNewSquareWorksActivity.class, false);
                    Map<String, String> myWorkMap = new HashMap<String, String>();
                    myWorkMap.put("我的_帖子按钮", "我的_帖子按钮");
                    EventTracker.trackClick(getContext(), myWorkMap, "event_my_works_but_pv", "event_my_works_but_uv", 321);

                } else {
                    openLogin();
                }
            }
        });

        final LinearLayout msgs = (LinearLayout) v.findViewById(R.id.message_linlay);
        msgs.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                Activity ctx = getActivity();
                AppContext app = AppUtils.getAppContext(ctx);
                // Opens the message center and records its event; logged-out users get openLogin.
                if (app.isUserLogged()) {
                    AppUtils.openActivityWithFlag(getActivity(),
                            MessageCenterActivity.class, false);
                    Map<String, String> msgMap = new HashMap<String, String>();
                    msgMap.put("我的_消息中心按钮", "我的_消息中心按钮");
                    EventTracker.trackClick(getContext(), msgMap, "event_my_msg_but_pv", "event_my_msg_but_uv", 320);

                } else {
                    openLogin();

                }
            }
        });
//        签到按钮点击事件
        signButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Logged-out users are sent to login. Otherwise the button is made unclickable
                // before signIn, so repeated taps cannot send several sign-in requests while one
                // is pending; both signIn callbacks make it clickable again.
                if (!appContext.isUserLogged()) {
                    AppUtils.openActivity(attachedActivity, LoginUI.class);
                } else {
//                    签到按钮点击埋点
                    Map<String, String> signMap = new HashMap<String, String>();
                    signMap.put("我的_签到X首图按钮", "我的_签到X首图按钮");
                    EventTracker.trackClick(getContext(), signMap, "event_my_sign_but_pv", "event_my_sign_but_uv", 544);
                    //签到请求数据
                    signButton.setClickable(false);
                    signIn(appContext.getUserId());
                }

            }
        });

        mineBackground.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                Map<String, String> params = new HashMap<String, String>();
                params.put("我的_点点点", "我的_点点点");
                EventTracker.trackClick(getContext(), params, "event_dian_dian_dian_pv", "event_dian_dian_dian_uv", 512);
                // Example: after resetBackground, taps one and two set colorIndex to 1 and 2 and
                // show those images and toasts. Taps three to six set it to 3 to 6, but each picks
                // a random index from 3 to 6. Tap seven makes it 7, which wraps to 0.
                colorIndex = colorIndex + 1;
                if (colorIndex > 6) {
                    colorIndex = 0;
                }
                Random r = new Random();
                r.nextInt(5);

                // nextInt(4) returns 0 to 3, so numIneed is 3 to 6, which always stays inside the
                // seven-entry drawable array.
                int numIneed = r.nextInt(4) + 3;

                Uri uri = Uri.parse("res://" + getActivity().getPackageName() + "/"
                        + backgroundDrawables[colorIndex > 2 ? numIneed : colorIndex]);
                mineBackground.setImageURI(uri);
                String[] array = getResources().getStringArray(R.array.mine_toast);
                // Uses the same index expression as the image, so each toast text matches the
                // picture shown.
                String textString = array[colorIndex > 2 ? numIneed : colorIndex];
                AppUtils.showToast(getActivity(), textString);
            }
        });

        /** 积分列表右侧的箭头跳转到充币页面 */
        accountCenterView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                // Logged out, it opens login and records the coin event; that event is recorded
                // only in this branch. Logged in, it opens PayActivity with "mybalance" as the
                // string form of coin and "limit_coin" as an int, both from the last
                // applyRechargeInfo.
                if (!appContext.isUserLogged()) {
                    openLogin();
                    //虫币按钮点击事件埋点
                    Map<String, String> coinMap = new HashMap<String, String>();
                    coinMap.put("我的虫币按钮", "我的虫币按钮");
                    EventTracker.trackClick(getContext(), coinMap, "event_my_gold_but_pv", "event_my_gold_but_uv", 322);
                } else {
                    Intent intentPay = new Intent(getActivity(), PayActivity.class);
                    intentPay.putExtra("mybalance", coin + "");
                    intentPay.putExtra("limit_coin", limitCoin);
                    startActivity(intentPay);


                }
            }
        });

        accountManagementLayout.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // For a logged-in user, records the account-management event, opens the account
                // screen and also sends the same tracking event as the avatar tap.
                if (!appContext.isUserLogged()) {
                    AppUtils.openActivity(attachedActivity, LoginUI.class);
                } else {

                    if (actionTracker != null) {
                        actionTracker.recordMineEvent("我的->帐号管理", 413);
                    }
                    AppUtils.openActivity(getActivity(), AccountSettingNewActivity.class);
                    Map<String, String> headMap = new HashMap<String, String>();
                    headMap.put("我的_头像按钮", "我的_头像按钮");
                    EventTracker.trackClick(getContext(), headMap, "event_my_head_but_pv", "event_my_head_but_uv", 324);

                }
            }
        });
        //浏览历史
        historyLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Records the history event and calls checkNetworkAndTip, then opens the history
                // screen without a login check, so logged-out users can also reach it.
                if (actionTracker != null) {
                    actionTracker.recordHistoryEvent("浏览历史", 576);
                }
                appContext.checkNetworkAndTip();
                AppUtils.openActivity(getActivity(), HistoryForcartoonAndNovelActivity.class);

            }
        });
    }

    /**
     * 更新緩存粉絲名稱
     */
    @Override
    public void onSuccess(String fansName) {
        // Called by FansMedalRepository. A non-empty name is cached under "fans_name" plus the
        // user id, and restoreCachedInfo shows it on the next refresh before the request returns.
        // An empty name clears the text but leaves the cached value.
        if (!TextUtils.isEmpty(fansName)) {
            preferenceCache.putString("fans_name" + appContext.getUserId(), fansName);
            String fans_name = fansNameText.getText().toString().trim();
            if (!TextUtils.isEmpty(fans_name) || !fans_name.equals(fansName)) {
                fansNameText.setText(fansName);
            }
        } else {
            String fans_name = "";
            fansNameText.setText(fans_name);
        }
    }

    /**
     * Does nothing, so after a failed medal request the name painted by restoreCachedInfo stays.
     */
    @Override
    public void onFailure(String errString) {

    }

    /**
     * Request code 4 reaches onActivityResult, which only forwards it to the avatar picker;
     * refreshUserInfo on the next onResume is what shows the logged-in state.
     */
    public void openLogin() {
        Intent intentLogin = new Intent(getActivity(), LoginUI.class);
        startActivityForResult(intentLogin, 4);
    }

    @Override
    public void onResume() {
        // Order matters: the new icon and background are reset before refreshUserInfo repaints the
        // user data. resumed is set last, and the checkbox is then synced in case the mode changed
        // while the page was away.
        super.onResume();
        refreshReportDot();
        resetBackground();
        refreshUserInfo();
        resumed = true;
        setNightMode(appContext.isNightMode());
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        // Runs on both hide and show. It re-reads AppContext and the new icon whenever a context
        // exists, and reloads message counts only after the first resume.
        super.onHiddenChanged(hidden);
        if (getContext() != null) {
            AppContext ctx = AppUtils.getAppContext(getContext());
            this.appContext = ctx;
            refreshReportDot();
        }

        if (resumed) {
            loadMessageStates();
        }
    }

    /**
     * Left empty; the data loads from onResume through refreshUserInfo instead.
     */
    @Override
    public void loadData() {

    }

    @Override
    public View createContentView() {
        // Returns null; the view comes from onCreateView instead.
        return null;
    }

    public void resetBackground() {
        // Sets colorIndex to 0 so the next background tap starts the cycle again at index 1;
        // mineInfoView gets drawable 0.
        colorIndex = 0;
        mineInfoView
                .setBackgroundResource(backgroundDrawables[colorIndex]);
    }

    @Override
    public void onAttach(android.app.Activity activity) {
        super.onAttach(activity);
        // Keeps the activity for listeners that open LoginUI through it.
        attachedActivity = activity;
    }

    public void setMessageRedPointVisible(boolean visible) {
        // Null-safe so callers can use it before onCreateView; GONE also frees the red point's
        // space in the layout.
        if (messageRedPoint != null) {
            if (visible) {
                messageRedPoint.setVisibility(View.VISIBLE);
            } else {
                messageRedPoint.setVisibility(View.GONE);
            }
        }
    }

    public void refreshUserInfo() {
        // For a logged-in user, shows cached fan-medal name and signature first, then sends the
        // message, signature, level, recharge (type 2), fan-medal, gender and sign-status
        // requests; each callback updates its own widgets. The nickname, level icon and avatar
        // come from buildUserBean directly.
        final AppContext app = appContext;
        if (app.isLoggedIn()) {
            restoreCachedInfo();

            loadMessageStates();
            loadSignature();
            loadLevel();
            loadRecharge(2);
            UserInfo2 user = app.buildUserBean();
            String mine_Name = StringUtils.toDisplayText(user.getNickName());
            //初始化請求粉絲信息以及勳章信息
            if (fansInfoLoader != null) {
                fansInfoLoader.requestFansMedal(appContext.getUserId());
            }
            mineTitle.setText(mine_Name);
            signatureText.setVisibility(View.VISIBLE);
            // Visibility is changed only when needed, and the logged-out branch hides the icon the
            // same way.
            if (levelImage.getVisibility() == View.GONE) {
                levelImage.setVisibility(View.VISIBLE);
            }
            // Keeps the previous level image when the bean has no level icon URL.
            if (user.getLevelIconUrl() != null) {
                Uri uri = Uri.parse(user.getLevelIconUrl());
                levelImage.setImageURI(uri);
            }
            loadGender();
            // Example: if avatarUrl is "a.jpg" and the bean also holds "a.jpg", nothing reloads;
            // if the bean holds "b.jpg", avatarUrl becomes "b.jpg" and loadAvatar runs. An empty
            // bean URL leaves the current image.
            if (!TextUtils.isEmpty(user.getAvatarUrl()) && (TextUtils.isEmpty(avatarUrl) || !avatarUrl.equals(user.getAvatarUrl()))) {
                avatarUrl = user.getAvatarUrl();
                loadAvatar();
            }
            loggedIn = true;
            loadSignStatus();

        } else {
            // Resets every user-specific widget to a placeholder or zero: default avatar, no VIP
            // image, zero counts, hidden badges and an unsigned "签到" button. This way no value
            // from the previous account stays on screen after logout.
            sexIcon.setVisibility(View.GONE);
            signatureText.setVisibility(View.GONE);
            signatureText.setText("这个角虫很懒，一只角角都没有留下");
            String mine_Name = "点击头像登录";
            mineTitle.setText(mine_Name);
            loggedIn = false;
            if (levelImage.getVisibility() == View.VISIBLE) {
                levelImage.setVisibility(View.GONE);
            }
            mineAvatar.setImageResource(R.mipmap.zp_weilog);
            vipFlag.setImageResource(0);
            avatarUrl = "";
            workNumText.setText("0");
            chongbiText.setText("0");
            jifenText.setText("0");
            fansNameText.setText("");
            updateNumText.setVisibility(View.INVISIBLE);
            messageRedPoint.setVisibility(View.GONE);
            this.concernedNumText.setText("0");
            this.concernText.setText("0");
            signButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.rect_gray_9));
            signButton.setText("签到");
            signButton.setTextColor(Color.parseColor("#333333"));
            updateNumText.setVisibility(View.INVISIBLE);
        }
    }

    public void restoreCachedInfo() {
        // Reads values cached by earlier responses under keys ending in the current user id, so a
        // different account never sees another account's cache. A text is replaced only when it
        // differs.
        String cacheFansName = preferenceCache.getString("fans_name" + appContext.getUserId());
        if (!TextUtils.isEmpty(cacheFansName)) {
            String fans_name = fansNameText.getText().toString().trim();
            if (TextUtils.isEmpty(fans_name) || !fans_name.equals(cacheFansName)) {
                fansNameText.setText(preferenceCache.getString("fans_name" + appContext.getUserId()));
            }
        }
        // The signature is cached by loadSignature under "setgexing" plus the user id and shown
        // through StringUtils.toDisplayText.
        String cacheSign = preferenceCache.getString("setgexing" + appContext.getUserId());
        if (!TextUtils.isEmpty(cacheSign)) {
            String signatureStr = signatureText.getText().toString().trim();
            if (TextUtils.isEmpty(signatureStr) || !signatureStr.equals(cacheFansName)) {
                signatureText.setText("" + StringUtils.toDisplayText(cacheSign));
            }
        }
    }

    public void loadAvatar() {
        // An empty URL leaves whatever image the avatar already shows.
        if (!TextUtils.isEmpty(avatarUrl)) {
            Uri uri = Uri.parse(avatarUrl);
            mineAvatar.setImageURI(uri);
        }

    }

    public boolean isLoggedIn() {
        // Returns the flag from the last refreshUserInfo, not a live check of AppContext.
        return loggedIn;
    }

    private void loadGender() {
        // Reads "data.label_id" from the response and turns it into a sex value with
        // LevelUtils.getSexByLabel. A value of -1 leaves the icon as it was, 1 shows the man icon,
        // and any other value shows the women icon. The try block catches parse failures,
        // including a non-numeric label, and network errors are ignored.
        Map<String, String> params = new HashMap<String, String>();
        params.put("userid", "" + appContext.getUserId());
        HttpClient.get().params(params)
                .url(ApiUrls.USER_LABEL_URL).build().execute(new ResultCallback2() {
            @Override
            public void onResponse(String response, int id) {
                Logger.log(TAAccountSettingNewActivity.class.getSimpleName(), response);
                try {
                    JsonUtils utils = new JsonUtils();
                    int code = utils.getJsonIntValue(response, "code");
                    if (code == 0) {
                        String data = utils.getJsonStringValue(response, "data");
                        if (!TextUtils.isEmpty(data)) {
                            String labels = utils.getJsonStringValue(data, "label_id");

                            if (!TextUtils.isEmpty(labels)) {
                                int sex = LevelUtils.getSexByLabel(Integer.parseInt(labels));
                                if ((sex != -1) && (sexIcon != null)) {
                                    sexIcon.setVisibility(View.VISIBLE);
                                    sexIcon.setImageResource(sex == 1 ? R.mipmap.man_icon : R.mipmap.women_icon);
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(Call call, Exception e, int id) {

            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Forwards every result to the avatar picker, including login (4) and task
        // (Constant.TASK_REQUESTCODE) results, leaving the picker to decide which codes are its
        // own.
        if (imagePicker != null) {
            imagePicker.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Code 110 retries the camera when granted, or shows a toast otherwise.
        if (requestCode == 110) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                imagePicker.openCamera();
            } else {
                AppUtils.showToast(getActivity(), "需要开启相机权限");
            }
        } else if (requestCode == 140) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                imagePicker.pickFromAlbum();

            } else if (!ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                AlertDialog dialog = new AlertDialog.Builder(getActivity()).
                        setCancelable(false).setMessage("该相册需要赋予访问存储的权限，不开启将无法正常工作！")
                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        }).create();
                dialog.show();

            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

    }

    private void loadMessageStates() {
        // Shows the cached counts first, then requests fresh ones. Only a code-0 response with
        // non-empty data updates the cache and the widgets; errors keep the cached view. The
        // request is tagged with this fragment.
        final AppContext app = appContext;
        if (app.isUserLogged()) {
            // 先用缓存数据显示
            String cacheMessageStates = preferenceCache.getString("getMessageStates" + appContext.getUserId());
            if (!TextUtils.isEmpty(cacheMessageStates)) {
                applyMessageState(preferenceCache.getString("getMessageStates" + appContext.getUserId()));
            }
            Map<String, String> params = new HashMap<String, String>();
            params.put("userid",
                    app.isUserLogged() ? "" + app.getUserId() : "0");
            HttpClient.get().url(ApiUrls.MESSAGE_STATES_URL).params(params).sign(true, null).tag(this).build().execute(new ResultCallback2() {
                            @Override
                            public void onResponse(String response, int id) {
                                JsonUtils utils = new JsonUtils();
                                int code = utils.getJsonIntValue(response, "code");
                                if (code == 0) {
                                    String data = utils.getJsonStringValue(response, "data");
                                    if (!TextUtils.isEmpty(data)) {
                                        preferenceCache.putString("getMessageStates" + appContext.getUserId(), data);
                                        applyMessageState(data);
                                    }

                                }
                            }

                @Override
                public void onError(Call call, Exception e, int id) {

                }
            });
        }
    }

    private void applyMessageState(String data) {
        // Fills the work, following and follower counts from the data object. Example:
        // concerned_upnum 3 shows "+3"; 0 or a negative value writes "0" and hides the badge.
        // Parse errors are caught, so bad data leaves the fields as they were.
        try {
            JsonUtils utils = new JsonUtils();

            int concernNum = utils.getJsonIntValue(data, "concern_num");
            int concernedNum = utils.getJsonIntValue(data, "concerned_num");
            int concernedUpNum = utils.getJsonIntValue(data, "concerned_upnum");
            int workNum = utils.getJsonIntValue(data, "work_num");
            workNumText.setText("" + workNum);
            concernText.setText("" + concernNum);
            concernedNumText.setText("" + concernedNum);
            if (concernedUpNum > 0) {
                updateNumText.setVisibility(View.VISIBLE);
                updateNumText.setText("+" + concernedUpNum);
            } else {
                updateNumText.setText("0");
                updateNumText.setVisibility(View.INVISIBLE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //    更新被关注数与被关注新增数
    public void updateFansCounts(int focusNumber, int renewNumber) {
        // renewNumber goes into the follower count and focusNumber into the new-follower badge.
        // Each text is rewritten only when it differs. Example: focusNumber 2 shows "+2";
        // focusNumber 0 writes "0" and hides the badge.
        try {
            String concernedNumStr = concernedNumText.getText().toString().trim();
            if (!concernedNumStr.equals("" + renewNumber)) {
                concernedNumText.setText("" + renewNumber);
            }

            String updateNumStr = updateNumText.getText().toString().trim();
            if (!updateNumStr.equals("" + focusNumber)) {
                if (focusNumber > 0) {
                    updateNumText.setVisibility(View.VISIBLE);
                    updateNumText.setText("+" + focusNumber);
                } else {
                    updateNumText.setText("0");
                    updateNumText.setVisibility(View.INVISIBLE);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Converts a density-independent pixel (dp) value to pixels.
     *
     * @param context your current context
     * @param dp      a value in dp
     * @return the value in pixels
     */

    public static int dpToPx(Context context, float dp) {
        // Example: density 2.0 and dp 10.3 give 20.6 + 0.5 = 21.1, truncated to 21. The added 0.5
        // rounds to the nearest pixel for positive values.
        float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dp * scale + 0.5f);

    }

    public void loadRecharge(int type) {
        // Shows cached balances first, then sends a GET with userid, type, ui and ui_id.
        // LinkedHashMap keeps the parameters in that order. Only logged-in users trigger any of
        // this.
        if (appContext.isUserLogged()) {
            String getrecharge = preferenceCache.getString("getrecharge" + appContext.getUserId());
            if (!TextUtils.isEmpty(getrecharge)) {

                applyRechargeInfo(null, preferenceCache.getString("getrecharge" + appContext.getUserId()));
            }
            LinkedHashMap<String, Object> params = new LinkedHashMap<String, Object>();
            params.put("userid",
                    appContext.isUserLogged() ? appContext.getUserId() : 0);
            params.put("type", type);
            params.put("ui", uiName);
            params.put("ui_id", 0);


            RequestBuilder requestBuilder = new RequestBuilder(getActivity());
            requestBuilder.setPost(false);
            requestBuilder.setUrl(ApiUrls.RECHARGE_URL);
            requestBuilder.setParams(params);
            RequestCallback requestCallback = new RequestCallback() {
                @Override
                public void onStart(RequestError error) {

                }

                @Override
                public void onSuccess(Object result, RequestError error) {

                }

                @Override
                public void onFailure(HttpResponse httpResponse, RequestError error) {

                }

                @Override
                public void onError(HttpResponse httpResponse, RequestError error) {

                }

                @Override
                public void onFinish(boolean respOK, RequestError error) {

                }

                @Override
                protected HttpResponse parseResponse(String response, HttpResponse httpResponse) throws Exception {
                    JsonUtils utils = new JsonUtils();
                    int code = utils.getJsonIntValue(response, "code");
                    if (code == 0) {
                        String data = utils.getJsonStringValue(response, "data");
                        if (!TextUtils.isEmpty(data)) {
                            preferenceCache.putString("getrecharge" + appContext.getUserId(), data);

                            applyRechargeInfo(utils, data);
                        }
                    }
                    return null;
                }

            };
            // Queued on requestClient, which onDestroy cancels along with any other pending
            // recharge requests.
            requestClient.add(requestBuilder, requestCallback);
        }
    }

    private void applyRechargeInfo(JsonUtils utils, String data) {
        // A null JsonUtils is allowed so the cached path can call without one. The argument is the
        // stored "data" string, and this method reads its own "data" field again, so the values
        // sit at data.data in the server reply.
        if (utils == null) {
            utils = new JsonUtils();
        }
        data = utils.getJsonStringValue(data, "data");
        // Example: total_score 120, coin 30 and limit_coin 20 show "120" in jifenText and "50" in
        // chongbiText. The pay screen receives "30" and 20.
        int total_score = utils.getJsonIntValue(data, "total_score");
        //设置积分...
        if (jifenText != null) {
            jifenText.setText("" + total_score);
        }

        coin = utils.getJsonIntValue(data, "coin");
        limitCoin = utils.getJsonIntValue(data, "limit_coin");
        if (chongbiText != null)
            chongbiText.setText("" + (coin + limitCoin));
    }

    public void loadLevel() {
        int userId = appContext.getUserId();
        // On success, shows the VIP icon for the loaded level and stores that level in AppContext
        // so other screens can read it. Failures leave the previous icon.
        levelLoader.loadLevel(userId, new LoadCallback() {
            @Override
            public void onSuccess(String message) {


                LevelUtils levelUtils = new LevelUtils();
                vipFlag.setImageResource(LevelUtils.getLevelIcon(levelLoader.getLevel()));
                appContext.updateVipLevel(levelLoader.getLevel());

            }

            @Override
            public void onFailure(String error) {

            }
        });
    }

    @Override
    public void onDestroy() {
        // Cancels queued recharge requests before stopping the queue. The field is set to null so
        // a second destroy skips this block.
        super.onDestroy();
        if (requestClient != null) {
            requestClient.cancelAll();
            requestClient.stop();
            requestClient = null;
        }
    }

    /**
     * 加载签名
     */
    private void loadSignature() {
        // Caches non-empty content under "setgexing" plus the user id, which restoreCachedInfo
        // shows on the next refresh. An empty content or error leaves the current text.
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("userid", appContext.getUserId() + "");
        HttpClient.get()
                .url(ApiUrls.SIGNATURE_URL)
                .params(map)
                .sign(true, null)
                .build()
                .execute(new ResultCallback2() {
                    @Override
                    public void onResponse(String response, int id) {
                        JsonUtils utils = new JsonUtils();
                        int code = utils.getJsonIntValue(response, "code");
                        if (code == 0) {
                            String data = utils.getJsonStringValue(response, "data");
                            if (!TextUtils.isEmpty(data)) {
                                String content = utils.getJsonStringValue(data, "content");
                                if (!TextUtils.isEmpty(content)) {
                                    preferenceCache.putString("setgexing" + appContext.getUserId(), content);
                                    signatureText.setText("" + StringUtils.toDisplayText(content));
                                }
                            }
                        }
                    }

                    @Override
                    public void onError(Call call, Exception e, int id) {

                    }
                });
    }

    /**
     * 判断是否签到
     */
    private void loadSignStatus() {

        // A data value of 1 shows the signed style ("已签到", light gray on rect_gray_23); any other
        // value shows the unsigned style. Comparing the current text first avoids resetting a
        // button that already shows that state. On a network error, only the text goes back to
        // "签到".
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("userid", appContext.getUserId() + "");
        HttpClient.get().url(ApiUrls.SIGN_STATUS_URL).params(map).build().execute(new ResultCallback2() {
            @Override
            public void onResponse(String response, int id) {
                Logger.log(FragmentMineNew.class.getSimpleName() + "判断签到", response);
                JsonUtils utils = new JsonUtils();
                int code = utils.getJsonIntValue(response, "code");
                if (code == 0) {
                    int status = utils.getJsonIntValue(response, "data");
                    if (status == 1) {
                        if (!signButton.getText().toString().trim().equals("已签到")) {
                            signButton.setText("已签到");
                            signButton.setTextColor(Color.parseColor("#b2b2b2"));
                            signButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.rect_gray_23));
                        }
                    } else {
                        if (!signButton.getText().toString().trim().equals("签到")) {
                            signButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.rect_gray_9));
                            signButton.setText("签到");
                            signButton.setTextColor(Color.parseColor("#333333"));
                        }
                    }
                }
            }

            @Override
            public void onError(Call call, Exception e, int id) {
                if (signButton != null) {
                    signButton.setText("签到");
                }
            }
        });
    }

    /**
     * 请求签到数据
     *
     * @param userId 用户id
     */
    public void signIn(int userId) {
        // Sends a signed POST. Both callbacks make the button clickable again, undoing the click
        // handler. On code 0 it parses the reward data, creates the SignInDialog once and reuses
        // it, shows it centered over rootView, and switches the button to the signed style.
        // Otherwise it shows the server's "msg" in a toast if there is one.
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("userid", userId + "");
        HttpClient.post()
                .url(ApiUrls.SIGN_IN_URL)
                .params(map)
                .sign(true, null)
                .build()
                .execute(new ResultCallback2() {
                    @Override
                    public void onResponse(String response, int id) {
                        signButton.setClickable(true);
                        Logger.log(FragmentMineNew.class.getSimpleName() + "签到", response);
                        JsonUtils utils = new JsonUtils();
                        int code = utils.getJsonIntValue(response, "code");
                        if (code == 0) {
                            String data = utils.getJsonStringValue(response, "data");
                            ZpDialogSignBead bead = utils.parseDialogSignBead(data);

                            if (avatarDialog == null) {
                                avatarDialog = new SignInDialog(getActivity());
                            }

                            // The user id and data are set on each success, so the reused dialog
                            // always shows the current account and response.
                            avatarDialog.setUserId(appContext.getUserId());
                            avatarDialog.bindData(bead);
                            avatarDialog.showAtLocation(rootView, Gravity.CENTER, 0, 0);
                            //改变签到状态
                            signButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.rect_gray_23));
                            signButton.setText("已签到");
                            signButton.setTextColor(Color.parseColor("#b2b2b2"));
                        } else {
                            String message = utils.getJsonStringValue(response, "msg");
                            if (!TextUtils.isEmpty(message)) {
                                AppUtils.showToast(getActivity(), utils.getJsonStringValue(response, "msg"));
                            }
                        }
                    }

                    @Override
                    public void onError(Call call, Exception e, int id) {
                        signButton.setClickable(true);
                    }
                });
    }

    /**
     * 刷新new图标状态
     */
    private void refreshReportDot() {
        // Falls back to fetching AppContext when the field is still null.
        if (appContext == null) {
            appContext = AppUtils.getAppContext(getContext());
        }
        // Logged out always hides the icon. When logged in, a non-zero main_status shows it, while
        // a zero status or non-zero code hides it. A network error leaves it as it was.
        if (!appContext.isUserLogged()) {
            setReportNewVisible(false);
        } else {
            HttpClient.get().url(ApiUrls.MAIN_STATUS_URL).addParam("userid", "" + appContext.getUserId())
                    .build()
                    .execute(new ResultCallback2() {
                        @Override
                        public void onResponse(String response, int id) {
                            if (JsonUtils.getJsonInt(response, "code") == 0) {
                                String data = JsonUtils.getJsonString(response, "data");
                                int statusInt = JsonUtils.getJsonInt(data, "main_status");
                                if (statusInt != 0) {
                                    setReportNewVisible(true);
                                } else {
                                    setReportNewVisible(false);
                                }
                            } else {
                                setReportNewVisible(false);
                            }
                        }

                        @Override
                        public void onError(Call call, Exception e, int id) {

                        }
                    });
        }
    }

    /**
     * 设置new状态
     *
     * @param status 是否显示
     */
    private void setReportNewVisible(boolean status) {
        // Null-safe so it can be called before the view is found or from a late callback; GONE
        // frees the icon's space.
        if (reportNewView != null) {
            if (status) {
                reportNewView.setVisibility(View.VISIBLE);
            } else {
                reportNewView.setVisibility(View.GONE);
            }
        }
    }
}
