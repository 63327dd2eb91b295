/*
 * Shows one work's detail (author, time, text, pictures, praisers, counts and collect state) as
 * the header of a paged comment list. It also lets the user comment with text or up to nine
 * images, praise, collect, share, report or delete the work, show only the author's comments, and
 * reverse the sort. onCreate binds the views and reads the intent extras, then starts the detail
 * request, the first comment page and a city lookup, and shows a loading dialog that only the
 * detail request's finish hides. Comment paging shares commentOffset and canLoad between
 * loadComments, submitComment, the pull-to-refresh listener and the menu and filter handlers;
 * every reset sets commentOffset to 0 so the next response replaces the list. Local count changes
 * set dataChanged, and setResultIfChanged returns the new counts to the caller on back.
 */
package cn.qualelor.cartoon.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnCheckedChanged;
import butterknife.OnClick;

import cn.qualelor.cartoon.ActivityStack;
import cn.qualelor.cartoon.AppContext;
import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.api2.RequestError;
import cn.qualelor.cartoon.adapter.ImageSelectAdapter;
import cn.qualelor.cartoon.adapter.MenuAdapter;
import cn.qualelor.cartoon.adapter.SquareCommentAdapter;
import cn.qualelor.cartoon.api.BookNavigator;
import cn.qualelor.cartoon.bean.CollectResult;
import cn.qualelor.cartoon.bean.ServerList;
import cn.qualelor.cartoon.bean.SquareComment;
import cn.qualelor.cartoon.bean.SquareDetialInfo;
import cn.qualelor.cartoon.bean.SquareNewstInfo;
import cn.qualelor.cartoon.bean.WorkPic;
import cn.qualelor.cartoon.bean.WorkPraise;
import cn.qualelor.cartoon.bean.WorkTag;
import cn.qualelor.cartoon.http.JsonRequest;
import cn.qualelor.cartoon.loader.AddTagLoader;
import cn.qualelor.cartoon.loader.AuthorInfoLoader;
import cn.qualelor.cartoon.loader.DeleteTagLoader;
import cn.qualelor.cartoon.loader.DeleteWorkLoader;
import cn.qualelor.cartoon.loader.PraiseLoader;
import cn.qualelor.cartoon.loader.ReportLoader;
import cn.qualelor.cartoon.loader.WorkDetailLoader;
import cn.qualelor.cartoon.model.ApiError;
import cn.qualelor.cartoon.model.ApiUrls2;
import cn.qualelor.cartoon.model.CommentUploader;
import cn.qualelor.cartoon.model.PraiseResult;
import cn.qualelor.cartoon.umeng.ShareContent;
import cn.qualelor.cartoon.umeng.ShareHelper;
import cn.qualelor.cartoon.util.ApiRequest;
import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.util.BlurUtil;
import cn.qualelor.cartoon.widget.ConfirmDialog;
import cn.qualelor.cartoon.widget.FlowLayout;
import cn.qualelor.cartoon.widget.LoadingDialog2;
import cn.qualelor.cartoon.widget.RefreshListView;
import cn.qualelor.cartoon.widget.ReportDialog;
import cn.qualelor.cartoon.widget.ShareDialog;
import cn.qualelor.cartoon.widget.facelayout.MutilEmoticonKeyboard;

import com.netlib.http.core.HttpResponse;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;

