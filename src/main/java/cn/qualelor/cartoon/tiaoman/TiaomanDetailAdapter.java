/*
 * Shows a vertical strip comic as a RecyclerView: each page image gets its own row, and one footer
 * row follows the pages unless footerHidden is set. An image row loads the page from a local copy
 * if one is found in the storage folders, and otherwise from imageBaseUrl plus a variant path. The
 * footer reads fields the host fills through setters: finished state, status, user score, favorite
 * flag, ad, circle id and chapter id. Those values show only after the footer is bound again. It
 * also creates loaders for similar works, circle works, authors and comments once each, and their
 * callbacks fill shared lists and child adapters. User actions go out through
 * DetailActionListener, and release() tears the adapter down.
 */
package cn.qualelor.cartoon.tiaoman;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.qualelor.cartoon.AppConstants;
import cn.qualelor.cartoon.AppContext;
import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.adapter.AuthorAdapter;
import cn.qualelor.cartoon.adapter.CircleDetailAdapter2;
import cn.qualelor.cartoon.adapter.CommentAdapter6;
import cn.qualelor.cartoon.adapter.SimilarCartoonAdapter;
import cn.qualelor.cartoon.api.CartoonHelper;
import cn.qualelor.cartoon.api2.Comment;
import cn.qualelor.cartoon.bean.AdInfo;
import cn.qualelor.cartoon.bean.AuthorInfo;
import cn.qualelor.cartoon.bean.BookImageInfo;
import cn.qualelor.cartoon.bean.BookPrivateInfo;
import cn.qualelor.cartoon.bean.CircleDetailPostInfo;
import cn.qualelor.cartoon.bean.ZpComicCommentsRequerBead;
import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.common.FileUtils;
import cn.qualelor.cartoon.common.StringUtils;
import cn.qualelor.cartoon.dialog.CopyPopup;
import cn.qualelor.cartoon.presenter.BookDataLoader;
import cn.qualelor.cartoon.presenter.BookLoader;
import cn.qualelor.cartoon.presenter.CommentListPresenter;
import cn.qualelor.cartoon.presenter.WorkListPresenter;
import cn.qualelor.cartoon.listener.ItemClickListener;
import cn.qualelor.cartoon.listener.LoadCallback;
import cn.qualelor.cartoon.listener.PositionCallback;
import cn.qualelor.cartoon.util2.EventTracker;
import cn.qualelor.cartoon.util2.ImageUtil;
import cn.qualelor.cartoon.ui.cartoon.ScoreActivity;
import cn.qualelor.cartoon.ui.cartoon.ScoreSendActivity;
import cn.qualelor.cartoon.ui.login.LoginUI;
import cn.qualelor.cartoon.ui.mine.PersonalNewHomeActivity;
import cn.qualelor.cartoon.ui.mine.SoftwareSettingsActivity;
import cn.qualelor.cartoon.ui.newsquare.CardDetailActivity;
import cn.qualelor.cartoon.ui.newsquare.SquareCircleDetailActivity;
import cn.qualelor.cartoon.widget.PromptDialog;
import cn.qualelor.cartoon.widget.ScoreDialog;

import com.facebook.drawee.view.SimpleDraweeView;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * 条漫详情列表适配器：漫画图片与尾部区域
 */
