/*
 * Shows and edits the logged-in user's account profile: avatar, nickname, sex, birthday, area,
 * three groups of tag icons, the personal signature and the bound phone and email. onCreate fills
 * the id-to-icon tables, finds the views and wires their click handlers; onResume then calls
 * refreshData, whose tag requests store comma-separated id lists in AppContext and redraw the page
 * through refreshUserInfo. Edits happen in other activities started from here, and their results
 * come back through onActivityResult. The signature row sets needsRefresh so that onResume fetches
 * the signature again. The flags needsPlatformBind and accountNameUnset, written during refreshes,
 * decide which bind, change or password screen a click opens.
 */
package cn.qualelor.cartoon.ui.mine;

import android.Manifest;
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
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.qualelor.cartoon.ApiException;
import cn.qualelor.cartoon.AppContext;
import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.api2.ApiUrls;
import cn.qualelor.cartoon.api2.BookBadgeResources;
import cn.qualelor.cartoon.api2.RequestError;
import cn.qualelor.cartoon.bean.Birthday;
import cn.qualelor.cartoon.bean.BirthdayBean;
import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.common.JsonUtils;
import cn.qualelor.cartoon.common.Logger;
import cn.qualelor.cartoon.common.NetworkUtils;
import cn.qualelor.cartoon.common.RequestTask;
import cn.qualelor.cartoon.common.StringUtils;
import cn.qualelor.cartoon.dialog.ActionSheetDialog;
import cn.qualelor.cartoon.presenter.ReactionHelper;
import cn.qualelor.cartoon.request.CollectTask;
import cn.qualelor.cartoon.ui.login.ChangePwdActivity;
import cn.qualelor.cartoon.ui.login.RegistPhoneUI;
import cn.qualelor.cartoon.ui.login.RegistUI;
import cn.qualelor.cartoon.util.AvatarPicker;
import cn.qualelor.cartoon.util2.EventTracker;
import cn.qualelor.cartoon.util2.EventTracker2;
import cn.qualelor.cartoon.util2.LevelUtils;
import cn.qualelor.cartoon.widget.CollapsingToolbarActivity;
import cn.qualelor.cartoon.widget.PromptDialog;
import cn.qualelor.cartoon.widget.timepicker.TimePickerView;

import com.netlib.http.core.RequestQueue;
import com.facebook.drawee.view.SimpleDraweeView;
import com.http.HttpClient;
import com.http.callback.ResultCallback2;
import com.google.gson.Gson;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;

import org.json.JSONObject;

/**
 * 账号信息更新ui
 */
public class AccountSettingNewActivity extends CollapsingToolbarActivity {

    /**
     * Set true once refreshUserInfo has drawn the stored profile of a logged-in user.
     */
    private boolean userInfoLoaded;
    private AppContext appContext;
    /**
     * Request queue created in onCreate and bound to this activity.
     */
    private RequestQueue loader;

    private View headerLayout;
    private SimpleDraweeView headerImage;
    private View nicknameSettings;
    private View accountSettings;
    private View passwordSettings;
    private View bindPhoneSettings;
    private TextView nicknameText;
    private TextView signatureText;
    private TextView userIdText;
    private LinearLayout sexLayout;
    private TextView sexText;
    private LinearLayout birthdayLayout;
    private TextView birthdayText;
    private TextView loginAccountText;
    private TextView phoneLoginText;
    private TextView zoneText;
    private LinearLayout areaLayout;
    private LinearLayout propertyLayout;
    private RelativeLayout propertyImageLayout;
    private LinearLayout likeCartoonLayout;
    private RelativeLayout classifyLayout;
    private LinearLayout hobbyContainer;
    private RelativeLayout hobbyLayout;
    private LinearLayout signatureLayout;

    /**
     * 账户设置
     */
    private boolean accountNameUnset;
    /**
     * True when AppContext reports no bound mobile. It is written in refreshUserInfo and read by
     * the phone row and the password row. It stays false until the first refresh, so an early tap
     * on the phone row opens the change-phone screen instead of the bind screen.
     */
    private boolean needsPlatformBind;
    protected TextView bindMobileText;
    protected LinearLayout bindMobileLayout;
    protected TextView bindMobileLabel;
    private AvatarPicker avatarPicker;

    /**
     * Maps a property tag id, in the string form the server list uses, to its icon; showTagImages
     * looks up the split ids here, so keys must match those strings exactly.
     */
    private Map<String, Integer> propertyDrawables = new HashMap<>();
    /**
     * Keyed by role name text rather than by a numeric id, unlike the other three tables.
     */
    private Map<String, Integer> roleDrawables = new HashMap<>();
    /**
     * Liked-cartoon category ids "1" to "21", each mapped to its icon.
     */
    private Map<String, Integer> categoryDrawables = new HashMap<>();
    /**
     * Hobby ids "1" to "8", each mapped to its icon.
     */
    private Map<String, Integer> hobbyDrawables = new HashMap<>();
    /**
     * Year/month/day picker built in initViews. A selection is shown at once and then sent to the
     * server by saveBirthday.
     */
    private TimePickerView birthdayPicker;
    /**
     * Layout params of the single icon drawn when exactly one tag is shown; replaced on every such
     * call.
     */
    private RelativeLayout.LayoutParams tagLayoutParams;
    /**
     * Pixel margins recomputed from dp on every showTagImages call, so they only hold the values
     * of the most recent layout.
     */
    private int topMargin;
    private int leftMargin;
    private int secondTopMargin;
    private int secondLeftMargin;
    /**
     * Created the first time onPasswordSettingsClick needs it, then kept and reused.
     */
    private PromptDialog bindPromptDialog;
    /**
     * Page-view tracker created in initViews; the signature click checks it for null before use.
     */
    private EventTracker2 statHelper;

