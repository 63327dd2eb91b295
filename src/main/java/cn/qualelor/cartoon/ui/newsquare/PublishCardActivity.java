/*
 * Screen for writing and publishing a post. A post has text capped at 800 characters, images from
 * a picker panel, labels returned by AddLabelActivity and a target circle. The circle either comes
 * fixed in the starting intent or is chosen in SquareChooseActivity. The choice travels over
 * EventBus: the current selection is posted as a sticky MyJoinCircleBean before the chooser opens,
 * and the result comes back through onReciveCirleInfo. Sending checks the text, then
 * PublishCooldown, then fetches an OSS voucher and gives PageUploader an UpLoadInfo built from the
 * current fields; its listener tracks the event, saves labels and may request a publish reward.
 * When opened from home, a hint popup shows after a delay, and a preference flag keeps it from
 * showing on later visits.
 */
package cn.qualelor.cartoon.ui.newsquare;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.qualelor.cartoon.AppConstants;
import cn.qualelor.cartoon.AppContext;
import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.api2.ApiUrls;
import cn.qualelor.cartoon.bean.MyJoinCircleBean;
import cn.qualelor.cartoon.bean.OssVoucherInfo;
import cn.qualelor.cartoon.bean.UpLoadContentInfo;
import cn.qualelor.cartoon.bean.UpLoadInfo;
import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.common.DensityUtils;
import cn.qualelor.cartoon.common.FileUtils;
import cn.qualelor.cartoon.common.JsonUtils;
import cn.qualelor.cartoon.common.Logger;
import cn.qualelor.cartoon.common.StringUtils;
import cn.qualelor.cartoon.dialog.ConfirmDialog;
import cn.qualelor.cartoon.event.CircleRefreshEvent;
import cn.qualelor.cartoon.event.TaskSuccessEvent;
import cn.qualelor.cartoon.ui.base.BaseActivity;
import cn.qualelor.cartoon.ui.helper.PageUploader;
import cn.qualelor.cartoon.ui.helper.TagNameUtil;
import cn.qualelor.cartoon.util.PublishCooldown;
import cn.qualelor.cartoon.util2.EventTracker;
import cn.qualelor.cartoon.util2.LockType;
import cn.qualelor.cartoon.widget.TagGroup;
import cn.qualelor.cartoon.widget.emotion.PublishEmotionKeyBoard;
import cn.qualelor.cartoon.widget.emotion.data.EmojiBean;
import cn.qualelor.cartoon.widget.emotion.data.EmoticonEntity;
import cn.qualelor.cartoon.widget.emotion.listener.EmoticonClickListener;
import cn.qualelor.cartoon.widget.emotion.utils.SimpleCommonUtils;
import cn.qualelor.cartoon.widget.emotion.view.FuncLayout;
import cn.qualelor.cartoon.widget.emotion.view.ScrollEditText;

import com.http.HttpClient;
import com.http.callback.JsonResponseCallback;
import com.http.callback.ResultCallback2;
import com.google.gson.Gson;
import com.transferee.transfer.Transferee;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import me.nereo.multi_image_selector.bean.LocalMedia;