public class TiaomanDetailAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * View type ids returned by getItemViewType and checked by onCreateViewHolder. The type
     * depends only on where a position falls relative to images.size().
     */
    private final int VIEW_TYPE_IMAGE = 0;  // 图片类型
    private final int VIEW_TYPE_FOOTER = 1; // 点赞、评论列表、广告位
    /**
     * getItemViewType returns this for any position greater than images.size() while the footer is
     * shown. getItemCount adds only the single footer row past the images.
     */
    private final int VIEW_TYPE_EXTRA = 2;  // 尾部之后的位置
    /**
     * Request code used when scoreButton starts ScoreSendActivity for a result. The hosting
     * Activity's onActivityResult receives this value.
     */
    private final int REQUSET_ID = 10;
    Context context;
    /**
     * Page list. Its size sets the item count and the footer position. The list is held by
     * reference, so release() clears the caller's list and then nulls this field.
     */
    List<BookImageInfo> images;// 传入条漫详情数据(全部漫画图片url数据)
    /**
     * Prefix of the remote image URL. For a page with no local copy it is joined with
     * CartoonHelper.getImageVariantPath(imageName, imageType).
     */
    String imageBaseUrl; // 传入条漫详情数据
    int imageType;   // 传入条漫详情数据（图片类型）
    /**
     * Receives every footer action. Each call site checks it for null first, so clicks after
     * release() do nothing.
     */
    DetailActionListener listener; // 传入条漫详情回调监听
    /**
     * Display options fetched from AppContext in both constructors and set to null in release().
     */
    private com.nostra13.universalimageloader.core.DisplayImageOptions imageLoader; // 图片加载库设置

    /**
     * When non-null, the footer shows the ad image and prefers local_thumb if that file exists. A
     * click passes the value this field holds at click time to onAdClick, even if it is null.
     */
    AdInfo adInfo; // 传入广告的数据

    /**
     * 图片转化引擎
     */
    private com.transferee.transfer.Transferee transferConfig;

    private boolean showShareBtn; // 是否显示分享奖励提示

    /**
     * Read only while isFinished is true. 1 and 2 pick the two tip texts, and any other value
     * shows the completion message.
     */
    private int status; // 漫画的连载 1：连载  2：停载
    List<BookPrivateInfo> privateInfos;

    private CopyPopup loadingDialog;
    /**
     * 小组作品
     */
    private WorkListPresenter circleLoader;
    /**
     * Created once with mode 0 and layout mode 1, and reused for every bind.
     */
    private CircleDetailAdapter2 circleAdapter;
    private String[] reportReasons;//举报理由

    private DisplayMetrics displayMetrics;
    private PromptDialog deleteDialog;//删除对话框

    /**
     * 相似作品
     */
    private BookLoader bookLoader;
    /**
     * Created on the first finished-footer bind. The similar-works recycler is given this adapter
     * only at that moment.
     */
    private SimilarCartoonAdapter workAdapter;

    /**
     * Screen width in pixels, measured once in the constructor. Every page image is scaled to fill
     * this width.
     */
    private int screenWidth;

    /**
     * 是否为完结状态
     **/
    private boolean isFinished;

    /**
     * When true, getItemCount equals images.size() and every position gets the image type.
     */
    private boolean footerHidden;// 隐藏底部footer

    /**
     * 网络评论
     */
    private CommentAdapter6 commentAdapter;
    /**
     * The adapter owns this list and hands it to CommentAdapter6 when that adapter is created. The
     * loader callback clears and refills it in place, so the same instance must remain for the
     * child adapter to see updates.
     */
    private List<ZpComicCommentsRequerBead> comments;
    /**
     * Created once. loadComments is called on every footer bind.
     */
    private CommentListPresenter commentLoader;

    /**
     * 更多作者
     */
    private AuthorAdapter authorAdapter;
    /**
     * Shared with AuthorAdapter. The loader callback refills it with at most four entries.
     */
    private List<AuthorInfo> authors;
    /**
     * Created once per adapter, and it loads authors only at creation.
     */
    private BookDataLoader authorLoader;

    private boolean finishedFlag;// 完结

    /**
     * 标题
     */
    private String contentTitle;

    /**
     * 底部工具栏
     */
    private boolean isFavorite;// 判断漫画是否被收藏
    /**
     * Defaults to true. In the finished state it picks the reward link and tip wording; in the
     * ongoing state it decides whether rewardLayout stays visible.
     */
    private boolean showRewardTip = true;// 是否显示打赏入口
    private int pageType; // 页面类型

    /**
     * -1 means the user has not scored. Any value above zero switches the footer to the "已评分"
     * state, and only 1 to 5 have a star image.
     */
    int userScore = -1; // 用户评分
    private String bookScore; // 评分

    /**
     * Total number of score entries, passed to ScoreActivity as bookScoreTotalNum.
     */
    private int bookScoreTotalNum; // 评分总数目
    private ScoreDialog scoreDialog;// 评分对话框

    /**
     * Book id used by every loader, the score dialog and the outgoing intents.
     */
    private int bookId = 0; // 作品id
    /**
     * Passed to loadComments as the last argument. It stays -1 until setChapterId is called.
     */
    private int chapterId = -1;
    /**
     * Zero hides the circle works section on a finished-footer bind. Any other value is sent as
     * circleId to SquareCircleDetailActivity.
     */
    private int circleId = 0;
    private String bookName; // 作品name
    private String bookUrl; // 作品bookUrl

    private AuthorInfo author;// 作者

    private AppContext appContext;

    /**
     * 广告位
     */
    double scale;

    /**
     * Read only when images is empty. True swaps the chapter chooser for the fail image; false
     * leaves both views as they are.
     */
    boolean emptyState = false; // 无图片时是否显示失败图片


    /**
     * Stores the inputs and sets up shared helpers: a ScoreDialog for this book, the screen width,
     * a yes/no delete prompt, report reasons and the app context. Keeping the Transferee is what
     * lets the circle works section appear when circleId is set.
     */
    public TiaomanDetailAdapter(Context context, com.transferee.transfer.Transferee transferConfig, List<BookImageInfo> images,
                                String imageBaseUrl, int imageType, boolean isFinished, int bookId, DetailActionListener listener) {
        this.context = context;
        this.images = images;
        this.imageBaseUrl = imageBaseUrl;
        this.imageType = imageType;
        this.listener = listener;

        this.bookId = bookId;
        this.isFinished = isFinished;
        scoreDialog = new ScoreDialog(context, bookId);

        displayMetrics = new DisplayMetrics();
        AppUtils.getDefaultDisplay(context).getMetrics(displayMetrics);
        screenWidth = displayMetrics.widthPixels;

        deleteDialog = new PromptDialog(context, true);
        deleteDialog.setCancelText(R.string.no);
        deleteDialog.setConfirmText(R.string.yes);
        deleteDialog.setPromptText(R.string.del_comment_confirm);
        reportReasons = context.getResources().getStringArray(R.array.report_comment);

        imageLoader = AppContext.getDisplayOptions(context);

        this.transferConfig = transferConfig;

        appContext = AppUtils.getAppContext(context);
    }

    /**
     * Does the same setup as the other constructor but takes no Transferee. transferConfig stays
     * null, so a finished footer never attaches or loads the circle works list.
     */
    public TiaomanDetailAdapter(Context context, List<BookImageInfo> images,
                                String imageBaseUrl, int imageType, boolean isFinished, int bookId, DetailActionListener listener) {
        this.context = context;
        this.images = images;
        this.imageBaseUrl = imageBaseUrl;
        this.imageType = imageType;
        this.listener = listener;

        this.isFinished = isFinished;
        this.bookId = bookId;
        scoreDialog = new ScoreDialog(context, bookId);

        displayMetrics = new DisplayMetrics();
        AppUtils.getDefaultDisplay(context).getMetrics(displayMetrics);
        screenWidth = displayMetrics.widthPixels;

        deleteDialog = new PromptDialog(context, true);
        deleteDialog.setCancelText(R.string.no);
        deleteDialog.setConfirmText(R.string.yes);
        deleteDialog.setPromptText(R.string.del_comment_confirm);
        reportReasons = context.getResources().getStringArray(R.array.report_comment);

        imageLoader = AppContext.getDisplayOptions(context);

        appContext = AppUtils.getAppContext(context);
    }

    /**
     * Updates finishedFlag and isFinished together. The footer layout changes only on its next
     * bind.
     */
    public void setFinishedFlag(boolean finishedFlag) {
        this.finishedFlag = finishedFlag;
        this.isFinished = finishedFlag;
    }

    public boolean isFinished() {
        return isFinished;
    }

    public void setContentTitle(String contentTitle) {
        this.contentTitle = contentTitle;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setChapterId(int chapterId) {
        this.chapterId = chapterId;
    }
    /**
     * A non-zero id makes the circle works section visible on the next finished-footer bind.
     */
    public void setCircleId(int circleId){
        this.circleId = circleId;
    }
    public String getBookName() {
        return bookName;
    }

    public void setBookName(String bookName) {
        this.bookName = bookName;
    }

    public String getBookUrl() {
        return bookUrl;
    }

    public void setBookUrl(String bookUrl) {
        this.bookUrl = bookUrl;
    }

    public void setAuthor(AuthorInfo author) {

        this.author = author;
    }

    public void setPageType(int pageType) {
        this.pageType = pageType;
    }

    /**
     * Changes the item count and view types, so the host needs to notify the RecyclerView after
     * calling it.
     */
    public void setFooterHidden(boolean footerHidden) {
        this.footerHidden = footerHidden;
    }

    public void setShowShareBtn(boolean showShareBtn) {
        this.showShareBtn = showShareBtn;
    }
    /**
     * 设置是否为完结状态
     * @param isFinished true 为完结
     */
    public void setFinished(boolean isFinished){
        this.isFinished = isFinished;
    }

    @Override
    public int getItemViewType(int position) {
        // Example with 10 images and the footer shown: positions 0 to 9 are images, 10 is the
        // footer, and anything higher is the extra type. With footerHidden set, every position is
        // an image.
        int type = VIEW_TYPE_IMAGE;
        if (!footerHidden) {
            if (position == images.size()) {
                type = VIEW_TYPE_FOOTER;
            } else if (position > images.size()) {
                type = VIEW_TYPE_EXTRA;
            }
        }
        return type;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // Stays null for any view type other than image and footer.
        RecyclerView.ViewHolder holder = null;
        if (viewType == VIEW_TYPE_IMAGE) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_listview_image_tow, parent, false);
            holder = new ItemViewHolder(view);

        } else if (viewType == VIEW_TYPE_FOOTER) {
            // Inflated without a parent, so the XML root's layout_* attributes are not applied.
            // The RecyclerView supplies default layout params when it attaches the row.
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_tiaoman_footer, null);
            holder = new FooterViewHolder(view);

        }
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // 条漫详情图片
        if (holder instanceof ItemViewHolder) {
            final ItemViewHolder imageHolder = ((ItemViewHolder) holder);
            // With no pages there is nothing to index, so the row is left as it is.
            if (images == null || images.size() == 0) {
                return;
            }
            final String imageName = images.get(position).getImage();
            // Builds the folders to search: each writable storage path plus "/ksPhone/", then
            // AppConstants.LOCAL_IMAGE_DIR last. FileUtils.findFile looks for the page file name
            // among them.
            ArrayList<String> readableStoragePaths = SoftwareSettingsActivity.getWritableStoragePaths(appContext);
            ArrayList<String> readableDirs = new ArrayList<>();
            for (String storagePath : readableStoragePaths) {
                readableDirs.add(storagePath + File.separator + "ksPhone" + File.separator);
            }
            readableDirs.add(AppConstants.LOCAL_IMAGE_DIR);
            String localPhotoPath = FileUtils.findFile(readableDirs, imageName);
            String imageUrl;
            if (localPhotoPath != null) {
                imageUrl = "file://" + localPhotoPath;
            } else {
                String postfix = CartoonHelper.getImageVariantPath(imageName, imageType);
                imageUrl = imageBaseUrl + postfix;
            }
            imageHolder.themeImage.setImageURI(Uri.parse(imageUrl));
            // Resizes the drawee to the screen width with the matching height, so each page spans
            // the full width.
            ImageUtil.resizeToWidth(imageHolder.themeImage, imageUrl, screenWidth);

            ((ItemViewHolder) holder).themeImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null) {
                        listener.onCoverClick();
                    }
                }
            });

        } else if (holder instanceof  FooterViewHolder){
            final FooterViewHolder footerHolder = (FooterViewHolder) holder;

            // 选集与失败图片
            if ((images.size() != 0)) {
                if (footerHolder.choseLayout.getVisibility() != View.VISIBLE) {
                    footerHolder.choseLayout.setVisibility(View.VISIBLE);
                }
                if (footerHolder.failImage.getVisibility() != View.GONE) {
                    footerHolder.failImage.setVisibility(View.GONE);
                }
            } else {
                if (emptyState) {
                    footerHolder.choseLayout.setVisibility(View.GONE);
                    footerHolder.failImage.setVisibility(View.VISIBLE);
                }
            }

            // The fail image sends the same cover callback as a page tap, so the host can react to
            // it.
            footerHolder.failImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null) {
                        listener.onCoverClick();
                    }
                }
            });

            // 条漫的状态
            if (isFinished) {
                if (status == 1) {
                    footerHolder.tipText.setText("作者大大正在爆肝赶稿中");
                } else if (status == 2) {
                    footerHolder.tipText.setText("作者大大已停载");
                } else {
                    footerHolder.tipText.setText("完结撒花*★,°*:.☆\\(￣▽￣)/$:*.°★*");
                }
                footerHolder.scoreLayout.setVisibility(View.VISIBLE);
                footerHolder.rewardLayout.setVisibility(View.GONE);
                footerHolder.chapterButtonLayout.setVisibility(View.GONE);
                footerHolder.chapterLayout.setVisibility(View.VISIBLE);
                footerHolder.nextChapterLayout.setVisibility(View.INVISIBLE);
                footerHolder.endLayout.setVisibility(View.VISIBLE);
                // 评分
                if (userScore > 0) {
                    footerHolder.scoreButton.setVisibility(View.GONE);
                    footerHolder.scoreImage.setVisibility(View.VISIBLE);
                    setStarImage(footerHolder.scoreImage, userScore);
                    footerHolder.scoreFlagText.setText("已评分");
                    footerHolder.scoreFlagText.setTextColor(context.getResources().getColor(R.color.read_finish_score));
                } else {
                    footerHolder.scoreButton.setVisibility(View.VISIBLE);
                    footerHolder.scoreImage.setVisibility(View.GONE);
                    footerHolder.scoreFlagText.setText("评分");
                    footerHolder.scoreFlagText.setTextColor(context.getResources().getColor(R.color.author_txt_color));

                }

                footerHolder.nextChapterLayout.setEnabled(false);
                footerHolder.nextChapterLayout.setAlpha(0.5f);

                if (showRewardTip) {
                    footerHolder.rewardText.setVisibility(View.VISIBLE);
                    footerHolder.rewardTipText.setText("还可以用以下方式支持哦");
                } else {
                    footerHolder.rewardText.setVisibility(View.GONE);
                    footerHolder.rewardTipText.setText("可以用以下方式支持哦");
                }
            } else {
                footerHolder.rewardTipText.setText("可以用以下方式支持作者哦");
                footerHolder.scoreLayout.setVisibility(View.GONE);
                if (footerHolder.rewardLayout.getVisibility() != View.VISIBLE) {
                    footerHolder.rewardLayout.setVisibility(View.VISIBLE);
                }
                if (footerHolder.chapterButtonLayout.getVisibility() != View.VISIBLE) {
                    footerHolder.chapterButtonLayout.setVisibility(View.VISIBLE);
                }
                footerHolder.chapterLayout.setVisibility(View.GONE);
                if (footerHolder.nextChapterLayout.getVisibility() != View.VISIBLE) {
                    footerHolder.nextChapterLayout.setVisibility(View.VISIBLE);
                }
                footerHolder.endLayout.setVisibility(View.GONE);

                if (showRewardTip) {
                    footerHolder.rewardLayout.setVisibility(View.VISIBLE);
                } else {
                    footerHolder.rewardLayout.setVisibility(View.GONE);
                }
            }

            // 分享
            footerHolder.shareButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (isFinished){
                        MobclickAgent.onEvent(context, "event_verticalcomic_tail_share_button");
                        EventTracker.onEvent(context, "event_verticalcomic_tail_share_button", 0, null);
                    }
                    if (listener != null) {
                        listener.onShare();
                    }
                }
            });
            if (showShareBtn) {
                footerHolder.shareRewardText.setVisibility(View.VISIBLE);
            } else {
                footerHolder.shareRewardText.setVisibility(View.GONE);
            }

            //  收藏
            if (isFavorite) {
                footerHolder.collectText.setText("已收藏");
                footerHolder.collectText.setTextColor(context.getResources().getColor(R.color.ks_yellow));
            } else {
                footerHolder.collectText.setText("收藏");
                footerHolder.collectText.setTextColor(context.getResources().getColor(R.color.copyrights));
            }
            footerHolder.collectCheckBox.setChecked(isFavorite);
            footerHolder.collectCheckBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onCollect();
                    }
                }
            });

            // 评论
            footerHolder.discussButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (isFinished){
                        MobclickAgent.onEvent(context, "event_verticalcomic_tail_discuss_button");
                        EventTracker.onEvent(context, "event_verticalcomic_tail_discuss_button", 0, null);
                    }
                    if (listener != null) {
                        listener.onDiscuss();
                    }
                }
            });

            // 赏
            footerHolder.rewardText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (isFinished){
                        MobclickAgent.onEvent(context, "event_verticalcomic_tail_reward_button");
                        EventTracker.onEvent(context, "event_verticalcomic_tail_reward_button", 0, null);
                    }
                    if (listener != null) {
                        listener.onReward();
                    }
                }
            });
            footerHolder.rewardButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onReward();
                    }
                }
            });

            // 上一章
            footerHolder.prevChapterLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (isFinished){
                        MobclickAgent.onEvent(context, "event_verticalcomic_tail_lastchapter_button");
                        EventTracker.onEvent(context, "event_verticalcomic_tail_lastchapter_button", 0, null);
                    }
                    if (listener != null) {
                        listener.onPrevChapter();
                    }

                }
            });

            // 下一章
            footerHolder.nextChapterLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onNextChapter();
                    }
                }
            });
            footerHolder.prevChapterButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onPrevChapter();
                    }
                }
            });
            footerHolder.nextChapterButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onNextChapter();
                    }
                }
            });

            // 评分
            scoreDialog.setOnSendSuccessListener(new ScoreDialog.onSendSuccessListener() {
                @Override
                public void onsendsuccess() {
                    if (listener != null) {
                        listener.onScoreSuccess();
                    }
                }
            });
            // The label text is the state. "已评分" opens ScoreActivity with the score details.
            // Otherwise a logged-out user goes to login, and a user with no mobile number is asked
            // to bind a phone. Everyone else starts ScoreSendActivity for a result with
            // REQUSET_ID, which requires context to be an Activity.
            footerHolder.scoreButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (isFinished){
                        MobclickAgent.onEvent(context, "event_verticalcomic_tail_score_button");
                        EventTracker.onEvent(context, "event_verticalcomic_tail_score_button", 0, null);
                    }
                    if (footerHolder.scoreFlagText.getText().equals("已评分")) {
                        Intent intent = new Intent(context, ScoreActivity.class);
                        intent.putExtra("bookid", bookId);
                        intent.putExtra("bookname", bookName);
                        intent.putExtra("bookurl", bookUrl);
                        intent.putExtra("bookscore", bookScore);
                        intent.putExtra("bookScoreTotalNum", getBookScoreTotalNum());
                        intent.putExtra("alreadyScore", 1);
                        context.startActivity(intent);
                    } else {
                        if (appContext.isUserLogged()) {
                            if (TextUtils.isEmpty(appContext.getMobile())) {
                                AppUtils.promptBindPhone(context);
                            } else {
                                Intent intent = new Intent(context, ScoreSendActivity.class);
                                intent.putExtra("bookid", bookId);
                                ((Activity)context).startActivityForResult(intent,REQUSET_ID);
                            }
                        } else {
                            AppUtils.toLogin(context);
                        }
                    }

                }
            });
            // Same flow as scoreButton, except ScoreSendActivity is started with plain
            // startActivity. No result carrying REQUSET_ID reaches the Activity from this path.
            footerHolder.scoreImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (isFinished){
                        MobclickAgent.onEvent(context, "event_verticalcomic_tail_score_button");
                        EventTracker.onEvent(context, "event_verticalcomic_tail_score_button", 0, null);
                    }
                    if (footerHolder.scoreFlagText.getText().equals("已评分")) {
                        Intent intent = new Intent(context, ScoreActivity.class);
                        intent.putExtra("bookid", bookId);
                        intent.putExtra("bookname", bookName);
                        intent.putExtra("bookurl", bookUrl);
                        intent.putExtra("bookscore", bookScore);
                        intent.putExtra("bookScoreTotalNum", bookScoreTotalNum);
                        intent.putExtra("alreadyScore", 1);
                        context.startActivity(intent);
                    } else {
                        if (appContext.isUserLogged()) {
                            if (TextUtils.isEmpty(appContext.getMobile())) {
                                AppUtils.promptBindPhone(context);

                            } else {
                                Intent intent = new Intent(context, ScoreSendActivity.class);
                                intent.putExtra("bookid", bookId);
                                context.startActivity(intent);
                            }
                        } else {
                            AppUtils.toLogin(context);
                        }

                    }
                }
            });

            // 相似作品与小组作品
            if (isFinished) {
                footerHolder.interestLayout.setVisibility(View.VISIBLE);
                // 换一换
                footerHolder.changeAnotherText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // "Change another" reloads through the existing bookLoader, and the new
                        // books arrive in its single success callback.
                        if(bookLoader != null){
                            bookLoader.loadBookDetails(bookId);
                        }
                    }
                });
                // 相似作品
                footerHolder.similarRecycler.setLayoutManager(new StaggeredGridLayoutManager(3, StaggeredGridLayoutManager.VERTICAL));
                if (workAdapter == null){
                    workAdapter = new SimilarCartoonAdapter(context);
                    footerHolder.similarRecycler.setAdapter(workAdapter);
                }
                // Created once, and the first load happens only here. Later loads come from the
                // change-another text.
                if (bookLoader == null){
                    bookLoader = new BookLoader(context, new LoadCallback() {
                        @Override
                        public void onSuccess(String url) {
                            // Replaces the similar list only when pending books are non-empty. A
                            // failed or empty load keeps the current list.
                            if (workAdapter != null && bookLoader.getPendingBooks() != null && bookLoader.getPendingBooks().size() > 0){
                                workAdapter.setSourceType(1);
                                workAdapter.setBooks(bookLoader.getPendingBooks());
                            }

                        }

                        @Override
                        public void onFailure(String msg) {

                        }
                    });
                    bookLoader.loadBookDetails(bookId);
                }
                // 小组作品
                footerHolder.circleRecycler.setLayoutManager(new StaggeredGridLayoutManager(1, StaggeredGridLayoutManager.VERTICAL));
                if (circleAdapter == null){
                    circleAdapter = new CircleDetailAdapter2(context,0);
                    circleAdapter.setLayoutMode(1);
                }
                // circleId 0 hides the section. Otherwise the section shows, and its list and
                // loader are set up only when a Transferee was given.
                if (circleId == 0){
                    footerHolder.circleLayout.setVisibility(View.GONE);
                }else {
                    footerHolder.circleLayout.setVisibility(View.VISIBLE);
                    if (null !=transferConfig){
                        circleAdapter.setTransferee(transferConfig);
                        circleAdapter.setShowCircleName(true);
                        footerHolder.circleRecycler.setAdapter(circleAdapter);
                        if (circleLoader == null){
                            // This callback keeps the footerHolder from the bind that created the
                            // loader, and later results update that holder's views.
                            circleLoader = new WorkListPresenter(context, new LoadCallback() {
                                @Override
                                public void onSuccess(String msg) {
                                    if (null != circleLoader){
                                        if (null != footerHolder.postCountText){
                                            // A positive work count shows as a plain number. Zero
                                            // makes the text INVISIBLE, which keeps its space in
                                            // the layout.
                                            if (circleLoader.getWorkNum() > 0){
                                                if (footerHolder.postCountText.getVisibility() != View.VISIBLE){
                                                    footerHolder.postCountText.setVisibility(View.VISIBLE);
                                                }
                                                footerHolder.postCountText.setText("" + circleLoader.getWorkNum());
                                            }else {
                                                footerHolder.postCountText.setVisibility(View.INVISIBLE);
                                            }
                                        }

                                        ArrayList<CircleDetailPostInfo> works = circleLoader.getWorks();
                                        // With works, the posts are set. Recycler, empty tip and
                                        // "all" link are switched only if the recycler is not yet
                                        // visible. With no works, the empty tip replaces the list.
                                        if (works != null && works.size()>0){
                                            if (circleAdapter !=null) {
                                                circleAdapter.setPosts(works);
                                            }
                                            if (footerHolder.circleRecycler.getVisibility() !=View.VISIBLE){
                                                footerHolder.circleRecycler.setVisibility(View.VISIBLE);
                                                footerHolder.tipLayout3.setVisibility(View.GONE);
                                                footerHolder.circleAllText.setVisibility(View.VISIBLE);
                                            }
                                        }else {
                                            footerHolder.circleRecycler.setVisibility(View.GONE);
                                            footerHolder.tipLayout3.setVisibility(View.VISIBLE);
                                            footerHolder.circleAllText.setVisibility(View.GONE);
                                        }
                                    }
                                }

                                @Override
                                public void onFailure(String msg) {
                                    footerHolder.circleLayout.setVisibility(View.GONE);
                                    footerHolder.circleRecycler.setVisibility(View.GONE);
                                    footerHolder.tipLayout3.setVisibility(View.GONE);
                                    footerHolder.circleAllText.setVisibility(View.GONE);
                                }
                            });
                        }
                        if (null != circleLoader){
                            circleLoader.loadWorks(bookId);
                        }

                        // A post tap opens CardDetailActivity with the work id and its position,
                        // and show_circle set to true.
                        circleAdapter.setOnPostClickListener(new CircleDetailAdapter2.OnPostClickListener() {
                            @Override
                            public void onPostClick(int position, CircleDetailPostInfo info) {
                                Intent intentCircleDetail = new Intent(context, CardDetailActivity.class);
                                intentCircleDetail.putExtra("work_id",info.getId());
                                intentCircleDetail.putExtra("position",position);
                                intentCircleDetail.putExtra("show_circle",true);
                                context.startActivity(intentCircleDetail);
                            }
                        });
                    }
                    footerHolder.circleAllText.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent circleIntent = new Intent(context, SquareCircleDetailActivity.class);
                            circleIntent.putExtra("circleId",circleId);
                            context.startActivity(circleIntent);
                        }
                    });
                    // Opens the same circle page as circleAllText, adding pagetype 2.
                    footerHolder.moreText3.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent circleIntent = new Intent(context, SquareCircleDetailActivity.class);
                            circleIntent.putExtra("circleId",circleId);
                            circleIntent.putExtra("pagetype",2);
                            context.startActivity(circleIntent);
                        }
                    });
                }

            } else {
                footerHolder.interestLayout.setVisibility(View.GONE);
                footerHolder.circleLayout.setVisibility(View.GONE);
            }

            // 更多相同作者
            if(authors == null ){
                authors = new ArrayList<>();
            }
            if (authorAdapter == null) {
                authorAdapter = new AuthorAdapter(context, authors, R.layout.item_author_read_finish);
                footerHolder.authorRecycler.setAdapter(authorAdapter);
            }
            if (authorLoader == null) {
                authorLoader = new BookDataLoader(context, bookId);
                authorLoader.loadAuthors(appContext.getUserId(), new LoadCallback() {
                    @Override
                    public void onSuccess(String url) {
                        // Keeps at most the first four authors. Example: 6 returned gives 4 with
                        // 32px side padding; 3 gives 50px; 2 gives 100px; 1 leaves padding
                        // unchanged. The padding values are raw pixels, not dp.
                        if (authors != null) {
                            authors.clear();
                            if (authorLoader.getAuthors() != null && authorLoader.getAuthors().size() > 0) {
                                if (authorLoader.getAuthors().size() > 4) {
                                    authors.addAll(authorLoader.getAuthors().subList(0, 4));
                                } else {
                                    authors.addAll(authorLoader.getAuthors());
                                }
                                switch (authors.size()) {
                                    case 2:
                                        footerHolder.authorRecycler.setPadding(100, 0, 100, 0);
                                        break;
                                    case 3:
                                        footerHolder.authorRecycler.setPadding(50, 0, 50, 0);
                                        break;
                                    case 4:
                                        footerHolder.authorRecycler.setPadding(32, 0, 32, 0);
                                        break;
                                    default:
                                        break;
                                }
                                // The column count equals the author count, so each author takes
                                // one column. An empty result never gets here.
                                StaggeredGridLayoutManager manager = new StaggeredGridLayoutManager(authors.size(), StaggeredGridLayoutManager.VERTICAL);
                                footerHolder.authorRecycler.setLayoutManager(manager);
                                updateAuthorList();
                            }
                        }
                    }

                    @Override
                    public void onFailure(String msg) {

                    }
                });
            }

            // 评论列表
            footerHolder.commentsRecycler.setLayoutManager(new LinearLayoutManager(context));

            if (comments == null) {
                comments = new ArrayList<>();
            }
            if (commentAdapter == null) {
                commentAdapter = new CommentAdapter6(context, comments);
            }
            // Forced visible on each bind, which undoes a hide from an earlier failed load until
            // the next result arrives.
            if (footerHolder.commentsLayout.getVisibility() != View.VISIBLE){
                footerHolder.commentsLayout.setVisibility(View.VISIBLE);
            }
            if(footerHolder.commentButton != null){
                footerHolder.commentButton.setText("查看全部评论");
            }
            footerHolder.commentsRecycler.setAdapter(commentAdapter);
            footerHolder.emptyText.setText(R.string.comment_on_empty1);
            footerHolder.coverImage.setImageResource(R.drawable.no_comment_img);

            // Created once. Every bind then reloads comments for the book, current user and
            // chapterId, with type argument 2.
            if (commentLoader == null) {
                commentLoader = new CommentListPresenter(context, new LoadCallback() {
                    @Override
                    public void onSuccess(String msg) {
                        if (commentLoader != null) {

                            // Refills the shared list in place and then calls
                            // notifyDataSetChanged, because CommentAdapter6 holds this same list.
                            // The list, tip and button are switched only if the list is not
                            // already visible.
                            comments.clear();
                            if (commentLoader.getComments() != null && commentLoader.getComments().size() > 0) {
                                comments.addAll(commentLoader.getComments());
                                if (footerHolder.commentsRecycler.getVisibility() != View.VISIBLE) {
                                    footerHolder.commentsRecycler.setVisibility(View.VISIBLE);
                                    footerHolder.tipLayout.setVisibility(View.GONE);
                                    footerHolder.commentButton.setVisibility(View.VISIBLE);
                                }
                                if (commentAdapter != null) {
                                    commentAdapter.notifyDataSetChanged();
                                }
                            } else {
                                // With no comments, the empty tip shows, moreText reads "发表评论" and
                                // the "view all" button is hidden.
                                footerHolder.commentsRecycler.setVisibility(View.GONE);
                                footerHolder.tipLayout.setVisibility(View.VISIBLE);
                                if(footerHolder.moreText != null){
                                    footerHolder.moreText.setText("发表评论");
                                }
                                footerHolder.commentButton.setVisibility(View.GONE);
                            }
                            // A positive comment count is shown as a plain integer; otherwise the
                            // count text is INVISIBLE.
                            if (commentLoader.getCommentNum() > 0) {
                                footerHolder.commentCountText.setVisibility(View.VISIBLE);
                                footerHolder.commentCountText.setText("" + commentLoader.getCommentNum());
                            } else {
                                footerHolder.commentCountText.setVisibility(View.INVISIBLE);
                            }
                        }
                    }

                    @Override
                    public void onFailure(String msg) {
                        footerHolder.commentsRecycler.setVisibility(View.GONE);
                        footerHolder.tipLayout.setVisibility(View.GONE);
                        footerHolder.commentCountText.setVisibility(View.INVISIBLE);
                        footerHolder.commentsLayout.setVisibility(View.GONE);
                    }
                });
            }
            if (null != commentLoader) {
                commentLoader.loadComments(bookId, appContext.getUserId(), 2, chapterId);
            }

            // A row tap is mapped back to its adapter position in the recycler and then opens the
            // comment detail. Long presses do nothing.
            commentAdapter.setOnCommentClickListener(new ItemClickListener() {
                @Override
                public void onItemClick(View view) {
                    int position = footerHolder.commentsRecycler.getChildAdapterPosition(view);
                    openCommentDetail(position);
                }

                @Override
                public void onItemLongClick(View view) {

                }
            });
            commentAdapter.setOnCommentItemListener(new PositionCallback() {
                @Override
                public void onPositionClick(int position) {
                    openCommentDetail(position);
                }
            });

            footerHolder.commentButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    if (isFinished){
                        MobclickAgent.onEvent(context, "event_verticalcomic_tail_all_discuss_button");
                        EventTracker.onEvent(context, "event_verticalcomic_tail_all_discuss_button", 0, null);
                    }
                    if (listener != null) {
                        listener.onAllComments();
                    }
                }
            });

            // With comments loaded, this text opens all comments; with none, it starts a new
            // comment through onDiscuss.
            footerHolder.moreText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (isFinished){
                        MobclickAgent.onEvent(context, "event_verticalcomic_tail_all_discuss_button");
                        EventTracker.onEvent(context, "event_verticalcomic_tail_all_discuss_button", 0, null);
                    }
                    if (comments != null && comments.size() != 0) {
                        if (listener != null) {
                            listener.onAllComments();
                        }
                    } else {
                        if (listener != null) {
                            listener.onDiscuss();
                        }
                    }

                }
            });

            // 广告位
            if (adInfo != null) {
                Uri uri = null;
                String local_thumb = adInfo.local_thumb;
                if(local_thumb!=null && FileUtils.exists(local_thumb)){
                    File file = new File(local_thumb);
                    uri = Uri.fromFile(file);
                }else {
                    uri = Uri.parse(adInfo.thumb);
                }
                if(footerHolder.adImage.getVisibility() != View.VISIBLE){
                    footerHolder.adImage.setVisibility(View.VISIBLE);
                }
                // The ad reads the display width at bind time and uses the fixed 3.73 ratio, not
                // the value from setScale. For example, 1080px wide gives (int)(1080 / 3.73) =
                // 289px high.
                int screenWidth = context.getResources().getDisplayMetrics().widthPixels;
                double scale = 3.73;

                int adHeight = (int) (screenWidth / scale);
                LinearLayout.LayoutParams linearLayoutParams = (LinearLayout.LayoutParams) footerHolder.adImage.getLayoutParams();
                linearLayoutParams.height = adHeight;
                footerHolder.adImage.setLayoutParams(linearLayoutParams);
                footerHolder.adImage.setImageURI(uri);
            }

            // The click listener is set even without an ad and passes whatever adInfo holds at
            // click time.
            footerHolder.adImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if (listener != null) {
                        listener.onAdClick(adInfo);
                    }
                }
            });

            // 底部作者
            if (author != null && !StringUtils.isEmpty(author.getHead())) {
                Uri authorUri = Uri.parse(author.getHead());
            }
        }
    }

    /**
     * Rounds dp to the nearest pixel. Example: density 3 and 10.2dp gives 30.6 + 0.5 = 31.1,
     * truncated to 31.
     */
    private int dpToPx(Context context, float dp) {
        return (int) (context.getResources().getDisplayMetrics().density * dp + 0.5f);
    }

    /**
     * Notifies the author adapter first, then stops if the list is empty. Otherwise it sets up
     * follow and profile clicks again.
     */
    private void updateAuthorList() {

        if (authorAdapter != null) {
            authorAdapter.notifyDataSetChanged();
        }
        if (authors == null || authors.size() <= 0) {
            return;
        }
        authorAdapter.setAuthorClickListener(new AuthorAdapter.AuthorClickListener() {
            @Override
            public void onFollowClick(final AuthorInfo info, int position) {
                if (appContext.isUserLogged()) {
                    // When is_concern is 1, votePraise is called and the callback sets that entry
                    // to 0. Otherwise cancelPraise is called and the callback sets it to 1. The
                    // position passed back by the callback chooses the row to update and redraw.
                    if (info.getIs_concern() == 1) {
                        authorLoader.votePraise(appContext.getUserId(), context, info.getAuthor_id(), position, new PositionCallback() {
                            @Override
                            public void onPositionClick(int position) {
                                authors.get(position).setIs_concern(0);
                                authorAdapter.notifyItemChanged(position);
                            }
                        });
                    } else {
                        authorLoader.cancelPraise(appContext.getUserId(), context, info.getAuthor_id(), position, new PositionCallback() {
                            @Override
                            public void onPositionClick(int position) {
                                authors.get(position).setIs_concern(1);
                                authorAdapter.notifyItemChanged(position);
                            }
                        });
                    }

                } else {
                    // Follow taps from a logged-out user open the login screen.
                    Intent coment_login_intent = new Intent(context, LoginUI.class);
                    context.startActivity(coment_login_intent);
                }
            }

            @Override
            public void onAuthorClick(AuthorInfo info) {
                // Only authors with a non-empty id open a profile. A non-numeric id is parsed to
                // 0, and the page still opens with targetid 0.
                if (!TextUtils.isEmpty(info.getAuthor_id())) {
                    int userId;
                    try {
                        userId = Integer.parseInt(info.getAuthor_id());
                    } catch (Exception e) {
                        userId = 0;
                    }
                    Intent intent = new Intent(context, PersonalNewHomeActivity.class);
                    intent.putExtra("targetid", userId);
                    AppUtils.startActivity(context, PersonalNewHomeActivity.class, intent);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        // Example: 10 images give 11 rows with the footer and 10 without it. images must be
        // non-null, so the adapter must not be laid out after release() sets it to null.
        return footerHidden ? images.size() : images.size()+1;
    }

    // 打开评论详情
    private void openCommentDetail(int position) {
        // Positions at or beyond comments.size() are ignored. mes_id is used as the comment id
        // when positive, otherwise id. The total comes from commentLoader, which exists whenever
        // comments has entries.
        if (comments != null && comments.size() > position) {
            ZpComicCommentsRequerBead bead = comments.get(position);
            Intent intent = new Intent(context, TiaomanCommentDetailActivity.class);
            if (bead.getMes_id() > 0) {
                intent.putExtra("commentid", bead.getMes_id());
            } else {
                intent.putExtra("commentid", bead.getId());
            }
            intent.putExtra("bookid", bead.getBookid());
            intent.putExtra("chapterid", bead.getChapterid());
            intent.putExtra("pagetype", 0);
            intent.putExtra("chapter_name", bead.getFrom());
            intent.putExtra("chapter_comment_num", commentLoader.getCommentNum());
            intent.putExtra("thumb", "");
            intent.putExtra("cdn", "");
            intent.putExtra("cartoontype", 1);
            context.startActivity(intent);
        }
    }


    /**
     * 设置是否收藏
     */

    public void setFavorite(boolean isFavorite) {
        this.isFavorite = isFavorite;
    }

    public int getUserScore() {
        return userScore;
    }

    public void setUserScore(int userScore) {
        this.userScore = userScore;
    }

    public void setBookScore(String bookScore) {
        this.bookScore = bookScore;
    }

    public int getBookScoreTotalNum() {
        return bookScoreTotalNum;
    }

    public void setBookScoreTotalNum(int bookScoreTotalNum) {
        this.bookScoreTotalNum = bookScoreTotalNum;
    }

    public ScoreDialog getScoreDialog() {
        return scoreDialog;
    }

    public void setScoreDialog(ScoreDialog scoreDialog) {
        this.scoreDialog = scoreDialog;
    }

    /**
     * Looks up every footer view once, so each bind only changes visibility, text and listeners.
     */
    public class FooterViewHolder extends RecyclerView.ViewHolder {
        // 条漫的状态
        private LinearLayout scoreLayout;// 评分布局
        private LinearLayout rewardLayout; // 打赏布局

        private LinearLayout prevChapterLayout; // 上一话按钮
        private LinearLayout nextChapterLayout; // 下一话按钮
        private LinearLayout prevChapterButton; // 上一话
        private LinearLayout nextChapterButton; // 下一话

        private TextView scoreFlagText;
        private TextView rewardTipText;
        private TextView tipText;

        private TextView rewardText; // 打赏

        private TextView collectText;


        private LinearLayout interestLayout; // 猜你喜欢链接的布局
        private TextView changeAnotherText; // 换一批
        private RecyclerView similarRecycler; //相似作品 recyclerview

        private LinearLayout endLayout; // 完结布局

        private LinearLayout choseLayout; // 选集

        private TextView commentCountText;
        private TextView postCountText;  // 在小组帖子数目

        private LinearLayout chapterLayout; // 选集，上一话，下一话
        private ImageView failImage; // 失败图片
        private LinearLayout chapterButtonLayout; // 章节按钮布局


        private ImageButton discussButton; // 评论按钮
        private TextView moreText;
        private TextView moreText3;
        private RelativeLayout tipLayout3; // 小组作品为空时的提示布局
        private RelativeLayout tipLayout;  // 评论，底部，控制布局
        private LinearLayout commentsLayout; //评论布局，底部，控制布局


        private TextView emptyText;
        private ImageView coverImage;
        private TextView circleAllText;


        private CheckBox collectCheckBox;  // 收藏CheckBox
        private RecyclerView authorRecycler; // 更多同作者
        private RecyclerView commentsRecycler; // 评论
        private RecyclerView circleRecycler; // 小组作品
        private TextView commentButton;// 全部评论按钮
        private ImageButton shareButton;// 分享按钮
        private ImageButton scoreButton; // 评分按钮


        private ImageButton rewardButton; // 打赏按钮


        private LinearLayout circleLayout; // 小组作品布局
        private SimpleDraweeView adImage; // 广告图片，调整背景图片的大小，适应显示屏
        private ImageView scoreImage; // 评分

        private TextView shareRewardText; // 分享，打赏TextView(文字)

        public FooterViewHolder(View view) {
            super(view);

            commentButton = (TextView) view.findViewById(R.id.comment_btn);
            collectText = (TextView) view.findViewById(R.id.tv_collect);
            moreText = (TextView) view.findViewById(R.id.t_more);
            tipLayout3 = (RelativeLayout) view.findViewById(R.id.tip_layout3);
            tipLayout = (RelativeLayout) view.findViewById(R.id.tip_layout);
            emptyText = (TextView) view.findViewById(R.id.no_downloadbook_txt);
            commentCountText = (TextView) view.findViewById(R.id.t_comment_number);
            postCountText = (TextView) view.findViewById(R.id.t_post_number);
            tipText = (TextView) view.findViewById(R.id.tip);
            rewardTipText = (TextView) view.findViewById(R.id.dashang_tip);

            scoreLayout = (LinearLayout) view.findViewById(R.id.ll_score);
            scoreFlagText = (TextView) view.findViewById(R.id.tv_score_flag);
            // 小组作品
            circleLayout = (LinearLayout) view.findViewById(R.id.r_circle);

            commentsLayout = (LinearLayout) view.findViewById(R.id.l_comments_overall);

            // 底部
            scoreButton = (ImageButton) view.findViewById(R.id.ibtn_score);
            shareButton = (ImageButton) view.findViewById(R.id.ibtn_share);
            collectCheckBox = (CheckBox) view.findViewById(R.id.cb_collect);
            discussButton = (ImageButton) view.findViewById(R.id.ibtn_comment);
            rewardButton = (ImageButton) view.findViewById(R.id.ibtn_shang);
            rewardLayout = (LinearLayout) view.findViewById(R.id.ll_shang_layout);
            nextChapterLayout = (LinearLayout) view.findViewById(R.id.ll_next_chapter);
            prevChapterButton = (LinearLayout) view.findViewById(R.id.before_chapter);
            nextChapterButton = (LinearLayout) view.findViewById(R.id.next_chapter);
            prevChapterLayout = (LinearLayout) view.findViewById(R.id.ll_before_chapter);

            //相似作品
            interestLayout = (LinearLayout) view.findViewById(R.id.ll_xingqu);
            changeAnotherText = (TextView) view.findViewById(R.id.tv_change_another);
            circleRecycler = (RecyclerView) view.findViewById(R.id.cartoon_cirlcle_rv);
            authorRecycler = (RecyclerView) view.findViewById(R.id.author_recyclerView);
            commentsRecycler = (RecyclerView) view.findViewById(R.id.ry_comments);
            similarRecycler = (RecyclerView) view.findViewById(R.id.ry_similar_works);
            circleAllText = (TextView) view.findViewById(R.id.cartoon_circle_all_tv);
            moreText3 = (TextView) view.findViewById(R.id.t_more3);
            // Nested scrolling is off so the circle list scrolls with the outer comic list rather
            // than on its own.
            circleRecycler.setNestedScrollingEnabled(false);

            rewardText = (TextView) view.findViewById(R.id.ll_shang);
            collectText = (TextView) view.findViewById(R.id.tv_collect);
            choseLayout = (LinearLayout) view.findViewById(R.id.ll_chose);

            chapterLayout = (LinearLayout) view.findViewById(R.id.chapter_layout);
            endLayout = (LinearLayout) view.findViewById(R.id.end_layout);
            chapterButtonLayout = (LinearLayout) view.findViewById(R.id.chapter_btn_layout);
            failImage = (ImageView) view.findViewById(R.id.iv_fail);
            coverImage = (ImageView) view.findViewById(R.id.img);

            // 广告图片
            adImage = (SimpleDraweeView) view.findViewById(R.id.iv_ad_cartoon_strip);

            // 评分
            scoreImage = (ImageView) view.findViewById(R.id.score_txt);

            shareRewardText = (TextView) view.findViewById(R.id.tv_share_jiang);

        }
    }

    /**
     * themeImage is the drawee that onBindViewHolder loads and resizes for each page.
     */
    public class ItemViewHolder extends RecyclerView.ViewHolder {
        private ImageView imageView;
        private SimpleDraweeView themeImage;




        public ItemViewHolder(View itemView) {
            super(itemView);
            imageView = (ImageView) itemView.findViewById(R.id.image);
            themeImage = (SimpleDraweeView) itemView.findViewById(R.id.all_theme_img);
        }
    }

    /**
     * 广告位
     */
    public double getScale() {
        return scale;
    }

    /**
     * Stores the value returned by getScale.
     */
    public void setScale(double scale) {

        this.scale = scale;

    }

    /**
     * The ad appears the next time the footer is bound.
     */
    public void setAdInfo(AdInfo adInfo) {
        this.adInfo = adInfo;
    }

    /**
     * 设置最后一页是否显示打赏入口
     */
    public void setShowRewardTip(boolean showRewardTip) {
        this.showRewardTip = showRewardTip;
    }

    /**
     * 设置无图片时是否显示失败图片
     */
    public void setEmptyState(boolean emptyState) {
        this.emptyState = emptyState;

    }

    /**
     * Host callbacks. This adapter calls onCoverClick, onShare, onCollect, onAllComments,
     * onDiscuss, onReward, onPrevChapter, onNextChapter, onAdClick and onScoreSuccess from its
     * click handlers and the score dialog.
     */
    public interface DetailActionListener {
        // 工具栏. 点击蒙版的回调
        void onCoverClick();

        //分享
        void onShare();

        //收藏
        void onCollect();

        //全部评论
        void onAllComments();

        // 加载更多
        void onLoadMore();

        //返回
        void onBack();

        //评论
        void onDiscuss();

        // 奖励
        void onReward();

        // 上一话
        void onPrevChapter();

        // 下一话
        void onNextChapter();

        void onChapterSelected(Comment comment);

        // 图片加载完成
        void onImageLoaded(String url, View view, Bitmap loadedImage);

        // 选择页面
        void onPageSelected(int selectedPagePosition);

        // 重载
        void onRetry();

        // 点击广告位
        void onAdClick(AdInfo adInfo);

        // 更新tittle
        void onChapterLoaded();

        // 评分成功
        void onScoreSuccess();

        // 已读完状态改变
        void onStatusChanged(int status);
    }



    /**
     * 格式化计算后的数值，值大于10000换成万，值大于10000万，换成亿
     */
    private String formatCount(int strCount) {
        // Counts from 10000 to 99999999 are divided by 10000, rounded half up to one decimal and
        // given "万"; larger counts use 100000000 and "亿". Examples: 123456 gives "12.3万",
        // 150000000 gives "1.5亿", 9999 gives "9999". Zero and negatives take the plain branch.
        String str = "";
        if (strCount > 9999 && strCount <= 99999999) {
            String temp = String.valueOf(strCount / 10000.0f);
            temp = new BigDecimal(temp).setScale(1, BigDecimal.ROUND_HALF_UP).floatValue() + "";
            str = temp + "万";
            return str;
        } else if (strCount > 99999999) {
            String temp = String.valueOf(strCount / 100000000.0f);
            temp = new BigDecimal(temp).setScale(1, BigDecimal.ROUND_HALF_UP).floatValue() + "";
            str = temp + "亿";
            return str;
        } else {
            return strCount + "";
        }
    }

    /**
     * Drops the listener and display options, clears the shared image list and sets it to null,
     * then closes both dialogs. Afterwards getItemCount would fail on the null list, so the
     * RecyclerView must not lay out this adapter again.
     */
    public void release() {
        if (listener != null) {
            listener = null;
        }

        if (imageLoader != null) {
            imageLoader = null;
        }

        if (images != null) {
            images.clear();
            images = null;
        }

        dismissDialog((Dialog) scoreDialog);
        dismissDialog(deleteDialog);
    }

    /**
     * Scores 1 to 5 pick the matching star image; any other score leaves the current image
     * unchanged.
     */
    private void setStarImage(ImageView scoreTxt, int score) {
        switch (score) {
            case 1:
                scoreTxt.setImageResource(R.mipmap.icon_star_1);
                break;
            case 2:
                scoreTxt.setImageResource(R.mipmap.icon_star_2);
                break;
            case 3:
                scoreTxt.setImageResource(R.mipmap.icon_star_3);
                break;
            case 4:
                scoreTxt.setImageResource(R.mipmap.icon_star_4);
                break;
            case 5:
                scoreTxt.setImageResource(R.mipmap.icon_star_5);
                break;
            default:
                break;
        }
    }

    /**
     * 关闭并取消对话框
     */
    private void dismissDialog(Dialog dialog) {
        // Dismisses only while showing and ignores any exception that throws, then always calls
        // cancel on a non-null dialog.
        if (dialog != null) {
            try {
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
            } catch (Exception ignored) {
            }
            dialog.cancel();
        }
    }

}