import java.io.File;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import me.nereo.multi_image_selector.MultiImageSelectorActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SquareDetailNewActivity extends BaseActivity implements OnClickListener, SquareCommentAdapter.CommentItemListener {
    private static final int MODE_DEFAULT = 1;
    /**
     * Request code for the multi-image selector; onActivityResult matches it to replace
     * selectedImages.
     */
    private static final int REQUEST_SELECT_IMAGES = 11;
    /**
     * Caps selected comment images: passed to ImageSelectAdapter and the selector, and used to
     * compute the remaining count in updateImageCount.
     */
    private static final int MAX_IMAGE_COUNT = 9;
    public static final int LIMIT=1000;
    /**
     * Key under which the deleted work's id is broadcast by showDeleteWorkDialog.
     */
    public static final String EXTRA_DEL_WORK_ID = "del_work_id";
    /**
     * Result extras written by setResultIfChanged with the locally updated comment, share and
     * praise counts.
     */
    public static final String EXTRA_COMMENT_COUNT = "comment_count";
    public static final String EXTRA_SHARE_COUNT = "share_count";
    public static final String EXTRA_FAVOR_COUNT = "favor_count";
    /**
     * Request code for the comment detail screen; a RESULT_OK return reloads comments from offset
     * 0.
     */
    public static final int REQUEST_COMMENT_DETAIL = 10;
    /**
     * Values for mode. submitComment posts a work comment for MODE_WORK and a reply to targetId
     * for MODE_COMMENT.
     */
    private static int MODE_NONE = 0;
    private static int MODE_WORK = 1;
    private static int MODE_COMMENT = 2;

    @Bind(R.id.title_txt)
    TextView titleTxt;
    @Bind(R.id.rv_square_detail_content)
    RefreshListView rvContent;
    @Bind(R.id.rl_square_detail)
    RelativeLayout rlRoot;
    // 笔记blur蒙层
    @Bind(R.id.blur_view)
    View blur;
    @Bind(R.id.iv_square_detail_more)
    ImageView ivMore;

    @Bind(R.id.cb_select_owner)
    CheckBox cbOwner;

    TextView contentTxt;
    TextView tagTitle;
    LinearLayout tagLayout;
    LinearLayout tagInputLayout;
    EditText tagEdit;
    Button tagButton;
    private CheckedTextView praiseBtn;
    private CheckedTextView shareBtn;
    /**
     * Id sent as both cid and mid when a text comment is posted in MODE_COMMENT.
     */
    private int targetId;
    private CheckedTextView commentBtn;
    private TextView themeTxt;
    private LinearLayout contentLayout;
    private ListView commentListView;
    ImageButton backButton;
    private EditText commentEdit;

    /**
     * Work id from the intent extra "id", 0 when absent; sent with detail, comment, collect, tag,
     * praise, report and share requests.
     */
    int workId;
    /**
     * Server id of this user's collect entry, taken from the detail's collected value or from the
     * add-collect result; sent when un-collecting.
     */
    int collectId;
    int position;
    /**
     * Starts as the "authorId" extra and is handed to the comment adapter at that value;
     * loadDetail later replaces it with the work's userid.
     */
    private int authorId;
    /**
     * 0 means no user is logged in, and the login-gated actions then open LoginUI; onResume
     * re-reads it, so returning from login enables those actions.
     */
    int loginUserId;
    /**
     * 0 lets the user apply one tag; applying a tag sets it to 1, and a successful tag deletion
     * resets it to 0.
     */
    int tagHit;
    // 已完成的详情请求数
    private int loadingCount;
    /**
     * City name from AuthorInfoLoader, null until that request answers; it is sent with every
     * comment.
     */
    private String city;
    String pendingText;

    /**
     * True when the detail's userid equals loginUserId; it decides whether menu item 1 reports or
     * deletes and whether the tag delete button shows.
     */
    boolean isOwner;
    /**
     * Mirrors cbOwner and is sent as author=1 or 0 in loadComments; sortReversed is sent the same
     * way as sort.
     */
    private boolean authorOnly;
    private boolean sortReversed;
    /**
     * When true, addTagAddButton hides the add button; a successful tag deletion clears it.
     */
    boolean tagLimitReached;
    /**
     * Set by any local change to the comment, share or praise count; setResultIfChanged only
     * builds a result when it is true.
     */
    private boolean dataChanged;
    String[] reportItems;

    SquareNewstInfo workInfo;

    ImageView headerImg, collectImg, commentIcon, favorIcon;
    private ImageView emojiBtn;
    ImageView levelImg;

    private LinearLayout contentImgLayout;
    TextView authorTxt, timeTxt;
    private TextView praisedNamesTxt;
    ArrayList<WorkTag> workTags;
    ArrayList<WorkPraise> workPraises;
    ArrayList<WorkPic> workPics;
    FlowLayout flagLayout;
    protected MenuPopup menuPopup;
    AppContext appContext;

    ConfirmDialog tagDeleteDialog;
    View addTagView;

    private ArrayList<String> selectedImages;
    private ImageSelectAdapter selectedImageAdapter;
    private RecyclerView imageRecycler;
    private View imageChooseLayout;
    private TextView imageCountTxt;
    private ImageView imageAddBtn;
    private TextView imageTipTxt;

    private TextView sendBtn;
    /**
     * Backing list of commentAdapter. It is only cleared, filled or trimmed in place so the
     * adapter keeps seeing the same object.
     */
    private List<SquareComment.SquareCommentInfo> comments;
    private List<SquareComment.SquareCommentInfo> pendingComments;
    private SquareCommentAdapter commentAdapter;
    private MutilEmoticonKeyboard emoticonKeyboard;

    /**
     * Time of the last accepted send tap, used for the one-second debounce in onClick.
     */
    private long lastClickTime = 0;
    private ShareDialog shareDialog;
    boolean isCollected = false;
    String headUrl = null;
    /**
     * Prefix for picture paths; it stays empty until loadDetail reads the server list, and
     * showWorkPics and the share content prepend it.
     */
    String cdn = "";

    /**
     * 1 once the work is praised, from the detail response or a successful praise; praiseWork then
     * only shows a toast.
     */
    int praisedState = 0;
    int praisedFlag = 0;

    private int mode = MODE_WORK;
    /**
     * Start index sent with the comment request. 0 marks a first-page load, whose response
     * replaces the list; after each non-empty page it becomes the server's end value.
     */
    private int commentOffset = 0;
    protected LoadingDialog2 loadingDialog = null;

    /**
     * Labels shared with MenuPopup: index 0 is the sort label that toggleSortOrder swaps, and
     * index 1 is the report or delete label that loadDetail sets by ownership.
     */
    private String[] menuItems = {"评论倒序","举报"};

    // 评论列表是否允许继续加载
    boolean canLoad = true;
    boolean deleteMode = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pageTag = "SquareDetailNewActivity";
        setPageTag(pageTag);
        setContentView(R.layout.activity_square_detail_new);
        // Binding must come before initViews, which uses titleTxt, rvContent and cbOwner right
        // away.
        ButterKnife.bind(this);
        // initData supplies authorId and selectedImages, which initViews hands to the adapters, so
        // it must run first.
        initData();
        initViews();
        // 获取笔记详情
        loadDetail();
        //获取评论列表
        loadComments(true);
        //获取城市信息
        loadCity();
        //加载对话框loading
        loadingDialog = new LoadingDialog2(SquareDetailNewActivity.this, true);
        // The dialog is dismissed through hideLoadingIfDone when the detail request finishes; the
        // comment and city requests don't touch it.
        loadingDialog.show();
    }

    /**
     * Draws capture into a bitmap at half the source's measured size, shifted by the source's
     * position, blurs it with radius 5 and sets it as the source's background. Example: a
     * 1080×1920 source at top 200 gives a 540×960 overlay; the canvas scales by 0.5 and then
     * translates by −100, so capture pixel (0,200) lands at (0,0). setBackground requires API 16,
     * hence the annotation.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void applyBlur(Bitmap capture, View source) {
        float scaleFactor = 2;
        float radius = 5;
        Bitmap overlay = Bitmap.createBitmap((int) (source.getMeasuredWidth() / scaleFactor),
                (int) (source.getMeasuredHeight() / scaleFactor), Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(overlay);
        canvas.translate(-source.getLeft() / scaleFactor, -source.getTop() / scaleFactor);
        canvas.scale(1 / scaleFactor, 1 / scaleFactor);
        Paint paint = new Paint();
        paint.setFlags(Paint.FILTER_BITMAP_FLAG);
        canvas.drawBitmap(capture, 0f, 0f, paint);
        Bitmap ret = BlurUtil.blur(overlay, (int) radius, true);
        Drawable drawable = new BitmapDrawable(getResources(), ret);
        source.setBackground(drawable);
    }

    // 初始化数据
    private void initData() {
        // When no AppContext is returned the extras are not read, so workId stays 0 and
        // selectedImages stays null.
        appContext = AppUtils.getAppContext(activity);
        if (appContext != null) {
            // The initialized flag makes init run only once across screens that share the
            // AppContext.
            if (!appContext.initialized) {
                appContext.init();
                appContext.initialized = true;
            }

            Intent intent = getIntent();
            workId = intent.getIntExtra("id", 0);
            authorId = intent.getIntExtra("authorId", 0);
            position = intent.getIntExtra("position", 0);
            // Report reasons shown by showReportDialog.
            reportItems = getResources().getStringArray(R.array.report_comment);
            loginUserId = appContext.getLoginUid();
            selectedImages = new ArrayList<>();
        }
    }

    // 初始化view
    private void initViews() {
        titleTxt.setText(activity.getResources().getString(R.string.work_detial));
        rvContent.setVerticalScrollBarEnabled(false);
        rvContent.setDivider(null);
        rvContent.setOnRefreshListener(new RefreshListView.RefreshListener() {
            @Override
            public void onRefresh() {
                // Pull-to-refresh loads the next page from the current commentOffset. It is
                // skipped while a comment is being posted or a comment request is in flight.
                if(canLoad)
                    loadComments(false);
            }
        });
        // The header is bound before being added; as header view 0 it shifts every comment row
        // down by one list position.
        View headView = activity.getLayoutInflater().inflate(R.layout.item_square_works_detail, null);
        bindHeader(headView);
        rvContent.addHeaderView(headView);
        comments = new ArrayList<>();
        commentAdapter = new SquareCommentAdapter(activity, comments, authorId, this);
        rvContent.setAdapter(commentAdapter);
        rvContent.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 is the header, so the comment index is position−1: tapping the first
                // comment gives position 1 and comments.get(0).
                if(comments.size()>0&&position>=1){
                    SquareComment.SquareCommentInfo info = comments.get(position-1);
                    Intent intent = new Intent(activity, SquareCommentDetailsActivity.class);
                    intent.putExtra("id",info.id);
                    intent.putExtra("bookid",info.bookid);
                    intent.putExtra("pagetype", 2);
                    // The comment detail may change replies, so a RESULT_OK return reloads the
                    // list in onActivityResult.
                    startActivityForResult(intent, REQUEST_COMMENT_DETAIL);
                }
            }
        });
        //底部输入框
        emoticonKeyboard = (MutilEmoticonKeyboard) findViewById(R.id.mEmoticonKeyboard);
        commentEdit = (EditText) findViewById(R.id.editText);
        emojiBtn = (ImageView) findViewById(R.id.iv_emoji);

        sendBtn = (TextView) findViewById(R.id.btn_send);

        imageCountTxt = (TextView) findViewById(R.id.tv_add_count);
        imageAddBtn = (ImageView) findViewById(R.id.image_add);
        imageAddBtn.setVisibility(View.VISIBLE);

        // Links the emoticon panel to the input field so picked faces go into commentEdit.
        emoticonKeyboard.setupWithEditText(commentEdit);
        commentEdit.setOnClickListener(SquareDetailNewActivity.this);
        emojiBtn.setOnClickListener(SquareDetailNewActivity.this);
        sendBtn.setOnClickListener(SquareDetailNewActivity.this);

        imageAddBtn.setOnClickListener(SquareDetailNewActivity.this);

        // Focusing the input hides the emoji panel and restores its icon, so the soft keyboard and
        // the panel are not shown together.
        commentEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    emoticonKeyboard.setVisibility(View.GONE);
                    emojiBtn.setImageResource(R.drawable.icon_all_face);
                }
            }
        });

        // Scrolling the list closes the keyboard, the emoji panel and the image panel.
        rvContent.setOnMineScrollListner(new RefreshListView.MineScrollListener() {
            @Override
            public void onMineScroll() {
                hideAllPanels();
            }
        });

        initImageList();
    }

    /**
     * Sets up the horizontal strip of chosen images. The adapter holds the same selectedImages
     * list, so clearing or filling that list and notifying updates the strip. Tapping a thumbnail
     * reopens the selector, and count changes from the adapter refresh the badge and tip.
     */
    private void initImageList() {
        imageChooseLayout = findViewById(R.id.comment_upload_image);
        imageRecycler = (RecyclerView) findViewById(R.id.rv_comment_choose_img);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(activity);
        linearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        imageRecycler.setLayoutManager(linearLayoutManager);
        selectedImageAdapter = new ImageSelectAdapter(activity,selectedImages,MAX_IMAGE_COUNT);
        selectedImageAdapter.setItemClickListener(new ImageSelectAdapter.ItemClickListener() {
            @Override
            public void onClick(int position) {
                openImageSelector();
            }
        });
        selectedImageAdapter.setAddClickListener(new ImageSelectAdapter.AddClickListener() {
            @Override
            public void onImageCountChanged() {
                updateImageCount();
            }
        });
        imageRecycler.setAdapter(selectedImageAdapter);
        imageTipTxt = (TextView) findViewById(R.id.tv_comment_choose_img_tip);
    }

    /**
     * Shows the badge only when at least one image is chosen, and tells how many more may be
     * added. Example: 3 chosen gives badge "3" and a tip with 3 chosen and 6 left; 9 chosen leaves
     * count 0, so the tip states the maximum of 9.
     */
    private void updateImageCount() {
        if (selectedImages.size() > 0) {
            imageCountTxt.setVisibility(View.VISIBLE);
            imageCountTxt.setText("" + selectedImages.size());
        } else {
            imageCountTxt.setText("0");
            imageCountTxt.setVisibility(View.GONE);
        }

        int count = MAX_IMAGE_COUNT - selectedImages.size();
        if (count > 0) {
            imageTipTxt.setText("共选择了" + selectedImages.size() + "张图片，"
                    + "还可上传" + count + "张");
        } else {
            imageTipTxt.setText("最多选择" + MAX_IMAGE_COUNT + "张");
        }

    }
    // 点击空白区域，隐藏输入键盘
    @OnClick(R.id.blur_view)
    void hideInput() {
        AppUtils.hideSoftInput(this);
    }

    // 标题用户数据初始化
    private void bindHeader(View headerView) {
        levelImg = (ImageView) headerView.findViewById(R.id.level_img);
        authorTxt = (TextView) headerView.findViewById(R.id.square_newst_item_author);
        timeTxt = (TextView) headerView.findViewById(R.id.square_newst_item_time);
        contentTxt = (TextView) headerView.findViewById(R.id.square_newst_item_content);
        headerImg = (ImageView) headerView.findViewById(R.id.square_newst_item_headerimg);
        praiseBtn = (CheckedTextView) headerView.findViewById(R.id.square_hot_item_praise);
        shareBtn = (CheckedTextView) headerView.findViewById(R.id.square_detail_item_share);
        commentBtn = (CheckedTextView) headerView.findViewById(R.id.square_hot_item_comment);
        themeTxt = (TextView) headerView.findViewById(R.id.tv_square_detail_theme);
        collectImg = (ImageView) headerView.findViewById(R.id.iv_square_detail_collect);
        contentImgLayout = (LinearLayout) headerView.findViewById(R.id.ll_square_detail_contentimg);
        praisedNamesTxt = (TextView) headerView.findViewById(R.id.tv_square_detail_praise);

        praiseBtn.setOnClickListener(this);
        shareBtn.setOnClickListener(this);
        commentBtn.setOnClickListener(this);
        collectImg.setOnClickListener(this);
        praisedNamesTxt.setOnClickListener(this);
        headerImg.setOnClickListener(this);
    }

    void refreshData() {
        setRefreshing(true);
    }

    private void setRefreshing(boolean refreshing) {

    }

    /**
     * Checks in order: login (else open LoginUI), non-empty text or images (else a toast), then a
     * network type other than 0 (else a no-network toast). With images, CommentUploader sends
     * text, images and city; without images, a text of at least five trimmed characters is posted
     * to the work or reply URL by mode. canLoad is cleared during the post so paging cannot start.
     */
    private void submitComment() {
        if (loginUserId == 0) {
            AppUtils.startActivity(activity, LoginUI.class);
        } else {
            String content = commentEdit.getText().toString().trim();
            if (TextUtils.isEmpty(content) && selectedImages.size() == 0) {
                AppUtils.showToast(activity, getString(R.string.square_comment_alert));
            } else if (AppUtils.getAppContext(activity).getNetworkType() == 0) {
                AppUtils.showToast(activity, getString(R.string.no_net));
            } else {
                int userid = AppUtils.getAppContext(activity).getLoginUid();
                canLoad = false;
                // The image path always posts against workId through CommentUploader, whatever
                // mode is.
                if (selectedImages.size() > 0) {
                    loadingDialog.show();
                    CommentUploader uploader = new CommentUploader(activity);
                    uploader.setData(loginUserId, workId, content, selectedImages, city);
                    uploader.setCallback(new CommentUploader.UploadCallback() {
                        @Override
                        public void onFail() {
                            dismissLoading();
                            AppUtils.showToast(activity, "评论失败,请重试");
                            canLoad = true;
                        }

                        @Override
                        public void onSuccess() {
                            dismissLoading();
                            onCommentSuccess();
                        }
                    });
                    uploader.upload();
                } else {
                    // Text-only comments need five characters after trimming: "abcd" gives length
                    // 4, shows a toast and restores canLoad.
                    if (content.length() < 5) {
                        AppUtils.showToast(activity, getString(R.string.square_comment_textlength));
                        canLoad = true;
                        return;
                    }
                    JsonRequest request = new JsonRequest(activity, null, new JsonRequest.AdLoadCallback() {
                        @Override
                        public void onLoad(Object result) {
                            // Paging stays blocked until the reload started by onCommentSuccess
                            // finishes and sets canLoad again.
                            canLoad = false;
                            onCommentSuccess();

                        }
                    });
                    request.setFailCallback(new JsonRequest.AdFailCallback() {
                        @Override
                        public void onFail(HttpResponse response) {
                            canLoad = true;
                        }
                    });
                    // 笔记评论
                    if (mode == MODE_WORK) {
                        // A work comment is keyed by bid=workId.
                        request.setUrl(ApiUrls2.WORK_COMMENT);
                        request.addParam("bid", workId);
                    }
                    //评论评论
                    else if (mode == MODE_COMMENT) {
                        request.setUrl(ApiUrls2.REPLY_COMMENT);
                        // A reply sends targetId as both cid and mid.
                        request.addParam("cid", targetId);
                        request.addParam("mid", targetId);
                    }

                    request.setPost(true);
                    request.addParam("userid", userid);
                    request.addParam("content", content);
                    // city may still be null if the lookup has not answered yet.
                    request.addParam("city", city);
                    request.execute();
                }
            }
        }
    }


    /**
     * Clears the input and reloads from offset 0 so the new comment appears. If the detail is
     * loaded it also adds one to the local comment count and sets dataChanged. It then empties the
     * chosen images and closes every panel.
     */
    private void onCommentSuccess() {
        AppUtils.showToast(activity, "评论成功");
        commentEdit.getText().clear();
        commentOffset = 0;
        loadComments(true);
        if (workInfo != null) {
            workInfo.setComment_num(workInfo.getComment_num() + 1);
            commentBtn.setText(formatCount(workInfo.getComment_num()));
            dataChanged = true;
        }

        // 清空已选择图片
        if (selectedImages != null && selectedImages.size() > 0) {
            // selectedImages is cleared in place because the image adapter holds the same list.
            selectedImages.clear();
            selectedImageAdapter.notifyDataSetChanged();
        }
        updateImageCount();

        hideAllPanels();
    }

    /**
     * Hides the soft keyboard, then the emoji panel (restoring its icon) and the image panel when
     * they are showing.
     */
    private void hideAllPanels() {
        hideInput();
        if (emoticonKeyboard.getVisibility() == View.VISIBLE) {
            emoticonKeyboard.setVisibility(View.GONE);
            emojiBtn.setImageResource(R.drawable.icon_all_face);
        }
        if (imageChooseLayout.getVisibility() == View.VISIBLE) {
            imageChooseLayout.setVisibility(View.GONE);
        }
    }

    //更多菜单
    @OnClick(R.id.iv_square_detail_more)
    void more() {
        if (menuPopup == null) {
            menuPopup = new MenuPopup(ivMore, activity, menuItems, null, new OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    if (position == 0) {
                        toggleSortOrder();
                    } else if (position == 1) {
                        if (!isOwner) {
                            showReportDialog();
                        } else {
                            showDeleteWorkDialog();
                        }
                    }
                    menuPopup.dismiss();
                }
            });
        }
        menuPopup.show();
    }

    /**
     * Flips the sort, writes the matching label into menuItems[0] and pushes it to the popup, then
     * reloads from offset 0 so the list is replaced in the new order.
     */
    private void toggleSortOrder() {
        sortReversed = !sortReversed;
        if (menuPopup != null) {
            menuItems[0] = sortReversed ?"评论正序" : "评论倒序";
            menuPopup.setItems(menuItems);
        }
        commentOffset = 0;
        loadComments(false);
    }

    // 获取城市
    protected void loadCity() {
        // Only the city name is kept; a failure leaves city as it was.
        new AuthorInfoLoader(this, new AuthorInfoLoader.AuthorInfoCallback() {
            @Override
            public void onLocation(String province, String uid, String cityName, String imgUrl) {
                city = cityName;
            }

            @Override
            public void onFail() {

            }
        }).execute();
    }

    // 收藏
    void toggleCollect() {
        if (appContext.isRestricted())
            return;
        if (loginUserId == 0) {
            AppUtils.startActivity(activity, LoginUI.class);
            return;
        }
        collectImg.setEnabled(false);
        if (isCollected) {      // 已收藏, 取消收藏
            JsonRequest request = new JsonRequest(activity, null, new JsonRequest.AdLoadCallback() {
                @Override
                public void onLoad(Object result) {
                    isCollected = false;
                    collectImg.setImageResource(R.mipmap.icon_collect_no);
                    Toast.makeText(SquareDetailNewActivity.this, "您已取消收藏", Toast.LENGTH_SHORT).show();
                }
            });
            request.setOnFinishListener(new JsonRequest.OnFinishListener() {
                @Override
                public void onFinish() {
                    collectImg.setEnabled(true);
                }
            });
            request.setUrl(ApiUrls2.COLLECT_DELETE);
            request.setPost(true);
            request.addParam("userid", loginUserId);
            // The entry id is sent as a JSON array string, for example collectId 57 becomes
            // "[57]", with type 0.
            JSONArray array = new JSONArray();
            array.put(collectId);
            request.addParam("id", array.toString());
            request.addParam("type", 0);
            request.execute();
        } else {        // 未收藏, 添加收藏
            JsonRequest request = new JsonRequest(activity, CollectResult.class, new JsonRequest.AdLoadCallback() {
                @Override
                public void onLoad(Object result) {
                    // The returned cid is kept so a later un-collect can name this entry; a null
                    // result leaves the old collectId.
                    if (result != null) {
                        CollectResult collectResult = (CollectResult) result;
                        collectId = collectResult.cid;
                    }
                    isCollected = true;
                    collectImg.setImageResource(R.mipmap.icon_collect);
                    Toast.makeText(SquareDetailNewActivity.this, "已收藏至书架中", Toast.LENGTH_SHORT).show();
                }
            });
            request.setOnFinishListener(new JsonRequest.OnFinishListener() {
                @Override
                public void onFinish() {
                    collectImg.setEnabled(true);
                }
            });
            request.setUrl(ApiUrls2.COLLECT_ADD);
            request.setPost(true);
            request.addParam("userid", loginUserId);
            request.addParam("works_id", workId);
            request.execute();
        }
    }

    /**
     * 个人评论删除回调接口
     *
     * @param position
     */
    @Override
    public void onDeleteComment(View v, int position) {
        // Passes the live comments list with mode 2, so removal from that list is the only local
        // change and the id lookup is skipped.
        deleteComment(comments, position, commentAdapter, 2);
    }

    @Override
    public void onDeleteReply(View view, int position) {
    }

    @Override
    public void onReply(View view, int position) {
    }

    /**
     * Deletes the comment at position in array on the server. On success it removes that comment,
     * refreshes adapter and lowers the local comment count. With mode 1 it also removes the same
     * id from comments. The comment is captured when the request starts, so a reload or re-sort
     * meanwhile does not change which one is removed.
     */
    private void deleteComment(final List<SquareComment.SquareCommentInfo> array, final int position,final SquareCommentAdapter adapter,final int mode) {
        // Captured here; see the method comment above for why.
        final SquareComment.SquareCommentInfo info = array.get(position);
        JsonRequest request = new JsonRequest(activity, null, new JsonRequest.AdLoadCallback() {
            @Override
            public void onLoad(Object result) {
                AppUtils.showToast(activity, "删除成功");
                array.remove(info);
                adapter.notifyDataSetChanged();
                if(mode==1){
                    removeCommentById(info.id);
                }
                if(workInfo!=null){
                    workInfo.setComment_num(workInfo.getComment_num()-1);
                    commentBtn.setText(formatCount(workInfo.getComment_num()));
                    dataChanged = true;
                }
            }
        });
        request.setUrl(ApiUrls2.COMMENT_DELETE);
        request.setPost(true);
        request.addParam("commentid", info.id);
        request.addParam("userid", loginUserId);
        request.execute();
    }

    /**
     * Removes the first comment whose id matches, with a linear scan; nothing changes when no
     * comment matches.
     */
    private void removeCommentById(int id) {
        SquareComment.SquareCommentInfo target = null;
        for(SquareComment.SquareCommentInfo info:comments){
            if(info.id==id){
                target = info;
                break;
            }
        }
        if(target!=null){
            comments.remove(target);
            commentAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Sends the current login id with type 0 and commentid 0 to COMMENT_ACTION without
     * setPost(true), and ignores the response.
     */
    private void sendCommentAction(int pageType) {
        int userId = AppUtils.getAppContext(activity).getLoginUid();
        JsonRequest request = new JsonRequest(activity,null,new JsonRequest.AdLoadCallback() {
            @Override
            public void onLoad(Object result) {

            }
        });
        request.setUrl(ApiUrls2.COMMENT_ACTION);
        request.addParam("userid",userId);
        request.addParam("type",0);
        request.addParam("commentid",0);
        request.execute();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-read on every resume so a login done in another screen takes effect here.
        appContext = AppUtils.getAppContext(activity);
        loginUserId = appContext.getLoginUid();
    }

    @OnClick(R.id.back_layout)
    void onBack(){
        // The result must be set before the activity is finished, or the caller would not see the
        // updated counts.
        setResultIfChanged();
        ActivityStack.getInstance().finishActivity(SquareDetailNewActivity.class);
    }

    /**
     * Requests one page from commentOffset with the author filter and sort flag. In the response,
     * offset 0 replaces the list; a non-empty page is appended and moves commentOffset to the
     * server's end. Example: a first page of 20 with end 20 makes the next refresh send start=20.
     * An empty or null result clears the list only at offset 0, so running past the last page
     * keeps what is shown.
     */
    private void loadComments(boolean isReset) {
        JsonRequest request = new JsonRequest(activity,SquareComment.class,new JsonRequest.AdLoadCallback() {
            @Override
            public void onLoad(Object result) {
                if (result != null) {
                    SquareComment comment = (SquareComment) result;
                    if (comment.data != null && comment.data.size() > 0) {
                        // The offset is read when the response arrives, so a reset made while the
                        // request was in flight also clears the list.
                        if (commentOffset == 0) {
                            comments.clear();
                        }
                        comments.addAll(comment.data);
                        commentAdapter.notifyDataSetChanged();
                        commentOffset = comment.end;
                    } else {
                        if (commentOffset == 0) {
                            comments.clear();
                            commentAdapter.notifyDataSetChanged();
                        }
                    }
                }else{
                    if (commentOffset == 0) {
                        comments.clear();
                        commentAdapter.notifyDataSetChanged();
                    }
                }
                canLoad = true;
            }
        });
        request.setOnFinishListener(new JsonRequest.OnFinishListener() {
            @Override
            public void onFinish() {
                // Stops the refresh indicator and re-enables cbOwner, which onSelectOwner disabled
                // to prevent overlapping filter reloads.
                rvContent.onRefreshComplete();
                cbOwner.setEnabled(true);
                canLoad = true;
            }
        });
        request.setFailCallback(new JsonRequest.AdFailCallback() {
            @Override
            public void onFail(HttpResponse response) {
                canLoad = true;
            }
        });
        request.setUrl(ApiUrls2.COMMENT_LIST);
        request.addParam("bid", workId);
        request.addParam("start", commentOffset);
        request.addParam("type",0);
        request.addParam("commentid",0);
        request.addParam("userid",loginUserId);
        request.addParam("author",authorOnly?1:0);
        request.addParam("sort",sortReversed?1:0);
        request.execute();
    }

    /**
     * 显示笔记中的大图
     *
     * @param position 大图position
     */
    private void openBigImage(int position) {
        Intent intent = new Intent(this, SquareBigImageActivity.class);
        // Only the picture views built by showWorkPics call this, so workPics is already set; cdn
        // is passed so the viewer can build full URLs.
        intent.putExtra("workpiclist", workPics);
        intent.putExtra("title", authorTxt.getText().toString());
        intent.putExtra("position", position);
        intent.putExtra("workinfo",workInfo);
        intent.putExtra("cdn",cdn);
        startActivity(intent);
    }

    /**
     * Reads the new state into authorOnly and locks the check box until the reload finishes.
     * Offset 0 makes the response replace the list with the filtered comments.
     */
    @OnCheckedChanged(R.id.cb_select_owner)
    void onSelectOwner(){
        authorOnly = cbOwner.isChecked();
        cbOwner.setEnabled(false);
        commentOffset = 0;
        loadComments(false);
    }

    // 笔记详情加载
    private void loadDetail() {
        WorkDetailLoader detailLoader = new WorkDetailLoader(this, loginUserId, workId);
        detailLoader.setTag(pageTag);
        detailLoader.setCallback(new ApiRequest.ApiCallback() {
            @Override
            public void onSuccess(Object result, Map<String, Object> params, Map<String, File> files) {
                if (result != null) {
                    // Default level flag when the nested keys are absent.
                    int vip_flag = 0;
                    try {
                        JSONObject dataJson = new JSONObject(result.toString());
                        if (dataJson.has("work_info")) {
                            JSONObject dataInfo = dataJson.getJSONObject("work_info");
                            if (dataInfo.has("user_lv_title")) {
                                dataInfo = dataInfo.getJSONObject("user_lv_title");
                                if (dataInfo.has("exp_lv_id")) {
                                    vip_flag = dataInfo.getInt("exp_lv_id");
                                }
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }


                    SquareDetialInfo squareDetialInfo = new Gson()
                            .fromJson(result.toString(), new TypeToken<SquareDetialInfo>() {
                            }.getType());
                    // 设置笔记主题
                    themeTxt.setText(squareDetialInfo.getTheme());
                    // 设置笔记详细信息
                    workInfo = squareDetialInfo.getWork_info();
                    if (workInfo != null) {
                        // 作者用户名设置
                        authorTxt.setText(workInfo.getAuthor());

                        headUrl = workInfo.getHead();
                        String time = BookNavigator.formatTime(workInfo.getTime(), true);
                        timeTxt.setText(time);

                        //文字内容
                        if (!TextUtils.isEmpty(workInfo.getContent())) {
                            contentTxt.setVisibility(View.VISIBLE);
                            contentTxt.setText(workInfo.getContent());
                        }

                        // Ownership also swaps menu label 1 between the report and delete text.
                        if (workInfo.getUserid() != loginUserId) {
                            isOwner = false;
                            menuItems[1] = "举报";
                        } else {
                            isOwner = true;
                            menuItems[1] = "删除";
                        }

                        commentBtn.setText(formatCount(workInfo.getComment_num()));
                        shareBtn.setText(formatCount(workInfo.getShare_count()));
                        praiseBtn.setText(formatCount(workInfo.getPraise()));

                        // authorId now follows the server's userid rather than the intent extra.
                        authorId = workInfo.getUserid();
                        if (headUrl != null) {
                            headerImg.setImageURI(Uri.parse(headUrl));
                        }
                        levelImg.setImageResource(workInfo.getVIP(vip_flag));
                    }

                    // 设置CDN
                    ServerList serverList = squareDetialInfo.getSrc_server_list();
                    if (serverList != null) {
                        // A null CDN value becomes an empty prefix.
                        cdn = serverList.getCdn() == null ? "" : serverList.getCdn();
                    }
                    // 设置收藏状态
                    if (squareDetialInfo.getCollected() == 0) {
                        // A collected value of 0 means not collected; any other value doubles as
                        // the collect entry id used for un-collecting.
                        isCollected = false;
                        collectImg.setImageResource(R.mipmap.icon_collect_no);
                    } else {
                        isCollected = true;
                        collectImg.setImageResource(R.mipmap.icon_collect);
                        collectId = squareDetialInfo.getCollected();
                    }
                    //标签添加是否可用
                    tagHit = squareDetialInfo.getTaghit();
                    // 设置笔记图片
                    workPics = squareDetialInfo.getWork_pic();
                    // Runs after cdn is set, because picture URLs are built as cdn plus thumb.
                    showWorkPics();
                    // 设置点赞用户
                    workPraises = squareDetialInfo.getWork_praise();
                    showPraisers();

                    // 设置是否点赞
                    if (squareDetialInfo.getPraised() == 0) {
                        praiseBtn.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.mipmap.icon_square_favor), null, null, null);
                        praisedState = 0;
                    } else {
                        praisedState = 1;
                        praiseBtn.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.icon_square_normal_praise), null, null, null);
                    }
                }
            }

            @Override
            public void onError(ApiError error, Map<String, Object> params, Map<String, File> files) {

            }

            @Override
            public void onFailure(RequestError error, Map<String, Object> params, Map<String, File> files) {

            }

            @Override
            public void onFinish() {
                // onFinish counts this request, so the loading dialog closes after the detail
                // request ends with any outcome.
                loadingCount++;
                hideLoadingIfDone();
            }
        });
        detailLoader.execute();
    }

    // 处理点赞用户
    private void showPraisers() {
        // With no praisers the names view is not updated.
        if (workPraises == null || workPraises.size() == 0)
            return;
        praisedNamesTxt.setVisibility(View.VISIBLE);
        // 最多显示前3位
        int size = Math.min(3, workPraises.size());
        StringBuffer sb = new StringBuffer();
        // Joins up to three nicknames with a full-width comma and appends the praised suffix.
        // Example: five praisers A to E give "A，B，C" followed by the suffix.
        for (int i = 0; i < size; i++) {
            if (i != 0)
                sb.append("，");
            sb.append(workPraises.get(i).getNickname());
        }
        String msg = sb.append(getResources().getString(R.string.square_praised)).toString();
        praisedNamesTxt.setText(msg);
    }

    // 笔记中的图片
    private void showWorkPics() {
        if (workPics == null || workPics.size() == 0)
            return;
        contentImgLayout.removeAllViews();
        for (int i = 0; i < workPics.size(); i++) {
            WorkPic workPic = workPics.get(i);
            SimpleDraweeView view = new SimpleDraweeView(activity);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            params.setMargins(0, (int) getResources().getDimension(R.dimen.space_9), 0, 0);
            view.setLayoutParams(params);
            view.getHierarchy().setPlaceholderImage(R.drawable.icon_cover);
            // The ratio is width over height, and 0.5 when height is 0 to avoid dividing by zero:
            // 800×600 gives about 1.333.
            view.setAspectRatio(workPic.getH() == 0 ? 0.5f : (float) workPic.getW() / workPic.getH());
            final int finalI = i;
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    openBigImage(finalI);
                }
            });
            contentImgLayout.addView(view);
            String imgUrl = cdn + workPic.getThumb();
            view.setImageURI(Uri.parse(imgUrl));
        }
    }

    /**
     * Counts up to 9999 print as-is. Above that, the count is shown in units of ten thousand with
     * one decimal rounded half up, plus the 万 suffix: 12345 becomes 1.2345, rounds to 1.2 and
     * prints "1.2万". The float is rounded through its decimal string form in BigDecimal.
     */
    private String formatCount(int count) {
        String countStr = "";
        if (count > 9999) {
            String bigFloat = String.valueOf(count / 10000f);
            float result = new BigDecimal(bigFloat).setScale(1, BigDecimal.ROUND_HALF_UP).floatValue();
            countStr = String.valueOf(result) + "万";
        } else {
            countStr = String.valueOf(count);
        }
        return countStr;
    }

    private void hideLoadingIfDone() {
        // Only the detail request increments loadingCount, so a threshold of 1 dismisses the
        // dialog on its first finish.
        if (loadingCount >= 1) {
            dismissLoading();
            loadingCount = 0;
        }
    }

    private void dismissLoading() {
        // The null and showing checks let this run after onDestroy has cleared the dialog, or when
        // it was never shown.
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    /**
     * Sends users who are not logged in to LoginUI. Otherwise it shows the report reasons with -1
     * as the initial choice and sends the chosen type id for this work; cancelling sends nothing.
     */
    private void showReportDialog() {
        if (loginUserId == 0) {
            AppUtils.startActivity(activity, LoginUI.class);
        } else {
            ReportDialog reportDialog = new ReportDialog(this, -1, reportItems, new ReportDialog.OnReportListener() {
                @Override
                public void onCancel() {
                }

                @Override
                public void onReport(int typeId) {
                    ReportLoader reportLoader = new ReportLoader(SquareDetailNewActivity.this, loginUserId, workId, typeId);
                    reportLoader.setTag(pageTag);
                    reportLoader.execute();
                }
            });
            reportDialog.setTitleRes(R.string.report_title);
            reportDialog.show();
        }
    }

    @Override
    public void onClick(View v) {

        // Dispatches every click registered with this activity, from both the header and the input
        // bar, by view id.
        switch (v.getId()) {
            case R.id.editText:
                hideEmoticonPanel(true);
                break;
            case R.id.iv_emoji:
                toggleEmoticonPanel();
                if (imageChooseLayout.getVisibility() == View.VISIBLE) {
                    imageChooseLayout.setVisibility(View.GONE);
                }
                break;
            case R.id.btn_send:
                // Drops send taps within one second of the last accepted one: accepted at 5000 ms,
                // a tap at 5800 ms is ignored and one at 6001 ms goes through.
                long currentTime = Calendar.getInstance().getTimeInMillis();
                if (currentTime - lastClickTime > 1000) {
                    lastClickTime = currentTime;
                    submitComment();
                }
                break;
            case R.id.square_hot_item_praise:
                praiseWork();
                break;
            case R.id.iv_square_detail_collect:
                toggleCollect();
                break;
            case R.id.square_hot_item_comment:
                // Focuses the input and toggles the soft keyboard so the user can type a comment
                // at once.
                commentEdit.setFocusable(true);
                commentEdit.requestFocus();
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.toggleSoftInput(0,
                        InputMethodManager.HIDE_NOT_ALWAYS);
                break;
            case R.id.square_detail_item_share:
                shareWork(workInfo);
                break;
            case R.id.tv_square_detail_praise:
                openPraiseList();
                break;
            case R.id.square_newst_item_headerimg:
                if (workInfo != null) {
                    Intent intent2 = new Intent(this, PersonalHomeActivity.class);
                    intent2.putExtra("targetid", workInfo.getUserid());
                    AppUtils.startActivityWithIntent(this, PersonalHomeActivity.class, intent2);
                }
                break;
            // Requires login and upload permission. It hides the keyboard and the emoji panel,
            // then toggles the image panel between shown and hidden.
            case R.id.image_add:
                if (!appContext.isLogin()) {
                    startActivity(new Intent(SquareDetailNewActivity.this, LoginUI.class));
                } else if (AppUtils.getAppContext(activity).canUploadImage()) {
                    hideKeyboard();
                    emojiBtn.setImageResource(R.drawable.icon_all_face);
                    if (emoticonKeyboard.getVisibility() == View.VISIBLE) {
                        emoticonKeyboard.setVisibility(View.GONE);
                    }
                    if (imageChooseLayout.getVisibility() == View.GONE) {
                        imageChooseLayout.setVisibility(View.VISIBLE);
                    } else {
                        imageChooseLayout.setVisibility(View.GONE);
                    }
                }
                break;
        }

    }

    /**
     * Opens the selector with the camera enabled, the nine-image cap and the current selection
     * preselected. The returned list replaces selectedImages in onActivityResult.
     */
    private void openImageSelector() {
        Intent intent = new Intent(activity, MultiImageSelectorActivity.class);

        // 是否显示拍摄图片
        intent.putExtra("show_camera", true);
        // 最大可选择图片数量
        intent.putExtra("max_select_count", MAX_IMAGE_COUNT);
        // 选择模式
        intent.putExtra("select_count_mode", 1);
        // 默认选择
        intent.putStringArrayListExtra("default_list", selectedImages);

        startActivityForResult(intent, REQUEST_SELECT_IMAGES);
    }

    private void openPraiseList() {
        Intent intent = new Intent(activity, AllPraiseActivity.class);
        intent.putExtra("works_id", workId);
        startActivity(intent);
    }

    /**
     * Asks before deleting the work. On success it broadcasts action cn.qualelor.cartoon.square
     * with the deleted id under EXTRA_DEL_WORK_ID, then closes the screen. On error or failure the
     * dialog stays open.
     */
    private void showDeleteWorkDialog() {
        final ConfirmDialog dialog = new ConfirmDialog(this, true);
        Resources resources = getResources();
        dialog.setMessage(resources.getString(R.string.delete));
        dialog.setPositiveText(resources.getString(R.string.yes));
        dialog.setNegativeText(resources.getString(R.string.no));
        dialog.setListener(new ConfirmDialog.ConfirmDialogListener() {
            @Override
            public void onCancel(ConfirmDialog dialog) {
            }

            @Override
            public void onPositive(ConfirmDialog dialog) {
                DeleteWorkLoader deleteLoader = new DeleteWorkLoader(SquareDetailNewActivity.this, loginUserId, workId);
                deleteLoader.setTag(pageTag);
                deleteLoader.setCallback(new ApiRequest.ApiCallback() {
                    @Override
                    public void onSuccess(Object result, Map<String, Object> params, Map<String, File> files) {
                        // The dialog is only dismissed here; on error or failure it stays open.
                        dialog.dismiss();
                        Intent intent = new Intent();
                        intent.putExtra(EXTRA_DEL_WORK_ID, workId);
                        intent.setAction("cn.qualelor.cartoon.square");
                        sendBroadcast(intent);
                        finish();
                    }

                    @Override
                    public void onError(ApiError error, Map<String, Object> params, Map<String, File> files) {

                    }

                    @Override
                    public void onFailure(RequestError error, Map<String, Object> params, Map<String, File> files) {

                    }

                    @Override
                    public void onFinish() {

                    }
                });
                deleteLoader.execute();
            }

            @Override
            public void onNegative(final ConfirmDialog dialog) {
                dialog.dismiss();
            }

            @Override
            public void onDismiss(ConfirmDialog dialog) {
            }
        });
        dialog.show();
    }


    /**
     * An already praised work only shows a toast, and users who are not logged in go to LoginUI.
     * The button is disabled for the request and re-enabled on success, error or failure. On
     * success the icon switches, pulses to 1.5× about its centre for 300 ms, the local count goes
     * up by one and dataChanged is set.
     */
    private void praiseWork() {
        if (praisedState == 1) {
            Toast.makeText(activity, "您已点过赞了", Toast.LENGTH_SHORT).show();
        } else {
            if (loginUserId == 0) {
                AppUtils.startActivity(activity, LoginUI.class);
            } else {
                praiseBtn.setEnabled(false);
                PraiseLoader praiseLoader = new PraiseLoader(this, loginUserId, workId);
                praiseLoader.setTag(pageTag);
                praiseLoader.setCallback(new ApiRequest.ApiCallback() {
                    @Override
                    public void onSuccess(Object result, Map<String, Object> params, Map<String, File> files) {
                        praiseBtn.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.icon_square_normal_praise), null, null, null);
                        ScaleAnimation animation = new ScaleAnimation(1, 1.5f, 1, 1.5f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                        animation.setDuration(300);
                        animation.setFillAfter(false);
                        praiseBtn.startAnimation(animation);
                        if(workInfo!=null) {
                            workInfo.setPraise(workInfo.getPraise() + 1);
                            praiseBtn.setText(formatCount(workInfo.getPraise()));
                            dataChanged = true;
                        }
                        praiseBtn.setEnabled(true);
                        praisedState = 1;
                        praisedFlag = 1;

                        // A task reward in the result is shown and its exp is stored in the app
                        // context.
                        PraiseResult praiseResult = (PraiseResult) result;
                        if (praiseResult != null && praiseResult.getTaskInfo() != null) {
                            AppUtils.showTaskReward(praiseResult.getTaskInfo(), SquareDetailNewActivity.this);
                            appContext.setExp(praiseResult.getTaskInfo().getExp());
                        }
                    }

                    @Override
                    public void onError(ApiError error, Map<String, Object> params, Map<String, File> files) {
                        praiseBtn.setEnabled(true);
                    }

                    @Override
                    public void onFailure(RequestError error, Map<String, Object> params, Map<String, File> files) {
                        praiseBtn.setEnabled(true);
                    }

                    @Override
                    public void onFinish() {

                    }
                });
                praiseLoader.execute();
            }
        }
    }

    /**
     * 为输入新标签的模式
     *
     * @param flagName 标签名
     * @param flagId   标签id
     */
    private void addTag(final String flagId, final String flagName) {
        // Adds a tag view only while flagLayout holds fewer than 10 children, counting the
        // trailing add button.
        if (flagLayout.getChildCount() < 10) {
            View view = LayoutInflater.from(this).inflate(R.layout.item_square_flag, null);
            final TextView tv_flag = (TextView) view.findViewById(R.id.tv_flag);
            final LinearLayout ll_flag = (LinearLayout) view.findViewById(R.id.ll_flag);
            final TextView tv_praisecount = (TextView) view.findViewById(R.id.tv_praisecount);
            ImageButton delBtn = (ImageButton) view.findViewById(R.id.ibtn_flagdel);
            delBtn.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The index is computed at click time as the second-to-last child, the slot
                    // just before the add button, and the label is read from tagEdit at that
                    // moment.
                    confirmDeleteTag(flagLayout.getChildCount() - 2, tagEdit.getText().toString(), Integer.parseInt(flagId));
                }
            });
            tv_flag.setText(tagEdit.getText().toString());
            tv_praisecount.setText("(0)");
            ll_flag.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(deleteMode){
                        confirmDeleteTag(flagLayout.getChildCount() - 2, tagEdit.getText().toString(), Integer.parseInt(flagId));
                    }else {
                        // tagHit is set to 1 right after starting the request, so a second tap
                        // cannot apply another tag even while the first is pending.
                        if (tagHit == 0) {
                            applyTag(tv_flag, tv_praisecount, flagId, flagName);
                            tagHit = 1;
                        }
                    }
                }
            });
            // Inserts before the last child so the add button stays at the end.
            if (flagLayout.getChildCount() != 0) {
                flagLayout.addView(view, flagLayout.getChildCount() - 1);
            } else {
                flagLayout.addView(view);
            }

        }
    }

    /**
     * On success shows the tag name with a count of (1); error and failure leave the view
     * unchanged.
     */
    private void applyTag(final TextView tv_flag, final TextView tv_praisecount, String flagId, final String flagName) {
        AddTagLoader tagLoader = new AddTagLoader(this, loginUserId, workId, Integer.parseInt(flagId));
        tagLoader.setTag(pageTag);
        tagLoader.setCallback(new ApiRequest.ApiCallback() {
            @Override
            public void onSuccess(Object result, Map<String, Object> params, Map<String, File> files) {
                tv_flag.setText(flagName);
                tv_praisecount.setText("(1)");
            }

            @Override
            public void onError(ApiError error, Map<String, Object> params, Map<String, File> files) {

            }

            @Override
            public void onFailure(RequestError error, Map<String, Object> params, Map<String, File> files) {

            }

            @Override
            public void onFinish() {

            }
        });
        tagLoader.execute();
    }

    /**
     * 显示已有标签
     */
    public void showTags() {
        // Clears the strip and adds one view per tag with its count. With no tags only the add
        // button is shown, and it is appended after the tags only when there are fewer than 9.
        flagLayout.reset();
        if (workTags == null || workTags.size() == 0) {
            addTagAddButton(true);
        } else {
            for (int i = 0; i < workTags.size(); i++) {
                View view = LayoutInflater.from(this).inflate(R.layout.item_square_flag, null);
                final TextView tv_flag = (TextView) view.findViewById(R.id.tv_flag);
                final LinearLayout ll_flag = (LinearLayout) view.findViewById(R.id.ll_flag);
                final TextView tv_praisecount = (TextView) view.findViewById(R.id.tv_praisecount);
                tv_flag.setText(workTags.get(i).getTag_name());
                tv_praisecount.setText("(" + workTags.get(i).getCount() + ")");
                final int finalI = i;
                ImageButton button = (ImageButton) view.findViewById(R.id.ibtn_flagdel);
                ll_flag.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        // A tap sends users who are not logged in to LoginUI. In delete mode it
                        // asks to delete the tag; otherwise, while tagHit is 0, it applies the
                        // tag.
                        if (loginUserId == 0) {
                            AppUtils.startActivity(activity, LoginUI.class);
                        } else if(deleteMode){
                            confirmDeleteTag(finalI, workTags.get(finalI).getTag_name(), workTags.get(finalI).getId());
                        }else {
                            if (tagHit == 0) {
                                AddTagLoader tagLoader = new AddTagLoader(SquareDetailNewActivity.this, loginUserId, workId, workTags.get(finalI).getId());
                                tagLoader.setTag(pageTag);
                                tagLoader.setCallback(new ApiRequest.ApiCallback() {
                                    @Override
                                    public void onSuccess(Object result, Map<String, Object> params, Map<String, File> files) {
                                        // The shown count is the loaded count plus one, computed
                                        // locally; tagHit is set only on success here.
                                        int count = workTags.get(finalI).getCount() + 1;
                                        tv_flag.setText(workTags.get(finalI).getTag_name());
                                        tv_praisecount.setText("(" + count + ")");
                                        tagHit = 1;
                                    }

                                    @Override
                                    public void onError(ApiError error, Map<String, Object> params, Map<String, File> files) {

                                    }

                                    @Override
                                    public void onFailure(RequestError error, Map<String, Object> params, Map<String, File> files) {

                                    }

                                    @Override
                                    public void onFinish() {

                                    }
                                });
                                tagLoader.execute();
                            }
                        }
                    }
                });
                button.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        confirmDeleteTag(finalI, workTags.get(finalI).getTag_name(), workTags.get(finalI).getId());
                    }
                });
                flagLayout.addView(view);

            }
            if (workTags.size() < 9) {
                addTagAddButton(false);
            }
        }
    }

    /**
     * One dialog is reused. Its message and listener are replaced on each call, so the latest
     * index and id are used when confirmed. On success the view at index i is removed and the add
     * button is shown again, with the limit and tagHit reset.
     */
    private void confirmDeleteTag(final int i, String flagName, int id) {
        if(tagDeleteDialog==null) {
            tagDeleteDialog = new ConfirmDialog(this, true);
        }
        Resources resources = getResources();
        tagDeleteDialog.setMessage("是否删除"+flagName+"标签?");
        tagDeleteDialog.setPositiveText(resources.getString(R.string.yes));
        tagDeleteDialog.setNegativeText(resources.getString(R.string.no));
        tagDeleteDialog.setListener(new ConfirmDialog.ConfirmDialogListener() {
            @Override
            public void onCancel(ConfirmDialog dialog) {
            }

            @Override
            public void onPositive(final ConfirmDialog dialog) {
                DeleteTagLoader deleteTagLoader = new DeleteTagLoader(SquareDetailNewActivity.this,loginUserId,id);
                deleteTagLoader.setTag(pageTag);
                deleteTagLoader.setCallback(new ApiRequest.ApiCallback() {
                    @Override
                    public void onSuccess(Object result, Map<String, Object> params, Map<String, File> files) {
                        dialog.dismiss();
                        // i is the view's position in flagLayout at the time confirmation was
                        // requested.
                        flagLayout.removeViewAt(i);
                        addTagView.findViewById(R.id.ibtn_addflag).setVisibility(View.VISIBLE);
                        tagLimitReached = false;
                        tagButton.setEnabled(true);
                        tagHit = 0;
                    }

                    @Override
                    public void onError(ApiError error, Map<String, Object> params, Map<String, File> files) {

                    }

                    @Override
                    public void onFailure(RequestError error, Map<String, Object> params, Map<String, File> files) {

                    }

                    @Override
                    public void onFinish() {

                    }
                });
                deleteTagLoader.execute();
            }

            @Override
            public void onNegative(final ConfirmDialog dialog) {
                dialog.dismiss();
            }

            @Override
            public void onDismiss(ConfirmDialog dialog) {
            }
        });
        tagDeleteDialog.show();
    }

    /**
     * 添加 添加或者删除标签按钮
     */
    private void addTagAddButton(boolean firstTag) {
        // The add/delete view is inflated once and reused, while its listeners are set again on
        // every call.
        if (addTagView == null)
            addTagView = LayoutInflater.from(this).inflate(R.layout.item_square_add, null);
        ImageButton addBtn = (ImageButton) addTagView.findViewById(R.id.ibtn_addflag);
        ImageButton delBtn = (ImageButton) addTagView.findViewById(R.id.ibtn_delflag);
        //新增标签按钮弹出输入框
        addBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The add button toggles the tag input row.
                if (tagInputLayout.getVisibility() == View.GONE)
                    tagInputLayout.setVisibility(View.VISIBLE);
                else
                    tagInputLayout.setVisibility(View.GONE);
            }
        });
        delBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(deleteMode){
                    deleteMode = false;
                    // The loop stops one short of the child count so the trailing add/delete view
                    // is skipped while each tag's delete button is shown or hidden.
                    for(int i=0;i<flagLayout.getChildCount()-1;i++){
                        flagLayout.getChildAt(i).findViewById(R.id.ibtn_flagdel).setVisibility(View.GONE);
                    }
                }else{
                    deleteMode = true;
                    for(int i=0;i<flagLayout.getChildCount()-1;i++){
                        flagLayout.getChildAt(i).findViewById(R.id.ibtn_flagdel).setVisibility(View.VISIBLE);
                    }
                }
            }
        });
        //是否可以删除标签
        boolean canDelete = isOwner ? true : false;
        //标签是否达上限
        boolean showAdd = tagLimitReached ? false : true;
        // Only the owner sees the delete toggle, and the add button is hidden once the tag limit
        // is reached.
        if (!canDelete) {
            delBtn.setVisibility(View.GONE);
        }
        if (!showAdd) {
            addBtn.setVisibility(View.GONE);
        }

        flagLayout.addView(addTagView);
    }

    /**
     * 分享笔记
     *
     * @param workInfo
     */
    private void shareWork(SquareNewstInfo workInfo) {
        // The share content is rebuilt on every call, while the dialog and its listener are
        // created once. A completed share is recorded with the platform's name; errors are only
        // logged.
        ShareContent shareContent = ShareHelper.buildShareContent(workInfo, this, cdn);

        if (shareDialog == null) {
            shareDialog = new ShareDialog(this, new ShareAction(this));
            shareDialog.setShareListener(new UMShareListener() {
                @Override
                public void onResult(SHARE_MEDIA share_media) {
                    recordShare(share_media.toString());
                }

                @Override
                public void onError(SHARE_MEDIA share_media, Throwable throwable) {
                    Log.e("error",String.valueOf(throwable.getMessage()));
                }

                @Override
                public void onCancel(SHARE_MEDIA share_media) {

                }
            });
        }
        shareDialog.setShareContent(shareContent);
        shareDialog.show();
    }

    /**
     * Adds one to the local share count and sets dataChanged before posting the record. The
     * platform is sent as the SHARE_MEDIA name, and the response is ignored.
     */
    private void recordShare(String mediaName) {
        if(workInfo!=null) {
            workInfo.setShare_count(workInfo.getShare_count() + 1);
            shareBtn.setText(formatCount(workInfo.getShare_count()));
            dataChanged = true;
        }
        JsonRequest request = new JsonRequest(activity,null,new JsonRequest.AdLoadCallback() {
            @Override
            public void onLoad(Object result) {

            }
        });
        request.setUrl(ApiUrls2.SHARE_RECORD);
        request.setPost(true);
        request.addParam("userid",loginUserId);
        request.addParam("works_id",workId);
        request.addParam("platform",mediaName);
        request.execute();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result is forwarded to the share SDK so its share callbacks fire, even results for
        // this screen's own requests.
        UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case REQUEST_SELECT_IMAGES:
                    // The selector's list replaces selectedImages in place, keeping the adapter's
                    // reference valid.
                    ArrayList<String> images = data.getStringArrayListExtra("select_result");
                    selectedImages.clear();
                    selectedImages.addAll(images);
                    selectedImageAdapter.notifyDataSetChanged();
                    updateImageCount();
                    break;
                case REQUEST_COMMENT_DETAIL:
                    // Returning from a comment's detail reloads from offset 0 so edited or deleted
                    // replies show.
                    commentOffset = 0;
                    loadComments(false);
                    break;
            }
        }
    }

    /**
     * 点击退出键，返回activity
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first closes an open emoji or image panel and consumes the key. Otherwise it sets
        // the result and finishes, then still passes the key on to super.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (hidePanelsIfShown()) return true;
            setResultIfChanged();
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    private boolean hidePanelsIfShown() {
        // Returns true if at least one panel was visible and is now hidden.
        boolean result = false;
        if(emoticonKeyboard.getVisibility() == View.VISIBLE){
            emoticonKeyboard.setVisibility(View.GONE);
            emojiBtn.setImageResource(R.drawable.icon_all_face);
            result = true;
        }
        if(imageChooseLayout.getVisibility()==View.VISIBLE){
            imageChooseLayout.setVisibility(View.GONE);
            result = true;
        }
        return result;
    }

    public void setResultIfChanged() {
        // A result is only set after a local count change; the counts are added only when the
        // detail loaded, so an unloaded detail returns RESULT_OK with no extras.
        if (dataChanged) {
            Intent data = new Intent();
            if (workInfo != null) {
                data.putExtra(EXTRA_COMMENT_COUNT, workInfo.getComment_num());
                data.putExtra(EXTRA_SHARE_COUNT, workInfo.getShare_count());
                data.putExtra(EXTRA_FAVOR_COUNT, workInfo.getPraise());
            }
            this.setResult(RESULT_OK, data);
        }
    }

    @Override
    protected void onDestroy() {
        // Dismisses a showing dialog before the window goes away and drops the reference, so later
        // dismissLoading calls find null and do nothing.
        if (loadingDialog != null) {
            if (loadingDialog.isShowing())
                loadingDialog.dismiss();
            loadingDialog = null;
        }
        super.onDestroy();
    }

    private void showKeyboard() {
        // The field must have focus before showSoftInput will open the keyboard for it.
        commentEdit.requestFocus();
        Context context = commentEdit.getContext();
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(commentEdit, 0);
    }

    private void hideKeyboard(){
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // 隐藏键盘
        commentEdit.clearFocus();
        imm.hideSoftInputFromWindow(commentEdit.getWindowToken(), 0);
    }
    /**
     * 隐藏表情键盘
     */
    public void hideEmoticonPanel(boolean showingKeyboard) {
        // Acts only when the emoji panel is visible. The keyboard is opened afterwards only if
        // showingKeyboard is true, as when the input itself is tapped.
        if (emoticonKeyboard.getVisibility() == View.VISIBLE) {
            emoticonKeyboard.setVisibility(View.GONE);
            emojiBtn.setImageResource(R.drawable.icon_all_face);
            if (showingKeyboard) {
                showKeyboard();
            }
        }
    }

    public void toggleEmoticonPanel() {
        // Showing the panel first hides the keyboard and marks the emoji icon as selected; hiding
        // it restores the normal icon.
        if (emoticonKeyboard.getVisibility() == View.VISIBLE) {
            emoticonKeyboard.setVisibility(View.GONE);
            emojiBtn.setImageResource(R.drawable.icon_all_face);
        } else {
            // 显示emojiBtn 移除键盘
            hideKeyboard();
            emojiBtn.setImageResource(R.drawable.icon_face_xuanzhong);
            emoticonKeyboard.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Popup list anchored under the more icon, a quarter of the display wide. The constructor
     * already shows it, show() drops it down again later, and setItems pushes new labels such as
     * the swapped sort text.
     */
    class MenuPopup {
        private int[] iconIds;
        private String[] menuTexts;
        private View anchorView;
        private Context context;
        private ListView listView;
        private MenuAdapter adapter;
        private PopupWindow popupWindow;

        public MenuPopup(View anchor, Context ctx, String[] texts, int[] icons,
                         OnItemClickListener listener) {
            anchorView = anchor;
            context = ctx;
            View layout = AppUtils.getInflater(context).inflate(R.layout.pop_menu_dialog, null);
            listView = (ListView) layout.findViewById(R.id.lv_dialog);
            adapter = new MenuAdapter(context, R.layout.pop_menu_list_text, R.id.tv_text,
                    R.id.tv_img, texts, icons);
            listView.setAdapter(adapter);
            int itemWidth = AppUtils.getDisplay(context).getWidth() / 4;
            popupWindow = new PopupWindow(layout, itemWidth,
                    LayoutParams.WRAP_CONTENT);
            // Outside-touchable, focusable and given a transparent background, so a touch outside
            // the popup closes it.
            popupWindow.setOutsideTouchable(true);
            popupWindow.setFocusable(true);
            popupWindow
                    .setAnimationStyle(R.style.GreenDroid_Animation_PopDown_Right);
            popupWindow.setBackgroundDrawable(new ColorDrawable(0));
            popupWindow.showAsDropDown(anchor, 0, 0);
            // Without a listener the items can be shown but not acted on.
            if (listener != null) {
                listView.setOnItemClickListener(listener);
            }
        }

        public void setItems(String[] menuItems) {
            adapter.setItems(menuItems);
            adapter.notifyDataSetChanged();
        }

        public void show() {
            popupWindow.showAsDropDown(anchorView, 0, 0);
        }

        public void dismiss() {
            popupWindow.dismiss();
        }
    }
}