import okhttp3.Call;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class PublishCardActivity extends BaseActivity implements View.OnClickListener, FuncLayout.OnFuncKeyBoardListener {
    /**
     * Built in onCreate only while showHint is true, and set to null once message 1 dismisses it;
     * click handlers check it so taps are ignored while the hint is up.
     */
    private PopupWindow hintPopup;
    /**
     * Defaults to true and is read from preferences only when isFromHome; otherwise the popup is
     * still built, but message 0 never shows it.
     */
    private boolean showHint = true;
    /**
     * Preference key that holds false once the hint has been displayed and hidden.
     */
    private String hintShownKey = "IS_SHOW_PUBLISH_HINT";
    /**
     * Loaded only when isFromHome; message 1 writes through it, and message 1 is only sent by
     * message 0 under that same condition.
     */
    private SharedPreferences preferences;
    /**
     * Two-step timer for the hint: initViews sends message 0 after 1000 ms to show the popup, and
     * message 0 schedules message 1 3000 ms later to hide it and store the flag; onDestroy removes
     * pending messages.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    if (isFromHome && hintPopup != null) {
                        // The ratio is rounded to four decimals before use: 359/720 = 0.49861...
                        // becomes 0.4986, so on a 1080-pixel-wide screen the x offset is
                        // (int)(0.4986 × 1080) = 538.
                        DecimalFormat decimalFormat = new DecimalFormat("0.0000");
                        Float scaleX = Float.parseFloat(decimalFormat.format(359f / 720f));
                        int xOffSet = (int) (scaleX * screenWidth);
                        // The showAsDropDown overload with offsets and gravity exists from API 19;
                        // below that the popup is not shown, but message 1 is still scheduled.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                            int yOffSet = (int) DensityUtils.dpToPx(mThis, 30.0F);
                            hintPopup.showAsDropDown(popupAnchor, xOffSet, yOffSet, 0);
                        }
                        handler.sendEmptyMessageDelayed(1, 3000);
                    }
                    break;
                case 1:
                    // Persists false so the hint is skipped next time; commit writes
                    // synchronously.
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putBoolean(hintShownKey, false);
                    editor.commit();
                    // After dismissing, both references are dropped, so the hintPopup checks in
                    // onClick and checkExitConfirm pass and onDestroy skips clearing the handler.
                    hintPopup.dismiss();
                    hintPopup = null;
                    handler = null;
                    break;
            }
        }
    };


    /**
     * Request code for AddLabelActivity; its RESULT_OK data replaces cardLabels as a whole.
     */
    private static final int REQUEST_CODE_ADD_LABEL = 99;

    private LinearLayout addLabelContainer;
    private Button sendButton;
    private ScrollEditText contentEditText;
    private InputMethodManager inputMethodManager;
    private ImageView backImage;
    private FrameLayout imageContainer;
    /**
     * Image picker panel placed in imageContainer; buildUploadInfo reads its getMediaPaths, and
     * onActivityResult and onNewIntent push new selections into it.
     */
    private ImageSelectFragment mediaPicker;
    private AppContext appContext;
    private UpLoadContentInfo uploadContentInfo;

    private TagGroup tagGroup;
    /**
     * Labels from AddLabelActivity; serialized as JSON into uploads and each saved through
     * saveLabel after a successful publish.
     */
    private ArrayList<String> cardLabels;
    private TextView addLabelText;
    private TextView selectSquareText;
    private LinearLayout addLabelLayout;
    private RelativeLayout selectSquareLayout;
    private TextView selectSquareAlreadyText;

    /**
     * Created on the first send and reused by later sends.
     */
    private PageUploader publishProgress;
    private ArrayList<LocalMedia> selectedPaths;
    /**
     * A value of 1 means the intent carries preselected media under select_paths.
     */
    private int fromType;
    /**
     * Target circle id from the cid extra, overwritten when the chooser reports a selection; 0 is
     * treated as no circle when deciding whether to repost the selection, and the id is returned
     * in the result intent in onRetry.
     */
    private int circleId;
    private String circleName;
    /**
     * Defaults to true when the extra is absent; it decides whether the circle can be changed,
     * whether the hint appears and whether the sticky selection is removed in onDestroy.
     */
    private boolean isFromHome;
    /**
     * The launching intent, reused as the result intent in onRetry; onNewIntent does not replace
     * it.
     */
    private Intent intent;
    /**
     * Selection flag from the last chooser result; when false, the bean reposted before reopening
     * the chooser gets position -1.
     */
    private boolean circleSelected;
    private TaskSuccessEvent taskSuccessEvent;
    /**
     * Copied into the TaskSuccessEvent posted after a reward request succeeds.
     */
    private int taskType;

    private ConfirmDialog cancelDialog;
    private View popupAnchor;
    private int screenWidth;


    private PublishEmotionKeyBoard emotionKeyBoard;
    /**
     * tryProceed gates opening the chooser and canProceed(mThis, 1) gates sending.
     */
    private PublishCooldown permissionChecker;
    private Transferee imageTransferee;
    /**
     * Last selected bean from the chooser, reposted sticky before the chooser is opened again.
     */
    private MyJoinCircleBean selectedCircle;
    private int circlePos;
    private ScrollView scrollView;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Extras and the popup are set up before initViews, because initViews reads isFromHome and
        // circleName and schedules message 0, which uses hintPopup; initEmoticonKeyboard needs the
        // views that initViews finds.
        super.onCreate(savedInstanceState);
        setPageName("PublishCardActivity");
        setContentView(R.layout.activity_publish_card);
        inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        initScreenWidth();
        appContext = AppUtils.getAppContext(mThis);
        permissionChecker = new PublishCooldown();
        intent = getIntent();
        circleId = intent.getIntExtra("cid", 0);
        isFromHome = intent.getBooleanExtra("is_from_home", true);
        circleName = intent.getStringExtra("circle_name");
        fromType = intent.getIntExtra("from_type", 0);
        taskType = intent.getIntExtra("task", 0);
        if (fromType == 1) {
            // Unchecked cast of the serialized list; selectedPaths stays null for other from_type
            // values.
            selectedPaths = (ArrayList<LocalMedia>) intent.getSerializableExtra("select_paths");
        }
        cardLabels = new ArrayList<String>();

        if (isFromHome) {
            preferences = AppConstants.getPreferences(mThis);
            showHint = preferences.getBoolean(hintShownKey, true);
        }
        if (showHint) {
            hintPopup = new PopupWindow(mThis);
            hintPopup.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
            hintPopup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
            hintPopup.setTouchInterceptor(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Consuming ACTION_OUTSIDE and ACTION_DOWN keeps taps from dismissing the
                    // popup, so only message 1 removes it.
                    if (event.getAction() == MotionEvent.ACTION_OUTSIDE || event.getAction() == MotionEvent.ACTION_DOWN) {
                        return true;
                    } else {
                        return false;
                    }
                }
            });
            ImageView view = new ImageView(mThis);
            view.setImageResource(R.mipmap.icon_publish_hint);
            hintPopup.setAnimationStyle(R.style.TipsPoPuWindow_anim_style);
            // Outside touches reach the interceptor above, and a non-focusable popup leaves focus
            // and the keyboard with the edit text.
            hintPopup.setOutsideTouchable(true);
            hintPopup.setBackgroundDrawable(new BitmapDrawable());
            hintPopup.setTouchable(true);
            hintPopup.setFocusable(false);
            hintPopup.update();
            hintPopup.setContentView(view);

        }

        initViews();
        initEmoticonKeyboard();
    }


    /**
     * Emoticon taps go to emoticonListener, and panel open and close events go to OnFuncPop and
     * OnFuncClose.
     */
    private void initEmoticonKeyboard() {
        SimpleCommonUtils.initEmoticonsEditText(contentEditText);
        emotionKeyBoard.setAdapter(SimpleCommonUtils.getCommonAdapter(this, emoticonListener));
        emotionKeyBoard.addOnFuncKeyBoardListener(this);

    }

    /**
     * Width in pixels of the default display; used only for the hint's x offset.
     */
    public void initScreenWidth() {
        WindowManager wm = (WindowManager) this.mThis.getSystemService(Context.WINDOW_SERVICE);
        screenWidth = wm.getDefaultDisplay().getWidth();
    }

    private void initViews() {
        emotionKeyBoard = (PublishEmotionKeyBoard) findViewById(R.id.ek_bar);
        imageContainer = (FrameLayout) this.findViewById(R.id.fl_publish_img);
        // The null check keeps a single picker instance.
        if (mediaPicker == null) {
            mediaPicker = new ImageSelectFragment(this, imageContainer, 9);
        }

        addLabelLayout = (LinearLayout) findViewById(R.id.ll_add_label);
        findViewById(R.id.title_txt).setVisibility(View.GONE);
        backImage = (ImageView) findViewById(R.id.back_img);
        sendButton = (Button) findViewById(R.id.btn_send);
        sendButton.setTextColor(getResources().getColor(R.color.square_detail_bottom_text));
        contentEditText = (ScrollEditText) this.findViewById(R.id.editText);
        emotionKeyBoard.bindToEditText(contentEditText);

        tagGroup = (TagGroup) findViewById(R.id.tagGroup);
        addLabelText = (TextView) findViewById(R.id.tv_add_label);
        addLabelContainer = (LinearLayout) findViewById(R.id.rl_add_label);
        selectSquareText = (TextView) this.findViewById(R.id.tv_select_square);
        selectSquareAlreadyText = (TextView) findViewById(R.id.tv_select_square_already);
        selectSquareLayout = (RelativeLayout) this.findViewById(R.id.rl_selectSquare);

        popupAnchor = findViewById(R.id.poPuLine);
        scrollView = (ScrollView) findViewById(R.id.scroll);
        AppUtils.initEditText(contentEditText);

        // Outside home the circle is fixed by the intent and shown grey and unselected; from home
        // the select prompt is shown instead.
        if (!isFromHome) {
            selectSquareText.setVisibility(View.GONE);
            selectSquareAlreadyText.setVisibility(View.VISIBLE);
            selectSquareAlreadyText.setText(circleName);
            selectSquareAlreadyText.setTextColor(Color.parseColor("#bfbfbf"));
            selectSquareAlreadyText.setSelected(false);
        } else {
            selectSquareText.setVisibility(View.VISIBLE);
            selectSquareAlreadyText.setVisibility(View.GONE);
            selectSquareText.setSelected(true);
        }
        setListeners();
        // Registration enables onReciveCirleInfo and onTaskSuccessEvent; onDestroy unregisters.
        EventBus.getDefault().register(this);
        focusEditText(contentEditText);
        // Starts the hint sequence one second after the views are ready.
        handler.sendEmptyMessageDelayed(0, 1000);
    }


    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        fromType = intent.getIntExtra("from_type", 0);
        if (fromType == 1) {
            selectedPaths = (ArrayList<LocalMedia>) intent.getSerializableExtra("select_paths");
            if (mediaPicker != null) {
                mediaPicker.showSelectedImages(selectedPaths);
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onTaskSuccessEvent(TaskSuccessEvent event) {
        this.taskSuccessEvent = event;
    }


    private void setListeners() {
        addLabelLayout.setOnClickListener(this);
        backImage.setOnClickListener(this);
        sendButton.setOnClickListener(this);
        selectSquareLayout.setOnClickListener(this);
        contentEditText.setOnClickListener(this);

        contentEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
            }
        });

        //监听edit_Text的输入  实时更改内容
        contentEditText.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {

            }

            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            // Cuts the text to 800 characters: pasting that brings the length to 850 keeps the
            // first 800 and moves the cursor to the end. setText fires this watcher again, but the
            // new length of 800 fails the check, so it stops there.
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                if (s != null) {
                    if (s.length() > 800) {
                        contentEditText.setText(s.toString().substring(0, 800));
                        contentEditText.setSelection(800);
                        AppUtils.showToast(mThis, "最多输入800个字哦");
                    }

                }
            }
        });
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            if (requestCode == REQUEST_CODE_ADD_LABEL) {
                // May become null if the extra is absent; refreshLabels and buildUploadInfo both
                // treat null as no labels.
                cardLabels = data.getStringArrayListExtra("card_label");
                refreshLabels(cardLabels);
            } else if (requestCode == 10) {
                if (mediaPicker != null) {
                    if (null != data) {
                        ArrayList<LocalMedia> newSelectImages = (ArrayList<LocalMedia>) data.getSerializableExtra("select_result");
                        if (null != newSelectImages && newSelectImages.size() > 0) {
                            mediaPicker.showSelectedImages(newSelectImages);
                        }
                    } else {
                        mediaPicker.showSelectedImages((ArrayList<LocalMedia>) null);
                    }
                }
            } else if (requestCode == 130) {
                if (mediaPicker != null && null != data) {
                    ArrayList<LocalMedia> newSelectImages = (ArrayList<LocalMedia>) data.getSerializableExtra("select_paths");
                    mediaPicker.showSelectedImages(newSelectImages);
                }
            }
        }

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onReciveCirleInfo(MyJoinCircleBean info) {
        if (info != null) {
            circleSelected = info.isSelect();
            if (circleSelected) {
                selectedCircle = info;
                circleId = info.getCircle_id();
                circlePos = info.getPos();
                selectSquareText.setVisibility(View.GONE);
                selectSquareAlreadyText.setVisibility(View.VISIBLE);
                selectSquareAlreadyText.setSelected(true);
                selectSquareAlreadyText.setText(info.getCircle_name());
            } else {
                selectSquareText.setVisibility(View.VISIBLE);
                selectSquareAlreadyText.setVisibility(View.GONE);
            }
        }
    }

    private void refreshLabels(ArrayList<String> data) {
        // Existing tag views are cleared first, so repeated results don't stack; an empty or null
        // list shows the add-label prompt instead.
        tagGroup.removeAllViews();
        if (null == data || data.size() == 0) {
            addLabelText.setVisibility(View.VISIBLE);
            tagGroup.setVisibility(View.GONE);
        } else {
            addLabelText.setVisibility(View.GONE);
            tagGroup.setVisibility(View.VISIBLE);
            setupTagLayout(data);
        }
    }

    public void setupTagLayout(final List<String> dataList) {
        // Waits for a layout pass because the width is 0 before measurement; the listener removes
        // itself, so it runs once per call.
        tagGroup.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                tagGroup.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                int tagGroupWidth = tagGroup.getWidth();
                int textWidth = tagGroup.getTagTextSize();
                int tagHorizontalSpacing = tagGroup.getHorizontalSpacing();
                int tagHorizontalPadding = tagGroup.getHorizontalPadding();
                int contentWidth = 0;
                // Estimates the row width: each tag costs textWidth per character, counting seven
                // for labels longer than six, plus one spacing and two paddings. With textWidth
                // 30, spacing 10 and padding 12, the labels "abc" and "abcdefghij" cost 124 and
                // 244, 368 in total.
                for (int i = 0; i < dataList.size(); i++) {
                    String content = dataList.get(i);
                    if (content.length() > 6) {
                        contentWidth = contentWidth + textWidth * 7 + tagHorizontalSpacing + tagHorizontalPadding * 2;
                    } else {
                        contentWidth = contentWidth + textWidth * content.length() + tagHorizontalSpacing + tagHorizontalPadding * 2;
                    }
                }
                // Keeps a 10-pixel margin: with the 368 above and a 400-pixel group, 378 < 400
                // picks truncateStrings; a wider total falls back to truncateShortStrings.
                if (contentWidth + 10 < tagGroupWidth) {
                    List<String> datas = TagNameUtil.truncateStrings(dataList);
                    tagGroup.setTags(datas);
                } else {
                    List<String> datas = TagNameUtil.truncateShortStrings(dataList);
                    tagGroup.setTags(datas);
                }
            }
        });


    }

    /**
     * Only non-IMAGE action types insert text; EmojiBean and EmoticonEntity supply the string, and
     * an empty one is ignored.
     */
    EmoticonClickListener emoticonListener = new EmoticonClickListener() {

        @Override
        public void onEmoticonClick(Object o, int actionType) {
            if (o == null) {
                return;
            }
            if (actionType == LockType.IMAGE) {
                if (o instanceof EmoticonEntity) {
                }
            } else {
                String content = null;
                if (o instanceof EmojiBean) {
                    content = ((EmojiBean) o).emojiString;
                } else if (o instanceof EmoticonEntity) {
                    content = ((EmoticonEntity) o).getContent();
                }

                if (TextUtils.isEmpty(content)) {
                    return;
                }
                int index = contentEditText.getSelectionStart();/*得到光标所在位置*/
                Editable editable = contentEditText.getText();
                // Inserts at the cursor, so the 800-character watcher then applies to the result.
                editable.insert(index, content);/*光标所在位置插入文字*/
            }
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        if (hintPopup != null) {
            hintPopup = null;
        }
        EventBus.getDefault().unregister(this);
        // Removing the sticky bean means a chooser opened from a later publish screen does not
        // receive this screen's selection.
        if (isFromHome) {
            MyJoinCircleBean myJoinCircleBean = EventBus.getDefault().getStickyEvent(MyJoinCircleBean.class);
            if (myJoinCircleBean != null) {
                EventBus.getDefault().removeStickyEvent(myJoinCircleBean);
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_img:
                checkExitConfirm(true);
                break;
            case R.id.ll_add_label:
                // Label and circle taps are ignored while the hint is on screen.
                if (hintPopup != null && hintPopup.isShowing()) {
                    return;
                }
                Intent labelIntent = new Intent(this, AddLabelActivity.class);
                labelIntent.putStringArrayListExtra("card_label", cardLabels);
                startActivityForResult(labelIntent, REQUEST_CODE_ADD_LABEL);
                break;
            case R.id.btn_send:
                sendCard();
                break;
            case R.id.rl_selectSquare:
                if (hintPopup != null && hintPopup.isShowing()) {
                    return;
                }
                // The circle can be changed only when opened from home and when the cooldown check
                // allows it.
                if (isFromHome && permissionChecker.tryProceed(mThis)) {
                    // Reposts the current choice as sticky so the chooser gets it when it
                    // registers; an unselected choice is sent with position -1.
                    if (circleId != 0) {
                        if (!circleSelected) {
                            selectedCircle.setPos(-1);
                        }
                        selectedCircle.setIs_select(circleSelected);
                        EventBus.getDefault().postSticky(selectedCircle);
                    }
                    AppUtils.startActivity(mThis, SquareChooseActivity.class);
                }
                break;
        }
    }


    /**
     * Returns true only when the hint popup blocks leaving. If the current fields hold data, a
     * confirm dialog, created once and reused, asks before finishing; otherwise the screen closes
     * only when showToast is true.
     */
    private boolean checkExitConfirm(boolean showToast) {
        boolean shown = false;
        if (hintPopup != null && hintPopup.isShowing()) {
            shown = true;
            return shown;
        }
        UpLoadInfo uploadInfo = buildUploadInfo();
        boolean uploadNotEmpty = uploadInfo.checkData();
        if (uploadNotEmpty) {
            if (null == cancelDialog) {
                cancelDialog = new ConfirmDialog(this, getResources().getString(R.string.cancel_publish_card_txt), getResources()
                        .getString(R.string.confirm_publish_card_if), new ConfirmDialog.Callback() {
                    @Override
                    public void onPositive() {
                        finish();
                    }

                    @Override
                    public void onNegative() {
                    }
                });
            }
            cancelDialog.show();
        } else if (showToast) {
            AppUtils.finishActivity(this);

        }
        return shown;
    }


    @Override
    protected void onResume() {
        super.onResume();
        if (imageTransferee == null) {
            imageTransferee = Transferee.getDefault(this);
        }
        if (mediaPicker != null) {
            mediaPicker.setTransferee(imageTransferee);
        }
    }


    private void sendCard() {
        // The two checks run in order: the cooldown is asked only for text that passes validation.
        if (!validateContent()) {

        } else if (!permissionChecker.canProceed(mThis, 1)) {

        } else {

            // Current time in whole seconds as a string: 12345678 ms becomes "12345".
            String time = StringUtils.getCurrentTimeMillis() / 1000 + "";
            if (publishProgress == null) {
                publishProgress = new PageUploader(this);
            }
            publishProgress.showLoading();
            HttpClient.get().url(ApiUrls.OSS_VOUCHER)
                    .addParam("time", time)
                    .sign(true, "prepare_plaza_works")
                    .build().execute(new JsonResponseCallback(this, OssVoucherInfo.class) {

                @Override
                public void onResponse(Object response, int id) {
                    handleVoucher((OssVoucherInfo) response, id);

                }

                // The upload info is rebuilt when the voucher arrives, so it holds the fields at
                // that moment; the listener is set before startUpload so no callback is missed.
                public void handleVoucher(final OssVoucherInfo result, int id) {
                    super.onResponse(result, id);
                    final UpLoadInfo uploadInfo = buildUploadInfo();
                    publishProgress.setListener(new PageUploader.UploadListener() {
                        @Override
                        public void onSucceeded(int type) {
                            HashMap<String, String> map = new HashMap<String, String>();
                            String xiao_xi = "发帖";
                            map.put(xiao_xi, xiao_xi);
                            EventTracker.trackEvent(mThis, map, "event_plaza_sendarticle_pv", "event_plaza_sendarticle_uv", 288);
                            // The success toast appears only for result type 1; the rest of the
                            // success handling runs for any type.
                            if (type == 1) {
                                AppUtils.showToast(PublishCardActivity.this, getResources().getString(R.string.publish_success_hint));
                            }

                            if (cardLabels != null && cardLabels.size() != 0) {
                                for (String label : cardLabels) {
                                    saveLabel(label);
                                }
                            }
                            publishProgress.showUploadResult(true);
                            publishProgress.dismissAndNotifyDelayed();
                            // The reward request runs only after a successful upload.
                            requestPublishReward();
                        }

                        @Override
                        public void onFailed() {
                            publishProgress.showUploadResult(false);
                            publishProgress.dismissDelayed();

                        }

                        // Clears the watermark folder, asks circle lists to refresh, returns
                        // circleId in the result and closes.
                        @Override
                        public void onRetry() {
                            clearWatermarkDir();
                            EventBus.getDefault().post(new CircleRefreshEvent());
                            intent.putExtra("circleId", circleId);
                            setResult(RESULT_OK, intent);
                            finish();

                        }
                    });

                    publishProgress.setUploadInfo(uploadInfo, result);
                    publishProgress.startUpload();

                }


                @Override
                public void onError(Call call, Exception e, int id) {
                    super.onError(call, e, id);
                    if (publishProgress != null) {
                        publishProgress.dismissDelayed();
                    }
                }
            });

        }
    }

    /**
     * Only members of type 0 request the reward. On code 0 with non-empty data the type is
     * incremented, so later calls skip the request, and a TaskSuccessEvent with taskType is
     * posted.
     */
    private void requestPublishReward() {
        int type = appContext.getMemberType();
        if (type == 0) {
            HashMap<String, String> paramMap = new HashMap<String, String>();
            paramMap.put("userid", appContext.getUserId() + "");
            HttpClient.post().url(ApiUrls.PUBLISH_TASK).params(paramMap).sign(true, null).build().execute(new ResultCallback2() {
                @Override
                public void onResponse(Object response, int id) {
                    handleResult((String) response, id);
                }

                @Override
                public void onError(Call call, Exception e, int id) {
                    Logger.log("", e.toString());
                }

                public void handleResult(String result, int id) {
                    JsonUtils util = new JsonUtils();
                    int code = util.getJsonIntValue(result, "code");
                    if (code == 0 && !TextUtils.isEmpty(util.getJsonStringValue(result, "data"))) {
                        appContext.setMemberType(appContext.getMemberType() + 1);
                        EventBus.getDefault().post(new TaskSuccessEvent(result, taskType));
                    }
                }
            });
        }
    }

    private void clearWatermarkDir() {
        // Deletes the watermark folder under the app root directory.
        FileUtils.deleteDirectory(AppConstants.ROOT_DIR + File.separator + "ksPhone" + File.separator + "watermark");
    }


    /**
     * Snapshot of the form for sending and for the exit check; labels become a JSON array string
     * such as ["a","b"], or an empty string when there are none.
     */
    private UpLoadInfo buildUploadInfo() {
        UpLoadInfo uploadInfo = new UpLoadInfo();
        uploadInfo.setUserid(appContext.getUserId());
        uploadInfo.setThid(circleId);
        uploadInfo.setImgPath(mediaPicker.getMediaPaths());
        uploadInfo.setContent(contentEditText.getText().toString());
        Gson gson = new Gson();
        if (null != cardLabels && cardLabels.size() != 0) {
            uploadInfo.setArr_tag(gson.toJson(cardLabels));
        } else {
            uploadInfo.setArr_tag("");
        }
        return uploadInfo;
    }


    /**
     * Empty text and text over 800 characters each show a toast and return false; the length check
     * repeats the watcher's cap at send time.
     */
    private boolean validateContent() {
        boolean isSuccess = false;
        // 编辑框内容是否为空
        if (StringUtils.isEmpty(contentEditText.getText().toString())) {
            AppUtils.showToast(mThis, getString(R.string.publish_is_null));
        } else if (contentEditText.getText().toString().length() > 800) {
            AppUtils.showToast(this, getResources().getString(R.string.card_max_text));
        } else {
            isSuccess = true;
        }
        return isSuccess;
    }

    public void saveLabel(String label) {
        AppUtils.getAppContext(this).getApiClient().saveLabel(label);
    }


    @Override
    protected void onPause() {
        super.onPause();
        // Hides the soft keyboard whenever the screen leaves the foreground.
        hideKeyboard();
    }

    private void hideKeyboard() {
        contentEditText.clearFocus();
        inputMethodManager.hideSoftInputFromWindow(contentEditText.getWindowToken(), 0);
    }

    private void focusEditText(EditText editText) {
        editText.setFocusable(true);
        editText.setFocusableInTouchMode(true);
        editText.requestFocus();
    }

    /**
     * Forwards panel open and close to the keyboard bar so it can update its state.
     */
    @Override
    public void OnFuncPop(int height) {
        emotionKeyBoard.onFuncChange(true);
    }

    @Override
    public void OnFuncClose() {
        emotionKeyBoard.onFuncChange(false);
    }
}
