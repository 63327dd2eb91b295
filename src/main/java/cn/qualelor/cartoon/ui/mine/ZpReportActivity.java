/*
 * Collects a feedback report made of an issue type picked from a dialog, up to 120 characters of
 * text, optional photos and a contact, uploads it and opens the report's detail page. onCreate
 * loads the issue types from the server into the dialog and registers for photo events, which,
 * like activity results, are passed to the photo picker. submitReport checks the input and a
 * cooldown, fetches an upload voucher, builds a ReportUpInfo from the current fields and hands
 * both to ReportPublishMethod. Its result listener records the new report's id and head image URL,
 * and on dismissal saves that URL to preferences and launches the detail screen.
 */
package cn.qualelor.cartoon.ui.mine;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.qualelor.cartoon.AppConstants;
import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.api2.ApiUrls;
import cn.qualelor.cartoon.bean.IssueTypeInfo;
import cn.qualelor.cartoon.bean.OssVoucherInfo;
import cn.qualelor.cartoon.bean.ReportUpInfo;
import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.common.StringUtils;
import cn.qualelor.cartoon.event.CardImgEvent;
import cn.qualelor.cartoon.event.RefreshUsesEvent;
import cn.qualelor.cartoon.ui.base.BaseActivity;
import cn.qualelor.cartoon.util.PublishCooldown;
import cn.qualelor.cartoon.widget.ReportIssueDialog;
import cn.qualelor.cartoon.widget.ReportPublishMethod;

import com.http.HttpClient;
import com.http.builder.RequestBuilder;
import com.http.callback.JsonResponseCallback;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

import me.nereo.multi_image_selector.bean.LocalMedia;

import okhttp3.Call;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 问题反馈界面
 */
public class ZpReportActivity extends BaseActivity implements View.OnClickListener {

    private RelativeLayout backLayout;
    private ImageView chooseIcon;
    private TextView lengthCounter;
    private FrameLayout imageHolder;
    private TextView submitView;
    private EditText contentEdit;
    private EditText contactEdit;
    private TextView issueTypeView, remarkView;
    /**
     * Issue types from the server, handed to the dialog when loadIssueTypes succeeds.
     */
    private ArrayList<IssueTypeInfo> issueTypes;
    private ReportIssueDialog issueDialog;
    // 图片选择器
    private PhotoPickerFragment imageHolderHelper;
    /**
     * Cooldown gate asked before every submit.
     */
    private PublishCooldown checker;

    /**
     * Created on the first submit and reused for later ones, so its result listener is replaced
     * each time.
     */
    private ReportPublishMethod publishMethod;

    /**
     * Set by the publish success callback and written to preferences on dismissal.
     */
    private String headImageUrl;
    private SharedPreferences preferences;
    /**
     * Becomes true once the dialog has been opened; validateInput requires it along with a
     * non-null current type.
     */
    private boolean typeSelected;

    // 反馈信息上传完毕后返回详情界面的数据
    private int resultTargetId;
    /**
     * Filled by the publish success callback; resultTargetId is what the detail page receives.
     */
    private String resultTitle;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setPageName("ZpReportActivity");
        setContentView(R.layout.zp_report_activity);
        checker = new PublishCooldown();
        // Registration here pairs with the unregister in onDestroy; onCardImgEvent only receives
        // events while registered.
        EventBus.getDefault().register(mThis);
        preferences = AppConstants.getPreferences(mThis);