    /**
     * 是否需要刷新个性签名数据
     */
    private boolean needsRefresh = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setPageName("AccountSettingNewActivity");
        setContentView(R.layout.accountsetting_new);
        setTitle("账号管理");

        // AppContext must be fetched before initViews, which reads the user amount from it.
        appContext = AppUtils.getAppContext(mThis);
        loader = new RequestQueue(mThis);

        /* 属性图标 */
        propertyDrawables.put("1", R.drawable.bg_aojiao);
        // Keys are ids kept as strings, so a tag list such as "1,5" finds its icons without any
        // number parsing.
        propertyDrawables.put("5", R.drawable.bg_bendan);
        propertyDrawables.put("8", R.drawable.bg_dushe);
        propertyDrawables.put("3", R.drawable.bg_fuhei);
        propertyDrawables.put("7", R.drawable.bg_gongkou);
        propertyDrawables.put("6", R.drawable.bg_luchi);
        propertyDrawables.put("4", R.drawable.bg_sanwu);
        propertyDrawables.put("9", R.drawable.bg_yuanqi);
        propertyDrawables.put("2", R.drawable.bg_tianrandai);

        /* 角色图标 */
        roleDrawables.put("少年", R.drawable.bg_shaonian);
        roleDrawables.put("乙女", R.drawable.bg_yinv);
        roleDrawables.put("萝莉", R.drawable.bg_luoli);
        roleDrawables.put("正太", R.drawable.bg_zhentai);
        roleDrawables.put("御姐", R.drawable.bg_yujie);
        roleDrawables.put("兄贵", R.drawable.bg_xionggui);
        roleDrawables.put("软妹", R.drawable.bg_ruanmei);
        roleDrawables.put("大叔", R.drawable.bg_dashu);
        roleDrawables.put("扶她", R.drawable.bg_futa);
        roleDrawables.put("秀吉", R.drawable.bg_xiuji);

        // 分类图标
        categoryDrawables.put("1", R.drawable.bg_shaonv);
        // Lookups fail silently for ids outside this table; showTagImages then adds an empty image
        // in that slot.
        categoryDrawables.put("2", R.drawable.bg_shaonian1);
        categoryDrawables.put("3", R.drawable.bg_danmei);
        categoryDrawables.put("4", R.drawable.bg_gaoxiao);
        categoryDrawables.put("5", R.drawable.bg_mohuan);
        categoryDrawables.put("6", R.drawable.bg_shenhuo);
        categoryDrawables.put("7", R.drawable.bg_dongzuo);
        categoryDrawables.put("8", R.drawable.bg_kehuan);
        categoryDrawables.put("9", R.drawable.bg_xuanyi);
        categoryDrawables.put("10", R.drawable.bg_kongbu);
        categoryDrawables.put("11", R.drawable.bg_xiaoyuan);
        categoryDrawables.put("12", R.drawable.bg_xuanhuan);
        categoryDrawables.put("13", R.drawable.bg_lianai);
        categoryDrawables.put("14", R.drawable.bg_dushi);
        categoryDrawables.put("15", R.drawable.bg_baihe);
        categoryDrawables.put("16", R.drawable.bg_gufen);
        categoryDrawables.put("17", R.drawable.bg_rexue);
        categoryDrawables.put("18", R.drawable.bg_lizhi);
        categoryDrawables.put("19", R.drawable.bg_jinji);
        categoryDrawables.put("20", R.drawable.bg_tongren1);
        categoryDrawables.put("21", R.drawable.bg_wanjie);

        // 兴趣图标
        hobbyDrawables.put("2", R.drawable.bg_cos);
        // Entries are not in id order, but HashMap lookup makes the insertion order irrelevant.
        hobbyDrawables.put("6", R.drawable.bg_xiaosuo);
        hobbyDrawables.put("1", R.drawable.bg_youxi);
        hobbyDrawables.put("4", R.drawable.bg_dongman);
        hobbyDrawables.put("5", R.drawable.bg_tongren);
        hobbyDrawables.put("7", R.drawable.bg_zhaiwu);
        hobbyDrawables.put("8", R.drawable.bg_shouban);
        hobbyDrawables.put("3", R.drawable.bg_huihua);

        // initViews must run before loadSignature, because the signature callback writes into
        // signatureText.
        initViews();

