/*
 * Shows every comment on one comic chapter in a list under a header with the chapter's image, name
 * and comment count, and lets the user open a comment's details, post a new comment and then share
 * it. The host activity holds the shared state, such as the book, the chapter, the thumbnail and
 * the book info, and this fragment reads it throughout. Comments are fetched page by page through
 * CartoonCommentLoader into commentItems, the list the adapter draws from. Results from the
 * comment box and the detail screen come back through onActivityResult, which reloads the list,
 * patches or removes single rows, or starts a chain of shares across QQ, WeChat and Weibo.
 */
package cn.qualelor.cartoon.ui.comment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import cn.qualelor.cartoon.AppContext;
import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.adapter.CommentAdapter;
import cn.qualelor.cartoon.api2.Comment;
import cn.qualelor.cartoon.api2.RequestError;
import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.listener.FragmentInteractionListener;
import cn.qualelor.cartoon.request.AuthorInfoTask;
import cn.qualelor.cartoon.request.CartoonCommentLoader;
import cn.qualelor.cartoon.tiaoman.CommentBox;
import cn.qualelor.cartoon.tiaoman.TiaomanReadActivity;
import cn.qualelor.cartoon.tiaoman.TiaomanCommentDetailActivity;
import cn.qualelor.cartoon.ui.base.BaseFragment;
import cn.qualelor.cartoon.ui.login.LoginUI;
import cn.qualelor.cartoon.umeng.ShareContent;
import cn.qualelor.cartoon.umeng.ShareContentFactory;
import cn.qualelor.cartoon.util.PublishCooldown;
import cn.qualelor.cartoon.util2.EventTracker;
import cn.qualelor.cartoon.widget.LoadingDialog;
import cn.qualelor.cartoon.widget.PromptDialog;
import cn.qualelor.cartoon.widget.RefreshListView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.umeng.analytics.MobclickAgent;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;

import java.util.ArrayList;
import java.util.List;

public class CartoonAllCommentFragment extends BaseFragment implements View.OnClickListener {

    public static final String BOOK_ID_EXTRA = "bookid";

    public static final int PAGE_SIZE = 1000;



    protected LoadingDialog loadingDialog;
    private CartoonAllCommentActivity allCommentActivity;

    protected RefreshListView commentList;

    protected CommentAdapter adapter;


    protected String chapterId;
    /**
     * Offset passed to the loader for the next page. It starts at 0 and is replaced after each
     * non-empty response by the server's end value, so paging continues from wherever the last
     * response stopped.
     */
    protected int pageIndex = 0;

    protected String tag = "BookCommentListActivity";
    /**
     * The same list instance is handed to the adapter, so any change made here shows on screen
     * only after adapter.notifyDataSetChanged().
     */
    private List<Comment> commentItems = new ArrayList<Comment>();
    protected String commentContent = "";
    private int loadOffset = 0;


    private int startPage = 1;

    private long lastClickTime = 0;


