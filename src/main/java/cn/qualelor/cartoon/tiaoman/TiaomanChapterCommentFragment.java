/*
 * Shows the comments on one comic chapter: a header with the chapter cover, name and comment
 * count, then a list of comments that pages in from the server as the user pulls up. loadComments
 * is the only list fetch; its onData handler parses the response into fetchedComments and
 * endCursor, and its onSuccess handler then appends that page to comments and moves pageStart on.
 * Writing a comment opens CommentBox (request 10), whose result triggers a reload and an optional
 * share chain run by shareToPlatform. Opening a comment starts the detail screen (request 12),
 * whose result can remove a deleted comment locally. A header bar slides in or out as the list
 * reports scrolling.
 */
package cn.qualelor.cartoon.tiaoman;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.qualelor.cartoon.AppContext;
import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.adapter.CommentAdapter5;
import cn.qualelor.cartoon.api2.ApiUrls;
import cn.qualelor.cartoon.api2.Comment;
import cn.qualelor.cartoon.bean.CartoonBookChapterInfo;
import cn.qualelor.cartoon.bean.PayDialogBean;
import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.common.StringUtils;
import cn.qualelor.cartoon.dialog.BuyChapterDialog;
import cn.qualelor.cartoon.dialog.PayReadDialog;
import cn.qualelor.cartoon.http.HttpRequest2;
import cn.qualelor.cartoon.ui.base.BaseFragment;
import cn.qualelor.cartoon.ui.login.LoginUI;
import cn.qualelor.cartoon.umeng.ShareContent;
import cn.qualelor.cartoon.umeng.ShareContentFactory;
import cn.qualelor.cartoon.util.PublishCooldown;
import cn.qualelor.cartoon.util2.EventTracker;
import cn.qualelor.cartoon.widget.LoadingDialog;
import cn.qualelor.cartoon.widget.giftext.GifTextView;

