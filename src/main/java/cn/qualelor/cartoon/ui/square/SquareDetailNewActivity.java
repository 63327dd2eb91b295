/*
 * Shows one square work with its pictures, author, counts and paged comments. The user can comment
 * with text, emoticons or up to nine images, and can praise, collect, share, report or delete the
 * work. onCreate binds the views, reads the work id from the intent and builds the list with the
 * work as row 0. It then starts the detail, comment and location requests, whose callbacks fill
 * the header and the shared comments list. commentStart is the paging cursor for every comment
 * reload; resetting it to 0 makes the next response replace the list. Count changes set
 * dataChanged so that setResultData can return the new counts to the caller on leaving.
 */
package cn.qualelor.cartoon.ui.square;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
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
import cn.qualelor.cartoon.ApiException;
import cn.qualelor.cartoon.AppContext;
import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.adapter.SquareCommentAdapter;
import cn.qualelor.cartoon.adapter.ChooseImageAdapter;
import cn.qualelor.cartoon.adapter.TextIconAdapter;
import cn.qualelor.cartoon.api.CartoonHelper;
import cn.qualelor.cartoon.api2.ApiResponse;
import cn.qualelor.cartoon.api2.ApiUrls;
import cn.qualelor.cartoon.api2.PageUploadTask;
import cn.qualelor.cartoon.api2.RequestError;
import cn.qualelor.cartoon.bean.CollectResult;
import cn.qualelor.cartoon.bean.ServerList;
import cn.qualelor.cartoon.bean.SquareComment;
import cn.qualelor.cartoon.bean.SquareDetialInfo;
import cn.qualelor.cartoon.bean.SquareNewstInfo;
import cn.qualelor.cartoon.bean.WorkPic;
import cn.qualelor.cartoon.bean.WorkPraise;
import cn.qualelor.cartoon.bean.WorkTag;
import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.common.BlurUtils;
import cn.qualelor.cartoon.common.RequestTask;
import cn.qualelor.cartoon.request.AddTag;
import cn.qualelor.cartoon.request.AuthorInfoTask;
import cn.qualelor.cartoon.request.DeleteTag;
import cn.qualelor.cartoon.request.DeleteWork;
import cn.qualelor.cartoon.request.PraiseWork;
import cn.qualelor.cartoon.request.ReportWork;
import cn.qualelor.cartoon.request.WorkDetailLoader;
import cn.qualelor.cartoon.http.HttpRequest2;
import cn.qualelor.cartoon.ui.login.LoginUI;
import cn.qualelor.cartoon.ui.mine.AllPraiseActivity;
import cn.qualelor.cartoon.ui.mine.PersonalNewHomeActivity;
import cn.qualelor.cartoon.ui.base.BaseActivity;
import cn.qualelor.cartoon.umeng.ShareContent;
import cn.qualelor.cartoon.umeng.ShareContentFactory;
import cn.qualelor.cartoon.widget.FlowLayout;
import cn.qualelor.cartoon.widget.LoadingDialog;
import cn.qualelor.cartoon.widget.PromptDialog;
import cn.qualelor.cartoon.widget.PromptSelectTextDialog;
import cn.qualelor.cartoon.widget.RefreshListView;
import cn.qualelor.cartoon.widget.ShareDialog;
import cn.qualelor.cartoon.widget.emotion.view.EmoticonsEditText;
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
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import me.nereo.multi_image_selector.MultiImageSelectorActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One onClick serves the header views and the comment input bar and dispatches by view id. The
 * class also receives delete, report and reply actions from the comment adapter.
 */
public class SquareDetailNewActivity extends BaseActivity implements View.OnClickListener, SquareCommentAdapter.CommentActionListener {


    /**
     * Tapping this view calls hideInput, which closes the soft keyboard.
     */
    @Bind(R.id.blur_view)
    View blur;

    /**
     * When checked, comment loads ask only for the author's comments. It is disabled while that
     * reload runs and enabled again in the finish listener of loadComments.
     */
    @Bind(R.id.cb_select_owner)
    CheckBox cbOwner;

    TextView contentText;

    TextView titleLabel;

    LinearLayout inputLayout;

    /**
     * Time in milliseconds of the last send tap that was accepted; onClick ignores another send
     * tap within 1000 ms of it.
     */
    private long lastClickTime = 0;
    @Bind(R.id.iv_square_detail_more)
    ImageView ivMore;

    LinearLayout tagInputLayout;

    EditText tagInput;

    Button tagConfirmButton;

    ImageButton flagButton;

    String extraInfo;

    public static final String EXTRA_DEL_WORK_ID = "del_work_id";

    public static final String EXTRA_COMMENT_COUNT = "comment_count";

    public static final String EXTRA_SHARE_COUNT = "share_count";

    public static final String EXTRA_FAVOR_COUNT = "favor_count";

    private static final int DEFAULT_TYPE = 1;

    /** 评论详情返回请求值 */
    public static final int REQUEST_COMMENT_DETAIL = 10;

    public static final int RESULT_REQUEST_LIMIT = 1000;

    private static final int REQUEST_SELECT_IMAGE = 11;

    /** 最多传9张图片 */
    private static final int MAX_IMAGE_COUNT = 9;

    /**
     * True while the current user has the work collected; toggleCollect reads it to choose between
     * cancelling and adding.
     */
    boolean collected = false;

    String authorHead = null;

    ImageView headerImage;

    ImageView avatarView;

    ImageView shadowView;

    ImageView collectIcon;

    ImageView levelImage;

    /**
     * Collection record id, taken from the detail response or from the collect response, and sent
     * when cancelling the collection.
     */
    int collectId;

    /**
     * Prefix put before each picture's thumb path. It stays empty when the detail response has no
     * server list or no CDN value.
     */
    String cdnUrl = "";

    /** 评论编辑输入框 */
    private EmoticonsEditText inputEdit;

    TextView authorText;

    TextView themeText;

    TextView timeText;

    ArrayList<WorkPic> workPics;

    ArrayList<WorkPraise> praises;

    ArrayList<WorkTag> tags;

    int userId;

    /**
     * 1 once the user has praised the work, either from the detail response or after a successful
     * praise; praiseWork then refuses further praises.
     */
    int praised = 0;

    int praiseResult = 0;

    TextView praiseText;

    protected LoadingDialog loadingDialog = null;


    FlowLayout tagFlow;

    /**
     * Comment targets. sendComment posts to the work endpoint for MODE_WORK and to the comic
     * endpoint for MODE_COMIC; a value matching neither sets no URL or target id.
     */
    private static int MODE_NONE = 0;

    private static int MODE_WORK = 1;

    private static int MODE_COMIC = 2;

    /** 弹出菜单 */
    protected PopupMenu moreMenu;

    /**
     * Labels of the more menu, changed in place. Index 0 switches between the two sort labels, and
     * index 1 becomes the delete label when the user owns the work.
     */
    private String[] menuItems = { "评论倒序", "举报" };

    /**
     * Gates the list's load-more callback. It is cleared while a comment is being sent and set
     * again when a comment or list request ends.
     */
    boolean canLoadMore = true;

    AppContext appContext;

    boolean isOwner;

    boolean tagDeleteMode = false;

    /** 标签是否禁用 */
    boolean tagAddDisabled;

    /**
     * 0 until the user votes for a tag on this visit, and taken from the detail response. Tag taps
     * send a vote only while it is 0, and a successful tag deletion resets it.
     */
    int tagHit;

    /** 作品id */
    int workId;

    PromptDialog promptDialog;

    String[] reportOptions;

    View addTagView;

    int listPosition = 0;

    /** 标记是否有数据变更，供退出时对比其他页面 */
    private boolean dataChanged = false;

    /** 评论输入表情 */
    private MutilEmoticonKeyboard emoticonKeyboard;

    /** 评论输入切换 表和软键盘 */
    private ImageView emojiButton;

    /** 评论发送 */
    private TextView sendButton;

    private ImageView imageAddButton;

    private View commentImageLayout;

    private TextView imageCountText;

    private RecyclerView imageRecycler;

    /** 图片选择提示 */
    private TextView imageTipText;

    /** 图片列表 */
    private ArrayList<String> selectedImages;
    /** 图片选择适配器 */
    private ChooseImageAdapter imageAdapter;

    private ShareDialog shareDialog;

    private CheckedTextView praiseCheck;

    private ListView commentListView;

    private SquareCommentAdapter commentAdapter;