        // The dialog has to exist before loadIssueTypes feeds it and before initViews attaches its
        // dismiss listener.
        if (issueDialog == null)
            issueDialog = new ReportIssueDialog(mThis);
        loadIssueTypes();
        initViews();
        bindListeners();
    }

    /**
     * 初始化页面
     */
    private void initViews() {
        ((TextView) findViewById(R.id.title_txt)).setText(getResources().getString(R.string.main_menu_email));
        chooseIcon = (ImageView) findViewById(R.id.iv_choose);
        contentEdit = (EditText) findViewById(R.id.editText);
        lengthCounter = (TextView) findViewById(R.id.t_lenght);

        imageHolder = (FrameLayout) findViewById(R.id.fl_report_holder);
        contactEdit = (EditText) findViewById(R.id.et_contact);
        submitView = (TextView) findViewById(R.id.sign_layout);
        backLayout = (RelativeLayout) findViewById(R.id.back_layout);
        issueTypeView = (TextView) findViewById(R.id.tv_issueType);
        remarkView = (TextView) findViewById(R.id.tv_remark);
        remarkView.setText(Html.fromHtml("带<font color='#FF0000'>*</font>为必须填"));

        issueDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // The current type stays null until the user picks one, so closing the dialog
                // without a choice leaves the label as it was.
                if (issueDialog.getCurrentType() != null) {
                    issueTypeView.setText(issueDialog.getCurrentType().getProblem_name());
                }
            }
        });
        // The picker is tied to the imageHolder frame and created only once.
        if (imageHolderHelper == null) {
            imageHolderHelper = new PhotoPickerFragment(mThis, imageHolder, 6);
        }
    }

    /**
     * 图片选择器的点选事件
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCardImgEvent(CardImgEvent event) {
        if (null != imageHolderHelper) {
            // Photo selections can also arrive through EventBus, delivered on the main thread.
            imageHolderHelper.updatePhotos(event.getImages());
        }
    }

    @Override
    protected void onDestroy() {
        // Unregistering before super.onDestroy stops events from reaching a destroyed screen.
        EventBus.getDefault().unregister(mThis);
        super.onDestroy();
    }

    /**
     * 绑定事件监听
     */
    private void bindListeners() {
        backLayout.setOnClickListener(this);
        submitView.setOnClickListener(this);
        chooseIcon.setOnClickListener(this);
        contentEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Text over 120 characters is cut to its first 120 and the cursor moved to the
                // end. setText re-enters this watcher with exactly 120, which passes the check, so
                // it does not loop; pasting 130 characters keeps 120 and shows the toast once.
                if (s != null && s.length() > 120) {
                    contentEdit.setText(s.toString().substring(0, 120));
                    contentEdit.setSelection(120);
                    AppUtils.showToast(mThis, "最多输入120个字哦");
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The counter shows the trimmed length, so '  ab ' reads 2/120, while the cap
                // above counts the raw text.
                if (!TextUtils.isEmpty(contentEdit.getText().toString().trim())) {
                    lengthCounter.setText(contentEdit.getText().toString().trim().length() + "/120字");
                } else {
                    lengthCounter.setText("0/120字");
                }
            }
        });
    }

    /**
     * 按钮事件
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.sign_layout:
                submitReport();
                break;
            case R.id.back_layout:
                finish();
                break;
            case R.id.iv_choose:
                // Opening the dialog marks the type as chosen for validateInput even before a
                // pick; a non-null current type is still needed to pass.
                typeSelected = true;
                issueDialog.show();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result other than RESULT_OK is ignored.
        if (resultCode != RESULT_OK) {
            return;
        }
        switch (requestCode) {
            case 10:
                // 图片选择回调
                if (null != imageHolderHelper) {
                    // A null data intent calls updatePhotos(null); an empty or missing
                    // select_result list changes nothing.
                    if (null != data) {
                        ArrayList<LocalMedia> picPathArray = (ArrayList<LocalMedia>) data.getSerializableExtra("select_result");
                        if (null != picPathArray
                                && picPathArray.size() > 0) {
                            imageHolderHelper.updatePhotos(picPathArray);
                        }
                    } else {
                        imageHolderHelper.updatePhotos(null);
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * 提交反馈
     */
    private void submitReport() {
        // Both checks must pass, and && skips the cooldown call when the input is invalid.
        if (validateInput() && checker.canProceed(mThis, 1)) {
            // Current time in whole seconds as text; the 1L factor makes the product long
            // arithmetic. Example: 12345678 ms gives "12345".
            String time = 1L * StringUtils.currentTimeMillis() / 1000 + "";
            if (publishMethod == null)
                publishMethod = new ReportPublishMethod(mThis);
            // The progress view is shown before the voucher request and closed in onError if that
            // request fails.
            publishMethod.showProgress();

            // 获取上传凭证，提交所有数据
            ((RequestBuilder) HttpClient.get().url(ApiUrls.OSS_VOUCHER_URL))
                    .addParam("time", time).sign(true,
                            "prepare_plaza_works")
                    .build()
                    .execute(new JsonResponseCallback(mThis,
                    OssVoucherInfo.class) {

                @Override
                public void onResponse(Object response, int id) {
                    handleVoucher((OssVoucherInfo) response, id);
                }

                public void handleVoucher(OssVoucherInfo cred, int id) {
                    // The base callback handling runs first; the report is then built from the
                    // fields as they are when the voucher arrives, not when submit was tapped.
                    super.onResponse(cred, id);
                    // 获取反馈所有信息
                    ReportUpInfo info = buildReportInfo();
                    // The listener is set before setData and start so that the upload's results
                    // reach this screen.
                    publishMethod
                            .setOnPublishResultListener(new ReportPublishMethod.OnPublishResultListener() {

                                @Override
                                public void onSuccess(int targetId,
                                                      String title, String headUrl) {
                                    EventBus.getDefault().post(
                                            new RefreshUsesEvent());
                                    // Stored in fields because onDismiss, which opens the detail
                                    // page, runs later than this callback.
                                    resultTargetId = targetId;
                                    resultTitle = title;
                                    headImageUrl = headUrl;
                                    publishMethod.changeProgressHint(true);
                                    publishMethod.onSuccessDismiss();
                                }

                                @Override
                                public void onFail() {
                                    publishMethod.changeProgressHint(false);
                                    publishMethod.dismiss();
                                }

                                @Override
                                public void onDismiss() {
                                    // Only a non-empty URL overwrites "op_head"; commit writes it
                                    // synchronously before the next screen starts.
                                    if (headImageUrl != null
                                            && !StringUtils
                                            .isEmpty(headImageUrl)) {
                                        SharedPreferences.Editor editor = preferences
                                                .edit();
                                        editor.putString(
                                                "op_head",
                                                headImageUrl);
                                        editor.commit();
                                    }
                                    Intent intent = new Intent(
                                            mThis, ReportIssueDetailAc.class);
                                    intent.putExtra("targetid",
                                            resultTargetId);
                                    // The problem type comes from the dialog's current type, which
                                    // validateInput confirmed was non-null before the submit.
                                    intent.putExtra("problem_type",
                                            issueDialog.getCurrentType()
                                                    .getId());
                                    AppUtils.launchActivity(mThis,
                                            ReportIssueDetailAc.class, intent, true);
                                }
                            });
                    publishMethod.setData(info, cred);
                    publishMethod.start();
                }

                @Override
                public void onError(Call call, Exception e, int id) {
                    super.onError(call, e, id);
                    // A failed voucher request closes the progress and sends no report.
                    if (publishMethod != null)
                        publishMethod.dismiss();
                }
            });
        }
    }

    /**
     * 收集反馈所有信息
     */
    public ReportUpInfo buildReportInfo() {
        // getCurrentType() is used here without a check, so this must only run after validateInput
        // has passed.
        ReportUpInfo opinionData = new ReportUpInfo();
        opinionData.setUserid(AppUtils.getAppContext(mThis).getUserId());
        // 问题类型
        opinionData.setProblem_type(issueDialog.getCurrentType().getId());
        // 内容
        opinionData.setContent(contentEdit.getText().toString());
        // 图片
        opinionData.setImgs(imageHolderHelper.getImages());
        // 联系方式
        opinionData.setContact(contactEdit.getText().toString());
        return opinionData;
    }

    /**
     * 简单校验输入
     */
    private boolean validateInput() {
        // The issue type is checked before the content, so when neither is filled only the type
        // message appears.
        if (issueDialog.getCurrentType() != null && typeSelected) {
            if (StringUtils.isEmpty(contentEdit.getText().toString())) {
                AppUtils.showToast(mThis, "请输入反馈内容");
                return false;
            }
        } else {
            AppUtils.showToast(mThis, "请选择一个问题类型");
            return false;
        }
        return true;
    }

    /**
     * 加载问题类型
     */
    public void loadIssueTypes() {
        // The request is tagged with this activity.
        RequestBuilder builder = (RequestBuilder) ((RequestBuilder) HttpClient.get()
                .url(ApiUrls.ISSUE_TYPE_LIST_URL))
                .tag(mThis);

        builder.build().execute(
                new JsonResponseCallback(mThis,
                        new TypeToken<List<IssueTypeInfo>>() {
                        }.getType()) {
                    @Override
                    public void onResponse(Object response, int id) {
                        super.onResponse(response, id);
                        // The parsed list replaces the dialog's type list; until this arrives the
                        // dialog has no types from this screen.
                        issueTypes = (ArrayList<IssueTypeInfo>) response;
                        issueDialog.setTypeList(issueTypes);
                    }
                });
    }
}