import com.netlib.http.core.HttpResponse;
import com.netlib.http.core.RequestQueue;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.generic.RoundingParams;
import com.facebook.drawee.view.SimpleDraweeView;
import com.lee.pullrefresh.ui.PullToRefreshListView;
import com.lee.pullrefresh.ui.PullToRefreshBase;
import com.umeng.analytics.MobclickAgent;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class TiaomanChapterCommentFragment extends BaseFragment {

    /*
    * 条漫章节评论界面
    * */

    PullToRefreshListView refreshListView;

    RelativeLayout sendCommentLayout;

    RelativeLayout tipLayout;

    RelativeLayout headerLayout;

    private TextView commentCountView;

    ImageView tipImage;

    TextView tipText;
    private Boolean isHeaderAnimating = false;//是否是头部动画执行中
    /**
     * Cursor sent as the "start" parameter; 0 asks for the first page and makes the next non-empty
     * response replace the list instead of appending to it.
     */
    private int pageStart = 0;
    /**
     * List the adapter is built on; every change here is followed by notifyDataSetChanged so the
     * rows match.
     */
    private List<Comment> comments = new ArrayList<>();
    /**
     * Holds only the most recent response page: onData clears and refills it, and onSuccess copies
     * it into comments.
     */
    private List<Comment> fetchedComments = new ArrayList<>();
    /**
     * These belong to each instance. newInstance saves them in the arguments Bundle, and onCreate
     * reads them back, so a fragment rebuilt by the system keeps its book and chapter.
     */
    private int bookId;
    private String bookName;
    private int chapterId;
    private String chapterName;
    /**
     * Starts from the arguments, is overwritten by comment_num on every list response, and is
     * passed on to the detail screen; the header count text is set from it only once, in
     * addChapterHeader.
     */
    private int chapterCommentCount;
    private String thumbUrl;
    private String cdnUrl;
    /**
     * The server's "end" value from the last response that contained one; a response without "end"
     * leaves the previous value in place.
     */
    private int endCursor;
    private ListView commentListView;
    private CommentAdapter5 commentAdapter;
    RequestQueue netRequest;
    private AppContext appContext;


    int spareCounter;
    int spareIndex;
    CartoonBookChapterInfo chapterInfo;
    PayDialogBean payDialogInfo;
    double price;
    ArrayList<CartoonBookChapterInfo> chapterList = new ArrayList<CartoonBookChapterInfo>();
    PayReadDialog buyDialog;
    BuyChapterDialog confirmDialog;
    /**
     * Picks which completion call ends the refresh indicator: pull-down when true, pull-up
     * otherwise.
     */
    private boolean isPullDown;
    /**
     * The three share flags are set from the CommentBox result and read again inside the share
     * callbacks to decide which platform comes next.
     */
    private boolean qqShared;
    private boolean wxShared;
    private boolean wbShared;
    /**
     * Rejects a second tap within 2000 ms on the comment rows and the cover image, so one tap
     * cannot open two screens.
     */
    private PublishCooldown actionThrottle;
    private LoadingDialog loadingDialog;

    /**
     * Static, so it is one value shared by every instance of this fragment; the list's scroll
     * listener writes it and animateHeader reads it.
     */
    private static boolean listScrollable = false;//是否可以开始动画


    /**
     * Each value goes under a lowercase key that onCreate reads back with the same literal;
     * renaming a key on one side only leaves the field at its default of 0 or null.
     */
    public static TiaomanChapterCommentFragment newInstance(int bookid, String bookname, int chapterid, String chaptername,
                                                             int chaptercommentnum, String thumb, String cdn) {
        TiaomanChapterCommentFragment fragment = new TiaomanChapterCommentFragment();
        Bundle args = new Bundle();
        args.putInt("bookid", bookid);
        args.putString("bookname", bookname);
        args.putInt("chapterid", chapterid);
        args.putString("chaptername", chaptername);
        args.putInt("chaptercommentnum", chaptercommentnum);
        args.putString("thumb", thumb);
        args.putString("cdn", cdn);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The system recreates fragments through this no-argument constructor, which is why all inputs
     * travel in the arguments Bundle rather than constructor parameters.
     */
    public TiaomanChapterCommentFragment() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // Without arguments every field keeps its default: ids 0 and strings null.
        if (args != null) {
            bookId = args.getInt("bookid");
            bookName = args.getString("bookname");
            chapterId = args.getInt("chapterid");
            chapterName = args.getString("chaptername");
            chapterCommentCount = args.getInt("chaptercommentnum");
            thumbUrl = args.getString("thumb");
            cdnUrl = args.getString("cdn");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Passing false leaves attaching the view to the container to the fragment framework.
        View rootView = inflater.inflate(R.layout.fragment_strip_man_chapter_comment, container, false);
        initViews(rootView);
        return rootView;
    }


    /*
    * 获取控件
    * */
    private void initViews(View view) {
        refreshListView = (PullToRefreshListView) view.findViewById(R.id.comments_list);
        sendCommentLayout = (RelativeLayout) view.findViewById(R.id.send_comment_layout);
        tipLayout = (RelativeLayout) view.findViewById(R.id.tip_layout);
        headerLayout = (RelativeLayout) view.findViewById(R.id.header_layout);
        tipImage = (ImageView) view.findViewById(R.id.tip_img);
        tipText = (TextView) view.findViewById(R.id.tip_txt);
        // This screen always shows one chapter, so the chapter selector is hidden.
        view.findViewById(R.id.chapter_selecter).setVisibility(View.GONE);
        appContext = AppUtils.getAppContext(getActivity());
        // The mReady flag on the shared app context makes the GIF drawables load only once,
        // however many of these fragments are created.
        if (!appContext.mReady) {
            appContext.loadGifDrawables();
            appContext.mReady = true;
        }
        actionThrottle = new PublishCooldown();
        actionThrottle.setIntervalMillis(2000L);
        // The list reports when the bottom bar should show or hide, and the same signal drives the
        // header slide animation.
        refreshListView.setmShowHiddenBottomBarListerner(new PullToRefreshListView.OnShowHiddenBottomBarListerner() {
            @Override
            public void onShowHidden(Boolean isShow) {
                animateHeader(isShow);
            }
        });
        if (loadingDialog == null) {
            loadingDialog = new LoadingDialog(getActivity());
        }
        // Three gates in order: a user who is not logged in goes to login, a logged-in user
        // without a bound mobile number gets the bind tip, and only then does the comment box
        // open.
        sendCommentLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!AppUtils.getAppContext(getActivity()).isUserLogged()) {
                    AppUtils.openActivity(getActivity(), LoginUI.class);
                } else if (TextUtils.isEmpty(appContext.getMobile())) {
                    AppUtils.showBindTip(getContext());
                } else {
                    Intent intent = new Intent(getActivity(), CommentBox.class);
                    intent.putExtra("bookid", bookId);
                    intent.putExtra("chapterid", chapterId);
                    intent.putExtra("comment_tip", chapterName);
                    intent.putExtra("from", true);
                    // Request code 10 is the one onActivityResult checks for, together with result
                    // code 10, before reloading and sharing.
                    startActivityForResult(intent, 10);
                    getActivity().overridePendingTransition(R.anim.mine_push_bottom_in, R.anim.mine_push_bottom_out);
                }
            }
        });
        // Pull-down refresh is disabled and load-on-scroll is enabled, so new pages arrive by
        // pulling up; a full reload is done by setting pageStart to 0 in code.
        refreshListView.setScrollLoadEnabled(true);
        refreshListView.setPullRefreshEnabled(false);
        commentListView = refreshListView.getRefreshableView();
        commentListView.setSelector(R.drawable.sel_background);
        refreshListView.setPullLoadEnabled(true);
        commentListView.setCacheColorHint(Color.TRANSPARENT);
        commentListView.setVerticalScrollBarEnabled(false);
        // Runs before setAdapter below, because older Android versions only accept header views
        // added before an adapter is set.
        addChapterHeader(view);
        refreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Resetting the cursor makes the next successful response clear the list before
                // adding the new page.
                pageStart = 0;
                isPullDown = true;
                loadComments();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                // pageStart is left at the last endCursor, so the request asks for the page after
                // the comments already shown.
                isPullDown = false;
                loadComments();
            }
        });
        refreshListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // The counts include the header row. With 5 rows visible out of 12 the list can
                // scroll and the header may animate; with 8 of 8 visible it cannot, and
                // animateHeader does nothing.
                if (visibleItemCount < totalItemCount) {
                    listScrollable = true;
                } else {
                    listScrollable = false;
                }
            }
        });
        // Once the adapter reports a deleted comment, the empty tip is re-evaluated and the header
        // count is fetched again from the server.
        commentAdapter = new CommentAdapter5(getActivity(), comments, 0, new CommentAdapter5.CommentDeleteListener() {
            @Override
            public void onDeleted(int pos, int cid) {
                updateListVisibility();
                loadCommentCount();
            }
        });
        commentListView.setAdapter(commentAdapter);
        commentAdapter.setItemClickListener(new CommentAdapter5.CommentClickListener() {
            @Override
            public void onItemClick(int position) {
                if (actionThrottle.tryProceed(getActivity())) {
                    // The bounds check keeps a stale position from indexing past the list after it
                    // has shrunk.
                    if (position < comments.size()) {
                        Comment comment = comments.get(position);
                        Intent intent = new Intent(getActivity(), TiaomanCommentDetailActivity.class);
                        intent.putExtra("commentid", comment.getCommentId());
                        intent.putExtra("bookid", comment.getBookId());
                        intent.putExtra("bookname", bookName);
                        intent.putExtra("chapterid", chapterId);
                        intent.putExtra("pagetype", 0);
                        intent.putExtra("chapter_name", chapterName);
                        intent.putExtra("chapter_comment_num", chapterCommentCount);
                        intent.putExtra("thumb", thumbUrl);
                        intent.putExtra("cdn", cdnUrl);
                        intent.putExtra("cartoontype", 1);
                        // Request code 12 is handled in onActivityResult, where a returned del_id
                        // removes the comment locally.
                        startActivityForResult(intent, 12);
                    }
                }
            }
        });
        // The dialog shown here is dismissed by the request's finish listener, or right away by
        // loadComments when there is no network.
        if (loadingDialog != null) {
            loadingDialog.show();
        }
        pageStart = 0;
        loadComments();
        tipImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only reacts while the tip shows the retry prompt that loadComments sets on
                // failure; the same tip shown for an empty list does not reload.
                if (tipText.getText().equals("请点击图片重新进行加载")) {
                    tipLayout.setVisibility(View.GONE);
                    if (loadingDialog != null) {
                        loadingDialog.show();
                    }
                    pageStart = 0;
                    loadComments();
                }
            }
        });
    }

    public void addChapterHeader(View view) {
        View headerView = LayoutInflater.from(getActivity()).inflate(R.layout.chapter_des_header_item, null);
        // Added with null data and isSelectable false, so the header row cannot be selected or
        // clicked as a list item.
        commentListView.addHeaderView(headerView, null, false);
        LinearLayout chapterLayout;
        SimpleDraweeView chapterImage;
        TextView chapterNameView;
        chapterLayout = (LinearLayout) view.findViewById(R.id.chapter_ll);
        chapterImage = (SimpleDraweeView) view.findViewById(R.id.chapter_img);
        chapterNameView = (TextView) view.findViewById(R.id.chapter_name);
        commentCountView = (TextView) view.findViewById(R.id.chapter_comment_num);
        GenericDraweeHierarchy hierarchy = chapterImage.getHierarchy();
        hierarchy.setPlaceholderImage(getResources().getDrawable(R.drawable.icon_cover_home01));
        hierarchy.setFailureImage(getResources().getDrawable(R.drawable.icon_cover_home01));
        // A 5 dp corner radius, converted to pixels for the current screen density.
        RoundingParams rp = RoundingParams.fromCornersRadius(dpToPx(getActivity(), 5));
        hierarchy.setRoundingParams(rp);
        if (!StringUtils.isEmpty(thumbUrl)) {
            // A thumb that does not start with "http" is treated as relative and prefixed with
            // cdnUrl, with no separator added. This rewrites the fragment's thumbUrl, so later
            // launches and intents pass the full address.
            if (!(thumbUrl.contains("http") && thumbUrl.startsWith("http"))) {
                thumbUrl = cdnUrl + thumbUrl;
            }
            chapterImage.setImageURI(Uri.parse(thumbUrl));
        }
        chapterNameView.setText(chapterName);
        // Shows the count passed in at creation; only loadCommentCount updates this text later.
        commentCountView.setText(chapterCommentCount + "条评论");
        chapterImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (actionThrottle.tryProceed(getActivity())) {
                    // Both the cover and the chapter row open the reader on this chapter with the
                    // same arguments, including the thumbUrl that may have been prefixed above.
                    TiaomanReadActivity.openChapter(bookId, chapterId, 0, true, getActivity(), bookName, thumbUrl, chapterName, null, true, 1, cdnUrl);
                }
            }
        });
        chapterLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TiaomanReadActivity.openChapter(bookId, chapterId, 0, true, getActivity(), bookName, thumbUrl, chapterName, null, true, 1, cdnUrl);
            }
        });
    }

    private int dpToPx(Context context, int dp) {
        float density = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncating rounds to the nearest pixel: 5 dp at density 2.75 gives
        // 13.75 + 0.5 = 14.25, which becomes 14.
        return (int) ((float) dp * density + 0.5F);
    }

    private void loadComments() {
        // With no network the list is hidden, the retry tip is shown and no request is sent, so
        // the loading dialog has to be dismissed here.
        if (!appContext.isNetworkConnected()) {
            refreshListView.setVisibility(View.GONE);
            tipLayout.setVisibility(View.VISIBLE);
            tipImage.setImageResource(R.drawable.fail_img);
            tipText.setText("请点击图片重新进行加载");
            if (loadingDialog != null) {
                loadingDialog.dismiss();
            }
            AppUtils.showToast(getActivity(), "网络连接失败，请检查网络设置", 2000);
        } else {
            int userId = AppUtils.getAppContext(getActivity()).getUserId();
            HttpRequest2 hr = new HttpRequest2(getActivity(), null, new HttpRequest2.SuccessCallback() {
                @Override
                public void onSuccess(Object data) {
                    // Depends on onData having already parsed this same response into
                    // fetchedComments and endCursor. A non-empty page is appended and the cursor
                    // advances: a first load from 0 that returns end = 20 makes the next pull-up
                    // send start = 20. An empty page leaves both the list and the cursor
                    // unchanged.
                    if (!fetchedComments.isEmpty()) {
                        if (pageStart == 0) {
                            comments.clear();
                        }
                        comments.addAll(fetchedComments);
                        pageStart = endCursor;
                    } else if (pageStart != 0) {
                    }
                    if (isPullDown) {
                        refreshListView.onPullDownRefreshComplete();
                    } else {
                        refreshListView.onPullUpRefreshComplete();
                    }
                    // Notifying after the list change and then toggling visibility means an empty
                    // result still shows the tip instead of a blank list.
                    commentAdapter.notifyDataSetChanged();
                    updateListVisibility();
                }
            });
            hr.setOnDataListener(new HttpRequest2.OnDataListener() {
                @Override
                public void onData(String data) {
                    JSONObject jsonObject = null;
                    try {
                        jsonObject = new JSONObject(data);
                        // A missing "end" keeps the old cursor; a null comment_num is stored as 0.
                        if (jsonObject.has("end")) {
                            endCursor = jsonObject.getInt("end");
                        }
                        chapterCommentCount = jsonObject.isNull("comment_num") ? 0 : jsonObject.getInt("comment_num");
                        // Cleared before parsing so the next onSuccess sees only this response's
                        // comments; a parse failure is only printed.
                        fetchedComments.clear();
                        Comment.parseList(fetchedComments, jsonObject);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
            hr.setErrorCallback(new HttpRequest2.ErrorCallback() {
                @Override
                public void onError(HttpResponse response) {
                    // A request error swaps the list for the retry tip, which a tap on the tip
                    // image uses to reload from the start.
                    tipLayout.setVisibility(View.VISIBLE);
                    refreshListView.setVisibility(View.GONE);
                    tipImage.setImageResource(R.drawable.fail_img);
                    tipText.setText("请点击图片重新进行加载");
                }
            });
            hr.setOnFinishListener(new HttpRequest2.OnFinishListener() {
                @Override
                public void onFinish() {
                    // Ends the refresh indicator and closes the loading dialog whether the request
                    // succeeded or failed.
                    if (isPullDown) {
                        refreshListView.onPullDownRefreshComplete();
                    } else {
                        refreshListView.onPullUpRefreshComplete();
                    }
                    if (loadingDialog != null) {
                        loadingDialog.dismiss();
                    }
                }
            });
            hr.setUrl(ApiUrls.CHAPTER_COMMENT_LIST_URL);
            hr.addParam("bid", bookId);
            // pageStart is read when the request is built, so a reset to 0 must happen before
            // loadComments is called.
            hr.addParam("start", pageStart);
            hr.addParam("type", 2);
            hr.addParam("author", 0);
            hr.addParam("chapterid", chapterId);
            hr.addParam("userid", userId);
            hr.execute();
        }
    }

    public void updateListVisibility() {
        // Only comments decides this; a null or empty list shows the tip and hides the list.
        if (comments == null || comments.size() == 0) {
            tipLayout.setVisibility(View.VISIBLE);
            refreshListView.setVisibility(View.GONE);
        } else {
            tipLayout.setVisibility(View.GONE);
            refreshListView.setVisibility(View.VISIBLE);
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 10) {
            // A successful post reloads from the start at once, while sharing waits 1500 ms on a
            // Handler bound to the calling thread.
            if (resultCode == 10) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // The fragment may have been detached during the delay; without an
                        // activity the share is skipped.
                        if (getActivity() == null) {
                            return;
                        }
                        final String content = data.getStringExtra("content");
                        qqShared = data.getBooleanExtra("qqshare", false);
                        wxShared = data.getBooleanExtra("wxshare", false);
                        wbShared = data.getBooleanExtra("wbshare", false);
                        // Only one platform is started here, in priority order WeChat (type 2), QQ
                        // Zone (type 4), Weibo (type 0); the others chosen follow from the
                        // callbacks in shareToPlatform.
                        if (wxShared) {
                            //微信分享
                            shareToPlatform(content, 2);
                        } else if (qqShared) {
                            //QQ空间分享
                            shareToPlatform(content, 4);
                        } else if (wbShared) {
                            //新浪分享
                            shareToPlatform(content, 0);
                        }
                        // The share attempt is counted once per post, however many platforms were
                        // chosen.
                        if (wxShared || qqShared || wbShared) {
                            //至少选择了一种分享方式时才统计
                            MobclickAgent.onEvent(getContext(), "event_discuss_share_num");
                            EventTracker.trackEvent(getContext(), "event_discuss_share_num", 0, null);
                        }
                    }
                }, 1500);
                pageStart = 0;
                loadComments();
            }
        } else if (requestCode == 12) {
            if (data != null && resultCode == Activity.RESULT_OK) {
                // A del_id of 0, which is also the default when the extra is missing, means
                // nothing was deleted.
                int delId = data.getIntExtra("del_id", 0);
                if (delId > 0) {
                    removeComment(delId);
                }
                updateListVisibility();
            }
        }
        // Forwarded for every request code, including ones this fragment did not start, so the
        // share SDK receives the results of its own screens.
        UMShareAPI.get(getActivity()).onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Chains the chosen platforms in the order WeChat, QQ Zone, Weibo. Each call starts one share,
     * and its result, error or cancel callback calls this again for the next chosen platform. Each
     * step only moves from type 2 to 4 or 0, or from 4 to 0, and type 0 starts nothing after
     * itself, so the recursion always ends.
     */
    public void shareToPlatform(final String content, int shareType) {
        //目标平台未安装时，按优先级改为分享到其他已选平台
        if (shareType == 2 && !UMShareAPI.get(getContext()).isInstall((Activity) getContext(), SHARE_MEDIA.WEIXIN)) {
            // With WeChat missing the chain goes to Weibo before QQ, the opposite order from the
            // callbacks below, and the toast comes after the fallback has started.
            if (wbShared) {
                shareToPlatform(content, 0);
            } else if (qqShared) {
                shareToPlatform(content, 4);
            }
            AppUtils.showToast(getContext(), getContext().getString(R.string.uninstall_weixin), Toast.LENGTH_SHORT);
        } else if (shareType == 4 && !UMShareAPI.get(getContext()).isInstall((Activity) getContext(), SHARE_MEDIA.QQ)) {
            AppUtils.showToast(getContext(), getContext().getString(R.string.uninstall_qq), Toast.LENGTH_SHORT);
            if (wbShared) {
                shareToPlatform(content, 0);
            }
        } else if (shareType == 0 && !UMShareAPI.get(getContext()).isInstall((Activity) getContext(), SHARE_MEDIA.SINA)) {
            // Weibo is the last step, so a missing Weibo app ends the chain with only a toast.
            AppUtils.showToast(getContext(), getContext().getString(R.string.uninstall_sina), Toast.LENGTH_SHORT);
        } else {
            if (shareType == 0) {
                AppUtils.showTip(getActivity(), "正在分享到微博...");
            } else if (shareType == 2) {
                AppUtils.showTip(getActivity(), "正在分享到微信...");
            } else {
                AppUtils.showTip(getActivity(), "正在分享到QQ空间...");
            }
            // The content is built from thumbUrl, which addChapterHeader may already have prefixed
            // with cdnUrl, plus the book and chapter ids passed as strings.
            ShareContent mShareContent = ShareContentFactory.createShareContent(getActivity(), thumbUrl, bookName, "" + chapterId, "" + bookId, content, shareType);
            ShareContentFactory.share(new ShareAction(getActivity()), shareType, new UMShareListener() {
                @Override
                public void onStart(SHARE_MEDIA share_media) {
                }

                @Override
                public void onResult(SHARE_MEDIA share_media) {
                    AppUtils.showResultTip(getActivity(), "分享成功");
                    // Type 2 reports back as WEIXIN_CIRCLE and type 4 as QZONE, and these names
                    // choose the next step of the chain.
                    if (share_media.name().equals("WEIXIN_CIRCLE")) {
                        if (qqShared) {
                            shareToPlatform(content, 4);
                        } else if (wbShared) {
                            shareToPlatform(content, 0);
                        }
                        MobclickAgent.onEvent(getContext(), "event_discuss_share_success_circleoffriends_num");
                        EventTracker.trackEvent(getContext(), "event_discuss_share_success_circleoffriends_num", 0, null);
                        // The total success event is counted only by the last platform in the
                        // chain. With WeChat and Weibo chosen, a WeChat success counts only its
                        // own event and starts Weibo; the total is counted only if Weibo then
                        // succeeds.
                        if (!qqShared && !wbShared) {
                            //没有后续分享时才计入成功总数
                            MobclickAgent.onEvent(getContext(), "event_discuss_share_success_num");
                            EventTracker.trackEvent(getContext(), "event_discuss_share_success_num", 0, null);
                        }
                    } else if (share_media.name().equals("QZONE")) {
                        if (wbShared) {
                            shareToPlatform(content, 0);
                        }
                        MobclickAgent.onEvent(getContext(), "event_discuss_share_success_qzone_num");
                        EventTracker.trackEvent(getContext(), "event_discuss_share_success_qzone_num", 0, null);
                        if (!wbShared) {
                            MobclickAgent.onEvent(getContext(), "event_discuss_share_success_num");
                            EventTracker.trackEvent(getContext(), "event_discuss_share_success_num", 0, null);
                        }
                    } else if (share_media.name().equals("SINA")) {
                        MobclickAgent.onEvent(getContext(), "event_discuss_share_success_weibo_num");
                        EventTracker.trackEvent(getContext(), "event_discuss_share_success_weibo_num", 0, null);
                        MobclickAgent.onEvent(getContext(), "event_discuss_share_success_num");
                        EventTracker.trackEvent(getContext(), "event_discuss_share_success_num", 0, null);
                    }
                }

                @Override
                public void onError(SHARE_MEDIA share_media, Throwable throwable) {
                    AppUtils.showResultTip(getActivity(), "分享失败");
                    // Errors and cancels move the chain on like successes do, but record no
                    // analytics.
                    if (share_media.name().equals("WEIXIN_CIRCLE")) {
                        if (qqShared) {
                            shareToPlatform(content, 4);
                        } else if (wbShared) {
                            shareToPlatform(content, 0);
                        }
                    } else if (share_media.name().equals("QZONE")) {
                        if (wbShared) {
                            shareToPlatform(content, 0);
                        }
                    } else if (share_media.name().equals("SINA")) {
                    }
                }

                @Override
                public void onCancel(SHARE_MEDIA share_media) {
                    AppUtils.showResultTip(getActivity(), "取消分享");
                    if (share_media.name().equals("WEIXIN_CIRCLE")) {
                        if (qqShared) {
                            shareToPlatform(content, 4);
                        } else if (wbShared) {
                            shareToPlatform(content, 0);
                        }
                    } else if (share_media.name().equals("QZONE")) {
                        if (wbShared) {
                            shareToPlatform(content, 0);
                        }
                    } else if (share_media.name().equals("SINA")) {
                    }
                }
            }, mShareContent);
        }
    }

    /**
     * Removes the first comment with a matching id and stops; the break also keeps the loop, which
     * uses the cached length, from reading past the shortened list. An unknown id changes nothing.
     */
    protected void removeComment(int delId) {
        int len = comments.size();
        for (int i = 0; i < len; i++) {
            Comment c = comments.get(i);
            if (c.getCommentId() == delId) {
                comments.remove(i);
                commentAdapter.notifyDataSetChanged();
                break;
            }
        }
    }

    /**
     * Called on each resume and after an adapter delete. It is the only code that rewrites the
     * header count text after creation; a failed request leaves the old text.
     */
    private void loadCommentCount() {
        int userId = AppUtils.getAppContext(getActivity()).getUserId();
        HttpRequest2 hr = new HttpRequest2(getActivity(), null, new HttpRequest2.SuccessCallback() {
            @Override
            public void onSuccess(Object data) {
                String json = (String) data;
                JSONObject jsonobject;
                try {
                    jsonobject = new JSONObject(json);
                    // The count is read from data.comment_num as a string. Zero, a negative value,
                    // a null or a non-number all show "0条评论".
                    if (jsonobject.has("data")) {
                        jsonobject = jsonobject.getJSONObject("data");
                        if (jsonobject.has("comment_num")) {
                            String CommentNum = jsonobject.getString("comment_num");
                            if (CommentNum != null && StringUtils.toInt(CommentNum) > 0)
                                commentCountView.setText(CommentNum + "条评论");
                            else
                                commentCountView.setText("0条评论");
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        });
        // Errors are ignored here, so no retry tip appears for a failed count fetch.
        hr.setErrorCallback(new HttpRequest2.ErrorCallback() {
            @Override
            public void onError(HttpResponse response) {

            }
        });
        hr.setUrl(ApiUrls.CHAPTER_COMMENT_NUM_URL);
        hr.addParam("userid", userId);
        hr.addParam("bookid", bookId);
        hr.addParam("chapterid", chapterId);
        hr.execute();
    }

    /**
     * 头部栏显示/隐藏切换
     *
     * @param isshow 是否显示头部栏
     */
    public void animateHeader(boolean isshow) {
        //判断当前需要的状态与现在的状态是否一致，如果一致就什么也不做
        if (isshow == (headerLayout.getVisibility() == View.VISIBLE)) {
            return;
        }
        //有动画正在执行中或列表不可滚动时，不执行动画
        if (isHeaderAnimating || !listScrollable) {
            return;
        }
        // Offsets are fractions of the header's own height: showing slides from -1 (fully above)
        // down to 0, hiding slides from 0 up to -1.
        TranslateAnimation animation;
        if (isshow) {
            animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, -1f, Animation.RELATIVE_TO_SELF, 0);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    // The header is made visible when the slide-in starts so it can be seen
                    // moving; the slide-out sets GONE only at the end. The first guard depends on
                    // this to compare the requested state with the current one.
                    headerLayout.setVisibility(View.VISIBLE);
                    isHeaderAnimating = true;
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    isHeaderAnimating = false;
                }
            });
        } else {
            animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, -1);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    isHeaderAnimating = true;
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    headerLayout.setVisibility(View.GONE);
                    isHeaderAnimating = false;
                }
            });
        }
        animation.setDuration(500);
        // fillAfter keeps the header at its end position after the 500 ms animation.
        animation.setFillAfter(true);
        headerLayout.startAnimation(animation);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshes the header count every time the fragment resumes, including on return from the
        // comment box or the detail screen.
        loadCommentCount();
    }

    private void dismissDialog(Dialog dialog) {
        if (dialog != null) {
            // Exceptions from dismiss are swallowed, and cancel still runs afterwards.
            try {
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
            } catch (Exception e) {
            }
            dialog.cancel();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        dismissDialog(confirmDialog);
        dismissDialog(buyDialog);
        // Each GifTextView held by the adapter is destroyed before the list is cleared and set to
        // null; the null check stops a second pass from running.
        if (commentAdapter != null && commentAdapter.gifTexts != null) {
            for (GifTextView g : commentAdapter.gifTexts) {
                if (g != null) {
                    g.destroy();
                }
            }
            commentAdapter.gifTexts.clear();
            commentAdapter.gifTexts = null;
        }
    }
}