    /**
     * Backing list of the comment adapter. List row n+1 shows comments.get(n), because the work
     * header sits at row 0.
     */
    private List<SquareComment.SquareCommentInfo> comments,hotComments;

    private int targetId;

    private String city;

    private int authorId;//作者ID

    private int commentType = MODE_WORK;

    private CheckedTextView commentCheck, shareCheck;

    @Bind(R.id.rv_square_detail_content)
    RefreshListView rvContent;

    private boolean authorOnly;

    @Bind(R.id.title_txt)
    TextView titleTxt;

    private SquareNewstInfo workInfo;

    @Bind(R.id.rl_square_detail)
    RelativeLayout rlRoot;

    private boolean isCommentReversed;

    /**
     * Paging cursor sent as start. When it is 0 the next response replaces the list; otherwise the
     * response is appended and the cursor moves to the response's end value.
     */
    private int commentStart = 0;

    /**
     * Count of finished detail loads; dismissLoadingIfDone closes the dialog when it reaches 1 and
     * resets it.
     */
    private int loadCount;

    private LinearLayout contentImageLayout;


    private LinearLayout emptyLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPageName = "SquareDetailNewActivity";
        setPageName(mPageName);
        setContentView(R.layout.activity_square_detail_new);
        // Binding has to come first because initListViews uses titleTxt and rvContent at once.
        ButterKnife.bind(this);
        // initArguments must run before initListViews, which hands authorId and selectedImages to
        // the two adapters.
        initArguments();
        initListViews();
        // The detail, comment and location requests start in parallel, and each one fills its own
        // part of the screen from its callback.
        loadWorkDetail();
        loadComments(true);
        loadLocation();
        // The dialog is opened after the requests are started and is closed through
        // dismissLoadingIfDone when the detail loader finishes.
        loadingDialog = new LoadingDialog(this,true);
        loadingDialog.show();
    }

    /**
     * Draws the bitmap at half scale into a bitmap half the view's measured size, shifted so that
     * the region under the view lands at the origin. It blurs the result with BlurUtils and sets
     * it as the view's background, which is why API 16 is required. Example: a 400x200 view at
     * left 40, top 100 gets a 200x100 overlay, and source point (40,100) is scaled to (20,50) and
     * then translated to (0,0).
     */
    @TargetApi(16)
    private void applyBlur(Bitmap bitmap,View view){
        Bitmap overlay = Bitmap.createBitmap((int) (view.getMeasuredWidth() / 2.0f), (int) (view.getMeasuredHeight() / 2.0f), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(overlay);
        canvas.translate(-view.getLeft() / 2.0f, -view.getTop() / 2.0f);
        canvas.scale(1 / 2.0f, 1 / 2.0f);
        Paint paint = new Paint();
        paint.setFlags(Paint.FILTER_BITMAP_FLAG);
        canvas.drawBitmap(bitmap, 0, 0, paint);
        Bitmap blurredBitmap = BlurUtils.blur(overlay, 5, true);
        view.setBackground(new BitmapDrawable(getResources(),blurredBitmap)) ;
    }


    /**
     * Reads the work id, author id and list position from the intent, each defaulting to 0, and
     * caches the user id and report labels. When no app context is found, all of this is skipped
     * and selectedImages stays null.
     */
    private void initArguments() {

        appContext = AppUtils.getAppContext(mThis);
        if (appContext != null) {
            // The mReady flag makes loadGifDrawables run only once for the shared app context,
            // however many detail screens open.
            if (!appContext.mReady) {
                appContext.loadGifDrawables();
                appContext.mReady = true;
            }
            Intent intent = this.getIntent();
            workId = intent.getIntExtra("id",0);//获取作品Id
            authorId = intent.getIntExtra("authorId",0);
            listPosition = intent.getIntExtra("position", 0);
            // The position of the option picked in this array is sent as the report reason in
            // showReportDialog.
            reportOptions = getResources().getStringArray(R.array.report_comment);
            userId = appContext.getUserId();
            selectedImages = new ArrayList<String>();
        }

    }

    /**
     * Builds the list and the comment input bar. This covers load-more paging while canLoadMore
     * holds, the work header, the comment adapter and row taps that open a comment's details. It
     * also wires the input buttons to onClick and hides every panel on scroll.
     */
    private void initListViews() {

        titleTxt.setText(mThis.getResources().getString(R.string.work_detial));
        rvContent.setVerticalScrollBarEnabled(false);
        rvContent.setDivider(null);
        rvContent.setOnRefreshListener(new RefreshListView.OnRefreshListener()
        {
            @Override
            public void onLoadingMore() {
                if (canLoadMore) {
                    loadComments(false);
                }
            }
        });
        // The header holds every work view that bindHeaderViews looks up. On older Android
        // releases, ListView accepts headers only when they are added before setAdapter.
        View headerView = mThis.getLayoutInflater().inflate(R.layout.item_square_works_detail, null);
        bindHeaderViews(headerView);
        rvContent.addHeaderView(headerView);

        comments = new ArrayList<SquareComment.SquareCommentInfo>();
        // The adapter shares the comments list, so changing that list and calling
        // notifyDataSetChanged is how every load and delete updates the screen.
        commentAdapter = new SquareCommentAdapter(mThis,comments,authorId,this);
        rvContent.setAdapter(commentAdapter);
        rvContent.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 is the header, so position 1 maps to comments.get(0). Taps on the
                // header, or with no comments, do nothing. The detail screen returns under
                // REQUEST_COMMENT_DETAIL, which reloads the comments.
                if (comments.size() > 0 && position >= 1) {
                    SquareComment.SquareCommentInfo comment = comments.get(position - 1);
                    Intent intent = new Intent(mThis, SquareCommentDetailsActivity.class);
                    intent.putExtra("id", comment.id);
                    intent.putExtra("bookid", comment.bookid);
                    intent.putExtra("pagetype",2);
                    startActivityForResult(intent,REQUEST_COMMENT_DETAIL);
                }
            }
        });

        emoticonKeyboard = (MutilEmoticonKeyboard) findViewById(R.id.mEmoticonKeyboard);
        inputEdit = (EmoticonsEditText) findViewById(R.id.editText);
        emojiButton = (ImageView) findViewById(R.id.iv_emoji);
        sendButton = (TextView) findViewById(R.id.btn_send);
        imageCountText = (TextView)findViewById(R.id.tv_add_count);
        imageAddButton=(ImageView)findViewById(R.id.image_add);
        imageAddButton.setVisibility(View.VISIBLE);
        emoticonKeyboard.setupWithEditText(inputEdit);
        inputEdit.setOnClickListener(this);
        emojiButton.setOnClickListener(this);
        sendButton.setOnClickListener(this);
        imageAddButton.setOnClickListener(this);
        // When the text box gains focus, the emoticon panel closes and the face icon comes back,
        // so the panel and the keyboard are not shown together.
        inputEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus){
                    emoticonKeyboard.setVisibility(View.GONE);
                    emojiButton.setImageResource(R.drawable.icon_all_face);
                }
            }
        });

        // Any scroll of the list closes the keyboard, the emoticon panel and the image strip
        // through hideAllPanels.
        rvContent.setOnMineScrollListner(new RefreshListView.OnMineScrollListener() {
            @Override
            public void onScroll() {
                hideAllPanels();
            }
        });
        initImageChooser();
    }

    /**
     * Builds the horizontal strip of chosen images. The adapter holds the same selectedImages list
     * that onActivityResult refills, so a notify is enough to show new picks. Tapping an item
     * reopens the picker, and removing one refreshes the count.
     */
    private void initImageChooser() {
        commentImageLayout = findViewById(R.id.comment_upload_image);
        imageRecycler = (RecyclerView) findViewById(R.id.rv_comment_choose_img);
        LinearLayoutManager manager = new LinearLayoutManager(mThis);
        manager.setOrientation(LinearLayoutManager.HORIZONTAL);
        imageRecycler.setLayoutManager(manager);
        imageAdapter = new ChooseImageAdapter(mThis, selectedImages, MAX_IMAGE_COUNT);
        imageAdapter.setClickListener(new ChooseImageAdapter.OnItemClickListener() {
            @Override
            public void onClick(int index) {
                pickImages();
            }
        });
        imageAdapter.setRemoveListener(new ChooseImageAdapter.OnRemoveListener() {
            @Override
            public void onRemoved() {
                refreshImageCount();
            }
        });
        imageRecycler.setAdapter(imageAdapter);
        imageTipText = (TextView) findViewById(R.id.tv_comment_choose_img_tip);
    }

    /**
     * Updates the badge and tip from selectedImages. With 3 images the badge shows 3 and the tip
     * reports 3 chosen and 6 more allowed. With 9, rest is 0 and the tip shows the nine-image
     * limit instead. With 0, the badge is reset to 0 and hidden.
     */
    private void refreshImageCount() {
        if (selectedImages.size() > 0) {
            imageCountText.setVisibility(View.VISIBLE);
            imageCountText.setText("" + selectedImages.size());
        } else {
            imageCountText.setText("0");
            imageCountText.setVisibility(View.GONE);
        }
        int rest = MAX_IMAGE_COUNT - selectedImages.size();
        if (rest > 0) {
            imageTipText.setText("共选择了" + selectedImages.size() + "张图片，还可上传" + rest + "张");
        } else {
            imageTipText.setText("最多选择9张");
        }
    }

    /**
     * Closes the soft keyboard. Besides the blur view's tap, hideAllPanels calls it.
     */
    @OnClick(R.id.blur_view)
    void hideInput(){
        AppUtils.hideSoftInput(this);
    }

    /**
     * Looks up the work views inside the inflated header rather than the activity layout, and
     * sends their taps to onClick.
     */
    private void bindHeaderViews(View view) {

        levelImage = (ImageView) view.findViewById(R.id.level_img);
        authorText = (TextView) view.findViewById(R.id.square_newst_item_author);
        timeText = (TextView) view.findViewById(R.id.square_newst_item_time);
        contentText = (TextView) view.findViewById(R.id.square_newst_item_content);
        headerImage = (ImageView) view.findViewById(R.id.square_newst_item_headerimg);
        praiseCheck = (CheckedTextView)view.findViewById(R.id.square_hot_item_praise);
        shareCheck = (CheckedTextView)view.findViewById(R.id.square_detail_item_share);
        commentCheck = (CheckedTextView)view.findViewById(R.id.square_hot_item_comment);
        themeText = (TextView) view.findViewById(R.id.tv_square_detail_theme);

        collectIcon = (ImageView) view.findViewById(R.id.iv_square_detail_collect);
        contentImageLayout = (LinearLayout) view.findViewById(R.id.ll_square_detail_contentimg);
        praiseText = (TextView) view.findViewById(R.id.tv_square_detail_praise);

        praiseCheck.setOnClickListener(this);
        shareCheck.setOnClickListener(this);
        commentCheck.setOnClickListener(this);
        collectIcon.setOnClickListener(this);
        praiseText.setOnClickListener(this);
        headerImage.setOnClickListener(this);
    }
    void reload(){
        loadPage(true);
    }

    private void loadPage(boolean init) {
    }


    /**
     * Posts the typed comment. It needs a logged-in user, some text or at least one image, and a
     * network type other than 0. With images, PageUploadTask sends the text and images together.
     * Without images, the trimmed text must be at least 5 characters and is posted to the endpoint
     * chosen by commentType. Both paths call onCommentSuccess on success.
     */
    private void sendComment() {
        if (userId==0) {
            AppUtils.openActivity(mThis, LoginUI.class);
            return;
        }

        String commentText = inputEdit.getText().toString().trim();
        if (TextUtils.isEmpty(commentText)&&selectedImages.size()==0)
        {
            AppUtils.showToast(mThis,getString(R.string.square_comment_alert));
            return;
        }
        int networkType = AppUtils.getAppContext(mThis).getNetworkType();
        if (networkType == 0) {
            AppUtils.showToast(mThis,getString(R.string.no_net));
            return;
        }
        // This local reads the user id again from the app context and hides the field for the rest
        // of the method. The upload path below uses the field through this.userId.
        int userId = AppUtils.getAppContext(mThis).getUserId();
        // Paging is paused so that a load-more cannot run alongside the send; every outcome below
        // sets canLoadMore back to true.
        canLoadMore = false;
        if (selectedImages.size() > 0) {
            loadingDialog.show();
            final PageUploadTask uploadTask = new PageUploadTask(mThis);
            // city comes from loadLocation and is still null if that request has not answered yet.
            uploadTask.setUploadParams(this.userId, workId, commentText, selectedImages, city);
            uploadTask.setListener(new PageUploadTask.UploadListener() {
                @Override
                public void onFailed() {
                    dismissLoading();
                    AppUtils.showToast(SquareDetailNewActivity.this.mThis, "评论失败,请重试");
                    canLoadMore = true;
                }

                @Override
                public void onFinished() {
                    dismissLoading();
                    onCommentSuccess();
                }
            });
            uploadTask.startUpload();
        } else {
            // Example: "good" has 4 characters and is rejected here, while the same text with an
            // image attached never reaches this check.
            if (commentText.length()<5) {
                AppUtils.showToast(mThis,getString(R.string.square_comment_textlength));
                canLoadMore = true;
                return;
            }
            HttpRequest2 httpRequest = new HttpRequest2(mThis, null, new HttpRequest2.SuccessCallback()
            {
                @Override
                public void onSuccess(Object obj) {
                    canLoadMore = false;
                    onCommentSuccess();
                }
            });
            httpRequest.setErrorCallback(new HttpRequest2.ErrorCallback()
            {
                @Override
                public void onError(HttpResponse response) {
                    // Only the paging flag is restored on error; the typed text stays in the box
                    // so it can be sent again.
                    canLoadMore = true;
                }
            });
            // commentType starts as MODE_WORK, so the work endpoint with bid set to workId is what
            // this screen posts to.
            if(commentType == MODE_WORK){//作品
                httpRequest.setUrl(ApiUrls.COMMENT_WORK_URL);
                httpRequest.addParam("bid", workId);
            }else if(commentType == MODE_COMIC){//漫画
                httpRequest.setUrl(ApiUrls.COMMENT_COMIC_URL);
                httpRequest.addParam("cid", targetId);
                httpRequest.addParam("mid", targetId);
            }
            httpRequest.setPost(true);
            httpRequest.addParam("userid", userId);
            httpRequest.addParam("content", commentText);
            httpRequest.addParam("city",city);
            httpRequest.execute();
        }
    }

    /**
     * Shows a toast, clears the input, resets the cursor and reloads comments from the start. It
     * also raises the local comment count by one and sets dataChanged, then empties the chosen
     * images and closes all panels.
     */
    private void onCommentSuccess() {
        AppUtils.showToast(mThis, "评论成功");
        inputEdit.getText().clear();
        commentStart = 0;
        loadComments(true);
        if (workInfo != null) {
            workInfo.setComment_num(workInfo.getComment_num() + 1);
            // formatCount keeps the label short for large counts, for example 12345 is shown as
            // 1.2万.
            commentCheck.setText(formatCount(workInfo.getComment_num()));
            dataChanged = true;
        }
        if (selectedImages != null && selectedImages.size() > 0) {
            selectedImages.clear();
            imageAdapter.notifyDataSetChanged();
        }
        refreshImageCount();
        hideAllPanels();
    }

    /**
     * Closes the keyboard, the emoticon panel and the image strip. It runs on list scroll and
     * after a successful comment.
     */
    private void hideAllPanels() {
        hideInput();
        if (emoticonKeyboard.getVisibility() == View.VISIBLE) {
            emoticonKeyboard.setVisibility(View.GONE);
            emojiButton.setImageResource(R.drawable.icon_all_face);
        }
        if (commentImageLayout.getVisibility() == View.VISIBLE) {
            commentImageLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Creates the popup menu on first use and reuses it afterwards. Item 0 toggles the sort order.
     * Item 1 opens the report dialog, or the delete confirmation when the user owns the work. The
     * menu closes after either choice.
     */
    @OnClick(R.id.iv_square_detail_more)
    void more(){
        if (moreMenu == null) {
            moreMenu = new PopupMenu(ivMore,mThis,menuItems,null,new AdapterView.OnItemClickListener(){
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    if (position == 0) {
                        toggleCommentSort();
                    } else if (position == 1) {
                        if (!isOwner) {
                            showReportDialog();
                        } else {
                            confirmDeleteWork();
                        }
                    }
                    moreMenu.dismiss();
                }
            });
        }
        moreMenu.show();

    }

    /**
     * Flips the sort flag that is sent as sort=1 or 0, and relabels menu item 0 to offer the
     * opposite order. It then reloads from cursor 0, so the new order replaces the list instead of
     * being appended.
     */
    private void toggleCommentSort() {
        isCommentReversed = !isCommentReversed;
        if (moreMenu != null) {
            menuItems[0] = isCommentReversed ? "评论正序" : "评论倒序";
            moreMenu.setLabels(menuItems);
        }
        commentStart = 0;
        loadComments(false);
    }

    /**
     * Fetches the user's info only to keep the city that each comment carries. On failure, city
     * keeps its previous value.
     */
    protected void loadLocation()
    {
        new AuthorInfoTask(this,new AuthorInfoTask.ReplyTargetCallback() {
            @Override
            public void onLoaded(String uid, String name, String city, String headImg) {
                SquareDetailNewActivity.this.city = city;
            }

            @Override
            public void onFailed() {

            }
        }).execute();
    }

    /**
     * Adds the work to the user's collection or removes it, depending on collected. The body runs
     * only when checkNetworkAndTip returns false, and a logged-out user is sent to login instead.
     */
    void toggleCollect() {
        if (!appContext.checkNetworkAndTip()) {
            if (userId == 0) {
                AppUtils.openActivity(mThis, LoginUI.class);
            }else
            {
                // The icon stays disabled until the finish listener runs, so a second tap cannot
                // send a duplicate request while one is in flight.
                collectIcon.setEnabled(false);
                if (collected) {
                    HttpRequest2 httpRequest = new HttpRequest2(mThis,null,new HttpRequest2.SuccessCallback() {
                        @Override
                        public void onSuccess(Object obj) {
                            collected = false;
                            collectIcon.setImageResource(R.mipmap.icon_collect_no);
                            Toast.makeText(SquareDetailNewActivity.this, "您已取消收藏", Toast.LENGTH_SHORT).show();
                        }
                    });
                    httpRequest.setFinishListener(new HttpRequest2.OnFinishListener() {
                        @Override
                        public void onFinish() {
                            collectIcon.setEnabled(true);
                        }
                    });

                    httpRequest.setUrl(ApiUrls.CANCEL_COLLECT_URL);
                    httpRequest.setPost(true);
                    httpRequest.addParam("userid", userId);
                    // The cancel endpoint takes the ids as a JSON array string; collectId 57 is
                    // sent as [57].
                    JSONArray array = new JSONArray();
                    array.put(collectId);
                    httpRequest.addParam("id", array.toString());
                    httpRequest.addParam("type", 0);
                    httpRequest.execute();
                } else {
                    // Parsing into CollectResult gives the new collection id, which a later cancel
                    // needs.
                    HttpRequest2 httpRequest = new HttpRequest2(mThis,CollectResult.class,new HttpRequest2.SuccessCallback() {
                        @Override
                        public void onSuccess(Object data) {
                            // A null body still marks the work as collected but leaves the old
                            // collectId in place.
                            if (data != null) {
                                CollectResult result = (CollectResult)data;
                                collectId = result.cid;
                            }
                            collected = true;
                            collectIcon.setImageResource(R.mipmap.icon_collect);
                            Toast.makeText(SquareDetailNewActivity.this, "已收藏至书架中", Toast.LENGTH_SHORT).show();
                        }
                    });
                    httpRequest.setFinishListener(new HttpRequest2.OnFinishListener() {
                        @Override
                        public void onFinish() {
                            collectIcon.setEnabled(true);
                        }
                    });

                    httpRequest.setUrl(ApiUrls.COLLECT_URL);
                    httpRequest.setPost(true);
                    httpRequest.addParam("userid", userId);
                    httpRequest.addParam("works_id",workId);
                    httpRequest.execute();
                }

            }
        }

    }

    @Override
    public void onDelete(View view, int position) {
        // The main list and its adapter are passed, so the removal in deleteComment updates what
        // the list shows.
        deleteComment(comments, position, commentAdapter, 2);
    }
    /**
     * page == 1 also removes the comment from the main list by id. onDelete passes 2, so for the
     * main list only the removal below happens.
     */
    private void deleteComment(final List<SquareComment.SquareCommentInfo> comments,final int position, final SquareCommentAdapter adapter,final int page){
        // The comment is taken from the list before the request, so the success callback removes
        // this same object even if the list changed in the meantime.
        final SquareComment.SquareCommentInfo comment = comments.get(position);
        HttpRequest2 httpRequest = new HttpRequest2(mThis,null,new HttpRequest2.SuccessCallback() {

            @Override
            public void onSuccess(Object obj) {
                AppUtils.showToast(mThis, "删除成功");
                // The comment captured when the request was made is removed by reference.
                comments.remove(comment);
                adapter.notifyDataSetChanged();
                if (page == 1) {
                    removeCommentById(comment.id);
                }

                // The local comment count drops by one and dataChanged is set, so the caller
                // receives the new count on leaving.
                if (workInfo != null) {
                    workInfo.setComment_num(workInfo.getComment_num() - 1);
                    commentCheck.setText(formatCount(workInfo.getComment_num()));
                    dataChanged = true;
                }
            }
        });
        httpRequest.setUrl(ApiUrls.DELETE_COMMENT_URL);
        httpRequest.setPost(true);
        httpRequest.addParam("commentid", comment.id);
        httpRequest.addParam("userid",userId);
        httpRequest.execute();
    }

    /**
     * Removes the first comment whose id matches and refreshes the adapter. Nothing changes when
     * no comment has that id.
     */
    private void removeCommentById(int id) {
        SquareComment.SquareCommentInfo target = null;
        for (Iterator<SquareComment.SquareCommentInfo> it = comments.iterator(); it.hasNext();) {
            SquareComment.SquareCommentInfo comment = it.next();
            if (comment.id == id) {
                target = comment;
                break;
            }
        }
        if (target != null) {
            comments.remove(target);
            commentAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onReport(View view, int position) {

    }

    @Override
    public void onReply(View view, int position) {

    }

    private void recordView(int targetId2) {
        int userId = AppUtils.getAppContext(mThis).getUserId();
        HttpRequest2 request = new HttpRequest2(mThis,null,new HttpRequest2.SuccessCallback() {
            @Override
            public void onSuccess(Object obj) {
            }
        });
        request.setUrl(ApiUrls.VIEW_COMMENT_URL);
        request.addParam("userid", userId);
        request.addParam("type", 0);
        request.addParam("commentid", 0);
        request.execute();
    }

    @Override
    protected void onResume() {
        super.onResume();
        appContext = AppUtils.getAppContext(mThis);
        // The user id is read again on each resume, so a login done on another screen applies to
        // later requests here.
        userId = appContext.getUserId();
    }

    @OnClick(R.id.back_layout)
    void onBack(){
        // The result has to be set before finishing, otherwise the caller never receives the
        // changed counts.
        setResultData();
        ActivityStack.getInstance().finishActivity(SquareDetailNewActivity.class);
    }

    /**
     * Requests one page of comments starting at commentStart. The page is filtered to the author
     * when authorOnly is set and ordered by isCommentReversed. The reset argument is not read;
     * callers reset commentStart themselves to start over.
     */
    private void loadComments(final boolean reset) {

        HttpRequest2 httpRequest = new HttpRequest2(mThis,SquareComment.class,new HttpRequest2.SuccessCallback() {
            @Override
            public void onSuccess(Object data) {

                if (data != null) {
                    SquareComment commentList = (SquareComment) data;
                    if (commentList.data != null && commentList.data.size() > 0) {
                        // At cursor 0 the new page replaces the list. Example: start 0 with a
                        // response whose end is 20 shows the first page, and the next load-more
                        // sends start=20 and appends.
                        if (commentStart == 0) {
                            comments.clear();
                        }
                        comments.addAll(commentList.data);
                        commentAdapter.notifyDataSetChanged();
                        commentStart = commentList.end;
                    } else if (commentStart == 0) {
                        comments.clear();
                        commentAdapter.notifyDataSetChanged();
                    }
                } else if (commentStart == 0) {
                    comments.clear();
                    commentAdapter.notifyDataSetChanged();
                }
                canLoadMore = true;
            }
        });
        // Runs however the request ends: it hides the load-more footer, re-enables the author
        // checkbox that onSelectOwner disabled, and reopens paging.
        httpRequest.setFinishListener(new HttpRequest2.OnFinishListener() {
            @Override
            public void onFinish() {
                rvContent.hideFooterView();
                cbOwner.setEnabled(true);
                canLoadMore = true;
            }
        });
        httpRequest.setErrorCallback(new HttpRequest2.ErrorCallback() {
            @Override
            public void onError(HttpResponse response) {
                canLoadMore = true;
            }
        });
        httpRequest.setUrl(ApiUrls.COMMENT_LIST_URL);
        httpRequest.addParam("bid", workId);
        httpRequest.addParam("start", commentStart);
        httpRequest.addParam("type", 0);
        httpRequest.addParam("commentid", 0);
        httpRequest.addParam("userid", userId);
        // Each reload sends the current filter and sort, so toggling either one and resetting the
        // cursor is enough to refresh the list.
        httpRequest.addParam("author",authorOnly ? 1 : 0);
        httpRequest.addParam("sort",isCommentReversed ? 1 : 0);
        httpRequest.execute();
    }

    /** 进入大图模式 */
    private void openBigImage(int imagePosition) {
        // Opens the picture viewer at the tapped index with the full picture list, the author name
        // as title, the work info and the CDN prefix.
        Intent intent = new Intent(this,SquareBigImageActivity.class);
        intent.putExtra("workpiclist",workPics);
        intent.putExtra("title", authorText.getText().toString());
        intent.putExtra("position",imagePosition);
        intent.putExtra("workinfo",workInfo);
        intent.putExtra("cdn",cdnUrl);
        startActivity(intent);
    }

    @OnCheckedChanged(R.id.cb_select_owner)
    void onSelectOwner() {
        authorOnly = cbOwner.isChecked();
        cbOwner.setEnabled(false);
        commentStart = 0;
        loadComments(false);
    }

    /**
     * Loads the work and fills the header: text, time, counts, avatar, level, pictures, praisers,
     * and the collect and praise states. Its onFinished counts the load, which can close the
     * loading dialog.
     */
    private void loadWorkDetail() {
        WorkDetailLoader detailLoader = new WorkDetailLoader(this,userId,workId);
        detailLoader.setPageName(mPageName);
        detailLoader.setCallback(new RequestTask.ResultCallback2() {
            @Override
            public void onResult(Object result, Map<String, Object> params, Map<String, File> files) {
                if (result != null) {
                    int levelId = 0;
                    try {
                        // The level id is read on its own from work_info.user_lv_title.exp_lv_id.
                        // It stays 0 when any key is missing or the JSON cannot be parsed.
                        JSONObject json = new JSONObject(result.toString());
                        if (json.has("work_info")) {
                            JSONObject busJson = json.getJSONObject("work_info");
                            if (busJson.has("user_lv_title")) {
                                JSONObject picItem = busJson.getJSONObject("user_lv_title");
                                if (picItem.has("exp_lv_id")) {
                                    levelId = picItem.getInt("exp_lv_id");
                                }
                            }
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    Gson gson = new Gson();
                    // Gson then maps the whole response into SquareDetialInfo for every other
                    // field.
                    SquareDetialInfo w = gson.fromJson(result.toString(), new TypeToken<SquareDetialInfo>() {}.getType());//将返回数据转换为bean
                    themeText.setText(w.getTheme());
                    workInfo = w.getWork_info();
                    if (workInfo != null) {
                        authorText.setText(workInfo.getAuthor());
                        authorHead = workInfo.getHead();
                        String timeDesc = CartoonHelper.formatTimestamp(workInfo.getTime(),true);
                        timeText.setText(timeDesc);
                        if (!TextUtils.isEmpty(workInfo.getContent())) {
                            contentText.setVisibility(View.VISIBLE);
                            contentText.setText(workInfo.getContent());
                        }
                        // Ownership decides the second menu item: delete for the work's author,
                        // report for everyone else.
                        if (workInfo.getUserid() != userId) {
                            isOwner = false;
                            menuItems[1] = "举报";
                        } else {
                            isOwner = true;
                            menuItems[1] = "删除";
                        }
                        commentCheck.setText(formatCount(workInfo.getComment_num()));
                        shareCheck.setText(formatCount(workInfo.getShare_count()));
                        praiseCheck.setText(formatCount(workInfo.getPraise()));
                        authorId = workInfo.getUserid();
                        if (authorHead != null) {
                            headerImage.setImageURI(Uri.parse(authorHead));
                        }
                        levelImage.setImageResource(workInfo.getVIP(levelId));
                    }

                    // cdnUrl must be set before showWorkPics is called, because that method puts
                    // it in front of every thumb path.
                    ServerList srcList = w.getSrc_server_list();
                    if (srcList != null) {
                        cdnUrl = srcList.getCdn() == null ? "" : srcList.getCdn();
                    }
                    // A collected value of 0 means not collected; any other value is also the
                    // collection id used to cancel later.
                    if (w.getCollected() == 0) {
                        collected = false;
                        collectIcon.setImageResource(R.mipmap.icon_collect_no);
                    } else {
                        collected = true;
                        collectIcon.setImageResource(R.mipmap.icon_collect);
                        collectId = w.getCollected();
                    }
                    // A non-zero tagHit from the server blocks further tag votes on this visit.
                    tagHit = w.getTaghit();
                    workPics = w.getWork_pic();
                    showWorkPics();
                    praises = w.getWork_praise();
                    showPraisers();
                    if (w.getPraised() == 0) {
                        //未点赞
                        praiseCheck.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.mipmap.icon_square_favor), null, null, null);
                        praised = 0;
                    } else {
                        praised = 1;
                        praiseCheck.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.icon_square_normal_praise), null, null, null);
                    }

                }
            }

            @Override
            public void onResponse(RequestError requestError, Map<String, Object> params, Map<String, File> files) {

            }

            @Override
            public void onError(ApiException e, Map<String, Object> params, Map<String, File> files) {

            }

            @Override
            public void onFinished() {
                loadCount++;
                dismissLoadingIfDone();
            }
        });
        detailLoader.execute();
    }
    /** 显示点赞记录列表 */
    private void showPraisers() {
        if(praises == null || praises.size() == 0) return;
        praiseText.setVisibility(View.VISIBLE);
        int length = Math.min(3, praises.size());
        StringBuffer stringBuffer = new StringBuffer();
        for(int i = 0; i < length; i++) {
            if(i != 0){
                stringBuffer.append("，");
            }
            stringBuffer.append(praises.get(i).getNickname());
        }
        StringBuffer praiseMinute = stringBuffer.append(getResources().getString(R.string.square_praised));
        praiseText.setText(praiseMinute.toString());
    }

    /**
     * Rebuilds one full-width picture view per work picture, each with a top margin and a
     * placeholder. Tapping a picture opens the viewer at that picture's index.
     */
    private void showWorkPics() {
        if (workPics == null || workPics.size() == 0) return;
        contentImageLayout.removeAllViews();
        for (int i = 0; i < workPics.size(); i++) {
            WorkPic pic = workPics.get(i);
            final int index = i;
            SimpleDraweeView picItem = new SimpleDraweeView(mThis);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
            params.setMargins(0,(int)getResources().getDimension(R.dimen.space_9),0,0);
            picItem.setLayoutParams(params);
            picItem.getHierarchy().setPlaceholderImage(R.drawable.icon_cover);
            // The ratio is width over height, so an 800x600 picture gets about 1.33. A height of 0
            // falls back to 0.5 to avoid dividing by zero.
            picItem.setAspectRatio(pic.getH() == 0 ? 0.5f : (float)pic.getW() / pic.getH());
            picItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openBigImage(index);
                }
            });
            contentImageLayout.addView(picItem);
            picItem.setImageURI(Uri.parse(cdnUrl + pic.getThumb()));
        }
    }

    /**
     * 格式化数字，超过9999时以"万"为单位并保留一位小数
     *
     * @param count 原始数量
     * @return 格式化后的字符串
     */
    private String formatCount(int count) {
        String countStr;
        if (count > 9999) {
            // The BigDecimal is built from the float's printed form, so rounding works on the
            // shown digits. For example 12345 gives 1.2345, which becomes 1.2万. 15550 gives 1.555,
            // which becomes 1.6万, and 10000 is shown as 1.0万.
            float result = count / 10000f;
            countStr = String.valueOf(result);
            BigDecimal b = new BigDecimal(countStr);
            //格式化小数
            float rounded = b.setScale(1, BigDecimal.ROUND_HALF_UP).floatValue();
            countStr = String.valueOf(rounded) + "万";
        } else  {
            countStr = String.valueOf(count);
        }
        return countStr;
    }

    private void dismissLoadingIfDone() {
        // Only the detail loader increments loadCount, so the dialog closes as soon as that one
        // load has finished.
        if (loadCount >= 1) {
            dismissLoading();
            loadCount = 0;
        }
    }
    private void dismissLoading() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }
    /**
     * Logged-out users are sent to login. Otherwise, picking an option sends a report whose reason
     * is that option's index in report_comment.
     */
    private void showReportDialog() {
        if(userId == 0){
            AppUtils.openActivity(mThis, LoginUI.class);
        }else {
            PromptSelectTextDialog promptSelectDialog = new PromptSelectTextDialog(this, -1, reportOptions, new PromptSelectTextDialog.OnPromptSelectDialogListener() {

                @Override
                public void back() {
                }

                @Override
                public void autoChangeSelected(int position) {
                    ReportWork report = new ReportWork(SquareDetailNewActivity.this, userId, workId, position);
                    report.setPageName(mPageName);
                    report.execute();
                }
            });
            promptSelectDialog.setTitleTxt(R.string.report_title);
            promptSelectDialog.show();
        }
    }

    @Override
    public void onClick(View v) {
        int i = v.getId();
        if (i == R.id.btn_send) {
            // Example: taps at 0 and 800 ms send only once. A tap at 1200 ms is more than 1000 ms
            // after the last accepted tap and sends again.
            long currentTime = Calendar.getInstance().getTimeInMillis();
            if (currentTime - lastClickTime > 1000) {
                lastClickTime = currentTime;
                sendComment();
            }
        } else if (i == R.id.editText) {
            // Tapping the text box while the emoticon panel is open swaps the panel for the
            // keyboard.
            hideEmoticonPanel(true);

        } else if(i == R.id.iv_emoji){
            toggleEmoticonPanel();
            if (commentImageLayout.getVisibility() == View.VISIBLE) {
                commentImageLayout.setVisibility(View.GONE);
            }

        } else if (i == R.id.square_hot_item_comment) {
            // The comment count in the header moves focus to the input and toggles the soft
            // keyboard.
            inputEdit.setFocusable(true);
            inputEdit.requestFocus();
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.toggleSoftInput(0,
                    InputMethodManager.HIDE_NOT_ALWAYS);


        } else if (i == R.id.square_hot_item_praise) {
            praiseWork();

        } else if (i == R.id.square_newst_item_headerimg) {
            // Until the detail response has arrived there is no owner id, so the avatar tap does
            // nothing.
            if (workInfo != null) {
                Intent personIntent = new Intent(this,PersonalNewHomeActivity.class);
                personIntent.putExtra("targetid",workInfo.getUserid());
                AppUtils.openActivityWithIntent(this, PersonalNewHomeActivity.class, personIntent);
            }

        } else if (i == R.id.iv_square_detail_collect) {
            toggleCollect();

        } else if (i == R.id.tv_square_detail_praise) {
            openPraiseList();

        } else if (i == R.id.square_detail_item_share) {
            shareWork(this.workInfo);

        } else if (i == R.id.image_add) {
            // Adding images needs a login and a true result from checkVipForComment. The keyboard
            // and emoticon panel are closed first, so the image strip is the only panel that
            // toggles.
            if (!appContext.isUserLogged()) {
                Intent loginIntent = new Intent(this, LoginUI.class);
                startActivity(loginIntent);
                return;
            }
            boolean result = AppUtils.getAppContext(mThis).checkVipForComment();
            if (result) {
                hideKeyboard();
                emojiButton.setImageResource(R.drawable.icon_all_face);
                if (emoticonKeyboard.getVisibility() == View.VISIBLE) {
                    emoticonKeyboard.setVisibility(View.GONE);
                }
                if (commentImageLayout.getVisibility() == View.GONE) {
                    commentImageLayout.setVisibility(View.VISIBLE);
                } else {
                    commentImageLayout.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Opens the multi-image selector with the current selection preloaded and a limit of nine.
     * onActivityResult replaces selectedImages with what comes back.
     */
    private void pickImages() {
        Intent intent = new Intent(mThis, MultiImageSelectorActivity.class);
        intent.putExtra("show_camera", true);
        intent.putExtra("max_select_count", MAX_IMAGE_COUNT);
        intent.putExtra("select_count_mode", 1);
        intent.putStringArrayListExtra("default_list", selectedImages);
        startActivityForResult(intent, REQUEST_SELECT_IMAGE);
    }

    private void openPraiseList() {
        Intent intent = new Intent(mThis, AllPraiseActivity.class);
        intent.putExtra("works_id", workId);
        startActivity(intent);
    }


    /**
     * Asks for confirmation before deleting the work. On success it broadcasts the deleted id
     * under EXTRA_DEL_WORK_ID with the square action, then finishes without setting a result.
     * Cancel only closes the dialog.
     */
    private void confirmDeleteWork() {
        PromptDialog promptDialog = new PromptDialog(this, true);
        Resources resources = getResources();
        promptDialog.setPromptText(resources.getString(R.string.delete));
        promptDialog.setConfirmText(resources.getString(R.string.yes));
        promptDialog.setCancelText(resources.getString(R.string.no));
        promptDialog.setOnPromptListener(new PromptDialog.OnPromptListener() {

            @Override
            public void createDialog(PromptDialog dialog) {

            }

            @Override
            public void confirm(final PromptDialog dialog) {
                DeleteWork deleteTask = new DeleteWork(SquareDetailNewActivity.this, userId, workId);
                deleteTask.setPageName(mPageName);
                deleteTask.setCallback(new RequestTask.ResultCallback2() {
                    @Override
                    public void onResult(Object result, Map<String, Object> params, Map<String, File> files) {
                        dialog.dismiss();

                        Intent intent = new Intent();
                        intent.putExtra(EXTRA_DEL_WORK_ID, workId);
                        intent.setAction("cn.qualelor.cartoon.square");
                        SquareDetailNewActivity.this.sendBroadcast(intent);

                        finish();
                    }

                    @Override
                    public void onResponse(RequestError requestError, Map<String, Object> params, Map<String, File> files) {

                    }

                    @Override
                    public void onError(ApiException e, Map<String, Object> params, Map<String, File> files) {

                    }

                    @Override
                    public void onFinished() {

                    }
                });
                deleteTask.execute();
            }

            @Override
            public void cancel(PromptDialog dialog) {
                dialog.dismiss();
            }

            @Override
            public void dismiss(PromptDialog dialog) {

            }
        });
        promptDialog.show();
    }

    /**
     * A praise cannot be undone here: a second tap only shows a toast, and logged-out users are
     * sent to login. The button stays disabled during the request and is enabled again on result,
     * response or error.
     */
    private void praiseWork() {
        if (praised == 1) {
            Toast.makeText(mThis, "您已点过赞了", Toast.LENGTH_SHORT).show();

        }else if (userId == 0) {
            AppUtils.openActivity(mThis, LoginUI.class);
        }else{
            praiseCheck.setEnabled(false);
            PraiseWork praiseTask = new PraiseWork(this, userId, workId);
            praiseTask.setPageName(mPageName);
            praiseTask.setCallback(new RequestTask.ResultCallback2() {
                @Override
                public void onResult(Object result, Map<String, Object> params, Map<String, File> files) {

                    praiseCheck.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.icon_square_normal_praise), null, null, null);
                    // Scales the button to 1.5 times its size about its centre over 300 ms; with
                    // fillAfter false it returns to normal size afterwards.
                    ScaleAnimation scaleAnimation = new ScaleAnimation(1.0f, 1.5f, 1.0f, 1.5f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                    scaleAnimation.setDuration(300);
                    scaleAnimation.setFillAfter(false);
                    praiseCheck.startAnimation(scaleAnimation);
                    // The count is raised locally rather than reloaded, and dataChanged carries
                    // the new value back to the caller.
                    if (workInfo != null) {
                        workInfo.setPraise(workInfo.getPraise() + 1);
                        praiseCheck.setText(formatCount(workInfo.getPraise()));
                        dataChanged = true;
                    }

                    praiseCheck.setEnabled(true);
                    praised = 1;
                    praiseResult = 1;
                    ApiResponse response = (ApiResponse) result;
                    // A level-up returned with the praise opens the level dialog and stores the
                    // new level in the app context.
                    if (response != null && response.getLevelInfo() != null) {
                        AppUtils.showLevelDialog(response.getLevelInfo(), 0, SquareDetailNewActivity.this);
                        appContext.updateVipLevel(response.getLevelInfo().getExp_lv_id());
                    }

                }

                @Override
                public void onResponse(RequestError requestError, Map<String, Object> params, Map<String, File> files) {
                    praiseCheck.setEnabled(true);
                }

                @Override
                public void onError(ApiException e, Map<String, Object> params, Map<String, File> files) {
                    praiseCheck.setEnabled(true);
                }

                @Override
                public void onFinished() {

                }
            });
            praiseTask.execute();
        }
    }
    /** 新增标签 */
    private void addTagView(final String tagId,final String tagName) {
        if (tagFlow.getChildCount() < 10) {
            View flag = LayoutInflater.from(this).inflate(R.layout.item_square_flag, null);
            final TextView tagText = (TextView) flag.findViewById(R.id.tv_flag);
            LinearLayout tagLayout = (LinearLayout) flag.findViewById(R.id.ll_flag);
            final TextView hitText = (TextView) flag.findViewById(R.id.tv_praisecount);
            ImageButton deleteButton = (ImageButton) flag.findViewById(R.id.ibtn_flagdel);
            deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    confirmDeleteTag(tagFlow.getChildCount() - 2, tagInput.getText().toString(), Integer.parseInt(tagId));
                }
            });
            tagText.setText(tagInput.getText().toString());
            hitText.setText("(0)");
            tagLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (tagDeleteMode) {
                        confirmDeleteTag(tagFlow.getChildCount() - 2, tagInput.getText().toString(), Integer.parseInt(tagId));
                    } else if (tagHit == 0) {
                        submitTag(tagText, hitText, tagId, tagName);
                        // tagHit is set when the vote is sent, not when it succeeds, so a failed
                        // vote still blocks further votes.
                        tagHit = 1;
                    }
                }
            });
            if (tagFlow.getChildCount() != 0) {
                tagFlow.addView(flag, tagFlow.getChildCount() - 1);
            } else {
                tagFlow.addView(flag);
            }
        }
    }

    /**
     * Sends a vote for the tag on this work. On success the chip shows the tag name and a count of
     * 1.
     */
    private void submitTag(final TextView tagText,final TextView hitText,final String tagId,final String tagName) {
        AddTag addTag = new AddTag(this, userId, workId, Integer.parseInt(tagId));
        addTag.setPageName(mPageName);
        addTag.setCallback(new RequestTask.ResultCallback2() {
            @Override
            public void onResult(Object result, Map<String, Object> params, Map<String, File> files) {
                tagText.setText(tagName);
                hitText.setText("(1)");
            }

            @Override
            public void onResponse(RequestError requestError, Map<String, Object> params, Map<String, File> files) {

            }

            @Override
            public void onError(ApiException e, Map<String, Object> params, Map<String, File> files) {

            }

            @Override
            public void onFinished() {

            }
        });
        addTag.execute();
    }

    /**
     * Rebuilds the chips from tags. When there are no tags it adds only the add button; otherwise
     * it adds the button after the chips when there are fewer than nine. A chip tap sends a
     * logged-out user to login, asks to delete the tag in delete mode, and otherwise votes once
     * while tagHit is 0.
     */
    public void refreshTags() {
        tagFlow.removeChild();
        if(tags == null || tags.size() == 0){
            addTagAddButton(true);
        }else {
            for(int i = 0 ; i < tags.size() ; i++){
                View flag = LayoutInflater.from(this).inflate(R.layout.item_square_flag, null);
                final TextView tagText = (TextView) flag.findViewById(R.id.tv_flag);
                LinearLayout tagLayout = (LinearLayout) flag.findViewById(R.id.ll_flag);
                final TextView hitText = (TextView) flag.findViewById(R.id.tv_praisecount);
                tagText.setText(tags.get(i).getTag_name());
                hitText.setText("("+tags.get(i).getCount()+")");
                ImageButton deleteButton = (ImageButton) flag.findViewById(R.id.ibtn_flagdel);
                // index is copied into a final local so that each listener keeps the position of
                // its own tag.
                final int index = i;
                tagLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (userId == 0) {
                            AppUtils.openActivity(mThis, LoginUI.class);
                        } else if (tagDeleteMode) {
                            confirmDeleteTag(index, tags.get(index).getTag_name(), tags.get(index).getId());
                        } else if (tagHit == 0) {
                            AddTag addTag = new AddTag(SquareDetailNewActivity.this, userId, workId, tags.get(index).getId());
                            addTag.setPageName(mPageName);
                            addTag.setCallback(new RequestTask.ResultCallback2() {
                                @Override
                                public void onResult(Object result, Map<String, Object> params, Map<String, File> files) {
                                    // The shown count is the loaded count plus one; tags itself is
                                    // not changed, so the new value exists only on screen.
                                    int count = tags.get(index).getCount() + 1;
                                    tagText.setText(tags.get(index).getTag_name());
                                    hitText.setText("(" + count + ")");
                                    tagHit = 1;
                                }

                                @Override
                                public void onResponse(RequestError requestError, Map<String, Object> params, Map<String, File> files) {

                                }

                                @Override
                                public void onError(ApiException e, Map<String, Object> params, Map<String, File> files) {

                                }

                                @Override
                                public void onFinished() {

                                }
                            });
                            addTag.execute();
                        }
                    }
                });
                deleteButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        confirmDeleteTag(index, tags.get(index).getTag_name(), tags.get(index).getId());
                    }
                });
                tagFlow.addView(flag);
            }
            // With nine or more tags the add button is left out, so delete mode has no add-button
            // child to skip.
            if(tags.size() < 9 ){
                addTagAddButton(false);
            }
        }
    }

    /**
     * Reuses one PromptDialog and replaces its text and listener on each call. On success it
     * removes the child at position, shows the add button again, enables tag input and lets the
     * user vote again.
     */
    private void confirmDeleteTag(final int position,String name,final int id) {
        if (promptDialog == null) {
            promptDialog = new PromptDialog(this, true);
        }
        Resources resources = getResources();
        promptDialog.setPromptText("是否删除" + name + "标签?");
        promptDialog.setConfirmText(resources.getString(R.string.yes));
        promptDialog.setCancelText(resources.getString(R.string.no));
        promptDialog.setOnPromptListener(new PromptDialog.OnPromptListener() {

            @Override
            public void createDialog(PromptDialog dialog) {

            }

            @Override
            public void confirm(final PromptDialog dialog) {
                DeleteTag deleteTag = new DeleteTag(SquareDetailNewActivity.this, userId, id);
                deleteTag.setPageName(mPageName);
                deleteTag.setCallback(new RequestTask.ResultCallback2() {
                    @Override
                    public void onResult(Object result, Map<String, Object> params, Map<String, File> files) {
                        dialog.dismiss();
                        tagFlow.removeViewAt(position);
                        addTagView.findViewById(R.id.ibtn_addflag).setVisibility(View.VISIBLE);
                        tagAddDisabled = false;
                        tagConfirmButton.setEnabled(true);
                        tagHit = 0;
                    }

                    @Override
                    public void onResponse(RequestError requestError, Map<String, Object> params, Map<String, File> files) {

                    }

                    @Override
                    public void onError(ApiException e, Map<String, Object> params, Map<String, File> files) {

                    }

                    @Override
                    public void onFinished() {

                    }
                });
                deleteTag.execute();
            }

            @Override
            public void cancel(PromptDialog dialog) {
                dialog.dismiss();
            }

            @Override
            public void dismiss(PromptDialog dialog) {

            }
        });
        promptDialog.show();
    }

    /**
     * Appends the shared add and delete button view, inflating it once. The add button shows or
     * hides the tag input row. The delete button flips delete mode and shows or hides every chip's
     * delete icon, skipping the last child, which is this button view.
     */
    private void addTagAddButton(boolean first) {
        if (addTagView == null) {
            addTagView = LayoutInflater.from(this).inflate(R.layout.item_square_add, null);
        }
        ImageButton addButton = (ImageButton) addTagView.findViewById(R.id.ibtn_addflag);
        ImageButton delButton = (ImageButton) addTagView.findViewById(R.id.ibtn_delflag);
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (tagInputLayout.getVisibility() == View.GONE) {
                    tagInputLayout.setVisibility(View.VISIBLE);
                } else {
                    tagInputLayout.setVisibility(View.GONE);
                }
            }
        });
        delButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (tagDeleteMode) {
                    tagDeleteMode = false;
                    for (int i = 0; i < tagFlow.getChildCount() - 1; i++) {
                        tagFlow.getChildAt(i).findViewById(R.id.ibtn_flagdel).setVisibility(View.GONE);
                    }
                } else {
                    tagDeleteMode = true;
                    for (int i = 0; i < tagFlow.getChildCount() - 1; i++) {
                        tagFlow.getChildAt(i).findViewById(R.id.ibtn_flagdel).setVisibility(View.VISIBLE);
                    }
                }
            }
        });
        // Only the owner sees the delete button, and the add button is hidden while tagAddDisabled
        // is set.
        boolean delVisible = isOwner;
        boolean addVisible = !tagAddDisabled;
        if (!delVisible) {
            delButton.setVisibility(View.GONE);
        }
        if (!addVisible) {
            addButton.setVisibility(View.GONE);
        }
        tagFlow.addView(addTagView);
    }

    /**
     * Drop-down list anchored to a view. It is a quarter of the display width, uses a transparent
     * background so the layout draws its own, and closes when touched outside.
     */
    class PopupMenu {

        private View anchorView;

        private Context context;

        private String[] labels;

        private int[] icons;

        private ListView menuList;

        private TextIconAdapter menuAdapter;

        private PopupWindow popupWindow;

        public PopupMenu(View anchor,Context context,String[] labels,int[] icons,AdapterView.OnItemClickListener listener){
            anchorView = anchor;
            this.context = context;
            View container = AppUtils.getInflater(this.context).inflate(R.layout.pop_menu_dialog, null);
            menuList = (ListView)container.findViewById(R.id.lv_dialog);
            menuAdapter = new TextIconAdapter(this.context,R.layout.pop_menu_list_text,R.id.tv_text,R.id.tv_img,labels,icons);
            menuList.setAdapter(menuAdapter);
            int width = AppUtils.getDisplay(this.context).getWidth() / 4;
            popupWindow = new PopupWindow(container, width, LinearLayout.LayoutParams.WRAP_CONTENT);
            popupWindow.setOutsideTouchable(true);
            popupWindow.setFocusable(true);
            popupWindow.setAnimationStyle(R.style.GreenDroid_Animation_PopDown_Right);
            popupWindow.setBackgroundDrawable(new ColorDrawable(0));
            popupWindow.showAsDropDown(anchor, 0, 0);
            if(listener != null){
                menuList.setOnItemClickListener(listener);
            }
        }
        /**
         * Replaces the adapter's texts and redraws; used when the sort label flips.
         */
        public void setLabels(String[] labels){
            menuAdapter.setTexts(labels);
            menuAdapter.notifyDataSetChanged();
        }
        public void show(){
            popupWindow.showAsDropDown(anchorView, 0, 0);
        }
        public void dismiss(){
            popupWindow.dismiss();
        }
    }


    /**
     * Builds the share content again for each share but creates the dialog and its listener only
     * once. A successful share reports the platform name to the server.
     */
    private void shareWork(SquareNewstInfo workInfo) {


        ShareContent content = ShareContentFactory.create(workInfo, this, cdnUrl);
        if (shareDialog == null) {
            shareDialog = new ShareDialog(this,new ShareAction(this));
            shareDialog.setOnShareListener(new UMShareListener() {
                @Override
                public void onStart(SHARE_MEDIA share_media) {

                }

                @Override
                public void onResult(SHARE_MEDIA share_media) {
                    AppUtils.showToast(SquareDetailNewActivity.this, "分享成功");
                    reportShare(share_media.toString());
                }

                @Override
                public void onError(SHARE_MEDIA share_media, Throwable throwable) {
                    Log.e("error",String.valueOf(throwable.getMessage()));
                    AppUtils.showToast(SquareDetailNewActivity.this, "分享失败");
                }

                @Override
                public void onCancel(SHARE_MEDIA share_media) {
                    AppUtils.showToast(SquareDetailNewActivity.this, "取消分享");
                }
            });
        }
        shareDialog.setUmengContent(content);
        shareDialog.show();

    }

    /**
     * Raises the local share count and sets dataChanged before the request is sent, so the shown
     * count goes up whatever the server answers.
     */
    private void reportShare(String platform) {
        if (workInfo != null) {
            workInfo.setShare_count(workInfo.getShare_count() + 1);
            shareCheck.setText(formatCount(workInfo.getShare_count()));
            dataChanged = true;
        }

        HttpRequest2 request = new HttpRequest2(mThis,null, new HttpRequest2.SuccessCallback() {
            @Override
            public void onSuccess(Object obj) {
            }
        });
        request.setUrl(ApiUrls.SHARE_WORK_URL);
        request.setPost(true);
        request.addParam("userid", userId);
        request.addParam("works_id", workId);
        request.addParam("platform", platform);
        request.execute();

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result is passed to UMShareAPI first so that share callbacks fire, even for
        // results this screen does not handle.
        UMShareAPI.get( this ).onActivityResult( requestCode, resultCode, data);
        if(resultCode == RESULT_OK){
            switch (requestCode) {
                case REQUEST_SELECT_IMAGE:
                    ArrayList<String> selectedImageList = data
                            .getStringArrayListExtra("select_result");
                    // The picker returns the full selection, so the list is replaced rather than
                    // added to; items the user unticked drop out.
                    selectedImages.clear();
                    selectedImages.addAll(selectedImageList);
                    imageAdapter.notifyDataSetChanged();
                    refreshImageCount();
                    break;
                case REQUEST_COMMENT_DETAIL:
                    // Back from comment details the list is reloaded from the start, since that
                    // screen may have changed replies or counts.
                    commentStart = 0;
                    loadComments(false);
                    break;
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first closes an open emoticon panel or image strip and consumes the key. Only when
        // neither is open does it set the result and finish.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            //退出时判断表情面板是否展开，回退操作让表情面板隐藏，输入面板显示
            if(hidePanelsIfShown()){
                return true;
            }
            setResultData();
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Returns true when at least one panel was open and has been hidden.
     */
    private boolean hidePanelsIfShown() {
        boolean result = false;
        if (emoticonKeyboard.getVisibility() == View.VISIBLE) {
            emoticonKeyboard.setVisibility(View.GONE);
            emojiButton.setImageResource(R.drawable.icon_all_face);
            result = true;
        }
        if(commentImageLayout.getVisibility() == View.VISIBLE){
            commentImageLayout.setVisibility(View.GONE);
            result = true;
        }
        return result;
    }

    /**
     * Sets RESULT_OK only after a count has changed here. Without workInfo, the result carries no
     * extras.
     */
    public void setResultData() {
        if (dataChanged) {
            Intent intentBack = new Intent();
            if (workInfo != null) {
                intentBack.putExtra(EXTRA_COMMENT_COUNT, workInfo.getComment_num());
                intentBack.putExtra(EXTRA_SHARE_COUNT, workInfo.getShare_count());
                intentBack.putExtra(EXTRA_FAVOR_COUNT, workInfo.getPraise());
            }
            setResult(RESULT_OK, intentBack);
        }
    }


    @Override
    protected void onDestroy() {
        // A dialog still showing when the activity is destroyed is closed first, which avoids
        // Android reporting a leaked window.
        if (loadingDialog != null) {
            if (loadingDialog.isShowing()) {
                loadingDialog.dismiss();
            }
            loadingDialog = null;
        }
        super.onDestroy();
    }

    //显示软件盘
    private void showKeyboard(){
        // Focus has to be on the text box before showSoftInput, otherwise the keyboard does not
        // open for it.
        inputEdit.requestFocus();
        InputMethodManager imm = (InputMethodManager) inputEdit.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(inputEdit, 0);
    }

    //隐藏软键盘
    private void hideKeyboard(){
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        // Focus is cleared before hiding, so the next tap on the box gains focus again and its
        // listener closes the emoticon panel.
        inputEdit.clearFocus();
        imm.hideSoftInputFromWindow(inputEdit.getWindowToken(), 0);

    }

    /**
     * Acts only when the emoticon panel is visible. Passing true also opens the keyboard in the
     * panel's place.
     */
    public void hideEmoticonPanel(boolean show) {
        if (emoticonKeyboard.getVisibility() == View.VISIBLE) {
            emoticonKeyboard.setVisibility(View.GONE);
            emojiButton.setImageResource(R.drawable.icon_all_face);
            if (show) {
                showKeyboard();
            }
        }
    }

    /**
     * Switches between the keyboard and the emoticon panel, hiding the keyboard before showing the
     * panel so both never appear together. The face icon changes to match.
     */
    public void toggleEmoticonPanel() {
        if (emoticonKeyboard.getVisibility() == View.VISIBLE) {
            emoticonKeyboard.setVisibility(View.GONE);
            emojiButton.setImageResource(R.drawable.icon_all_face);
        } else {
            hideKeyboard();
            emojiButton.setImageResource(R.drawable.icon_face_xuanzhong);
            emoticonKeyboard.setVisibility(View.VISIBLE);
        }
    }
}