        // The signature is fetched once here. Later reloads happen only in onResume, and only
        // after needsRefresh was set.
        loadSignature();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * Finds every view, builds the birthday picker and then attaches click handlers.
     * classifyLayout and hobbyLayout are only found inside setClickListeners, so refreshUserInfo
     * depends on this method having run first.
     */
    private void initViews() {
        /* 设置PV统计工具类 */
        statHelper = new EventTracker2(this);

        headerLayout = findViewById(R.id.ll_header);
        headerImage = (SimpleDraweeView) findViewById(R.id.header_img);
        nicknameSettings = findViewById(R.id.nickname_settings);
        nicknameText = (TextView) findViewById(R.id.nickname_txt);
        signatureText = (TextView) findViewById(R.id.t_signature);
        userIdText = (TextView) findViewById(R.id.t_userid);
        // Concatenating with an empty string turns the numeric amount into text.
        userIdText.setText("" + appContext.getAmount());
        sexLayout = (LinearLayout) findViewById(R.id.sex_layout);
        sexText = (TextView) findViewById(R.id.sex_tv);
        birthdayLayout = (LinearLayout) findViewById(R.id.birthday_layout);
        birthdayText = (TextView) findViewById(R.id.birthday_data_tv);
        loginAccountText = (TextView) findViewById(R.id.ac_login_account);
        accountSettings = findViewById(R.id.account_settings);
        passwordSettings = findViewById(R.id.password_settings);
        bindPhoneSettings = findViewById(R.id.bindphone_settings);
        phoneLoginText = (TextView) findViewById(R.id.phone_login_account);
        bindMobileLabel = (TextView) findViewById(R.id.bind_mobile);
        bindMobileText = (TextView) findViewById(R.id.bind_mobile_txt);
        bindMobileLayout = (LinearLayout) findViewById(R.id.bind_mobile_layout);
        areaLayout = (LinearLayout) findViewById(R.id.area_layout);
        zoneText = (TextView) findViewById(R.id.zone_txt);
        propertyLayout = (LinearLayout) findViewById(R.id.ll_property);
        propertyImageLayout = (RelativeLayout) findViewById(R.id.property_img);

        likeCartoonLayout = (LinearLayout) findViewById(R.id.ll_likecartoon);
        hobbyContainer = (LinearLayout) findViewById(R.id.ll_hobby);
        signatureLayout = (LinearLayout) findViewById(R.id.l_qianming);

        birthdayPicker = new TimePickerView(this, TimePickerView.Type.YEAR_MONTH_DAY);
        // Years run from 1900 up to the year given by currentYear. The wheels are not cyclic, so
        // they stop at both ends instead of wrapping around.
        birthdayPicker.setRange(1900, currentYear());
        birthdayPicker.setCyclic(false);
        birthdayPicker.setCancelable(true);
        birthdayPicker.setOnTimeSelectListener(new TimePickerView.OnTimeSelectListener() {

            @Override
            public void onTimeSelect(Date date) {
                // The picked date is shown at once as "yyyy MM dd", before the server answers.
                // saveBirthday puts the stored value back if the request fails.
                birthdayText.setText(formatDate(date));
                // Date.getTime is in milliseconds, and integer division drops the remainder. For
                // example, 946684800123 ms becomes "946684800".
                saveBirthday(String.valueOf(date.getTime() / 1000));
            }
        });

        // Handlers are attached last, after every view they touch has been found.
        setClickListeners();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // refreshData starts the network loads first. updateLoginAccount then sets
        // accountNameUnset from the stored email, without waiting for those loads.
        refreshData();
        updateLoginAccount();
        // needsRefresh is only set by the signature row click, so the signature is reloaded only
        // after returning from that page. Clearing the flag stops a reload on every later resume.
        if (needsRefresh) {
            loadSignature();
            needsRefresh = false;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        System.out.println("Ac on destory....");
    }

    /**
     * 刷新本地存储的用户信息，只刷新UI部分
     */
    private void refreshUserInfo() {
        // Redraws the page from values already in AppContext, with no network request. Each
        // saveSelectedTags callback calls it, so one refreshData can run it up to three times. For
        // a logged-out user it only sets the account row's enabled state.
        if (appContext.isUserLogged()) {
            nicknameText.setText(appContext.getUserName());

            String face = appContext.getUserFace();
            // The avatar is replaced only when a URI is stored; otherwise the image view keeps its
            // current picture.
            if (face != null && !face.isEmpty()) {
                Uri uri = Uri.parse(face);
                headerImage.setImageURI(uri);
            }

            userInfoLoaded = true;
            String area = "";
            String labelOne = appContext.getLabelOne();
            String labelTwo = appContext.getLabelTwo();
            // The second label is appended only when the first is present. "A" and "B" give "A B".
            // An empty first label hides the second, and if the result is empty "未设置" is shown.
            if (labelOne != null && !labelOne.isEmpty()) {
                area += labelOne;
                if (labelTwo != null && !labelTwo.isEmpty()) {
                    area += " " + labelTwo;
                }
            }
            if (TextUtils.isEmpty(area)) {
                zoneText.setText("未设置");
            } else {
                zoneText.setText(area);
            }

            // Property tags are kept in the register code field as comma-separated ids; an empty
            // or null value clears the icons.
            if (appContext.getRegisterCode() != null && !"".equals(appContext.getRegisterCode())) {
                showTagImages(propertyImageLayout, propertyDrawables, appContext.getRegisterCode());
            } else {
                propertyImageLayout.removeAllViews();
            }

            // The birthday and the two tag lists below are read after this restore from
            // preferences, while the area and property values above were read before it.
            appContext.restoreUserFromPrefs();

            // 更新生日
            birthdayText.setText(formatBirthdayDisplay(appContext.getBirthday()));
            // 更新喜欢漫画
            if (appContext.getRemark() != null && !"".equals(appContext.getRemark())) {
                // Liked-cartoon categories are kept in the remark field, as written by
                // saveSelectedTags type 2.
                showTagImages(classifyLayout, categoryDrawables, appContext.getRemark());
            } else {
                classifyLayout.removeAllViews();
            }

            // 更新兴趣
            if (appContext.getSignature() != null && !"".equals(appContext.getSignature())) {
                // Hobby ids are kept in AppContext's signature field, as written by
                // saveSelectedTags type 0. This is separate from the personal signature shown in
                // signatureText.
                showTagImages(hobbyLayout, hobbyDrawables, appContext.getSignature());
            } else {
                hobbyLayout.removeAllViews();
            }

            // 如果用户手机未绑定，则提示绑定
            if (!appContext.hasMobile()) {
                // Without a mobile the row shows a red hint and sets needsPlatformBind, so the
                // phone row opens binding instead of changing.
                phoneLoginText.setText(R.string.login_platform_set);
                phoneLoginText.setTextColor(Color.RED);
                needsPlatformBind = true;
            } else {
                phoneLoginText.setText(appContext.getMobile());
                phoneLoginText.setTextColor(Color.BLACK);
                needsPlatformBind = false;
            }
        }
        // Uses accountNameUnset as last set by updateLoginAccount, so the account row is clickable
        // only while no email is stored.
        accountSettings.setEnabled(accountNameUnset);
    }

    private void updateLoginAccount() {
        // 更新登录账户信息
        if (StringUtils.isEmpty(appContext.getEmail())) {
            // With no email, only the colour changes and the row keeps its layout text.
            // accountNameUnset then feeds the account click, the enabled state set in
            // refreshUserInfo and the password prompt.
            loginAccountText.setTextColor(Color.RED);
            accountNameUnset = true;
        } else {
            loginAccountText.setText(appContext.getEmail());
            loginAccountText.setTextColor(Color.BLACK);
            accountNameUnset = false;
        }
    }

    /**
     * AvatarPicker is created here with headerImage so it can show the chosen picture.
     * onActivityResult and the permission callback forward to it, so it must exist before any
     * result arrives.
     */
    private void setClickListeners() {
        avatarPicker = new AvatarPicker(this, headerImage);
        headerLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Both sheet items go through avatarPicker. Permission results with codes 110 and
                // 140 retry the same two calls.
                new ActionSheetDialog(AccountSettingNewActivity.this).setup().setCancelable(true)
                        .setCanceledOnTouchOutside(true)
                        .addItem("拍照", ActionSheetDialog.ActionSheetColor.Blue, new ActionSheetDialog.ActionSheetListener() {

                            @Override
                            public void onClick(int which) {
                                avatarPicker.openCamera();
                            }
                        }).addItem("从相册选择", ActionSheetDialog.ActionSheetColor.Blue, new ActionSheetDialog.ActionSheetListener() {

                            @Override
                            public void onClick(int which) {
                                avatarPicker.pickFromAlbum();
                            }
                        }).show();
            }
        });
        nicknameSettings.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                /* 用户管理-昵称 */
                HashMap<String, String> params = new HashMap<>();
                params.put("用户管理_昵称", "用户管理_昵称");
                // Records page and unique views under the nickname event names.
                EventTracker.trackEvent(mThis, params, "event_user_account_nickname_pv", "event_user_account_nickname_uv", 301);

                // AppContext is fetched again right before the network check.
                appContext = AppUtils.getAppContext(mThis);
                if (!appContext.isNetworkConnected()) {
                    Toast.makeText(mThis, "网络连接失败,请检查网络设置", Toast.LENGTH_SHORT).show();
                } else {
                    Intent intent = new Intent();
                    intent.setClass(AccountSettingNewActivity.this, ChangeNickNameActivity.class);
                    // Request code 10020 identifies the nickname result in onActivityResult.
                    // There, a non-empty "response" extra is passed to ReactionHelper.awardScore.
                    startActivityForResult(intent, 10020);
                }
            }
        });

        sexLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                /* 用户管理-性别 */
                HashMap<String, String> params = new HashMap<>();
                params.put("用户管理_性别", "用户管理_性别");
                EventTracker.trackEvent(mThis, params, "event_user_account_sex_pv", "event_user_account_sex_uv", 299);

                // Type 3 opens attribute selection for sex. Like the other types, it uses request
                // code 4, which triggers refreshData when the user returns.
                openAttrSelect(3);
            }
        });

        birthdayLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                /* 用户管理-生日 */
                HashMap<String, String> params = new HashMap<>();
                params.put("用户管理_生日", "用户管理_生日");
                EventTracker.trackEvent(mThis, params, "event_user_account_birthday_pv", "event_user_account_birthday_uv", 300);

                // Preset for the picker. With no stored birthday it shows 2000-01-01. Otherwise
                // the stored "yyyy-MM-dd" text is turned into seconds and clamped to now, so a
                // stored "2100-01-01" opens on today.
                try {
                    if (TextUtils.isEmpty(appContext.getBirthday())) {
                        birthdayPicker.setTime(parseDate("2000-1-1"));
                    } else {
                        long target = parseDateToSeconds(appContext.getBirthday());
                        long current = System.currentTimeMillis() / 1000;
                        if (target > current) {
                            birthdayPicker.setTime(dateFromSeconds(current));
                        } else {
                            birthdayPicker.setTime(dateFromSeconds(target));
                        }
                    }
                } catch (Exception e) {
                    // A stored birthday in another format makes parsing throw. The error is only
                    // printed, and the picker still opens on its previous time.
                    e.printStackTrace();
                }
                birthdayPicker.show();
            }
        });

        passwordSettings.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onPasswordSettingsClick();
            }
        });

        accountSettings.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The click does nothing when an email is already set, whatever the row's enabled
                // state.
                if (accountNameUnset) {
                    openEmailBind();
                }
            }
        });

        bindPhoneSettings.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // needsPlatformBind, set in refreshUserInfo, chooses between the bind screen and
                // the change screen.
                if (needsPlatformBind) {
                    openPhoneBind();
                } else {
                    openPhoneChange();
                }
            }
        });

        areaLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Opened without a request code, so coming back only runs onResume and its
                // refresh.
                AppUtils.openActivity(mThis, SelectAreaActivity.class);
            }
        });

        propertyLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Type 1 is the property tag selection; saveSelectedTags(1) reloads it after
                // return.
                openAttrSelect(1);
            }
        });
        // classifyLayout and hobbyLayout are looked up here rather than in initViews.
        // refreshUserInfo calls removeAllViews on them, so it needs this method to have run.
        classifyLayout = (RelativeLayout) findViewById(R.id.classify_layout);
        likeCartoonLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Type 2 is the liked-cartoon selection.
                openAttrSelect(2);
            }
        });

        hobbyLayout = (RelativeLayout) findViewById(R.id.hobby_layout);
        hobbyContainer.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Type 0 is the hobby selection.
                openAttrSelect(0);
            }
        });

        signatureLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                /* 我的-个性签名页PV */
                if (statHelper != null) {
                    statHelper.trackEvent("我的->账号管理->个性签名", 416);
                }
                // Set before leaving so that onResume reloads the signature on return.
                needsRefresh = true;
                startActivity(new Intent(AccountSettingNewActivity.this, ZpIndividualitySignature.class));
            }
        });
    }

    /**
     * Users with neither a bound phone nor an email get a prompt to bind a phone first. For
     * example, needsPlatformBind true with an email set opens the password page directly.
     */
    private void onPasswordSettingsClick() {
        // 绑定手机(第三方登录)
        if (needsPlatformBind && accountNameUnset) {
            // The dialog is built once and kept in a field, so later clicks reuse the same
            // instance and listener.
            if (bindPromptDialog == null) {
                bindPromptDialog = new PromptDialog(mThis);
                bindPromptDialog.setPromptText(R.string.bind_platform_hint);
                bindPromptDialog.setConfirmText(R.string.yes);
                bindPromptDialog.setCancelText(R.string.no);
                bindPromptDialog.setOnPromptListener(new PromptDialog.OnPromptListener() {

                    @Override
                    public void dismiss(PromptDialog dialog) {

                    }

                    @Override
                    public void createDialog(PromptDialog dialog) {

                    }

                    @Override
                    public void confirm(PromptDialog dialog) {
                        // Only confirm acts. Dismiss, create and cancel leave everything
                        // unchanged.
                        openPhoneBind();
                    }

                    @Override
                    public void cancel(PromptDialog dialog) {

                    }
                });
            }
            bindPromptDialog.show();
            return;
        }

        // 修改密码
        AppUtils.openActivity(AccountSettingNewActivity.this, ChangePwdActivity.class, false);
    }

    /**
     * Fetches the user's birthday. When the code is 0 and the value is positive, it stores the
     * seconds as text in AppContext and shows them through formatBirthdayDisplay. Other codes show
     * the server message, and a null response or bean does nothing.
     */
    private void loadBirthday() {
        HttpClient.get().url(ApiUrls.GET_BIRTHDAY).addParam("userid", String.valueOf(appContext.getUserId())).tag(mThis).build().execute(new ResultCallback2() {

            @Override
            public void onResponse(Object response, int id) {
                parseBirthdayResponse((String) response, id);
            }

            @Override
            public void onError(Call call, Exception e, int id) {
                if (!NetworkUtils.isNetworkConnected(AccountSettingNewActivity.this)) {
                }
            }

            public void parseBirthdayResponse(String response, int id) {
                if (response != null) {
                    // Gson maps the JSON body onto BirthdayBean. A malformed body makes Gson
                    // throw, and this method does not catch it.
                    BirthdayBean birthdayBean = new Gson().fromJson(response, BirthdayBean.class);
                    Logger.debug("---------->   birthdayBean=" + birthdayBean);
                    if (birthdayBean != null) {
                        if (birthdayBean.getCode() == 0) {
                            Birthday birthday = birthdayBean.getData();
                            Logger.debug("---------->   birthday1=" + birthday);
                            if (birthday != null) {
                                // Zero or negative counts as no birthday, leaving both the stored
                                // value and the text untouched.
                                if (birthday.getBirthday() > 0) {
                                    appContext.setBirthday(String.valueOf(birthday.getBirthday()));
                                    birthdayText.setText(formatBirthdayDisplay(String.valueOf(birthday.getBirthday())));
                                }
                            }
                        } else {
                            AppUtils.showToast(AccountSettingNewActivity.this, birthdayBean.getMsg(), Toast.LENGTH_SHORT);
                        }
                    }
                }
            }
        });
    }

    /**
     * 保存生日到本地和服务器
     * 
     * @param birthday 以秒为单位的时间戳
     */
    private void saveBirthday(String birthday) {
        // Posts the picked time in seconds. On code 0 it stores the server's returned seconds as
        // "yyyy-MM-dd" through formatTimestamp and then awards the score. On another code it shows
        // the message and leaves the picked date on screen.
        Logger.debug("----------->    userid=" + appContext.getUserId() + "   birthday=" + birthday);
        HttpClient.post().url(ApiUrls.SET_BIRTHDAY).addParam("userid", String.valueOf(appContext.getUserId())).addParam("birthday", String.valueOf(birthday)).tag(mThis).build().execute(new ResultCallback2() {

            @Override
            public void onResponse(Object response, int id) {
                parseSaveBirthdayResponse((String) response, id);
            }

            @Override
            public void onError(Call call, Exception e, int id) {
                // A transport error puts back the text derived from the stored birthday, undoing
                // the display set in onTimeSelect.
                birthdayText.setText(formatBirthdayDisplay(appContext.getBirthday()));
                AppUtils.showToast(AccountSettingNewActivity.this, "生日保存失败", Toast.LENGTH_SHORT);
            }

            public void parseSaveBirthdayResponse(String response, int id) {

                if (response != null) {
                    BirthdayBean birthdayBean = new Gson().fromJson(response, BirthdayBean.class);
                    if (birthdayBean != null) {
                        if (birthdayBean.getCode() == 0) {
                            Birthday birthday = birthdayBean.getData();
                            Logger.debug("---------->   birthday1=" + birthday);
                            if (birthday != null) {
                                // The server value is converted from seconds to "yyyy-MM-dd"
                                // before storing, which is the form the picker preset parses.
                                appContext.setBirthday(formatTimestamp("" + birthday.getBirthday()));
                            }
                            // The whole raw response goes to ReactionHelper, even when data was
                            // null.
                            new ReactionHelper().awardScore(response, AccountSettingNewActivity.this);
                        } else {
                            AppUtils.showToast(AccountSettingNewActivity.this, birthdayBean.getMsg(), Toast.LENGTH_SHORT);
                        }
                    }
                }
            }
        });
    }

    /**
     * Splits a comma-separated id list and draws one to three icons, all 7dp from the top, at left
     * margins of 130dp, 90dp and 50dp. String.split drops trailing empty strings, so "3,7," gives
     * two ids. Four or more ids leave the layout cleared with nothing drawn.
     */
    private void showTagImages(RelativeLayout relativeLayout, Map<String, Integer> drawableMap, String userTagString) {

        ImageView role_img1;
        ImageView role_img2;
        ImageView role_img3;
        appContext = AppUtils.getAppContext(mThis);
        // 得到角色标签ID数组
        String[] roles = userTagString.split(",");
        // Clearing first makes repeated refreshes replace the icons instead of stacking them.
        relativeLayout.removeAllViews();

        if (roles.length == 1) {
            role_img1 = new ImageView(mThis);
            // An id missing from the map leaves the image empty, but the view is still added and
            // takes its slot.
            if (drawableMap.get(roles[0]) != null) {
                role_img1.setImageResource(drawableMap.get(roles[0]));
            }

            // For example, at density 2.0, 7dp is 14.5 and becomes 14 px, and 130dp becomes 260
            // px.
            topMargin = dp2px(mThis, 7);
            leftMargin = dp2px(mThis, 130);
            tagLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            tagLayoutParams.setMargins(leftMargin, topMargin, 0, 0);

            role_img1.setLayoutParams(tagLayoutParams);
            relativeLayout.addView(role_img1);

        } else if (roles.length == 2) {
            role_img1 = new ImageView(mThis);
            if (drawableMap.get(roles[0]) != null) {
                role_img1.setImageResource(drawableMap.get(roles[0]));
            }

            role_img2 = new ImageView(mThis);
            if (drawableMap.get(roles[1]) != null) {
                role_img2.setImageResource(drawableMap.get(roles[1]));
            }

            RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            topMargin = dp2px(mThis, 7);
            leftMargin = dp2px(mThis, 130);
            params1.setMargins(leftMargin, topMargin, 0, 0);
            role_img1.setLayoutParams(params1);
            relativeLayout.addView(role_img1);

            secondTopMargin = dp2px(mThis, 7);
            // The second icon sits 90dp from the left, 40dp to the left of the first.
            secondLeftMargin = dp2px(mThis, 90);
            RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            params2.setMargins(secondLeftMargin, secondTopMargin, 0, 0);
            role_img2.setLayoutParams(params2);
            relativeLayout.addView(role_img2);

        } else if (roles.length == 3) {
            role_img1 = new ImageView(mThis);
            if (drawableMap.get(roles[0]) != null) {
                role_img1.setImageResource(drawableMap.get(roles[0]));
            }

            role_img2 = new ImageView(mThis);
            if (drawableMap.get(roles[1]) != null) {
                role_img2.setImageResource(drawableMap.get(roles[1]));
            }

            role_img3 = new ImageView(mThis);
            if (drawableMap.get(roles[2]) != null) {
                role_img3.setImageResource(drawableMap.get(roles[2]));
            }

            RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            topMargin = dp2px(mThis, 7);
            leftMargin = dp2px(mThis, 130);
            params1.setMargins(leftMargin, topMargin, 0, 0);
            role_img1.setLayoutParams(params1);
            relativeLayout.addView(role_img1);

            RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            secondTopMargin = dp2px(mThis, 7);
            secondLeftMargin = dp2px(mThis, 90);
            params2.setMargins(secondLeftMargin, secondTopMargin, 0, 0);
            role_img2.setLayoutParams(params2);
            relativeLayout.addView(role_img2);

            int thirdTopMargin = dp2px(mThis, 7);
            // The third icon continues the same 40dp step, at 50dp from the left.
            int thirdLeftMargin = dp2px(mThis, 50);
            RelativeLayout.LayoutParams params3 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            params3.setMargins(thirdLeftMargin, thirdTopMargin, 0, 0);
            role_img3.setLayoutParams(params3);
            relativeLayout.addView(role_img3);
        }
    }

    /**
     * 绑定手机号码 (第三方用户)
     */
    protected void openPhoneBind() {
        // regist_from 1 marks phone binding. openPhoneChange opens the same screen with 2.
        Intent intent = new Intent(mThis, RegistPhoneUI.class);
        intent.putExtra("regist_from", 1);
        AppUtils.openActivity(mThis, RegistPhoneUI.class, intent);
    }

    /**
     * 绑定邮箱 (第三方用户)
     */
    protected void openEmailBind() {
        Intent intent = new Intent(mThis, RegistUI.class);
        intent.putExtra("regist_from", 1);
        // regist_from 1 together with is_from_email tells RegistUI to bind an email.
        intent.putExtra("is_from_email", true);
        AppUtils.openActivity(mThis, RegistUI.class, intent);
    }

    /**
     * 用户修改手机号码
     */
    protected void openPhoneChange() {
        Intent intent = new Intent(mThis, RegistPhoneUI.class);
        intent.putExtra("regist_from", 2);
        AppUtils.openActivity(mThis, RegistPhoneUI.class, intent);
    }

    /**
     * Type codes are 0 hobby, 1 property, 2 liked cartoon and 3 sex. All share request code 4,
     * which onActivityResult answers with refreshData.
     */
    private void openAttrSelect(int type) {
        Intent intent = new Intent(mThis, SelectAttrActivity.class);
        intent.putExtra(SelectAttrActivity.EXTRA_FROM_TYPE, type);
        startActivityForResult(intent, 4);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request 10020 is handled here. Every other code, including 4, is passed to
        // avatarPicker, which must ignore codes it does not own.
        if (10020 == requestCode) {
            if (data != null) {
                String response = data.getStringExtra("response");
                if (!TextUtils.isEmpty(response)) {
                    new ReactionHelper().awardScore(response, this);
                }
            }
        } else {
            avatarPicker.onActivityResult(requestCode, resultCode, data);
        }

        // After any attribute selection (code 4), the data is reloaded whatever the resultCode.
        if (requestCode == 4) {
            refreshData();
        }

    }

    /**
     * 更新最新用户数据到AppContext
     */
    public void refreshData() {
        // Offline, it only shows a toast with 2000 as the duration. Online and logged in, it
        // starts four independent requests; the tag types 0 to 2 match the openAttrSelect types.
        if (!appContext.isNetworkConnected()) {
            AppUtils.showToast(this, "网络连接失败，请检查网络设置", 2000);
        } else if (appContext.isUserLogged()) {
            // 更新性别
            loadGender();

            // 更新兴趣
            saveSelectedTags(0);

            // 更新属性
            saveSelectedTags(1);

            // 更新喜欢漫画
            saveSelectedTags(2);

        }
    }

    /** 将dp转为像素数值 */
    public static int dp2px(Context context, float dpValue) {
        // Adding 0.5 before the int cast rounds to the nearest pixel. For example, at density 3.0,
        // 130dp gives 390.5, which becomes 390.
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

    /**
     * 加载性别
     */
    private void loadGender() {
        // Reads data.label_id, where "data" is read as a string and parsed again as JSON.
        // LevelUtils.getLevelType of 1 shows 男, -1 leaves the text unchanged and any other value
        // shows 女. Missing keys, a non-numeric id or malformed JSON are caught and printed, and
        // transport errors are ignored.
        Map<String, String> param = new HashMap<>();
        param.put("userid", "" + appContext.getUserId());
        HttpClient.get().params(param).url(ApiUrls.GET_USER_LABEL).build().execute(new ResultCallback2() {

            @Override
            public void onResponse(Object response, int id) {
                parseLabelResponse((String) response, id);
            }

            @Override
            public void onError(Call call, Exception e, int id) {

            }

            public void parseLabelResponse(String response, int id) {
                Logger.logWithTag(TAAccountSettingNewActivity.class.getSimpleName(), response);
                try {
                    JSONObject json = new JSONObject(response);
                    String dataStr = json.getString("data");
                    JSONObject dataJson = new JSONObject(dataStr);
                    String labelId = dataJson.getString("label_id");
                    if (!TextUtils.isEmpty(labelId)) {
                        int gender = LevelUtils.getLevelType(Integer.parseInt(labelId));
                        if (gender != -1) {
                            if (sexText != null) {
                                sexText.setText(gender == 1 ? "男" : "女");
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });

    }

    /**
     * 保存已选的标签
     * 
     * @param type 标签类型
     *     0-兴趣 1-属性 2-喜欢漫画
     */
    private void saveSelectedTags(final int type) {
        // Loads the user's tag list for the type through CollectTask, with the user id passed
        // twice. It joins the selected ids into an "id," string, stores it in the AppContext field
        // for that type and then redraws. For example, selected ids 3 and 7 give "3,7,". Errors
        // leave the stored value as it was.
        final AppContext appCtx = AppUtils.getAppContext(mThis);
        CollectTask collectTask = new CollectTask(mThis, appCtx.getUserId(), appCtx.getUserId(), type, true, false);
        collectTask.setPageName(mPageName);
        collectTask.setPageIndex(0);
        collectTask.setCallback(new RequestTask.ResultCallback2() {

            @Override
            public void onResult(Object result, Map<String, Object> params, Map<String, File> files) {
                // The callback relies on the result being a List of BookBadgeResources.
                List list = (List) result;
                StringBuffer tagBuffer = new StringBuffer();
                for (BookBadgeResources bookBadgeResources : (List<BookBadgeResources>) list) {
                    if (bookBadgeResources.isSelected()) {
                        tagBuffer.append(bookBadgeResources.getId() + ",");
                    } else {
                        // Appending "" leaves the buffer unchanged, so unselected items add
                        // nothing. With no selection the stored value is "", which refreshUserInfo
                        // treats as unset.
                        tagBuffer.append("");
                    }
                }

                // Type 0 goes to the signature field, 1 to the register code and 2 to the remark.
                // These are the same fields refreshUserInfo reads back.
                if (type == 0) {
                    appCtx.setSignature("" + tagBuffer);
                } else if (type == 1) {
                    appCtx.setRegisterCode("" + tagBuffer);
                } else if (type == 2) {
                    appCtx.setRemark("" + tagBuffer);
                }
                // Runs once for each of the three tag callbacks.
                refreshUserInfo();
            }

            @Override
            public void onResponse(RequestError error, Map<String, Object> params, Map<String, File> files) {
            }

            @Override
            public void onError(ApiException error, Map<String, Object> params, Map<String, File> files) {
            }

            @Override
            public void onFinished() {
            }
        });
        collectTask.execute();
    }

    /**
     * Request 110 retries the camera and 140 retries the album. An empty grantResults, as when the
     * request is interrupted, shows the camera toast for 110 and does nothing for 140.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == 110) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                avatarPicker.openCamera();
            } else {
                AppUtils.showCenterToast(this, "需要开启相机权限");
            }
        } else if (requestCode == 140) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                avatarPicker.pickFromAlbum();
            } else if (grantResults.length > 0 && !ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                new AlertDialog.Builder(this).setCancelable(false).setMessage("该相册需要赋予访问存储的权限，不开启将无法正常工作！").setPositiveButton("确定", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                }).setNegativeButton("取消", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                }).create().show();
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * 格式化日期
     * 
     * @param date
     * @return
     */
    private String formatDate(Date date) {
        // Produces space-separated text such as "2000 01 01", the same shape formatBirthdayDisplay
        // gives.
        return new SimpleDateFormat("yyyy MM dd").format(date);
    }

    private Date parseDate(String dateStr) throws Exception {
        // Uses the default time zone. Single-digit fields such as "2000-1-1" parse as well.
        return new SimpleDateFormat("yyyy-MM-dd").parse(dateStr);
    }

    /**
     * 转换日期为时间戳（秒）
     * 
     * @param dateStr
     * @return
     * @throws Exception
     */
    private long parseDateToSeconds(String dateStr) throws Exception {
        // Midnight of the given day in the default time zone, expressed in whole seconds.
        return new SimpleDateFormat("yyyy-MM-dd").parse(dateStr).getTime() / 1000;
    }

    /**
     * 获取当前年份
     * 
     * @return
     */
    private int currentYear() {
        // The current year as an int, used as the upper bound of the picker range.
        return Integer.parseInt(new SimpleDateFormat("yyyy").format(new Date(System.currentTimeMillis())));
    }

    /**
     * 格式化生日为显示格式
     * 
     * @param birthday
     * @return
     */
    private String formatBirthdayDisplay(String birthday) {
        // Empty text or "0" gives ""; otherwise dashes become spaces, so "1995-06-20" shows as
        // "1995 06 20".
        if (TextUtils.isEmpty(birthday) || "0".equals(birthday)) {
            return "";
        }
        return birthday.replaceAll("-", " ");
    }

    /**
     * 格式化时间戳为年月日形式
     * 
     * @param timestamp
     * @return
     */
    private String formatTimestamp(String timestamp) {
        // Empty text or "0" gives "". Otherwise the seconds are multiplied by 1000 to get
        // milliseconds, and non-numeric text throws NumberFormatException.
        if (TextUtils.isEmpty(timestamp) || "0".equals(timestamp)) {
            return "";
        }
        return new SimpleDateFormat("yyyy-MM-dd").format(Long.parseLong(timestamp) * 1000);
    }

    private Date dateFromSeconds(long seconds) {
        // Formatting and re-parsing drops the time of day, giving midnight in the default time
        // zone. The method returns null if the parse fails.
        SimpleDateFormat sdFormatter = new SimpleDateFormat("yyyy-MM-dd");
        String dateString = sdFormatter.format(seconds * 1000);
        Date date = null;
        try {
            date = sdFormatter.parse(dateString);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return date;
    }

    private void setTextIfNotEmpty(TextView textView, int iconId, String value) {
        // Empty or null values leave the current text. Other values are shown with two leading
        // spaces.
        if (!TextUtils.isEmpty(value)) {
            textView.setText("  " + value);
        }
    }

    /**
     * 获取用户个性签名
     */
    private void loadSignature() {
        // Sends a signed request for the signature. With code 0 and a non-empty data.content, the
        // content is shown after StringUtils.trimText. Any other reply keeps the current text, and
        // transport errors are ignored.
        Map<String, String> param = new HashMap<>();
        param.put("userid", "" + appContext.getUserId());
        HttpClient.get().url(ApiUrls.GET_SIGNATURE).params(param).sign(true, null).build().execute(new ResultCallback2() {

            @Override
            public void onResponse(Object response, int id) {
                parseSignatureResponse((String) response, id);
            }

            @Override
            public void onError(Call call, Exception e, int id) {

            }

            public void parseSignatureResponse(String response, int id) {
                JsonUtils jsonUtils = new JsonUtils();
                // JsonUtils reads "code" from the raw text; only 0 leads to reading "data" and
                // then its "content".
                int resultCode = jsonUtils.getJsonIntValue(response, "code");
                if (resultCode == 0) {
                    String dataStr = jsonUtils.getJsonStringValue(response, "data");
                    if (!TextUtils.isEmpty(dataStr)) {
                        String content = jsonUtils.getJsonStringValue(dataStr, "content");
                        if (!TextUtils.isEmpty(content)) {
                            signatureText.setText("" + StringUtils.trimText(content));
                        }
                    }
                }
            }
        });
    }
}