    /**
     * Set true while a header slide runs, so toggleHeader ignores new requests until that slide
     * finishes.
     */
    private Boolean animating = false;
    /**
     * True when the list holds more items than fit on screen (visibleItemCount < totalItemCount).
     * toggleHeader does nothing while it is false, so the header cannot be hidden when there is
     * nothing to scroll.
     */
    private boolean scrollingUp = false;
    private InputMethodManager inputMethodManager;
    private String bookTitle;
    private RelativeLayout noCommentLayout;
    private AppContext appContext;
    private PublishCooldown connectionChecker;
    /**
     * Taken from the "isSave" extra of any returned result and passed back to the next comment box
     * as "isshowcontext".
     */
    private boolean isSaveContent;
    private RelativeLayout headerLayout;
    private SimpleDraweeView chapterImage;
    private TextView chapterName;
    private LinearLayout chapterLayout;
    private TextView chapterCommentNum;
    /**
     * These three flags are read from the comment box result and drive the share chain in shareTo.
     * They stay set between calls until the next result overwrites them.
     */
    private boolean qqShare;
    private boolean wxShare;
    private boolean wbShare;
    private ScrollView scrollView;


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // The host must implement FragmentInteractionListener, or attaching fails at once.
        // initViews also casts the host to CartoonAllCommentActivity, so a host has to satisfy
        // both types.
        if (!(activity instanceof FragmentInteractionListener)) {
            throw new RuntimeException(activity.toString() + " must implement OnFragmentInteractionListener");
        }
        listener = (FragmentInteractionListener) activity;
    }

    private FragmentInteractionListener listener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_cartoon_all_comment_list, container, false);
        initViews(rootView);
        return rootView;
    }

    private void initViews(View rootView) {

        // Every later step reads bookId, chapterId, thumb, chapterName and bookInfo from this
        // activity, so the cast has to happen first.
        allCommentActivity = (CartoonAllCommentActivity) getActivity();
        appContext = AppUtils.getAppContext(getActivity());
        // The GIF drawables are loaded only once per app context. The mReady flag stops later
        // fragments from loading them again.
        if (!appContext.mReady) {
            appContext.loadGifDrawables();
            appContext.mReady = true;
        }
        // Keeps the keyboard hidden on entry and lets the window resize instead of being covered
        // when the keyboard does open.
        getActivity().getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);


        headerLayout = (RelativeLayout) rootView.findViewById(R.id.header_layout);
        //章节
        chapterLayout = (LinearLayout) rootView.findViewById(R.id.chapter_ll);
        chapterImage = (SimpleDraweeView) rootView.findViewById(R.id.chapter_img);
        chapterName = (TextView) rootView.findViewById(R.id.chapter_name);
        chapterCommentNum = (TextView) rootView.findViewById(R.id.chapter_comment_num);
        scrollView = (ScrollView) rootView.findViewById(R.id.scroll_view);
        //评论
        noCommentLayout = (RelativeLayout) rootView.findViewById(R.id.no_comment_layout);

        connectionChecker = new PublishCooldown();

        // 评论显示列表
        commentList = (RefreshListView) rootView.findViewById(R.id.comments_list);
        View headerView = View.inflate(getActivity(), R.layout.chapter_des_header_item, null);
        // The header row is not selectable (isSelectable false), so it acts only as a title block
        // above the comments.
        commentList.addHeaderView(headerView, null, false);
        commentList.setOnRefreshListener(new RefreshListView.OnRefreshListener() {
            @Override
            public void onLoadingMore() {
                // Loading more appends (refresh false) from the offset of the last response.
                loadComments(allCommentActivity.bookId, pageIndex, false);
            }
        });

        chapterImage.setOnClickListener(this);
        chapterLayout.setOnClickListener(this);
        commentList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // This listener replaces the list's own scroll handling, so both events are
                // forwarded to it to keep its refresh and load-more behaviour working.
                commentList.onScrollStateChanged(view, scrollState);
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                commentList.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
                if (visibleItemCount < totalItemCount) {
                    scrollingUp = true;
                } else {
                    scrollingUp = false;
                }
            }
        });
        adapter = new CommentAdapter(getActivity(), true, commentItems, 0, new CommentAdapter.CommentDeletedListener() {
            @Override
            public void onCommentDeleted(int commentId, int position) {
                // This runs after the adapter has deleted a row. It shows the empty-state views
                // only once the last comment is gone.
                if (commentItems.size() == 0) {
                    //评论列表为空时显示无评论布局
                    noCommentLayout.setVisibility(View.VISIBLE);
                    scrollView.setVisibility(View.VISIBLE);
                }
            }
        });
        commentList.setAdapter(adapter);

        adapter.setItemClickListener(new CommentAdapter.ItemClickListener() {
            @Override
            public void onItemClick(int position) {
                // The detail screen opens only when connectionChecker.tryProceed allows it and the
                // network is up. Otherwise the click does nothing or shows a toast.
                if (connectionChecker.tryProceed(getActivity())) {
                    if (!appContext.isNetworkConnected()) {
                        AppUtils.showToast(getActivity(), "网络连接失败，请检查网络设置", 2000);
                    } else {
                        // Guards against a position that is out of range of commentItems.
                        if (position < commentItems.size()) {
                            Comment item = commentItems.get(position);
                            Intent intent = new Intent(getContext(), TiaomanCommentDetailActivity.class);
                            //当前的评论ID
                            intent.putExtra("commentid", item.getId());

                            intent.putExtra(BOOK_ID_EXTRA, item.getBookId());
                            intent.putExtra("bookname", allCommentActivity.bookInfo.getTitle());
                            intent.putExtra("chapterid", item.getChapterId());
                            intent.putExtra("pagetype", 0);
                            intent.putExtra("chapter_name", allCommentActivity.chapterName);
                            intent.putExtra("thumb", allCommentActivity.bookInfo.getThumb());
                            intent.putExtra("cdn", allCommentActivity.bookInfo.getCdn());
                            intent.putExtra("cartoontype", 0);
                            // The detail screen answers with
                            // BookCommentDetailsActivity.REQUEST_CODE_DETAIL, which
                            // onActivityResult uses to update or remove this comment.
                            startActivityForResult(intent,
                                    BookCommentDetailsActivity.REQUEST_CODE_DETAIL);

                        }
                    }
                }
            }
        });


        loadChapterInfo();
        loadingDialog = new LoadingDialog(getActivity(), true);
        // A thumbnail that cannot be parsed is ignored, so the image simply stays empty.
        if (!TextUtils.isEmpty(allCommentActivity.thumb)) {
            try {
                Uri uri = Uri.parse(allCommentActivity.thumb);
                chapterImage.setImageURI(uri);
            } catch (Exception e) {
            }
        }
        // Appending "" turns a null chapter name into the text "null" instead of throwing an
        // exception.
        chapterName.setText(allCommentActivity.chapterName + "");
        adapter.setSource(allCommentActivity.chapterName);


        rootView.findViewById(R.id.send_comment_layout).setOnClickListener(this);
        // The first load starts at offset 0 with refresh true, so an empty chapter shows the
        // no-comment layout.
        loadComments(allCommentActivity.bookId, pageIndex, true);
        // Opens the comment box as soon as the view is built when the host asks for it.
        if (allCommentActivity.showCommentBox) {
            openCommentBox();
        }
    }

    /**
     * Slides the header in or out by its own height. It returns early if there is no header, the
     * header is already in the requested state, a slide is already running, or the list is too
     * short to scroll.
     */
    public void toggleHeader(final boolean show) {
        if (null == headerLayout || show == (headerLayout.getVisibility() == View.VISIBLE) || animating || !scrollingUp) {
            return;
        }
        TranslateAnimation animation;
        // Showing makes the header VISIBLE when the slide starts, so it can be seen as it moves
        // down from -100% of its height to its place.
        if (show) {
            animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF,
                    0f, Animation.RELATIVE_TO_SELF, 0f,
                    Animation.RELATIVE_TO_SELF, -1f, Animation.RELATIVE_TO_SELF, 0f
            );
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                    headerLayout.setVisibility(View.VISIBLE);
                    animating = true;
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    animating = false;

                }
            });

        } else {
            // Hiding moves the header up by its full height and sets it GONE only when the slide
            // ends, so the motion stays visible.
            animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF,
                    0f, Animation.RELATIVE_TO_SELF, 0f,
                    Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, -1f);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                    animating = true;
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    headerLayout.setVisibility(View.GONE);

                    animating = false;

                }
            });

        }
        animation.setDuration(500);
        // fillAfter keeps the final position after the slide ends, so the header does not jump
        // back before the visibility change takes effect.
        animation.setFillAfter(true);
        headerLayout.startAnimation(animation);
    }


    public static void setDefaultFlag(boolean isDefault) {
    }

    private void prepareData() {
    }

    private void loadData() {
    }


    public void setRefreshing(boolean refreshing) {
    }


    public void refresh() {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Any result that carries data can update isSaveContent, whatever its request code.
        if (data != null) {
            isSaveContent = data.getBooleanExtra("isSave", false);
        }
        // Request code 10 is the comment box started by openCommentBox. A result code of 10 from
        // it triggers the share chain and a reload.
        if (requestCode == 10) {
            if (resultCode == 10) {
                // Sharing waits 1000 ms. The fragment may detach during that wait, so the runnable
                // stops if getActivity() is null.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (getActivity() == null) {
                            return;
                        }
                        // 发表完后分享
                        String shareContent = data.getStringExtra("content");
                        qqShare = data.getBooleanExtra("qqshare", false);
                        wxShare = data.getBooleanExtra("wxshare", false);
                        wbShare = data.getBooleanExtra("wbshare", false);

                        // Only one platform starts the chain, in the order QQ (4), then WeChat
                        // (2), then Weibo (0). shareTo's callbacks then move on to the remaining
                        // selected platforms. For example, with qq and wb selected,
                        // shareTo(content, 4) runs first, and its QZONE result calls
                        // shareTo(content, 0).
                        if (qqShare) {
                            shareTo(shareContent, 4);
                        } else if (wxShare) {
                            shareTo(shareContent, 2);
                        } else if (wbShare) {
                            shareTo(shareContent, 0);
                        }

                        if (wxShare || qqShare || wbShare) {
                            MobclickAgent.onEvent(getContext(), "event_discuss_share_num");
                            EventTracker.track(getContext(), "event_discuss_share_num", 0, null);
                        }
                    }
                }, 1000);
                // Reloads from the start with refresh true, so the list is cleared and refetched
                // and the new comment appears.
                pageIndex = 0;
                loadComments(allCommentActivity.bookId, pageIndex, true);
            }

        } else if (requestCode == BookCommentDetailsActivity.REQUEST_CODE_DETAIL) {
            if (data != null) {
                if (resultCode == Activity.RESULT_OK) {
                    // A missing extra reads as 0, so only positive ids count. A deletion wins over
                    // an update.
                    int delId = data.getIntExtra("del_id", 0);
                    if (delId > 0) {
                        removeComment(delId);
                    } else {
                        int id = data.getIntExtra("id", 0);
                        if (id > 0) {
                            int replyCount = data.getIntExtra("reply_count", 0);
                            int praiseCount = data.getIntExtra("praise_count", 0);
                            int isPraise = data.getIntExtra("is_praise", 0);
                            updateComment(id, isPraise, praiseCount, replyCount);
                        }
                    }
                }
            }
        }
    }

    /**
     * Removes the first comment whose id matches. The loop returns right after the removal, so the
     * cached size c is never used against the shortened list.
     */
    protected void removeComment(int delId) {

        for (int i = 0, c = commentItems.size(); i < c; i++) {
            if (commentItems.get(i).getId() == delId) {
                commentItems.remove(i);

                adapter.notifyDataSetChanged();
                return;
            }
        }
    }

    /**
     * Updates the reply count, the praise count and the praise state of the first comment with a
     * matching id, then redraws. It does nothing when no comment matches.
     */
    protected void updateComment(int id, int isPraise, int praise, int replyCount) {

        for (int i = 0, c = commentItems.size(); i < c; i++) {
            Comment comment = commentItems.get(i);
            if (comment.getId() == id) {
                comment.setReplyCount(replyCount);
                comment.setIsPraise(isPraise);
                comment.setPraiseCount(praise);

                adapter.notifyDataSetChanged();
                return;
            }
        }
    }


    /**
     * Fetches one page of comments for the host's chapter starting at offset. With refresh true
     * the page replaces commentItems, otherwise it is appended. Nothing is requested when
     * appContext is null.
     */
    protected void loadComments(final int bookId, final int offset,
                                final boolean refresh) {

        if (appContext != null) {
            int userId = appContext.getUserId();
            CartoonCommentLoader loader = new CartoonCommentLoader(appContext, offset, bookId, 0,
                    new CartoonCommentLoader.CommentListCallback() {
                        @Override
                        public void onLoaded(int resultCode, int end, int count, List<Comment> recordsObject, int orderType, int totalNum) {
                            // The count label always shows the server total, even when the page
                            // returned is empty.
                            chapterCommentNum.setText(totalNum + "条评论");
                            // An empty page hides the list only if nothing was loaded before, and
                            // shows the no-comment views only on a refresh. An empty load-more
                            // keeps the comments already shown.
                            if (recordsObject.isEmpty()){
                                if (commentItems.size() <= 0) {
                                    commentList.setVisibility(View.GONE);
                                    if (refresh) {
                                        noCommentLayout.setVisibility(View.VISIBLE);
                                        scrollView.setVisibility(View.VISIBLE);
                                    }
                                }
                            } else {
                                commentList.setVisibility(View.VISIBLE);
                                if (refresh) {
                                    // Clearing only on refresh, and only when the page has
                                    // records, means a failed or empty refresh keeps the comments
                                    // already shown.
                                    commentItems.clear();
                                }
                                commentItems.addAll(recordsObject);
                                // The next load-more starts at the end value reported by the
                                // server.
                                pageIndex = end;
                                if (noCommentLayout != null) {
                                    noCommentLayout.setVisibility(View.GONE);
                                    scrollView.setVisibility(View.GONE);
                                }
                            }
                            commentList.hideFooterView();
                            adapter.notifyDataSetChanged();
                        }

                        @Override
                        public void onError(RequestError error) {
                            if (getActivity() != null) {
                                AppUtils.showToast(getActivity(), "评论加载失败，请稍后重试", 2000);
                            }
                        }

                        @Override
                        public void onFinish() {
                            // onFinish closes the loading dialog and the list footer, whether the
                            // load succeeded or failed.
                            loadingDialog.dismiss();
                            commentList.hideFooterView();
                        }
                    }, userId, allCommentActivity.chapterId, 1);

            loader.start();
        }
    }

    protected boolean checkPrompt() {
        // The cast makes the null argument pick the PromptDialog.OnPromptListener overload of
        // checkWithPrompt.
        return AppUtils.checkWithPrompt(getActivity(), (PromptDialog.OnPromptListener) null);
    }

    // platform: 4 为 QQ，2 为微信，0 为微博
    public void shareTo(final String content, final int platform) {
        // Nothing is shared without book info, because the share content needs its thumbnail,
        // title and id.
        if (allCommentActivity.bookInfo == null) {
            return;
        }
        // If QQ is missing, a toast appears and the chain moves on to WeChat or Weibo. If WeChat
        // is missing, Weibo is tried and then the toast appears. If Weibo is missing, only a toast
        // appears.
        if (platform == 4 && !UMShareAPI.get(getContext()).isInstall((Activity) getContext(), SHARE_MEDIA.QQ)) {
            AppUtils.showToast(getContext(), getContext().getString(R.string.uninstall_qq), Toast.LENGTH_SHORT);
            if (wxShare) {
                shareTo(content, 2);
            } else if (wbShare) {
                shareTo(content, 0);
            }
        } else if (platform == 2 && !UMShareAPI.get(getContext()).isInstall((Activity) getContext(), SHARE_MEDIA.WEIXIN)) {
            if (wbShare) {
                shareTo(content, 0);
            }
            AppUtils.showToast(getContext(), getContext().getString(R.string.uninstall_weixin), Toast.LENGTH_SHORT);
        } else if (platform == 0 && !UMShareAPI.get(getContext()).isInstall((Activity) getContext(), SHARE_MEDIA.SINA)) {
            AppUtils.showToast(getContext(), getContext().getString(R.string.uninstall_sina), Toast.LENGTH_SHORT);
        } else {
            // Any platform code other than 0 or 2 shows the QQ Zone message.
            if (platform == 0) {
                //新浪微博
                AppUtils.showMessage(getActivity(), "正在分享到微博...");
            } else if (platform == 2) {
                //微信
                AppUtils.showMessage(getActivity(), "正在分享到微信...");
            } else {
                //QQ空间
                AppUtils.showMessage(getActivity(), "正在分享到QQ空间...");
            }
            final ShareContent shareContent = ShareContentFactory.create(getActivity(), allCommentActivity.bookInfo.getThumb(), allCommentActivity.bookInfo.getTitle(), "" + allCommentActivity.chapterId, "" + allCommentActivity.bookInfo.getId(), content, platform);
            ShareAction shareAction = new ShareAction(getActivity());
            ShareContentFactory.share(shareAction, platform, new UMShareListener() {
                @Override
                public void onStart(SHARE_MEDIA share_media) {

                }

                @Override
                public void onResult(SHARE_MEDIA share_media) {
                    Toast.makeText(getActivity(), "分享成功", Toast.LENGTH_SHORT).show();
                    if (share_media.name().equals("WEIXIN_CIRCLE")) {
                        //微信朋友圈分享
                        if (wbShare) {
                            shareTo(content, 0);
                        }
                        MobclickAgent.onEvent(getContext(), "event_discuss_share_success_circleoffriends_num");
                        EventTracker.track(getContext(), "event_discuss_share_success_circleoffriends_num", 0, null);
                        // The overall success event fires only on the last step of the chain. For
                        // qq plus wx it fires on QZONE (no wb) and not on WEIXIN_CIRCLE. For qq,
                        // wx and wb it fires only on SINA.
                        if (!qqShare && !wbShare) {
                            MobclickAgent.onEvent(getContext(), "event_discuss_share_success_num");
                            EventTracker.track(getContext(), "event_discuss_share_success_num", 0, null);
                        }
                    } else if (share_media.name().equals("QZONE")) {
                        //qq空间分享
                        if (wxShare) {
                            shareTo(content, 2);
                        } else if (wbShare) {
                            shareTo(content, 0);
                        }
                        MobclickAgent.onEvent(getContext(), "event_discuss_share_success_qzone_num");
                        EventTracker.track(getContext(), "event_discuss_share_success_qzone_num", 0, null);
                        if (!wbShare) {
                            MobclickAgent.onEvent(getContext(), "event_discuss_share_success_num");
                            EventTracker.track(getContext(), "event_discuss_share_success_num", 0, null);
                        }
                    } else if (share_media.name().equals("SINA")) {
                        //新浪微博分享
                        MobclickAgent.onEvent(getContext(), "event_discuss_share_success_weibo_num");
                        EventTracker.track(getContext(), "event_discuss_share_success_weibo_num", 0, null);
                        MobclickAgent.onEvent(getContext(), "event_discuss_share_success_num");
                        EventTracker.track(getContext(), "event_discuss_share_success_num", 0, null);
                    }
                }

                @Override
                public void onError(SHARE_MEDIA share_media, Throwable throwable) {
                    Toast.makeText(getActivity(), "分享失败", Toast.LENGTH_SHORT).show();
                    if (share_media.name().equals("WEIXIN_CIRCLE")) {
                        if (wbShare) {
                            shareTo(content, 0);
                        }
                    } else if (share_media.name().equals("QZONE")) {
                        if (wxShare) {
                            shareTo(content, 2);
                        } else if (wbShare) {
                            shareTo(content, 0);
                        }
                    } else if (share_media.name().equals("SINA")) {

                    }
                }

                @Override
                public void onCancel(SHARE_MEDIA share_media) {
                    AppUtils.showNotice(getActivity(), "取消分享");
                    if (share_media.name().equals("WEIXIN_CIRCLE")) {
                        if (wbShare) {
                            shareTo(content, 0);
                        }
                    } else if (share_media.name().equals("QZONE")) {
                        if (wxShare) {
                            shareTo(content, 2);
                        } else if (wbShare) {
                            shareTo(content, 0);
                        }
                    } else if (share_media.name().equals("SINA")) {

                    }
                }
            }, shareContent);
        }
    }


    protected void loadChapterInfo() {
        // On success only the returned content is kept, in commentContent. A failure leaves it as
        // it was.
        AuthorInfoTask task = new AuthorInfoTask(getActivity(), new AuthorInfoTask.ReplyTargetCallback() {
            @Override
            public void onLoaded(String nickname, String avatar, String content,
                          String time) {
                commentContent = content;
            }

            @Override
            public void onFailed() {
            }
        });
        task.start();
    }


    @Override
    public void onClick(View v) {
        // The chapter image and the chapter row both open the same chapter in the reader.
        switch (v.getId()) {
            case R.id.send_comment_layout:
                openCommentBox();
                break;
            case R.id.chapter_img:
                TiaomanReadActivity.openChapter(allCommentActivity.bookId, allCommentActivity.chapterId, 0, true,
                        getActivity(), "", allCommentActivity.thumb, allCommentActivity.chapterName, null, true, 0, allCommentActivity.bookInfo.getCdn());
                break;
            case R.id.chapter_ll:
                TiaomanReadActivity.openChapter(allCommentActivity.bookId, allCommentActivity.chapterId, 0, true,
                        getActivity(), "", allCommentActivity.thumb, allCommentActivity.chapterName, null, true, 0, allCommentActivity.bookInfo.getCdn());
                break;
        }
    }

    /**
     * Not logged in opens the login screen. Logged in with an empty account shows the account
     * prompt. Otherwise the comment box opens with request code 10, which onActivityResult
     * handles.
     */
    private void openCommentBox() {
        if (!appContext.isUserLogged()) {
            AppUtils.openActivity(getActivity(), LoginUI.class);
        } else if (TextUtils.isEmpty(appContext.getUserAccount())) {
            AppUtils.showAccountPrompt(getContext());
        } else {
            Intent intent = new Intent(getActivity(), CommentBox.class);
            intent.putExtra(BOOK_ID_EXTRA, allCommentActivity.bookId);
            intent.putExtra("chapterid", allCommentActivity.chapterId);
            intent.putExtra("isshow", true);
            // Tells the comment box whether to bring back the text saved by the previous box,
            // using the flag from its last result.
            intent.putExtra("isshowcontext", isSaveContent);
            intent.putExtra("from", true);
            intent.putExtra("comment_tip", allCommentActivity.chapterName);

            startActivityForResult(intent, 10);
            // The slide-up transition is set right after startActivityForResult, so it applies to
            // that launch.
            getActivity().overridePendingTransition(R.anim.mine_push_bottom_in,
                    R.anim.mine_push_bottom_out);
        }
    }
}
